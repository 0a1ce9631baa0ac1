/*
 * Shows the notifications of one event in a pull-to-refresh list and turns a tap on a notification
 * into the matching action. The event is read in onCreate from the arguments bundle that
 * getInstance builds. The list is backed by one adapter that updateOrCreateAdapter creates once
 * and then refills with a fresh cursor from RC2Notification. A swipe starts UpdateAlertsTask,
 * which reports back through onNetworkError, onGenericError or onUpdateComplete. Tapping an unread
 * notification marks it read locally and starts MarkNotificationReadTask, whose completion is
 * handled in onEvent. The tap then dispatches on the notification's subject type to a document,
 * interview, session, announcement or the host's home tab.
 */
package com.pridenor.hello.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pridenor.hello.R;
import com.pridenor.hello.activities.DocumentDisplayActivity;
import com.pridenor.hello.activities.EventDocumentsActivity;
import com.pridenor.hello.activities.InterviewDetailsActivity;
import com.pridenor.hello.activities.SessionDetailsActivity;
import com.pridenor.hello.adapters.AlertsListAdapter;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.hello.tasks.UpdateAlertsTask;
import com.pridenor.hello.utils.LayoutUtils;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.RC2Announcement;
import com.pridenor.rc2module.models.RC2Document;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2Interview;
import com.pridenor.rc2module.models.RC2Notification;
import com.pridenor.rc2module.models.RC2Session;
import com.pridenor.rc2module.tasks.MarkNotificationReadTask;
import com.pridenor.rc2module.util.Utils;

public class EventAlertsFragment extends HelloBaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, UpdateAlertsTask.UpdateAlertsInterface{

    /**
     * Host callback, set in onAttach only when the context implements EventAlertsInterface and
     * cleared in onDetach; initiateNotificationAction uses it for EVENT subjects.
     */
    private EventAlertsInterface mInterface;
    private RC2Event mEvent;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;

    /**
     * Created on the first updateOrCreateAdapter call and kept across view rebuilds, so later
     * calls only swap its cursor.
     */
    private AlertsListAdapter alertsListAdapter;

    public static EventAlertsFragment getInstance(RC2Event event){
        EventAlertsFragment fragment = new EventAlertsFragment();
        Bundle bundle = new Bundle();
        // The key "event" must match the one read back in onCreate.
        bundle.putSerializable("event", event);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForEvents();
        // Relies on the arguments set by getInstance; a fragment built another way has no bundle
        // here.
        mEvent = (RC2Event) getArguments().getSerializable("event");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_alerts, container, false);

