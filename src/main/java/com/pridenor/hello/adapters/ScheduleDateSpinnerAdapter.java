/*
 * Builds the spinner's entries from schedule items: one entry per distinct date, sorted, with an
 * all-dates entry placed first. datasource mirrors the adapter's own contents and drives getCount.
 * getStartDateOfItem and getEndDateOfItem turn a selected index into a date range, with index 0
 * spanning the first to the last real date. getIndexOfItemClosestToToday picks the entry to select
 * by default.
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
import com.pridenor.hello.models.DisplayDate;
import com.pridenor.hello.models.ScheduleItem;
import com.pridenor.rc2module.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ScheduleDateSpinnerAdapter extends ArrayAdapter<DisplayDate> {
    private ArrayList<DisplayDate> datasource;

    public ScheduleDateSpinnerAdapter(Context context) {
        super(context, R.layout.spinner_item);
        datasource = new ArrayList<DisplayDate>();

        // Makes clear and addAll in reset and setData notify the spinner on their own.
        setNotifyOnChange(true);
    }

    /**
     * Duplicates are dropped through DisplayDate.equals before sorting. The all-dates entry is
     * inserted after sorting so that it stays at index 0.
     */
    private ArrayList<DisplayDate> spinnerDatesFromScheduleItems(ArrayList<ScheduleItem> scheduleItems) {
        ArrayList<DisplayDate> spinnerDates = new ArrayList<DisplayDate>();
        for ( ScheduleItem scheduleItem : scheduleItems ) {
            DisplayDate date = new DisplayDate(scheduleItem.getDate());
            if (!spinnerDates.contains(date)) {
                spinnerDates.add(date);
            }
        }
        Collections.sort(spinnerDates);

        spinnerDates.add(0, new DisplayDate(true));

        return spinnerDates;
    }

    /**
     * Index 0, the all-dates entry, maps to the earliest real date at index 1: for [all, d1, d2,
     * d3] it returns d1, and index 2 returns d2. Indexes past the end return an empty string.
     */
    public String getStartDateOfItem(int index) {
        if (index == 0 && datasource.size() >= 2) {
            return datasource.get(1).getDate();
        } else if (index < datasource.size()) {
            return datasource.get(index).getDate();
        } else {
            return "";
        }
    }

    /**
     * Mirror of getStartDateOfItem: index 0 maps to the last entry, so [all, d1, d2, d3] gives d3.
     */
    public String getEndDateOfItem(int index) {
        if (index == 0 && datasource.size() >= 2) {
            return datasource.get(datasource.size() - 1).getDate();
        } else if (index < datasource.size()) {
            return datasource.get(index).getDate();
        } else {
            return "";
        }
    }

    /**
     * An entry on today's date wins at once; otherwise the winner is the entry that
     * DisplayDate.isCloserToReferenceDate prefers. Returns 0, the all-dates entry, when there are
     * no real dates.
     */
    public int getIndexOfItemClosestToToday() {
        Date today = new Date();
        int closestItemIndex = 0;
        DisplayDate closestItem = null;
        for (int i = 0; i < datasource.size(); i++) {
            DisplayDate dateItem = datasource.get(i);
            if ( ! dateItem.isAllDates() && DateUtils.sameDate(dateItem.getDateObject(), today)) {
                return i;
            }
            if ( ! dateItem.isAllDates() && (closestItem == null || dateItem.isCloserToReferenceDate(closestItem.getDate(), today))) {
                closestItemIndex = i;
                closestItem = dateItem;
            }
        }
        return closestItemIndex;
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
    public int getCount() {
        // Counts datasource, not the ArrayAdapter list that getItem reads.
        return (datasource != null) ? datasource.size() : 0;
    }

    public void reset() {
        datasource = new ArrayList<DisplayDate>();
        this.clear();
    }

    public void setData(ArrayList<ScheduleItem> scheduleItems) {
        datasource = spinnerDatesFromScheduleItems(scheduleItems);
        // addAll appends to the ArrayAdapter's own list while getCount reads datasource, so the
        // two agree only when that list was empty, as after reset.
        this.addAll(datasource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.schedule_date_item, parent, false);
        }
        TextView dateView = (TextView) convertView.findViewById(android.R.id.text1);
        dateView.setTextColor(BrandingManager.sharedManager().getColor("SegmentedControlColor"));
        dateView.setText(getItem(position).toString());

        return convertView;
    }
}
