/*
 * Shows schedule items in a pinned-section list, limited to an inclusive range of date strings, or
 * every item when either bound is null. A sorted copy of the items is flattened into datasource,
 * with a header row inserted before the first item of each date. The header positions are recorded
 * so that getItemViewType can mark them as type 0, which isItemViewTypePinned pins.
 * changeStartAndEndDate rebuilds the rows from the same sorted copy and notifies the list.
 */
package com.pridenor.hello.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.hello.models.ScheduleItem;
import com.pridenor.hello.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;

public class ScheduleItemListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private Context mContext;
    /**
     * Flattened rows: a header entry before the first item of each date, followed by that date's
     * ScheduleItem objects.
     */
    private ArrayList<Object> datasource;
    private ArrayList<ScheduleItem> scheduleItems;
    /**
     * Both lists record the same header positions. getItemViewType reads timeHeaderIndexes, and
     * header text visibility reads dateHeaderIndexes.
     */
    private ArrayList<Integer> dateHeaderIndexes;
    private ArrayList<Integer> timeHeaderIndexes;
    /**
     * True when either bound is null, in which case every item is shown.
     */
    private boolean showAll;
    private String scheduledUserType;
    private String scheduledUserLabel;
    private LayoutInflater inflater;

    private class MyScheduleItemViewHolder {
        private TextView scheduleItemTime;
        private TextView scheduleItemName;
        private TextView scheduleItemLocation;
        private TextView scheduledWithName;
        private TextView scheduleIsInterview;
    }

    private class CellHeaderViewHolder {
        private TextView dateHeaderText;
    }

    public ScheduleItemListAdapter(Context context, ArrayList<ScheduleItem> items, String startDate, String endDate, String useType) {
        super();
        mContext = context;
        // Works on a shallow copy so that sorting does not reorder the caller's list.
        scheduleItems = (ArrayList<ScheduleItem>)items.clone();
        Collections.sort(scheduleItems);
        inflater = LayoutInflater.from(context);
        showAll = (startDate == null || endDate == null);
        scheduledUserType = useType;
        sortScheduleItemsAndAddHeaders(scheduleItems, startDate, endDate);
    }

    /**
     * Does not sort. It relies on items already being in order, as the constructor makes them, so
     * that items of one date are adjacent and get a single header. Trace: A and B on d1 and C on
     * d2 give [header, A, B, header, C] with header indexes 0 and 3.
     */
    public void sortScheduleItemsAndAddHeaders(ArrayList<ScheduleItem> items, String startDate, String endDate) {
        datasource = new ArrayList<Object>();
        timeHeaderIndexes = new ArrayList<Integer>();
        dateHeaderIndexes = new ArrayList<Integer>();
        //add schedule items and their headers
        String currentDate = "";
        for (int i = 0; i < items.size(); i++) {
            ScheduleItem item = items.get(i);
            // && binds tighter than ||, so showAll skips the range test. Otherwise both bounds are
            // inclusive string comparisons, and a start equal to the end keeps just that date.
            if (showAll || item.getDate().compareTo(startDate) >= 0 && item.getDate().compareTo(endDate) <= 0) {
                if (!item.getDate().equals(currentDate)) {
                    // The header's index is the current size, taken before the header is added.
                    int index = datasource.size(); //index of header
                    timeHeaderIndexes.add(index);
                    dateHeaderIndexes.add(index);
                    // The stored header value is not read back; getSectionHeaderView takes its
                    // text from the item at the next position.
                    datasource.add(item.getStartTime());
                    item.getStartTime();
                    currentDate = item.getDate();
                }
                datasource.add(item);
            }
        }
    }

    /**
     * A null bound switches to showing all items. The sorted copy kept by the constructor is
     * reused, so narrowing and then widening the range loses nothing.
     */
    public void changeStartAndEndDate(String startDate, String endDate) {
        showAll = (startDate == null || endDate == null);
        sortScheduleItemsAndAddHeaders(scheduleItems, startDate, endDate);
        notifyDataSetChanged();
    }

    public void clearDataSource() {
        datasource.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks header rows, and isItemViewTypePinned pins that type while scrolling.
        if (timeHeaderIndexes.contains(position)) {
            return 0;
        }

        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return datasource.size();
    }

    @Override
    public Object getItem(int position) {
        return datasource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        View view;
        switch (type) {
            case 0:
                view = getSectionHeaderView(position,convertView,parent);
                break;
            case 1:
            default:
                view = getMyScheduleItemView(position,convertView,parent);
                break;
        }
        return view;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return (viewType == 0);
    }

    private View getSectionHeaderView(int position, View convertView, ViewGroup parent) {
        CellHeaderViewHolder viewHolder;
        // A header is always added directly before its first item, so position + 1 holds a
        // ScheduleItem for that date.
        ScheduleItem sessionInfo = (ScheduleItem) getItem(position + 1);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_cell_header,parent,false);

            viewHolder = new CellHeaderViewHolder();
            viewHolder.dateHeaderText = (TextView)convertView.findViewById(R.id.upper_header_text);
            // Branding colours are applied only when the view is first inflated; recycled header
            // views keep them.
            viewHolder.dateHeaderText.setBackgroundColor(BrandingManager.sharedManager().getColor("ScheduleDateHeaderBackgroundColor"));
            viewHolder.dateHeaderText.setTextColor(BrandingManager.sharedManager().getColor("ScheduleDateHeaderTextColor"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CellHeaderViewHolder)convertView.getTag();
        }
        viewHolder.dateHeaderText.setText(sessionInfo.getDisplayDate());

        // When a bounded range shows a single date, the header text is hidden but the row stays.
        // With showAll, or with several dates, the text is shown.
        boolean isDateHeader = (dateHeaderIndexes.contains(position) && (dateHeaderIndexes.size() > 1 || showAll));
        viewHolder.dateHeaderText.setVisibility(isDateHeader ? View.VISIBLE : View.GONE);

        return convertView;
    }

    private View getMyScheduleItemView(int position, View convertView, ViewGroup parent) {
        MyScheduleItemViewHolder viewHolder;
        ScheduleItem scheduleItem = (ScheduleItem)getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_schedule_list_cell,parent,false);

            viewHolder = new MyScheduleItemViewHolder();
            viewHolder.scheduleItemTime = (TextView)convertView.findViewById(R.id.schedule_item_time);
            viewHolder.scheduleItemTime.setTextColor(BrandingManager.sharedManager().getColor("SegmentedControlColor"));
            viewHolder.scheduleItemName = (TextView)convertView.findViewById(R.id.schedule_item_name);
            viewHolder.scheduleItemLocation = (TextView)convertView.findViewById(R.id.schedule_item_location);
            viewHolder.scheduleIsInterview = (TextView)convertView.findViewById(R.id.schedule_item_interview);
            viewHolder.scheduledWithName = (TextView)convertView.findViewById(R.id.schedule_item_candidate_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MyScheduleItemViewHolder)convertView.getTag();
        }

        viewHolder.scheduleItemTime.setText(scheduleItem.getReadableStartTime());
        viewHolder.scheduleItemName.setText(scheduleItem.getName());
        viewHolder.scheduleItemLocation.setText(scheduleItem.getLocation());

        //only show a candidate/interviewer(s) name iff one exists
        int visibility = (scheduleItem.getScheduledUsers() != null) ? View.VISIBLE : View.GONE;

        // The label is built even when there are no scheduled users; the view is then hidden by
        // the visibility computed above.
        String labelText = String.format("%s: %s", scheduledUserLabel(scheduledUserType), scheduleItem.getScheduledUsers());
        viewHolder.scheduledWithName.setText(labelText);
        viewHolder.scheduledWithName.setVisibility(visibility);
        String interviewText = mContext.getString(R.string.my_schedule_session);
        int interviewColor = mContext.getResources().getColor(R.color.pridenor_medium_gray);
        // Interview rows use the interview string in dark orange. All other rows keep the session
        // string in medium grey.
        if (scheduleItem.isInterview()) {
            interviewText = mContext.getString(R.string.my_schedule_interview);
            interviewColor = mContext.getResources().getColor(android.R.color.holo_orange_dark);
        }
        viewHolder.scheduleIsInterview.setText(interviewText);
        viewHolder.scheduleIsInterview.setTextColor(interviewColor);

        return convertView;
    }

    /**
     * Computed once and cached, so the label follows the user type from the first call: "admin"
     * gives "Interviewer(s)", and any other value gives "Candidate".
     */
    private String scheduledUserLabel(String userType) {
        if (scheduledUserLabel == null) {
            scheduledUserLabel = (userType.equals("admin")) ? "Interviewer(s)" : "Candidate";
        }
        return scheduledUserLabel;
    }
}
