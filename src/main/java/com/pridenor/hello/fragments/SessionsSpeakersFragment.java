/*
 * Lists the speakers of one session occurrence and opens an attendee's details on tap. Each
 * refresh, whether automatic from onCreateView or manual by pull-to-refresh, starts
 * GetInvitesBySessionTask for the event, session and occurrence, and onEvent handles its
 * completion. On status 1 the speakers for the occurrence are read through RC2SessionAttendance
 * into a new adapter. Status -1 shows an offline dialog, and any other value shows an error
 * dialog.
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
import com.pridenor.hello.activities.AttendeeDetailsActivity;
import com.pridenor.hello.adapters.AttendeeListAdapter;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.fragments.BaseFragment;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2SessionAttendance;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.tasks.GetInvitesBySessionTask;

import java.util.ArrayList;

public class SessionsSpeakersFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView mListView;
	private int mOccurrenceId, mSessionId;
	private RC2Event mEvent;

	/**
	 * Stores the event as a serializable object and both ids as ints, and onCreate reads them back
	 * under the same keys.
	 */
	public static SessionsSpeakersFragment getInstance(
			int sessionOccurrenceId, RC2Event event, int sessionId) {
		SessionsSpeakersFragment fragment = new SessionsSpeakersFragment();
		Bundle args = new Bundle();
		args.putInt("session_occurrence_id", sessionOccurrenceId);
		args.putSerializable("event", event);
		args.putInt("session_id", sessionId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Done here, before onCreateView starts the first refresh.
		registerForEvents();

		if (getArguments() != null) {
			mOccurrenceId = getArguments().getInt("session_occurrence_id");
			mEvent = (RC2Event) getArguments().getSerializable("event");
			mSessionId = getArguments().getInt("session_id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sessions_speakers,
				container, false);
		mListView = (ListView) rootView.findViewById(android.R.id.list);
		mListView.setEmptyView(rootView.findViewById(android.R.id.empty));
		mListView.setOnItemClickListener(this);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.speakers_pull_to_refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		BrandingManager.setRefreshLayoutColors(swipeRefreshLayout);

		onRefresh(false);

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = AttendeeDetailsActivity.getStartIntent(getActivity(),
				(RC2User) mListView.getAdapter().getItem(position), mEvent);
		getActivity().startActivity(intent);

	}

	@Override
	public void onRefresh() {
		onRefresh(true);
	}

	private void onRefresh(boolean isManually) {
		GetInvitesBySessionTask task = new GetInvitesBySessionTask(
				mEvent.getEventId(), mSessionId, mOccurrenceId, isManually);
		task.execute();
	}

	public void onEvent(GetInvitesBySessionTask.GetInvitesBySessionComplete complete) {
		// Cleared first so the indicator stops whatever the status.
		swipeRefreshLayout.setRefreshing(false);
		if (complete.getStatus() == 1) {
			ArrayList<RC2User> users = RC2SessionAttendance
					.getSessionSpeakers(mOccurrenceId);
			// A new adapter replaces the old one on each successful load.
			mListView.setAdapter(new AttendeeListAdapter(getActivity(), users));
		} else if (complete.getStatus() == -1) {
			AlertDialogFragment frag = AlertDialogFragment.getOfflineInstance();
			// Dialogs are added through the child fragment manager without a tag.
			getChildFragmentManager().beginTransaction().add(frag, null)
					.commit();
		} else {
			AlertDialogFragment frag = AlertDialogFragment.getInstance(
					-1,
					null,
					getString(R.string.user_invites_download_error), null, null);
			getChildFragmentManager().beginTransaction().add(frag, null)
					.commit();
		}
	}
}
