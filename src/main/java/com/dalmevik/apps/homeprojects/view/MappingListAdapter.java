/*
 * Fills list rows from string maps, using rules that link a view id in the row layout to a key of
 * the map. When no view is recycled, getView inflates the layout set by setLayoutId. It then
 * applies each rule, loading the value as an image URL into an HttpImageView or setting it as text
 * on a TextView. Rules and items can be changed at any time and take effect on the next getView.
 */
package com.dalmevik.apps.homeprojects.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmevik.framework.android.ui.image.HttpImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MappingListAdapter extends BaseAdapter {
    /**
     * Must be set before the first getView, which inflates this layout when no view is recycled.
     */
    private int layoutId;
    private ArrayList<Map<String, String>> data;
    /**
     * Maps a view id to a map key; a second rule for the same id replaces the first.
     */
    private HashMap<Integer, String> mappingRule;
    private Context context;
    
    public MappingListAdapter(Context context) {
        this.context = context;
        data = new ArrayList<Map<String, String>>();
        mappingRule = new HashMap<Integer, String>();
    }
    
    public int getLayoutId() {
        return layoutId;
    }
    
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
    
    public void setMappingRule(int fieldId, String fieldName) {
        mappingRule.put(fieldId, fieldName);
    }
    
    public void clearMappingRules() {
        mappingRule.clear();
    }
    
    public void addItem(Map<String, String> item) {
        data.add(item);
    }
    
    public void clearItems() {
        data.clear();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int pos) {
        return data.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids run from 1, one more than the position.
        return pos + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        View v;
        
        if (convertView == null) {
            v = View.inflate(context, layoutId, null);
        } else {
            v = convertView;
        }
        
        Map<String, String> item = data.get(position);
        
        // Every rule rewrites its view on each call, so a recycled row keeps nothing from its
        // earlier item; a key missing from the item gives null.
        for (Integer fieldId : mappingRule.keySet()) {
            String fieldName = mappingRule.get(fieldId);
            String fieldValue = item.get(fieldName);
            // An id that is not in the layout yields null, which fails both instanceof checks, so
            // that rule is skipped.
            View fieldView = v.findViewById(fieldId);
            
            // The image check comes first and then continues, so an HttpImageView never reaches
            // the text branch.
            if (fieldView instanceof HttpImageView) {
                HttpImageView imageView = (HttpImageView) fieldView;
                imageView.loadImage(fieldValue, context);
                continue;
            }
            
            if (fieldView instanceof TextView) {
                TextView textView = (TextView) fieldView;
                textView.setText(fieldValue);
            }
        }
        
        return v;
    }
}
