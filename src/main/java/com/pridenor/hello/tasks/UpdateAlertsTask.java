/*
 * Refreshes an event's data by running five fetch tasks in a fixed order: invites, event,
 * notifications, users, announcements. Each one is started only when the previous one's completion
 * event arrives with status 1. The object registers itself on the default EventBus when
 * constructed and receives each completion through the matching onEvent overload; start begins the
 * chain. On the last success, or on the first failure through showError, it unregisters and
 * reports to the listener.
 */
package com.pridenor.hello.tasks;

import com.pridenor.rc2module.tasks.GetEventByIdTask;
import com.pridenor.rc2module.tasks.GetEventNotificationsTask;
import com.pridenor.rc2module.tasks.GetInvitesByUserIdForEventTask;
import com.pridenor.rc2module.tasks.GetMyAnnouncementsTask;
import com.pridenor.rc2module.tasks.GetUsersByEventTask;
import com.pridenor.rc2module.util.Utils;

import de.greenrobot.event.EventBus;

public class UpdateAlertsTask {

    public enum UpdateAlertType{
        EVENT_INVITES,
        EVENT,
        NOTIFICATIONS,
        CANDIDATES,
        ANNOUNCEMENTS
    };

    public interface UpdateAlertsInterface {
        void onUpdateComplete();
        void onNetworkError();
        void onGenericError(UpdateAlertType type);
    }

    private UpdateAlertsInterface mListener;
    private int eventId;

    public UpdateAlertsTask(int eventId, UpdateAlertsInterface listener) {
        this.eventId = eventId;
        this.mListener = listener;
        // While registered, each handler reacts to any posted completion of its type, including
        // ones from tasks this object did not start.
        EventBus.getDefault().register(this);
    }

    public void start() {
        GetInvitesByUserIdForEventTask task =
                new GetInvitesByUserIdForEventTask(Utils.getMyUserId(), eventId, true);
        task.execute();
    }

    public void onEvent(GetInvitesByUserIdForEventTask.GetInvitesByUserForEventComplete event) {
        if (event.getStatus() == 1) {
            GetEventByIdTask task =
                    new GetEventByIdTask(eventId, true);
            task.execute();
        } else {
            showError(event.getStatus(), UpdateAlertType.EVENT_INVITES);
        }
    }

    public void onEvent(GetEventByIdTask.GetEventByIdComplete event) {
        if (event.getStatus() == 1) {
            GetEventNotificationsTask task =
                    new GetEventNotificationsTask(eventId, true);
            task.execute();
        } else {
            showError(event.getStatus(), UpdateAlertType.EVENT);
        }
    }

    public void onEvent(GetEventNotificationsTask.GetEventNotificationsComplete event) {
        if (event.getStatus() == 1) {
            GetUsersByEventTask task =
                    new GetUsersByEventTask(eventId, "all", true, true);
            task.execute();
        } else {
            showError(event.getStatus(), UpdateAlertType.NOTIFICATIONS);
        }
    }

    public void onEvent(GetUsersByEventTask.GetAllCandidatesComplete event) {
        if (event.getStatus() == 1) {
            GetMyAnnouncementsTask task = new GetMyAnnouncementsTask(true);
            task.execute();
        } else {
            showError(event.getStatus(), UpdateAlertType.CANDIDATES);
        }
    }

    public void onEvent(GetMyAnnouncementsTask.GetMyAnnouncementsComplete event) {
        if (event.getStatus() == 1) {
            EventBus.getDefault().unregister(this);
            if (mListener != null)
                mListener.onUpdateComplete();
        } else {
            showError(event.getStatus(), UpdateAlertType.ANNOUNCEMENTS);
        }
    }

    /**
     * Status -1 is reported as a network error, and any other non-1 status as a generic error
     * tagged with the stage that failed; for example, status 0 from the notifications fetch calls
     * onGenericError(NOTIFICATIONS). Unregistering first stops later completions from restarting
     * the chain.
     */
    public void showError(int status, UpdateAlertType type) {
        EventBus.getDefault().unregister(this);
        if (mListener != null) {
            if (status == -1) {
                mListener.onNetworkError();
            } else {
                mListener.onGenericError(type);
            }
        }
    }

}
