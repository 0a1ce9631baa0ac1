/*
 * Lists the attendees of one event, with a spinner that narrows the list to an attendee group and
 * a search bar that filters it by text. Users and groups are read from local storage through
 * RC2User and RC2AttendeeGroup. A swipe starts GetUsersByEventTask, and its completion event,
 * handled in onEvent, reloads the users for the current spinner position and rebuilds the group
 * list. Spinner position 0 holds the "all attendees" group made in onCreate, whose size label is
 * updated each time the full list loads. The floating button opens the search bar and its cancel
 * button closes it, each switching the adapter's searching mode.
 */
package com.pridenor.hello.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.pridenor.hello.R;
import com.pridenor.hello.activities.AttendeeDetailsActivity;
import com.pridenor.hello.adapters.AttendeeListAdapter;
import com.pridenor.hello.adapters.SimpleSpinnerAdapter;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.hello.utils.LayoutUtils;
import com.pridenor.hello.views.RoundedButtonBackground;
import com.pridenor.rc2module.activities.BaseActivity;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.RC2AttendeeGroup;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.tasks.GetUsersByEventTask;

import java.util.ArrayList;

public class EventAttendeesFragment extends HelloBaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, SearchView.OnQueryTextListener{

    private RC2Event mEvent;
    private AttendeeListAdapter attendeeListAdapter;

    private Spinner attendeeGroupSpinner;
    private SimpleSpinnerAdapter spinnerAdapter;
    /**
     * Synthetic group placed at spinner position 0; its size string is set from the full user list
     * in getUsersWithHeaders.
     */
    private RC2AttendeeGroup allAttendees;
    /**
     * Replaced by a fresh list from storage in each getAttendeeGroups call; currentCategory
     * indexes into it, so index 0 is allAttendees.
     */
    private ArrayList<RC2AttendeeGroup> attendeeGroups;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab;

    /**
     * Selected spinner position; 0 means all attendees, any other value picks attendeeGroups at
     * that index.
     */
    private int currentCategory;

    public static EventAttendeesFragment getInstance(RC2Event event){
        EventAttendeesFragment fragment = new EventAttendeesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("event", event);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForEvents();

        if(getArguments() != null){
            mEvent = (RC2Event) getArguments().getSerializable("event");
        }

        attendeeGroups = new ArrayList<>();
        allAttendees = new RC2AttendeeGroup();
        allAttendees.setName(getString(R.string.all_attendees));
        // Shows "0" until the first full load sets the real count.
        allAttendees.setSize("0");

        currentCategory = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_attendees, container, false);

        View rootLayout = view.findViewById(R.id.root_layout);
        int tinyPadding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        // Below Lollipop the extra top padding is two tiny margins, otherwise one; with a 4px
        // margin that adds 8px or 4px to the header height.
        int topPadding = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? tinyPadding * 2 : tinyPadding;
        rootLayout.setPadding(rootLayout.getPaddingLeft(), LayoutUtils.getHeaderSize() + topPadding,
                rootLayout.getPaddingRight(), rootLayout.getPaddingBottom());

