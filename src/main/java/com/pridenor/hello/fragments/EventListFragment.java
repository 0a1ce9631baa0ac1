/*
 * Shows a swipe-to-refresh list of either upcoming or past events, chosen by the "upcoming"
 * argument. A refresh runs two tasks in turn: onRefresh starts the notifications task, its
 * completion callback starts the events task only on status 1, and the events callback fills the
 * list. Two refresh layouts start the same refresh, the list's own and the one used as the empty
 * view, and both spinners are stopped on every outcome. The forceRefresh field carries the choice
 * from onRefresh to the events task. Tapping a row opens the loading screen for that event's id.
 */
package com.pridenor.hello.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pridenor.hello.R;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.hello.activities.EventLoadActivity;
import com.pridenor.hello.adapters.EventListAdapter;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.fragments.BaseFragment;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.tasks.GetAllEventsTask;
import com.pridenor.rc2module.tasks.GetMyNotificationsTask;

public class EventListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;
    private SwipeRefreshLayout mEmptyRefreshLayout;
    private EventListAdapter mEventListAdapter;
    /**
     * Read from the arguments in onCreate; it picks the filter the adapter applies when the
     * adapter is first created.
     */
    private Boolean mUpcoming;
    /**
     * Set by onRefresh and read only when notifications complete, so it holds the value from the
     * most recent refresh.
     */
    private Boolean forceRefresh;

    public static EventListFragment getInstance(Boolean upcoming) {
        EventListFragment fragment = new EventListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("upcoming", upcoming);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before onCreateView starts the first refresh.
        registerForEvents();

        if (getArguments() != null) {
            mUpcoming = getArguments().getBoolean("upcoming");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);

        // The empty view is itself a SwipeRefreshLayout, so the user can pull to refresh even when
        // the list has no rows. Both layouts get branding colours and this fragment as listener.
        mEmptyRefreshLayout = (SwipeRefreshLayout) view.findViewById(android.R.id.empty);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);

        BrandingManager.setRefreshLayoutColors(mEmptyRefreshLayout);
        BrandingManager.setRefreshLayoutColors(mRefreshLayout);

        mEmptyRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnRefreshListener(this);

        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(mEmptyRefreshLayout);
        mListView.setOnItemClickListener(this);

        // The first load passes false; a user pull goes through onRefresh() and passes true.
        onRefresh(false);

        // Asks the host activity to rebuild its options menu once this fragment's view exists.
        getActivity().invalidateOptionsMenu();

        return view;
    }

    @Override
    public void onRefresh() {
        onRefresh(true);
    }

    private void onRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
        GetMyNotificationsTask getMyNotificationsTask = new GetMyNotificationsTask(true);
        getMyNotificationsTask.execute();
    }

    public void onEvent(GetAllEventsTask.GetAllEventsComplete event) {
        // Results from a task whose activity isn't an EventListActivity are ignored, so events
        // loaded for another screen don't change this list.
        if(!(event.getActivity() instanceof EventListActivity)){
            return;
        }
        // Status 1 fills the list, -1 shows the offline dialog, and any other value shows the
        // generic error dialog; every branch stops both spinners first.
        if(event.getStatus() == 1) {
            mEmptyRefreshLayout.setRefreshing(false);
            mRefreshLayout.setRefreshing(false);

            // The adapter and its upcoming/past filter are set up only once. Later refreshes swap
            // in the new data and keep the chosen filter. Each result attaches the adapter to the
            // list, which is new whenever the view is created again.
            if(mEventListAdapter == null){
                mEventListAdapter = new EventListAdapter(getActivity(), event.getResponse());
                if(mUpcoming) {
                    mEventListAdapter.displayUpcomingEvents();
                } else {
                    mEventListAdapter.displayPastEvents();
                }
            } else {
                mEventListAdapter.setDatasource(event.getResponse());
                mEventListAdapter.notifyDataSetChanged();
            }
            mListView.setAdapter(mEventListAdapter);
        } else if(event.getStatus() == -1) {
            mEmptyRefreshLayout.setRefreshing(false);
            mRefreshLayout.setRefreshing(false);
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.getOfflineInstance();
            // The dialog is added through the child fragment manager with no tag.
            getChildFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
        } else {
            mEmptyRefreshLayout.setRefreshing(false);
            mRefreshLayout.setRefreshing(false);
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.getGenericErrorInstance();
            getChildFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
        }
    }

    public void onEvent(GetMyNotificationsTask.GetMyNotificationsComplete event) {

        // Events load only after notifications succeed. On failure the spinners stop and a dialog
        // is shown.
        if (event.getStatus() == 1) {

            // The task gets the host activity, which the events callback later checks against
            // EventListActivity, and the forceRefresh value left by the latest onRefresh call.
            GetAllEventsTask getAllEventsTask = new GetAllEventsTask(null, null, forceRefresh, getActivity());
            getAllEventsTask.setFromHello(true);
            getAllEventsTask.setMobileEventsOnly();
            getAllEventsTask.execute();
        } else if(event.getStatus() == -1) {
            mEmptyRefreshLayout.setRefreshing(false);
            mRefreshLayout.setRefreshing(false);
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.getOfflineInstance();
            getChildFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
        } else {
            mEmptyRefreshLayout.setRefreshing(false);
            mRefreshLayout.setRefreshing(false);
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.getGenericErrorInstance();
            getChildFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The clicked position indexes the adapter directly, and the row's RC2Event supplies the
        // id handed to EventLoadActivity.
        RC2Event rc2Event = (RC2Event) mEventListAdapter.getItem(index);
        Intent intent = EventLoadActivity.getStartIntent(getActivity(), rc2Event.getEventId());
        startActivity(intent);
    }
}
