/*
 * Posts an attendee payload for an event through the REST client. returnDB ignores the database
 * and posts a PostAttendeeTaskComplete on the EventBus carrying only the request status.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.event.EventBus;

import retrofit.client.Response;

public class PostAttendeeTask extends GenericTask {
    private int eventId;

    private PostAttendee attendee;
    public class PostAttendee {
    }

    @Override
    public Response performNetworkCall() {
        return rc2RestClient.postAttendee(eventId, attendee);
    }

    @Override
    protected void returnDB(Response response, SQLiteDatabase database){
        EventBus.getDefault().post(new PostAttendeeTaskComplete(getNetworkRequestStatus(response)));
    }

    public class PostAttendeeTaskComplete extends Callback {
        public PostAttendeeTaskComplete(int status){
            setStatus(status);
        }
    }
}