        final LinearLayout searchBar = (LinearLayout) view.findViewById(R.id.attendee_search_bar);
        final SearchView searchView = (SearchView) view.findViewById(R.id.attendee_search);
        searchView.setOnQueryTextListener(this);
        // The SearchView's inner text field is found by resolving the platform id
        // "android:id/search_src_text" at runtime, so that its text colour can be set.
        TextView editText = (TextView) searchView.findViewById(
                searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        editText.setTextColor(getResources().getColor(R.color.DefaultTextColor));
        TextView cancelButton = (TextView)view.findViewById(R.id.attendee_search_cancel);
        cancelButton.setTextColor(BrandingManager.sharedManager().getColor("SearchBarCancelButtonTextColor"));
        // Clearing the query fires onQueryTextChange with an empty string, which resets the
        // adapter's filter before the bar is hidden.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.show();
                searchView.setQuery("", false);
                searchBar.setVisibility(View.GONE);
                attendeeListAdapter.setIsSearching(false);
                ((BaseActivity) getActivity()).hideKeyboard();
            }
        });

        View spinnerBorder = view.findViewById(R.id.spinner_border);
        spinnerBorder.setBackground(new RoundedButtonBackground(BrandingManager.sharedManager().
                getColor("DropDownButtonBorderColor"), 0));
        attendeeGroupSpinner = (Spinner) view.findViewById(R.id.attendee_groups_spinner);
        setupSpinner();

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeToRefreshContainer);
        swipeRefreshLayout.setOnRefreshListener(this);
        BrandingManager.setRefreshLayoutColors(swipeRefreshLayout);

        fab = (FloatingActionButton)view.findViewById(R.id.search_fab);
        int segmentedControlColor = BrandingManager.sharedManager().getColor("SegmentedControlColor");
        fab.setColorNormal(segmentedControlColor);
        fab.setColorPressed(BrandingManager.darkenColor(segmentedControlColor));
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // users of the same drawable.
        Drawable drawable = fab.getDrawable().mutate();
        drawable.setColorFilter(BrandingManager.sharedManager().getColor("SegmentedControlSelectedSegmentTextColor"),
                PorterDuff.Mode.SRC_IN);
        fab.setImageDrawable(drawable);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                searchBar.setVisibility(View.VISIBLE);
                searchView.requestFocus();
                attendeeListAdapter.setIsSearching(true);
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the keyboard explicitly, since requesting focus on the search view alone
                // does not show it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        // Starts empty; getUsersWithHeaders fills it at the end of onCreateView.
        attendeeListAdapter = new AttendeeListAdapter(getActivity(), new ArrayList<RC2User>());
        ListView attendees = (ListView)view.findViewById(android.R.id.list);
        attendees.setAdapter(attendeeListAdapter);
        attendees.setOnItemClickListener(this);
        // Lets the button hide and reappear as the list scrolls.
        fab.attachToListView(attendees);

        // Needs spinnerAdapter and swipeRefreshLayout, both set above. Groups are loaded first so
        // that allAttendees sits at position 0 before getUsersWithHeaders updates its size and
        // refreshes the spinner.
        getAttendeeGroups();
        getUsersWithHeaders();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = AttendeeDetailsActivity.getStartIntent(getActivity(), attendeeListAdapter.getItem(position),
                mEvent);
        getActivity().startActivity(intent);
    }

    private void setupSpinner(){
        spinnerAdapter = new SimpleSpinnerAdapter(getActivity(), R.layout.spinner_item, attendeeGroups);
        spinnerAdapter.setHint(R.string.attendee_filter);
        attendeeGroupSpinner.setAdapter(spinnerAdapter);
        attendeeGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                currentCategory = position;
                // Position 0 loads every attendee; other positions load only the selected group's
                // users.
                if(currentCategory == 0){
                    getUsersWithHeaders();
                }
                else if(attendeeGroups!=null){
                    getUsersForAttendeeGroup();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filtering runs through the adapter's Filter; returning false leaves the SearchView's
        // default handling in place.
        attendeeListAdapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onRefresh() {
        // The result comes back as a GetAllCandidatesComplete event handled in onEvent.
        new GetUsersByEventTask(mEvent.getEventId(), "all", true, true).execute();
    }

    private void getAttendeeGroups(){
        // Inserting allAttendees at index 0 keeps spinner positions equal to the indices that
        // getUsersForAttendeeGroup reads.
        attendeeGroups = RC2AttendeeGroup.getAttendeeGroupsForEvent(mEvent.getEventId());
        attendeeGroups.add(0, allAttendees);
        spinnerAdapter.clear();
        spinnerAdapter.addAll(attendeeGroups);
        swipeRefreshLayout.setRefreshing(false);
    }

    public void onEvent(GetUsersByEventTask.GetAllCandidatesComplete event){
        // Only runs while the fragment is visible to the user. Status 1 reloads users and groups,
        // -1 shows the offline dialog, and any other status shows the generic error dialog.
        if (this.getUserVisibleHint()) {
            swipeRefreshLayout.setRefreshing(false);
            if (event.getStatus() == 1) {
                if (currentCategory == 0) {
                    getUsersWithHeaders();
                } else if (attendeeGroups != null) {
                    getUsersForAttendeeGroup();
                }

                // The users above are reloaded with the previous group list, so this rebuild comes
                // after the user lookup.
                getAttendeeGroups();
            }
            else if (event.getStatus() == -1) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.getOfflineInstance();
                getChildFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
            }
            else {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.getGenericErrorInstance();
                getChildFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
            }
        }
    }

    private void getUsersWithHeaders(){
        ArrayList<RC2User> users = RC2User.getAllUsersWithHeaders(mEvent.getEventId());
        attendeeListAdapter.updateUsers(users);
        allAttendees.setName(getString(R.string.all_attendees));
        // The size label is the number of entries returned for the whole event.
        allAttendees.setSize(Integer.toString(users.size()));
        spinnerAdapter.notifyDataSetChanged();
    }

    private void getUsersForAttendeeGroup(){
        // The selected group's user id string picks which of the event's users are loaded.
        ArrayList<RC2User> users = RC2User.getUsersWithHeadersByIds(mEvent.getEventId(),
                attendeeGroups.get(currentCategory).getUserIdString());
        attendeeListAdapter.updateUsers(users);
    }
}
