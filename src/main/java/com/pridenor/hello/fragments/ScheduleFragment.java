/*
 * Shows an event's schedule for one user as a list filtered by date, loading it through a chain of
 * background tasks. A refresh first checks connectivity and fetches the event. The onEvent handler
 * for that result fetches the user's invites, and the invites handler runs a database query whose
 * result builds the date spinner and the list adapter. Fields set in onCreate and onCreateView are
 * shared by every step, so the arguments must carry a user and an event, and the views must exist
 * before any result arrives. Status 1 means success, -1 switches to the offline view, and any
 * other value shows an error toast.
 */
package com.pridenor.hello.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pridenor.hello.R;
import com.pridenor.hello.activities.InterviewDetailsActivity;
import com.pridenor.hello.activities.SessionDetailsActivity;
import com.pridenor.hello.adapters.ScheduleDateSpinnerAdapter;
import com.pridenor.hello.adapters.ScheduleItemListAdapter;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.hello.models.ScheduleItem;
import com.pridenor.hello.tasks.GetScheduleItemsDBTask;
import com.pridenor.hello.utils.LayoutUtils;
import com.pridenor.hello.views.RoundedButtonBackground;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.tasks.GetEventByIdTask;
import com.pridenor.rc2module.tasks.GetInvitesByUserIdForEventTask;
import com.pridenor.rc2module.util.Utils;
import com.pridenor.rc2module.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class ScheduleFragment extends HelloBaseFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private MultiSwipeRefreshLayout swipeRefreshLayout;
	private ListView mListView;
	private View mLoadingView, mOfflineView, mEmptyView, mSpinnerLayout;
	private RC2User mUser;
	private boolean mFromProfile;
	private RC2Event mEvent;
	private Spinner mDateSpinner;
	private ScheduleDateSpinnerAdapter dateSpinnerAdapter;
	private ScheduleItemListAdapter scheduleAdapter;
	/**
	 * Index of the chosen date-spinner item. It stays -1 until the first schedule load, which
	 * makes setupAdapter pick the item closest to today.
	 */
	private int dateSpinnerSelectedIndex;

	/**
	 * Packs the user, the event and the profile flag into the arguments. The event goes under the
	 * key "event_id", and onCreate reads it back as an RC2Event.
	 */
	public static ScheduleFragment getInstance(RC2User user, RC2Event event,
			boolean isFromProfile) {
		ScheduleFragment fragment = new ScheduleFragment();

		Bundle args = new Bundle();
		args.putSerializable("user", user);
		args.putSerializable("event_id", event);
		args.putBoolean("from_profile", isFromProfile);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerForEvents();
		
		// -1 marks that no date has been chosen yet, and setupAdapter treats any negative index as
		// unset.
		dateSpinnerSelectedIndex = -1;

		if (getArguments() != null) {
			mUser = (RC2User) getArguments().getSerializable("user");
			mEvent = (RC2Event) getArguments().getSerializable("event_id");
			mFromProfile = getArguments().getBoolean("from_profile");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_event_schedule,
				container, false);

		View rootLayout = rootView.findViewById(R.id.root_layout);
		// Outside a profile the content starts below the header height, and before Lollipop a tiny
		// margin is added on top. For example, a 56 px header plus a 4 px margin gives 60 px of
		// top padding.
		if (!mFromProfile) {
			int paddingTop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getResources()
					.getDimensionPixelSize(R.dimen.tiny_margin)
					: 0;
			rootLayout.setPadding(rootLayout.getPaddingLeft(), LayoutUtils
					.getHeaderSize()
					+ paddingTop, rootLayout.getPaddingRight(),
					rootLayout.getPaddingBottom());
		} else {
			rootLayout.setPadding(rootLayout.getPaddingLeft(),
					getResources().getDimensionPixelSize(R.dimen.tiny_margin),
					rootLayout.getPaddingRight(), rootLayout.getPaddingBottom());
		}

		mListView = (ListView) rootView.findViewById(android.R.id.list);
		mEmptyView = rootView.findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(this);

		mSpinnerLayout = rootView.findViewById(R.id.layout_spinner);
		View spinnerBorder = mSpinnerLayout.findViewById(R.id.spinner_border);
		spinnerBorder
				.setBackground(new RoundedButtonBackground(BrandingManager
						.sharedManager().getColor("DropDownButtonBorderColor"),
						0));

		mDateSpinner = (Spinner) rootView
				.findViewById(R.id.schedule_date_spinner);
		mDateSpinner.setOnItemSelectedListener(this);

		dateSpinnerAdapter = new ScheduleDateSpinnerAdapter(getActivity());
		mDateSpinner.setAdapter(dateSpinnerAdapter);

		swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView
				.findViewById(R.id.swipeToRefreshContainer);
		swipeRefreshLayout.setOnRefreshListener(this);

		// Lets the pull-to-refresh gesture work whether the list, the empty view or the offline
		// view is showing.
		swipeRefreshLayout.setSwipeableChildren(android.R.id.empty,
				android.R.id.list, R.id.offline_layout);
		BrandingManager.setRefreshLayoutColors(swipeRefreshLayout);

		// The list stays hidden and the spinner disabled until setupAdapter has data to show.
		mListView.setVisibility(View.GONE);

		mDateSpinner.setEnabled(false);

		mLoadingView = rootView.findViewById(R.id.loading_layout);
		mOfflineView = rootView.findViewById(R.id.offline_layout);
		mOfflineView.setVisibility(View.GONE);

		// Starts the load chain as an automatic refresh rather than one the user pulled.
		onRefresh(false);

		return rootView;
	}
	
	private void getScheduleItems() {
		// Maps a "candidate" user to "admin" and any other type to "candidate". The same mapping
		// is repeated in onItemClick and setupAdapter, so all three must change together.
		String userType = mUser.getUserType().equals(
				"candidate") ? "admin"
				: "candidate";

		GetScheduleItemsDBTask getScheduleTask = new GetScheduleItemsDBTask(
				mUser.getUserId(), mEvent.getEventId(), userType);
		// Its result arrives in the GetScheduleItemsComplete handler below.
		getScheduleTask.execute();
	}
	
	@Override
	public void onResume() {

		super.onResume();
		// Reloads on every resume as well as from onCreateView.
		onRefresh(false); 

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions whose item is not a ScheduleItem are ignored.
		Object item = scheduleAdapter.getItem(position);
		if (item instanceof ScheduleItem) {
			ScheduleItem scheduleItem = (ScheduleItem) item;

			// Interviews open the interview screen with the occurrence and slot ids, while other
			// items open the session screen with the session and occurrence ids.
			if (scheduleItem.isInterview()) {

				String userType = mUser.getUserType().equals(
						"candidate") ? "admin"
						: "candidate";
				Intent intent = InterviewDetailsActivity.getStartIntent(
						getActivity(), userType,
						scheduleItem.getOccurrenceId(),
						scheduleItem.getInterviewSlotId(), mEvent);
				startActivity(intent);
			} else {
				Intent intent = SessionDetailsActivity.getStartIntent(
						getActivity(), mEvent, scheduleItem.getSessionId(),
						scheduleItem.getOccurrenceId());
				startActivity(intent);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Skips a callback for the index already stored, such as one following setSelection in
		// setupAdapter, so the list is refiltered only on a real change.
		if (dateSpinnerSelectedIndex != position) {
			dateSpinnerSelectedIndex = position;
			String startDate = getSpinnerAdapter().getStartDateOfItem(
					dateSpinnerSelectedIndex);
			String endDate = getSpinnerAdapter().getEndDateOfItem(
					dateSpinnerSelectedIndex);
			// Refilters the existing adapter to the chosen date range, then scrolls back to the
			// top.
			scheduleAdapter.changeStartAndEndDate(startDate, endDate);
			mListView.setSelection(0);
			
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh passes true so the tasks know the user asked for it.
		onRefresh(true);
	}

	private void onRefresh(boolean isManually) {
		// When offline, no task starts and the offline view replaces all content.
		if (RC2Module.isConnectedToInternet()) {
			mOfflineView.setVisibility(View.GONE);
			GetEventByIdTask getEventTask = new GetEventByIdTask(
					mEvent.getEventId(), isManually);
			getEventTask.execute();
		} else {
			showOffline();
		}
	}

	private void showOffline() {

		// Ends any running refresh indicator before hiding the other views.
		swipeRefreshLayout.setRefreshing(false);

		mEmptyView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mSpinnerLayout.setVisibility(View.GONE);

		mOfflineView.setVisibility(View.VISIBLE);
	}

	public void onEvent(GetEventByIdTask.GetEventByIdComplete complete) {
		// Continues the chain only when the fragment is visible, a pull-to-refresh is running, or
		// the shown user differs from Utils.getMyUserId. Otherwise it just reveals the list as it
		// stands.
		if (getUserVisibleHint() || swipeRefreshLayout.isRefreshing()
				|| (mUser.getUserId().intValue() != Utils.getMyUserId())) {

			if (complete.getStatus() == 1) {
				GetInvitesByUserIdForEventTask invitesTask = new GetInvitesByUserIdForEventTask(
						mUser.getUserId(), mEvent.getEventId(),
						swipeRefreshLayout.isRefreshing());
				invitesTask.execute();
			} else if (complete.getStatus() == -1) {
				showOffline();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.user_invites_download_error),
						Toast.LENGTH_LONG).show();
				// The chain stops on this error path, so the refresh indicator is cleared here.
				swipeRefreshLayout.setRefreshing(false);
			}
		} else {
			mLoadingView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}

	}

	public void onEvent(GetInvitesByUserIdForEventTask.GetInvitesByUserForEventComplete complete) {
		if (getUserVisibleHint() || swipeRefreshLayout.isRefreshing()
				|| (mUser.getUserId().intValue() != Utils.getMyUserId())) {

			// This is the last network step, so the refresh indicator is cleared for every status.
			swipeRefreshLayout.setRefreshing(false);
			if (complete.getStatus() == 1) {

				// On success, moves on to the local schedule query.
				getScheduleItems();

			} else if (complete.getStatus() == -1) {
				showOffline();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.user_invites_download_error),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onEvent(GetScheduleItemsDBTask.GetScheduleItemsComplete complete) {
		ArrayList<ScheduleItem> scheduleItems = complete.getScheduleItems();
		// A null list leaves the views as they were. An empty list shows the empty view and hides
		// the date controls. Otherwise the adapters are rebuilt.
		if (scheduleItems != null) {
			if (scheduleItems.size() == 0) {
				mDateSpinner.setVisibility(View.GONE);
				if (scheduleAdapter != null) {
					// Clears an adapter left over from an earlier load so its old rows don't
					// remain.
					scheduleAdapter.clearDataSource();
				}
				mEmptyView.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mSpinnerLayout.setVisibility(View.GONE);
				mOfflineView.setVisibility(View.GONE);
			} else {
				setupAdapter(scheduleItems);
			}
		}
	}

	private ScheduleDateSpinnerAdapter getSpinnerAdapter() {
		return dateSpinnerAdapter;
	}

	private void setupAdapter(ArrayList<ScheduleItem> items) {

		// Rebuilds the date entries from scratch on each load.
		dateSpinnerAdapter.reset();
		dateSpinnerAdapter.setData(items);

		dateSpinnerAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
				

		// Keeps the chosen date across reloads while it is still in range. A negative index, or
		// one at or past getCount()-1, falls back to the item closest to today. With 5 spinner
		// items, indexes 0 to 3 are kept and 4 is replaced.
		if (dateSpinnerSelectedIndex < 0
				|| dateSpinnerSelectedIndex >= dateSpinnerAdapter.getCount()-1) {
			dateSpinnerSelectedIndex = dateSpinnerAdapter
					.getIndexOfItemClosestToToday();
		}
		
		mDateSpinner.setSelection(dateSpinnerSelectedIndex);
		
		String userType = mUser.getUserType().equals(
				"candidate") ? "admin"
				: "candidate";
		String startDate = dateSpinnerAdapter
				.getStartDateOfItem(dateSpinnerSelectedIndex);
		String endDate = dateSpinnerAdapter
				.getEndDateOfItem(dateSpinnerSelectedIndex);

		// Built with the selected range, so the list shows only that date's items straight away.
		scheduleAdapter = new ScheduleItemListAdapter(getActivity(), items,
				startDate, endDate, userType);
		
		// Check to see if only one spinner item
		if (dateSpinnerAdapter.getCount() == 2) {
			mDateSpinner.setEnabled(false);
		} else {
			mDateSpinner.setEnabled(true);
		}

		mListView.setAdapter(scheduleAdapter);

		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);

		// The spinner's container is shown only when the filtered adapter has rows. The spinner
		// itself is always made visible again after the empty-list branch hid it.
		if (scheduleAdapter.getCount() > 0) {
			mSpinnerLayout.setVisibility(View.VISIBLE);
		}

		mDateSpinner.setVisibility(View.VISIBLE);

	}
}
