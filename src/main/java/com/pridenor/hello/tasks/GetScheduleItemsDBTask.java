/*
 * Loads a user's schedule items for an event off the main thread and broadcasts them.
 * doInBackground runs ScheduleItem.getScheduleItems with the ids and user type given to the
 * constructor. onPostExecute then runs on the main thread and posts a GetScheduleItemsComplete
 * carrying the list on the default EventBus for any registered subscriber.
 */
package com.pridenor.hello.tasks;

import android.os.AsyncTask;

import com.pridenor.hello.models.ScheduleItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class GetScheduleItemsDBTask extends AsyncTask<Void, Void, ArrayList<ScheduleItem>> {

    private int mUserId;
    private int mEventId;
    private String mScheduledUserType;

    public GetScheduleItemsDBTask(int userId, int eventId, String scheduledUserType) {
        mUserId = userId;
        mEventId = eventId;
        mScheduledUserType = scheduledUserType;
    }

    @Override
    protected ArrayList<ScheduleItem> doInBackground(Void... voids) {
        return ScheduleItem.getScheduleItems(mUserId, mEventId, mScheduledUserType);
    }

    @Override
    protected void onPostExecute(ArrayList<ScheduleItem> scheduleItems) {
        super.onPostExecute(scheduleItems);
        EventBus.getDefault().post(new GetScheduleItemsComplete(scheduleItems));
    }

    public class GetScheduleItemsComplete {
        private ArrayList<ScheduleItem> scheduleItems;
        public GetScheduleItemsComplete(ArrayList<ScheduleItem> scheduleItems) {
            this.scheduleItems = scheduleItems;
        }
        public ArrayList<ScheduleItem> getScheduleItems() {
            return scheduleItems;
        }
    }
}
