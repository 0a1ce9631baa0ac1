/*
 * Lists attendees with photo, name and two header lines, and supports a search mode. users holds
 * the full sorted list and usersToDisplay the one getCount and getItem read; after construction
 * only updateUsers, setIsSearching and the filter's publishResults assign usersToDisplay. While
 * searching, new data reruns the last query so the shown list stays filtered. Filter results that
 * arrive after searching has been switched off are dropped.
 */
package com.pridenor.hello.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.views.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class AttendeeListAdapter extends ArrayAdapter<RC2User> {

    private boolean isSearching;
    private ArrayList<RC2User> users;
    private ArrayList<RC2User> usersToDisplay;
    /**
     * Lowercased last query, set by performFiltering; it stays null until the first filter call.
     */
    private String currentFilterQuery;
    private AttendeeFilter attendeeFilter;

    public AttendeeListAdapter(Context context, ArrayList<RC2User> users) {
        super(context, R.layout.image_list_cell, users);
        this.users = users;
        usersToDisplay = users;
    }

    public int getCount() {
        return usersToDisplay.size();
    }

    public RC2User getItem(int position) {
        return usersToDisplay.get(position);
    }

    public View getView(int position, View cellView, ViewGroup parent) {
        RC2User user = getItem(position);

        final ViewHolder viewHolder;
        if (cellView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            cellView = inflater.inflate(R.layout.image_list_cell, parent, false);
            viewHolder.image = (ImageView) cellView.findViewById(R.id.image_icon);
            viewHolder.header = (TextView) cellView.findViewById(R.id.cell_header);
            viewHolder.subheader1 = (TextView) cellView.findViewById(R.id.cell_subheader1);
            viewHolder.subheader2 = (TextView) cellView.findViewById(R.id.cell_subheader2);

            cellView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) cellView.getTag();
        }

        // Both branches go through Picasso rather than setting the blank drawable directly, so a
        // load still pending for this recycled ImageView is replaced and an earlier row's photo
        // does not arrive later.
        if (user.getProfilePictureUrl() != null) {
            Drawable placeholderDrawable = getContext().getResources().getDrawable(R.drawable.img_attendee_photo_blank);
            Picasso.with(getContext()).load(user.getProfilePictureUrl())
                    .transform(new RoundedTransformation())
                    .placeholder(placeholderDrawable)
                    .into(viewHolder.image);
        } else {
            Picasso.with(getContext()).load(R.drawable.img_attendee_photo_blank).into(viewHolder.image);
        }
        viewHolder.header.setText(user.getFullName());

        String subheaderText1 = user.getHeader(0);
        String subheaderText2 = user.getHeader(1);

        // A header whose text is "null" hides its view with GONE so the row closes up; both
        // branches set visibility because a recycled row keeps the last row's state.
        if (!subheaderText1.equals("null")) {
            viewHolder.subheader1.setText(subheaderText1);
            viewHolder.subheader1.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subheader1.setVisibility(View.GONE);
        }

        if (!subheaderText2.equals("null")) {
            viewHolder.subheader2.setText(subheaderText2);
            viewHolder.subheader2.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subheader2.setVisibility(View.GONE);
        }
        return cellView;
    }

    /**
     * Sorts the given list in place, which needs RC2User to be Comparable, and adopts it as the
     * full list. With search on and a stored query the filter reruns and publishResults updates
     * the display later; otherwise the whole list shows at once.
     */
    public void updateUsers(ArrayList<RC2User> users) {
        this.users = users;
        Collections.sort(users);
        if (isSearching && currentFilterQuery != null) {
            getFilter().filter(currentFilterQuery);
        } else {
            usersToDisplay = users;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        if (attendeeFilter == null) {
            attendeeFilter = new AttendeeFilter();
        }
        return attendeeFilter;
    }

    /**
     * Turning search on and turning it off both reset the display to the full list; a later filter
     * call narrows it again.
     */
    public void setIsSearching(boolean isSearching) {
        this.isSearching = isSearching;
        usersToDisplay = users;
        notifyDataSetChanged();
    }

    /**
     * Ids are positions, so an id refers to whichever user currently sits at that spot in the
     * shown list.
     */
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        private ImageView image;
        private TextView header;
        private TextView subheader1;
        private TextView subheader2;
    }

    private class AttendeeFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // The query is kept lowercased in a field so updateUsers can rerun it and
            // matchesFilterQuery can match against it.
            currentFilterQuery = charSequence.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            if (currentFilterQuery.length() == 0) {
                filterResults.count = users.size();
                filterResults.values = users;
            } else {
                Collection<RC2User> filteredUsers = new ArrayList<>();
                for (RC2User user : users) {
                    if (matchesFilterQuery(user)) {
                        filteredUsers.add(user);
                    }
                }
                filterResults.count = filteredUsers.size();
                filterResults.values = filteredUsers;
            }
            return filterResults;
        }

        /**
         * A user matches when the query is a substring of the lowercased full name or of either
         * header, skipping any value equal to "null"; for example, query "ul" would otherwise
         * match every user whose missing header reads "null".
         */
        private boolean matchesFilterQuery(RC2User user) {
            String nameToCompare = user.getFullName().toLowerCase();
            String header2ToCompare = user.getHeader(0).toLowerCase();
            String header3ToCompare = user.getHeader(1).toLowerCase();
            if (!nameToCompare.equals("null") && nameToCompare.contains(currentFilterQuery)) {
                return true;
            }
            if (!header2ToCompare.equals("null") && header2ToCompare.contains(currentFilterQuery)) {
                return true;
            }
            if (!header3ToCompare.equals("null") && header3ToCompare.contains(currentFilterQuery)) {
                return true;
            }
            return false;
        }

        /**
         * Results are applied only while searching, so a filter pass that ends after
         * setIsSearching(false) leaves the full list in place.
         */
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (isSearching) {
                usersToDisplay = (ArrayList<RC2User>) results.values;
                notifyDataSetChanged();
            }
        }
    }

}
