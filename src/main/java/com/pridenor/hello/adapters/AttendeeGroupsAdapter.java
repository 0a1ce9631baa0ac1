/*
 * Shows attendee groups as checkbox rows and narrows them by a name search. getView binds each row
 * from the filtered list and ties its checkbox to the shared id set through setChecked, which
 * toggleSelected also uses for taps on the whole row. AnswersFilter builds the narrowed list on a
 * worker thread and swaps it into mFilteredGroups, which getCount and getItem read, so positions
 * refer to the currently shown list.
 */
package com.pridenor.hello.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.rc2module.models.RC2AttendeeGroup;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checkable, filterable list of attendee groups. The selected-id set is the caller's own instance,
 * so checking a row changes the caller's set directly; getSelectedIds returns that same set.
 */
public class AttendeeGroupsAdapter extends ArrayAdapter<RC2AttendeeGroup> implements Filterable {

    private Filter mFilter;

    private HashSet<Integer> mSelectedGroups;
    private ArrayList<RC2AttendeeGroup> mGroups;
    private ArrayList<RC2AttendeeGroup> mFilteredGroups;

    public AttendeeGroupsAdapter(Context context, ArrayList<RC2AttendeeGroup> groups, HashSet<Integer> selectedGroupIds) {
        super(context, R.layout.kiosk_option_list_row, groups);
        this.mGroups = groups;
        // Both fields start as the same list; filtering swaps only mFilteredGroups, so mGroups
        // always keeps every group.
        this.mFilteredGroups = groups;
        mSelectedGroups = selectedGroupIds;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (cellView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are inflated from item_attendee_group rather than the layout passed to the
            // superclass, because this override builds every row itself.
            cellView = inflater.inflate(R.layout.item_attendee_group, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.checkbox = (CheckBox) cellView.findViewById(R.id.checkbox);
            viewHolder.groupName = (TextView) cellView.findViewById(android.R.id.text1);

            cellView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) cellView.getTag();
        }

        // The group id is stored on the name view's tag before setChecked runs, because setChecked
        // reads the id from that tag; in the other order, a recycled row would add or remove the
        // previous group's id.
        RC2AttendeeGroup group = getItem(position);
        // set text
        viewHolder.groupName.setText(group.getName());
        // set tag
        viewHolder.groupName.setTag(group.getAttendeeGroupId());

        // Binding leaves the id set unchanged, because it only re-adds an id already present or
        // removes one already absent, then syncs the checkbox. checkbox.setChecked can fire the
        // listener left from the row's last bind, but that listener holds this same holder, now
        // tagged with this group's id, so it repeats the same update.
        setChecked(viewHolder, mSelectedGroups.contains(group.getAttendeeGroupId()));
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setChecked(viewHolder, isChecked);
            }
        });
        return cellView;
    }

    /**
     * Adds or removes the id found in the name view's tag, then mirrors the state on the checkbox;
     * the HashSet makes repeated calls with the same state harmless.
     */
    public void setChecked(ViewHolder viewHolder, boolean isChecked) {
        if (isChecked) {
            mSelectedGroups.add((Integer)viewHolder.groupName.getTag());
        } else {
            mSelectedGroups.remove((Integer)viewHolder.groupName.getTag());
        }
        viewHolder.checkbox.setChecked(isChecked);
    }

    /**
     * Flips the row's current checkbox state and returns the new one; for example, an unchecked
     * row becomes checked, its group id is added to the set, and true is returned.
     */
    public Boolean toggleSelected(View cellView) {
        ViewHolder viewHolder = (ViewHolder) cellView.getTag();
        boolean isChecked = viewHolder.checkbox.isChecked();
        setChecked(viewHolder, !isChecked);
        return !isChecked;
    }

    @Override
    public int getCount() {
        return mFilteredGroups.size();
    }

    @Override
    public RC2AttendeeGroup getItem(int position) {
        return mFilteredGroups.get(position);
    }

    public HashSet<Integer> getSelectedIds() {
        return mSelectedGroups;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new AnswersFilter();
        }
        return mFilter;
    }

    private class ViewHolder {
        private CheckBox checkbox;
        private TextView groupName;
    }

    private class AnswersFilter extends android.widget.Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String userInput = constraint.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();

            if (userInput.length() == 0) {
                filterResults.values = mGroups;
                filterResults.count = mGroups.size();
            } else {
                ArrayList<RC2AttendeeGroup> filteredGroups = new ArrayList<>();
                for (RC2AttendeeGroup group : mGroups) {
                    if (group.getName().toLowerCase().contains(userInput)) {
                        filteredGroups.add(group);
                    }
                }

                filterResults.values = filteredGroups;
                filterResults.count = filteredGroups.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list changes here, on the UI thread. An empty result invalidates the list
            // instead of only refreshing it.
            mFilteredGroups = (ArrayList<RC2AttendeeGroup>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