        // Below Lollipop an extra tiny_margin is added, so the top padding is the header height
        // plus that margin; from Lollipop on it is the header height alone.
        int topPadding = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            topPadding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        }

        view.findViewById(R.id.root_layout).setPadding(0, LayoutUtils.getHeaderSize() + topPadding, 0, 0);

        mListView = (ListView) view.findViewById(android.R.id.list);
        // The empty view is shown by the ListView whenever the adapter has no rows.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setOnItemClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeToRefreshContainer);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        BrandingManager.setRefreshLayoutColors(mSwipeRefreshLayout);

        // The first call creates the adapter, later calls swap in a new cursor. Each call attaches
        // it to the list, which is new whenever the pager builds this page again.
        updateOrCreateAdapter();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventAlertsInterface) {
            mInterface = (EventAlertsInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mInterface = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter outlives each view but not the fragment, so its cursor is closed here.
        if (alertsListAdapter != null) {
            alertsListAdapter.changeCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on AlertsListAdapter, built with a NotificationFactory, returning
        // RC2Notification objects for its rows.
        RC2Notification notification = (RC2Notification)mListView.getAdapter().getItem(position);
        // Only unread notifications start the server call. The local flag is set at once so the
        // row redraws as read without waiting for the task, and a second tap sends nothing.
        if(!notification.isViewed()){
            new MarkNotificationReadTask(notification.getNotificationId()).execute();
            notification.setViewed(true);
            alertsListAdapter.notifyDataSetChanged();
        }

        initiateNotificationAction(notification);
    }


    @Override
    public void onRefresh() {
        // Dims and locks the list and shows the spinner; each UpdateAlertsTask callback turns this
        // off again.
        disabledListDuringRefresh(true);
        new UpdateAlertsTask(mEvent.getEventId(), this).start();
    }

    @Override
    public void onNetworkError() {
        disabledListDuringRefresh(false);
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.getOfflineInstance();
        getChildFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
    }

    @Override
    public void onGenericError(UpdateAlertsTask.UpdateAlertType alertType) {
        disabledListDuringRefresh(false);
        // If alertType matches none of the cases, the toast shows an empty string.
        String error = "";
        switch (alertType){
            case EVENT:
                error = getString(R.string.event_detail_download_error);
                break;
            case EVENT_INVITES:
                error = getString(R.string.user_invites_download_error);
                break;
            case NOTIFICATIONS:
                error = getString(R.string.user_notifications_download_error);
                break;
            case CANDIDATES:
                error = getString(R.string.attendee_list_download_error);
                break;
            case ANNOUNCEMENTS:
                error = getString(R.string.announcement_error);
                break;
        }
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUpdateComplete() {
        // The spinner is stopped in every case, but the list is re-enabled and the cursor reloaded
        // only while the fragment is visible.
        mSwipeRefreshLayout.setRefreshing(false);
        if(isVisible()){
            disabledListDuringRefresh(false);
            updateOrCreateAdapter();
        }
    }

    public void onEvent(MarkNotificationReadTask.MarkNotificationReadComplete event){
        // Status 1 counts as success; any other status shows the error toast.
        if(event.getStatus() != 1){
            Toast.makeText(getActivity(), getString(R.string.put_notification_error), Toast.LENGTH_LONG).show();
        }
    }

    private void initiateNotificationAction(RC2Notification notification){
        // Every subject type other than the four named ones is handled as an announcement.
        switch (notification.getSubjectType()){
            case EVENT:
                mInterface.goToHomeTab();
                break;
            case DOCUMENT:
                openDocument(notification);
                break;
            case INTERVIEW:
                openInterview(notification);
                break;
            case SESSION:
                openSession(notification);
                break;
            default:
                openAnnouncement(notification);
                break;
        }
    }

    private void openDocument(RC2Notification notification){
        // When the document is not stored locally, the event's document list opens instead.
        RC2Document document  = RC2Document.getDocument(notification.getSubjectId());
        if(document!=null){
            Intent intent = DocumentDisplayActivity.getStartIntent(getActivity(), document.getDocumentId(),
                    mEvent.getEventId(), null, null);
            startActivity(intent);
        }
        else{
            Intent intent = EventDocumentsActivity.getStartIntent(getActivity(), mEvent.getEventId(), true);
            startActivity(intent);
        }
    }

    private void openInterview(RC2Notification notification){
        RC2Interview interview = RC2Interview.getInterview(notification.getSubjectId(), null, Utils.getMyUserId());
        if(interview!=null){
            // The details screen is given the other side's type: "admin" when the current user is
            // a "candidate", and "candidate" for any other user type.
            String type = Utils.getMyUserType().equals("candidate") ? "admin" : "candidate";
            Intent intent = InterviewDetailsActivity.getStartIntent(getActivity(), type, interview.getOccurenceId(),
                    interview.getSlotId(), mEvent);
            startActivity(intent);
        }
        else{
            // A null interview means the schedule item no longer exists, so a message dialog
            // replaces the details screen.
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.getInstance(-1, null,
                    getString(R.string.removed_schedule_item), null, null);
            getChildFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
        }
    }

    private void openSession(RC2Notification notification){
        // Same pattern as openInterview: the stored session opens its details, and a missing one
        // shows the removed-item dialog.
        RC2Session sesssion  = RC2Session.getSesssion(notification.getSubjectId(), Utils.getMyUserId());
        if(sesssion != null){
            Intent intent = SessionDetailsActivity.getStartIntent(getActivity(), mEvent,
                    sesssion.getSessionId(), sesssion.getOccurenceId());
            startActivity(intent);
        }
        else{
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.getInstance(-1, null,
                    getString(R.string.removed_schedule_item), null, null);
            getChildFragmentManager().beginTransaction().add(alertDialogFragment, null).commit();
        }
    }

    private void openAnnouncement(RC2Notification notification){
        RC2Announcement announcement = RC2Announcement.getAnnouncement(notification.getSubjectId());
        DialogFragment dialogFragment;
        // An announcement found locally opens in a web view dialog with its subject and message; a
        // missing one shows the announcement error instead.
        if(announcement!=null){
            dialogFragment = WebviewDialogFragment.getInstance(announcement.getSubject(), announcement.getMessage());
        }
        else{
            dialogFragment = AlertDialogFragment.getInstance(-1, null, getString(R.string.announcement_error), null, null);
        }

        getChildFragmentManager().beginTransaction().add(dialogFragment, null).commit();
    }

    /**
     * Each call queries a fresh notification cursor for the event, so the list reflects whatever
     * UpdateAlertsTask stored.
     */
    private void updateOrCreateAdapter(){
        if(alertsListAdapter == null){
            alertsListAdapter = new AlertsListAdapter(getActivity(), RC2Notification.getNotificationsCursor(
                    mEvent.getEventId()), 0, new RC2Notification.NotificationFactory());
        }
        else{
            alertsListAdapter.changeCursor(RC2Notification.getNotificationsCursor(mEvent.getEventId()));
        }
        // Needed on every call because onCreateView may have created a new ListView that has no
        // adapter yet.
        mListView.setAdapter(alertsListAdapter);
    }

    /**
     * With true the spinner shows and the list is disabled and drawn at 60% opacity; with false
     * both are restored.
     */
    private void disabledListDuringRefresh(boolean disabled){
        mSwipeRefreshLayout.setRefreshing(disabled);
        mListView.setEnabled(!disabled);
        mListView.setAlpha(disabled ? .6f : 1f);
    }

    /**
     * Implemented by the host activity so that an EVENT notification can switch to its home tab.
     */
    public interface EventAlertsInterface{
        void goToHomeTab();
    }
}
