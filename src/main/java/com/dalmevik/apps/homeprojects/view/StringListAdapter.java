/*
 * Shows a list of strings with one row per item, each row inflated from a layout and its text put
 * into one TextView. The caller must give both the layout id and the TextView id through the
 * setters before rows are drawn, because getView reads both. addItem and clearItems notify
 * observers so the list refreshes.
 */
package com.dalmevik.apps.homeprojects.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter that shows one string per row in the TextView with the field id of the row layout.
 */
public class StringListAdapter extends BaseAdapter {
    private int layoutId;
    private int fieldId;
    private ArrayList<String> data;
    private Context context;

    public StringListAdapter(Context context) {
        this.context = context;
        data = new ArrayList<String>();
    }

    /**
     * Must be set before the first getView, since each new row is inflated from it.
     */
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * getView looks this id up in every row, new or recycled. If the layout has no view with this
     * id, findViewById returns null and the setText call throws.
     */
    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public void addItem(String item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        data.clear();
        notifyDataSetChanged();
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
        return pos + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        // A recycled row keeps its inflated layout, so only its text is set again.
        View v = convertView == null ? View.inflate(context, layoutId, null) : convertView;
        ((TextView) v.findViewById(fieldId)).setText(data.get(position));
        return v;
    }
}
