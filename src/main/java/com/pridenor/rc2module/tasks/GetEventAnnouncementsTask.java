/*
 * Fetches one event's announcements, replaces them in the database together with their recipients,
 * and posts the event's stored announcements on the EventBus. performNetworkCall skips the request
 * while the cache for this event is fresh; otherwise the body goes through announcementsHandler.
 * With the default DATABASE return type, returnDB loads the announcements for eventId and posts
 * them with the request status.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Announcement;
import com.pridenor.rc2module.models.RC2AnnouncementRecipient;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetEventAnnouncementsTask extends GenericTask {

    private int eventId;

    public class GetEventAnnouncementsComplete extends Callback {
        private ArrayList<RC2Announcement> announcements;

        public ArrayList<RC2Announcement> getAnnouncements() {
            return announcements;
        }

        public GetEventAnnouncementsComplete(int status, ArrayList<RC2Announcement> announcements) {
            this.announcements = announcements;
            this.setStatus(status);
        }
    }

    private ApiDatabaseResponseHandler announcementsHandler = new ApiDatabaseResponseHandler() {

        @Override
        public Object execute (SQLiteDatabase db, String json) {
            Integer rowsAffected = null;
            try {
                // A missing announcements array or bad JSON ends in the catch, leaving
                // rowsAffected null.
                JSONArray announcementsArray = new JSONObject(json).getJSONArray("announcements");

                // Only this event's announcements are replaced. Their recipients are deleted after
                // them, as the recipients whose announcement is no longer stored.
                WonderfulWriterRule announcementWriter = new WonderfulWriterRule(RC2Announcement.objectMapping())
                        .replaceExisting(String.format("%s = %d AND %s = '%s'", "ownerid", eventId, "ownertype", "event"));

                announcementWriter.writeNested("announcement_recipients", RC2AnnouncementRecipient.objectMapping())
                        .replaceExisting(String.format("%s NOT IN (SELECT %s FROM %s)", "announcementid", "announcementid", "announcements"));

                rowsAffected = announcementWriter.apply(announcementsArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowsAffected;
        }

    };

    public GetEventAnnouncementsTask(int eventId, boolean forceRefresh) {
        super();

        this.handler = this.announcementsHandler;
        this.eventId = eventId;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public Response performNetworkCall(int page) {

        ArrayList<Object> additionalElements = new ArrayList<>();

        additionalElements.add(this.eventId);

        // Keyed by task name and event id, so each event's cache is tracked on its own.
        if (!this.forceRefresh && !RetrofitUtils.shouldRefresh("GetAnnouncements", additionalElements)) {
            this.loadedCache = true;
            // Null makes handleResponse skip the handler; returnDB still serves the stored
            // announcements.
            return null;
        } else {
            return this.rc2RestClient.getEventAnnouncements(eventId);
        }
    }

    @Override
    protected void returnDB(Response response, SQLiteDatabase db) {
        // Read through RC2Announcement rather than the db passed in, so the list shows the stored
        // rows even when the request failed.
        ArrayList<RC2Announcement> announcements = RC2Announcement.getAnnouncementsByEvent(eventId);

        EventBus.getDefault().post(new GetEventAnnouncementsComplete(getNetworkRequestStatus(response), announcements));
    }
}
