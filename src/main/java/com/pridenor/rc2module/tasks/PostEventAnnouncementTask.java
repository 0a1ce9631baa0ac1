/*
 * Creates or updates an event announcement, sending the given map as the body: the two-argument
 * constructor leads to a POST and the one taking an announcement id to a PUT. The handler writes
 * the reply's announcements and replaces each announcement's recipients under a filter on this
 * announcement id. returnDB then posts the request status on the EventBus.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Announcement;
import com.pridenor.rc2module.models.RC2AnnouncementRecipient;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class PostEventAnnouncementTask extends GenericTask {
    private int eventId;
    private int announcementId;
    private HashMap<String, Object> map;
    private Boolean isPutAttempt;

    private ApiDatabaseResponseHandler databaseResponseHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String response){
            Integer inserts = null;
            try {
                JSONObject jsonPayload = new JSONObject(response);
                JSONArray dataArray = jsonPayload.getJSONArray("announcements");
                WonderfulWriterRule rule = new WonderfulWriterRule(RC2Announcement.objectMapping()).unionExisting();
                // The filter is built from announcementId, which for a POST is never set and stays
                // 0, giving "announcementid = 0".
                rule.writeNested("announcement_recipients", RC2AnnouncementRecipient.objectMapping())
                        .replaceExisting(String.format("%s = %d",
                                "announcementid", announcementId));

                // Stays null if the reply is not JSON or has no "announcements" array.
                inserts = rule.apply(dataArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return inserts;
        }
    };

    public PostEventAnnouncementTask(int eventId, HashMap<String, Object> map) {
        this.eventId = eventId;
        this.map = map;
        this.isPutAttempt = false;
        handler = databaseResponseHandler;
    }

    public PostEventAnnouncementTask(int eventId, int announcementId, HashMap<String, Object> map) {
        // Delegates first so the next lines can override isPutAttempt, which the other constructor
        // sets to false.
        this(eventId, map);
        this.announcementId = announcementId;
        this.isPutAttempt = true;
    }

    @Override
    public Response performNetworkCall() {
        if (isPutAttempt) {
            return rc2RestClient.putEventAnnouncement(eventId, announcementId, map);
        } else {
            return rc2RestClient.postEventAnnouncement(eventId, map);
        }
    }

    /**
     * The database argument is not used; only the status is posted.
     */
    @Override
    protected void returnDB(Response response, SQLiteDatabase database){
        EventBus.getDefault().post(new PostEventAnnouncementComplete(getNetworkRequestStatus(response)));
    }

    public class PostEventAnnouncementComplete extends Callback {
        public PostEventAnnouncementComplete(int status){
            setStatus(status);
        }
    }
}
