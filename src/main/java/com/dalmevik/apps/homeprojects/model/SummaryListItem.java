/*
 * Plain data holder for one summary row: id, image URL, bullet icon, title, tags, credits, summary
 * text and a project or friend type. It has only getters and setters and no other logic.
 */
package com.dalmevik.apps.homeprojects.model;

import com.dalmevik.apps.homeprojects.R;

public class SummaryListItem {
	private String itemID;
	private String imageUrl;
	private int bulletIcon;
	private String title;
	private String tags;
	private String credits;
	private String summary;
	private int type;
	
	/**
	 * Row types stored in type; setType takes any int and does not check it against these values.
	 */
	public static int ITEM_TYPE_PROJECT = 0;
	public static int ITEM_TYPE_FRIEND = 1;
	
	/**
	 * Every string starts empty rather than null, the bullet starts as the right-arrow drawable,
	 * and the type starts as project. A getter returns null only after a setter was given null.
	 */
	public SummaryListItem(){
		itemID = "";
		imageUrl = "";
		bulletIcon = R.drawable.ic_right_arrow;
		title = "";
		tags = "";
		credits = "";
		summary = "";
		type = ITEM_TYPE_PROJECT;
	}
	
	public String getItemID() {
		return itemID;
	}
	
	public void setImageUrl(String url) {
		imageUrl = url;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setBulletIcon(int icon) {
		bulletIcon = icon;
	}
	
	public int getBulletIcon() {
		return bulletIcon;
	}
	
	public void setTitle(String t) {
		title = t;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTags(String t) {
		tags = t;
	}
	
	public String getTags() {
		return tags;
	}
	
	public void setCredits(String c) {
		credits = c;
	}
	
	public String getCredits() {
		return credits;
	}
	
	public void setSummary(String s) {
		summary = s;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setItemID(String i){
		itemID = i;
	}
	
	public void setType(int t){
		type = t;
	}
	
	public int getType(){
		return type;
	}
}
