/*
 * A spinner adapter over an arbitrary list that uses the same layouts as the schedule date
 * spinner. The closed view can also show a hint string set through setHint and tints the value
 * with the branding colour. The drop-down rows show only each item's toString text.
 */
package com.pridenor.hello.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.managers.BrandingManager;

import java.util.ArrayList;

public class SimpleSpinnerAdapter extends ArrayAdapter {

    private String mHint;

    public SimpleSpinnerAdapter(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);
    }

    /**
     * Resolves the string now; it appears the next time getView binds a view.
     */
    public void setHint(int resourceId) {
        mHint = getContext().getString(resourceId);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.schedule_date_item_dropdown, parent, false);
        }
        TextView dateView = (TextView) convertView.findViewById(android.R.id.text1);
        dateView.setText(getItem(position).toString());
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.schedule_date_item, parent, false);
        }
        // Without a hint, the hint view keeps whatever text the layout or a recycled view already
        // holds.
        if (mHint != null) {
            TextView hintView = (TextView) convertView.findViewById(android.R.id.hint);
            hintView.setText(mHint);
        }
        TextView dateView = (TextView) convertView.findViewById(android.R.id.text1);
        // Only the closed view is tinted; drop-down rows keep the layout's text colour.
        dateView.setTextColor(BrandingManager.sharedManager().getColor("SegmentedControlColor"));
        dateView.setText(getItem(position).toString());

        return convertView;
    }
}
