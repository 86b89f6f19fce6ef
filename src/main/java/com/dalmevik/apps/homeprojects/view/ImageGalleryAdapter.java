/*
 * Keeps an ordered list of bitmaps for a Gallery and shows each one as a 200×150 ImageView that
 * scales the image to fit inside. addImage, setImage and clearImages change the list and then call
 * notifyDataSetChanged, so the attached gallery redraws. getItem, getView and setImage all index
 * that list by the same 0-based position.
 */
package com.dalmevik.apps.homeprojects.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Gallery adapter that shows one ImageView per bitmap; getItem returns the very bitmap given.
 */
public class ImageGalleryAdapter extends BaseAdapter {
    private ArrayList<Bitmap> images;
    private Context context;

    public ImageGalleryAdapter(Context context) {
        this.context = context;
        images = new ArrayList<Bitmap>();
    }

    public void addImage(Bitmap image) {
        images.add(image);
        notifyDataSetChanged();
    }

    /**
     * Replaces the bitmap in a slot that already exists. ArrayList.set throws
     * IndexOutOfBoundsException for a position never filled by addImage.
     */
    public void setImage(int position, Bitmap image) {
        images.set(position, image);
        notifyDataSetChanged();
    }

    public void clearImages() {
        images.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int pos) {
        return images.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids follow the position, not the bitmap: position 0 has id 1 and position 1 has id 2.
        return pos + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        ImageView v = convertView == null ? new ImageView(context) : (ImageView) convertView;
        v.setLayoutParams(new Gallery.LayoutParams(200, 150));
        v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        v.setImageBitmap(images.get(position));
        return v;
    }
}
