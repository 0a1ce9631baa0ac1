/*
 * Shows attendees as checkbox rows with photo, name, email and phone, and narrows them by a name
 * search. getView binds each row from mFilteredAttendees and wires its checkbox to the caller's id
 * set through setChecked, which toggleSelected also uses for row taps. AnswersFilter builds the
 * narrowed list on a worker thread and publishResults swaps it in, so getCount and getItem index
 * the list currently shown.
 */
package com.pridenor.hello.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.views.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checkable, filterable list of attendees. The selection is keyed by user id and is the caller's
 * own set, which getSelectedIds returns.
 */
public class AttendeesAdapter extends ArrayAdapter<RC2User> implements Filterable {

    private Filter mFilter;

    private HashSet<Integer> mSelectedAttendees;
    private ArrayList<RC2User> mAttendees;
    private ArrayList<RC2User> mFilteredAttendees;

    public AttendeesAdapter(Context context, ArrayList<RC2User> attendees, HashSet<Integer> selectedAttendeeIds) {
        super(context, R.layout.kiosk_option_list_row, attendees);
        this.mAttendees = attendees;
        this.mFilteredAttendees = attendees;
        mSelectedAttendees = selectedAttendeeIds;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (cellView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows come from attendee_list_row rather than the layout passed to the superclass,
            // because this override inflates every row itself.
            cellView = inflater.inflate(R.layout.attendee_list_row, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) cellView.findViewById(R.id.image_icon);
            viewHolder.checkbox = (CheckBox) cellView.findViewById(R.id.checkbox);
            viewHolder.fullName = (TextView) cellView.findViewById(R.id.cell_header);
            viewHolder.emailAddress = (TextView) cellView.findViewById(R.id.cell_subheader1);
            viewHolder.phoneNumber = (TextView) cellView.findViewById(R.id.cell_subheader2);

            cellView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) cellView.getTag();
        }

        RC2User user = getItem(position);

        Drawable placeholderDrawable = getContext().getResources().getDrawable(R.drawable.img_attendee_photo_blank);
        // With a picture URL, Picasso loads a rounded photo and shows the blank placeholder
        // meanwhile; without one, the placeholder is set directly.
        if (user.getProfilePictureUrl() != null) {
            Picasso.with(getContext()).load(user.getProfilePictureUrl())
                    .transform(new RoundedTransformation())
                    .placeholder(placeholderDrawable)
                    .into(viewHolder.image);
        } else {
            viewHolder.image.setImageDrawable(placeholderDrawable);
        }
        viewHolder.fullName.setText(user.getFullName());
        // The user id is stored on the name view's tag before setChecked runs, because setChecked
        // reads the id from that tag; in the other order, a recycled row would add or remove the
        // previous user's id.
        viewHolder.fullName.setTag(user.getUserId());
        viewHolder.emailAddress.setText(user.getEmailAddress());
        viewHolder.phoneNumber.setText(user.getPhoneNumber());

        // Binding only re-adds an id already present or removes one already absent, so it does not
        // change the selection and only syncs the checkbox; any listener left from the row's last
        // bind shares this holder and repeats the same update.
        setChecked(viewHolder, mSelectedAttendees.contains(user.getUserId()));
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setChecked(viewHolder, isChecked);
            }
        });
        return cellView;
    }

    /**
     * Adds or removes the id in the name view's tag, then mirrors the state on the checkbox; the
     * HashSet makes repeated calls with the same state harmless.
     */
    public void setChecked(ViewHolder viewHolder, boolean isChecked) {
        if (isChecked) {
            mSelectedAttendees.add((Integer)viewHolder.fullName.getTag());
        } else {
            mSelectedAttendees.remove((Integer)viewHolder.fullName.getTag());
        }
        viewHolder.checkbox.setChecked(isChecked);
    }

    /**
     * Flips the row's checkbox and returns the new state: a checked row becomes unchecked, its
     * user id leaves the set, and false is returned.
     */
    public Boolean toggleSelected(View cellView) {
        ViewHolder viewHolder = (ViewHolder) cellView.getTag();
        boolean isChecked = viewHolder.checkbox.isChecked();
        setChecked(viewHolder, !isChecked);
        return !isChecked;
    }

    @Override
    public int getCount() {
        return mFilteredAttendees.size();
    }

    @Override
    public RC2User getItem(int position) {
        return mFilteredAttendees.get(position);
    }

    public HashSet<Integer> getSelectedIds() {
        return mSelectedAttendees;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new AnswersFilter();
        }
        return mFilter;
    }

    private class ViewHolder {
        private ImageView image;
        private CheckBox checkbox;
        private TextView fullName;
        private TextView emailAddress;
        private TextView phoneNumber;
    }

    private class AnswersFilter extends android.widget.Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String userInput = constraint.toString().toLowerCase();

            FilterResults filterResults = new FilterResults();

            if (userInput.length() == 0) {
                filterResults.values = mAttendees;
                filterResults.count = mAttendees.size();
            } else {
                ArrayList<RC2User> filteredAttendees = new ArrayList<RC2User>();
                for (RC2User attendee : mAttendees) {
                    if (attendee.getFullName().toLowerCase().contains(userInput)) {
                        filteredAttendees.add(attendee);
                    }
                }

                filterResults.values = filteredAttendees;
                filterResults.count = filteredAttendees.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Assigning here makes the new list the one getCount and getItem read; an empty result
            // invalidates the list instead of only refreshing it.
            mFilteredAttendees = (ArrayList<RC2User>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
