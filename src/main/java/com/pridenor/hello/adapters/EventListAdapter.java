/*
 * Splits a list of RC2Event into upcoming and past lists and shows one of them, or a search
 * result, through displayedEvents, which backs getCount, getItem and getView. An event is past
 * when its end-date string sorts before today's date formatted as yyyy-MM-dd.
 * displayUpcomingEvents and displayPastEvents switch the category. Once getFilter has been called,
 * isSearching stays set, so those switches only record the category and new data is re-filtered
 * with the last query. EventFilter matches the start of the whole name or of any word, and
 * publishResults swaps its result into displayedEvents.
 */
package com.pridenor.hello.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.views.BadgeView;
import com.pridenor.rc2module.models.RC2Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class EventListAdapter extends BaseAdapter {

    /**
     * Created lazily by getFilter and reused for every later search.
     */
    private EventFilter filter;
    /**
     * Guards the reads of allEvents inside EventFilter, whose performFiltering runs on a filter
     * worker thread.
     */
    private final Object mLock = new Object();

    /**
     * Values of currentCategory; only RECENT is tested, so any other value shows upcoming events.
     */
    private final String UPCOMING = "upcoming";
    private final String RECENT = "recent";

    private LayoutInflater inflater;

    private ArrayList<RC2Event> allEvents;
    private ArrayList<RC2Event> upcomingEvents;
    private ArrayList<RC2Event> pastEvents;
    /**
     * The list the ListView sees: the upcomingEvents or pastEvents object itself, a combined copy,
     * or a filter result.
     */
    private ArrayList<RC2Event> displayedEvents;
    /**
     * Refreshed on each setDatasource call and compared against event end dates by isPast.
     */
    private String todayDateString;

    /**
     * Set by getFilter and never cleared in this class.
     */
    private Boolean isSearching;
    private String currentFilterQuery;
    private String currentCategory;


    public EventListAdapter(Context context, ArrayList<RC2Event> eventList) {
        inflater = LayoutInflater.from(context);
        currentCategory = UPCOMING;
        isSearching = false;
        // Must run after currentCategory and isSearching are set, since setDatasource reads both
        // to choose displayedEvents.
        setDatasource(eventList);
    }

    public EventListAdapter(Context context) {
        this(context, new ArrayList<RC2Event>());
    }


    @Override
    public int getCount() {
        return displayedEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return displayedEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not follow an event when the displayed list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RC2Event event = (RC2Event) getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_list_cell, parent,false);
            viewHolder = new ViewHolder();
            viewHolder.eventNameView = (TextView) convertView.findViewById(R.id.cell_header);
            viewHolder.eventDatesView = (TextView) convertView.findViewById(R.id.cell_subheader1);
            viewHolder.unreadNotificationsBadgeView = (BadgeView) convertView.findViewById(R.id.badge_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.eventNameView.setText(event.getAlternateName());
        viewHolder.eventDatesView.setText(event.getDisplayDate());

        // A zero count hides the badge rather than showing "0".
        int unviewedNotificationsCount = event.getUnviewedNotificationCount();
        viewHolder.unreadNotificationsBadgeView.setText(String.format("%d", unviewedNotificationsCount));
        if (unviewedNotificationsCount == 0) {
            viewHolder.unreadNotificationsBadgeView.setVisibility(View.GONE);
        } else {
            viewHolder.unreadNotificationsBadgeView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Rebuilds both category lists from eventList; shouldShowAll shows upcoming events followed by
     * past ones. It does not call notifyDataSetChanged itself, though a filter it starts does so
     * on publish.
     */
    public void setDatasource(ArrayList<RC2Event> eventList, boolean shouldShowAll) {
        allEvents = eventList;
        Calendar today = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        todayDateString = sdf.format(today.getTime());
        upcomingEvents = new ArrayList<RC2Event>();
        pastEvents = new ArrayList<RC2Event>();
        for (RC2Event event : allEvents) {
            if (isPast(event)) {
                pastEvents.add(event);
            } else {
                upcomingEvents.add(event);
            }
        }

        // Upcoming events in RC2Event's natural order, past events in the reverse of that order.
        Collections.sort(upcomingEvents);
        Collections.sort(pastEvents, Collections.reverseOrder());

        // Filter.filter runs asynchronously, so displayedEvents keeps its previous list until
        // publishResults replaces it.
        if (isSearching) {
            getFilter().filter(currentFilterQuery);
        } else if (shouldShowAll) {
            // A fresh list, so a later displayUpcomingEvents or displayPastEvents replaces it
            // without touching the category lists.
            displayedEvents = new ArrayList<>();
            displayedEvents.addAll(upcomingEvents);
            displayedEvents.addAll(pastEvents);
        } else {
            displayedEvents = currentCategory.equals(RECENT) ? pastEvents : upcomingEvents;
        }
    }

    public void setDatasource(ArrayList<RC2Event> eventList) {
        setDatasource(eventList, false);
    }

    public void displayUpcomingEvents() {
        currentCategory = UPCOMING;
        if ( ! isSearching) {
            displayedEvents = upcomingEvents;
            notifyDataSetChanged();
        }
    }

    public void displayPastEvents() {
        currentCategory = RECENT;
        if ( ! isSearching) {
            displayedEvents = pastEvents;
            notifyDataSetChanged();
        }
    }

    /**
     * String comparison works as a date comparison only while end dates use the same zero-padded
     * yyyy-MM-dd form. An event ending today compares equal, not less, so it still counts as
     * upcoming.
     */
    private boolean isPast(RC2Event event) {
        return event.getEndDate().compareTo(todayDateString) < 0;
    }

    public Filter getFilter() {
        // Filtering is searching, so the results of the filter asked for here are shown.
        isSearching = true;
        if (filter == null) {
            filter = new EventFilter();
        }
        return filter;
    }

    private class ViewHolder {
        private TextView eventNameView;
        private TextView eventDatesView;
        private BadgeView unreadNotificationsBadgeView;
    }

    private class EventFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // A null query leaves values null, which publishResults ignores, so the display stays
            // as it was.
            if (prefix == null) {
                return results;
            }

            currentFilterQuery = prefix.toString().toLowerCase();

            // An empty query shows all events in their original order, past and upcoming mixed,
            // rather than one category.
            if (currentFilterQuery.length() == 0) {
                ArrayList<RC2Event> allEvents;
                synchronized (mLock) {
                    allEvents = EventListAdapter.this.allEvents;
                }
                results.values = allEvents;
                results.count = allEvents.size();
            } else {
                ArrayList<RC2Event> allEvents;
                synchronized (mLock) {
                    // The loop below iterates a private copy taken under the lock rather than the
                    // shared list.
                    allEvents = new ArrayList<RC2Event>(EventListAdapter.this.allEvents);
                }

                ArrayList<RC2Event> filteredEvents = new ArrayList<RC2Event>();
                for ( RC2Event event : allEvents) {
                    String eventName = event.getAlternateName().toLowerCase();
                    // Query "con" matches "spring conference" through its second word, while
                    // "ring" matches neither check; words are split on single spaces only.
                    if (eventName.startsWith(currentFilterQuery)) {
                        filteredEvents.add(event);
                        continue;
                    }
                    String[] words = eventName.split(" ");
                    for ( String word : words ) {
                        if (word.startsWith(currentFilterQuery)) {
                            filteredEvents.add(event);
                            break;
                        }
                    }
                }
                results.values = filteredEvents;
                results.count = filteredEvents.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Results are dropped unless a search is active; null values come from a null query.
            if (isSearching && results.values != null) {
                displayedEvents = (ArrayList<RC2Event>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
