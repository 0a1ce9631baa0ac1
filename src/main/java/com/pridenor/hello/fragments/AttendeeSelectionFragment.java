/*
 * A full-screen dialog for choosing recipients, either attendee groups or individual attendees of
 * one event depending on the is_groups argument. Both modes share one list and search field. A
 * flag picks which of the two adapters is built, and that adapter then gets every filter, click
 * and save. The initial selection comes in through the arguments, clicks toggle rows in the
 * adapter, and Save passes the adapter's selected ids to the parent fragment or activity that
 * implements AttendeesSelected before dismissing.
 */
package com.pridenor.hello.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.adapters.AttendeeGroupsAdapter;
import com.pridenor.hello.adapters.AttendeesAdapter;
import com.pridenor.rc2module.models.RC2AttendeeGroup;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.FieldUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class AttendeeSelectionFragment extends DialogFragment
        implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Implemented by the host. Each save calls only one of the two methods, chosen by the dialog's
     * mode.
     */
    public interface AttendeesSelected {
        void attendeeGroupsSelected(HashSet<Integer> groupIds);
        void attendeesSelected(HashSet<Integer> attendeeIds);
    }

    private boolean mIsGroups;
    private int mEventId;
    /**
     * Passed to whichever adapter is built, so it holds group ids in group mode and attendee ids
     * otherwise.
     */
    private HashSet<Integer> mSelectedAttendeeIds;

    private SearchView mSearchView;
    private AttendeesAdapter attendeesAdapter;
    /**
     * Only one of these adapters is created and the other stays null, so every use of them is
     * gated on mIsGroups.
     */
    private AttendeeGroupsAdapter attendeeGroupsAdapter;

    private AttendeesSelected mListener;

    public static AttendeeSelectionFragment getInstance(boolean isGroups, int eventId, HashSet<Integer> selectedIds) {
        AttendeeSelectionFragment fragment = new AttendeeSelectionFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_groups", isGroups);
        args.putInt("event_id", eventId);
        args.putSerializable("selected_items", selectedIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsGroups = getArguments().getBoolean("is_groups", false);
        mEventId = getArguments().getInt("event_id");
        // The set is read back as the serialized HashSet given to getInstance, through an
        // unchecked cast.
        mSelectedAttendeeIds = (HashSet<Integer>) getArguments().getSerializable("selected_items");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_selection_list, null);
        FieldUtils.removeAutoSuggestFromEditTexts((ViewGroup) root);

        mSearchView = (SearchView) root.findViewById(R.id.options_list_search);
        mSearchView.setVisibility(View.VISIBLE);
        // Expanding the field and then clearing focus shows it open without it holding focus when
        // the dialog appears.
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(this);

        // Looks up the platform's search text view by resource name so its text color can be set
        // to black.
        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) mSearchView.findViewById(id);
        searchText.setTextColor(Color.BLACK);

        ListView listView = ((ListView) root.findViewById(android.R.id.list));

        if (mIsGroups) {
            ArrayList<RC2AttendeeGroup> attendeeGroups = RC2AttendeeGroup.getAttendeeGroupsForEvent(mEventId);
            attendeeGroupsAdapter = new AttendeeGroupsAdapter(getActivity(), attendeeGroups, mSelectedAttendeeIds);
            listView.setAdapter(attendeeGroupsAdapter);
        } else {
            ArrayList<RC2User> attendees = RC2User.getAllUsersByEvent(mEventId, "all");
            attendeesAdapter = new AttendeesAdapter(getActivity(), attendees, mSelectedAttendeeIds);
            listView.setAdapter(attendeesAdapter);
        }
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mIsGroups ? R.string.announcement_recipients_groups_title : R.string.announcement_recipients_individual_title);
        builder.setView(root);
        // Cancel has no listener, so it only closes the dialog and nothing is reported to the
        // host.
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                doneSelecting();
            }
        });
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        // The size is applied on show, once the dialog has a window. It fills the display's width
        // and height, and resize mode lets the layout shrink when the keyboard opens.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;

                int height = size.y;

                alertDialog.getWindow().setLayout(width, height);
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        return alertDialog;
    }

    /**
     * Reads the selected ids from the adapter for the current mode. With no listener nothing is
     * reported, but the dialog still closes.
     */
    private void doneSelecting() {
        if (mListener != null) {
            if (mIsGroups) {
                mListener.attendeeGroupsSelected(attendeeGroupsAdapter.getSelectedIds());
            } else {
                mListener.attendeesSelected(attendeesAdapter.getSelectedIds());
            }
        }
        dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A parent fragment that implements the interface takes priority over the activity. If
        // neither implements it, mListener stays null.
        if (getParentFragment() != null && getParentFragment() instanceof AttendeesSelected) {
            mListener = (AttendeesSelected) getParentFragment();
        } else if (activity instanceof AttendeesSelected) {
            mListener = (AttendeesSelected) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so doneSelecting's null check skips any callback after detaching.
        mListener = null;
    }

    /**
     * Callback method to be invoked when the query text is changed.
     * <p>Please note that this method may be called after selecting the query text from the suggestion list.
     *
     * @param newText the new content of the query text field.
     *
     * @return false if the SearchView should perform the default action of showing any suggestions if available,
     * true if the action was handled by the listener.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters whichever adapter is active. Returning true keeps SearchView from its default
        // suggestion handling.
        if (mIsGroups) {
            attendeeGroupsAdapter.getFilter().filter(newText);
        } else {
            attendeesAdapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only drops focus, since filtering has already run on each text change.
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row view is handed to the active adapter, which keeps the selection set that
        // doneSelecting reads.
        if (mIsGroups) {
            attendeeGroupsAdapter.toggleSelected(view);
        } else {
            attendeesAdapter.toggleSelected(view);
        }
    }
}
