/*
 * Runs one network call per task, gated by a cache entry keyed on the user id and event id unless
 * forced. execute parses the "invites" array and registers two nested attendance rules under the
 * invite rule before applying it. Only a status is posted; listeners get no invite list and must
 * query the database.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2InterviewAttendance;
import com.pridenor.rc2module.models.RC2Invite;
import com.pridenor.rc2module.models.RC2SessionAttendance;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/**
 * Fetches one user's invites for an event and replaces that user's invites for the event, with
 * their slot attendances and session attendances.
 */
public class GetInvitesByUserIdForEventTask extends GenericTask {
    /**
     * userId scopes the invite replace and both attendance filters. eventId scopes only the invite
     * replace, the request and the cache key.
     */
    private int userId;
    private int eventId;

    public GetInvitesByUserIdForEventTask(int userId, int eventId, boolean forceRefresh) {
        this.userId = userId;
        this.eventId = eventId;
        this.forceRefresh = forceRefresh;

        setReturnType(ReturnType.NONE);
    }

    @Override
    public Response performNetworkCall(int page) {
        List<Object> values = new ArrayList<Object>();
        values.add(userId);
        values.add(eventId);

        // A null return with loadedCache set means the stored invites for this user and event are
        // kept.
        if (!forceRefresh && !RetrofitUtils.shouldRefresh("GetInvitesByUserIdForEvent", values)) {
            loadedCache = true;
            return null;
        }

        return rc2RestClient.getUserInvites(userId, eventId);
    }

    private ApiDatabaseResponseHandler invitesHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String rawString) {
            try {
                JSONObject rawJSON = new JSONObject(rawString);
                // A missing "invites" key throws JSONException, which is caught below, so nothing
                // is written for that response.
                JSONArray JSONInvites = rawJSON.getJSONArray("invites");

                // The replace covers the user's invites for this event only, e.g. "inviteduserid = 5
                // AND eventid = 7".
                String where = String.format("%s = %s AND %s = %s", "inviteduserid", userId, "eventid", eventId);
                WonderfulWriterRule writer = new WonderfulWriterRule(RC2Invite.objectMapping()).replaceExisting(where);
                // Slot and session attendances are deleted after those invites: the user's rows whose
                // invite is no longer stored.
                String slotWhere = String.format("%s = %s AND %s NOT IN (SELECT %s FROM %s)", "userid", userId, "inviteid", "inviteid", "invites");
                writer.writeNested("slot_attendances", RC2InterviewAttendance.objectMapping()).replaceExisting(slotWhere);
                String sessionWhere = String.format("%s = %s AND %s NOT IN (SELECT %s FROM %s)", "userid", userId, "inviteid", "inviteid", "invites");
                // Uses the same filter as slotWhere, applied to session attendances instead of
                // slot attendances.
                writer.writeNested("session_attendances", RC2SessionAttendance.objectMapping()).replaceExisting(sessionWhere);
                // The writer's result is discarded: execute returns null both when the write
                // succeeds and when the JSON fails.
                writer.apply(JSONInvites);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    {
        // The initializer comes after the invitesHandler field, so the field is set when it is
        // assigned.
        handler = invitesHandler;
    }

    @Override
    protected void returnStatus(Response networkResponse) {
        EventBus.getDefault().post(new GetInvitesByUserForEventComplete(getNetworkRequestStatus(networkResponse)));
    }

    /**
     * Carries only the status.
     */
    public class GetInvitesByUserForEventComplete extends Callback {
        public GetInvitesByUserForEventComplete(int status) { setStatus(status); }

    }
}
