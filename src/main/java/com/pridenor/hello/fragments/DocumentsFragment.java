/*
 * Lists documents either for one session occurrence or for a whole event, depending on whether the
 * arguments carry a session id. onCreateView starts the matching task. Each task's completion
 * event is reduced to a status and a list for onDocumentsComplete, which fills the adapter on
 * status 1. Pull-to-refresh forces an API call, and tapping a row opens the document viewer when
 * online or shows an offline dialog otherwise.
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

import com.pridenor.hello.HelloApplication;
import com.pridenor.hello.R;
import com.pridenor.hello.activities.DocumentDisplayActivity;
import com.pridenor.hello.adapters.DocumentsAdapter;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.fragments.BaseFragment;
import com.pridenor.rc2module.models.RC2Document;
import com.pridenor.rc2module.tasks.GetRC2DocumentsByEventTask;
import com.pridenor.rc2module.tasks.GetRC2DocumentsBySessionOccurrenceTask;

import java.util.ArrayList;

public class DocumentsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    private int mEventId;
    /**
     * -1 marks an event-level list, and onRefresh picks the task from this value.
     */
    private int mOccurrenceId = -1;
    private int mSessionId = -1;
    /**
     * Only the event overload of getInstance sets this. The session overload leaves it missing, so
     * it reads as false.
     */
    private boolean mForceRefresh;

    private ListView mListView;
    private DocumentsAdapter documentsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    public DocumentsFragment() {
    }

    public static DocumentsFragment getInstance(int eventId, int sessionId, int sessionOccurrenceId) {
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle args = new Bundle();
        args.putInt("session_occurrence_id", sessionOccurrenceId);
        args.putInt("event_id", eventId);
        args.putInt("session_id", sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The event-only factory omits the session keys, so the fragment stays in event mode, and
     * refresh decides whether the first load forces the API.
     */
    public static DocumentsFragment getInstance(int eventId, boolean refresh) {
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle args = new Bundle();
        args.putInt("event_id", eventId);
        args.putBoolean("refresh", refresh);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForEvents();

        if (getArguments() != null) {

            mEventId = getArguments().getInt("event_id");
            mForceRefresh = getArguments().getBoolean("refresh");
            // Session mode is keyed on whether session_id is present, so the occurrence id is only
            // read alongside it.
            if (getArguments().containsKey("session_id")) {
                mOccurrenceId = getArguments().getInt("session_occurrence_id");
                mSessionId = getArguments().getInt("session_id");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_documents, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(this);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.session_docs_pull_to_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        BrandingManager.setRefreshLayoutColors(swipeRefreshLayout);
        // Runs each time the view is created, using the refresh flag from the arguments.
        onRefresh(mForceRefresh);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opening needs a connection. When offline, a dialog is added instead and nothing is
        // opened.
        if (HelloApplication.isConnectedToInternet(getActivity())) {
            RC2Document doc = documentsAdapter.getItem(position);
            // For an event list the viewer receives -1 for both the session and occurrence ids.
            Intent intent = DocumentDisplayActivity.getStartIntent(getActivity(), doc.getDocumentId(),
                    mEventId, mSessionId, mOccurrenceId);
            startActivity(intent);
        } else {
            AlertDialogFragment fragment = AlertDialogFragment.getOfflineInstance();
            getChildFragmentManager().beginTransaction().add(fragment, null).commit();
        }
    }

    private void onRefresh(boolean forceApiCall) {
        if (mOccurrenceId != -1) { // This is a session document
            GetRC2DocumentsBySessionOccurrenceTask task = new GetRC2DocumentsBySessionOccurrenceTask(mEventId, mSessionId, mOccurrenceId, forceApiCall);
            task.execute();

        } else { // This is a general document (event document)
            GetRC2DocumentsByEventTask task = new GetRC2DocumentsByEventTask(mEventId, forceApiCall);
            // Only the event list asks for date sorting, so session documents keep the order the
            // task gives.
            task.setSortByDate(true);
            task.execute();
        }
    }

    @Override
    public void onRefresh() {
        onRefresh(true);
    }

    /**
     * The session task returns a map, whose values are copied into a list. A null response becomes
     * an empty list.
     */
    public void onEvent(GetRC2DocumentsBySessionOccurrenceTask.GetRC2DocumentsByFormRequestComplete event) {
        ArrayList<RC2Document> documents =  new ArrayList<>();
        if (event.getResponse() != null) {
            documents.addAll(event.getResponse().values());
        }
        onDocumentsComplete(event.getStatus(), documents);
    }

    public void onEvent(GetRC2DocumentsByEventTask.GetRC2DocumentsByEventComplete event) {
        // The event task already returns a list, so it is passed straight on.
        onDocumentsComplete(event.getStatus(), event.getResponse());
    }

    /**
     * Other statuses only stop the spinner, leaving the current list showing with no dialog.
     */
    private void onDocumentsComplete(Integer status, ArrayList<RC2Document> documents) {
        swipeRefreshLayout.setRefreshing(false);
        if (status.equals(1)) {
            // The adapter is created on the first successful load; later loads replace its
            // contents in place. Each load attaches it to the list, which is new whenever the view
            // is created again.
            if (documentsAdapter == null) {
                documentsAdapter = new DocumentsAdapter(getActivity(), documents);

            } else {
                documentsAdapter.clear();
                documentsAdapter.addAll(documents);
            }
            mListView.setAdapter(documentsAdapter);
        }
    }
}
