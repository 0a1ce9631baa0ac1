/*
 * Fetches the invites of one session occurrence and stores them with their session attendances,
 * posting only a status. The cache key combines the event, session and occurrence ids, so
 * refreshing one occurrence leaves the others cached. execute writes invites in union mode and
 * replaces this occurrence's session attendances from the nested arrays.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulWriterRule;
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

public class GetInvitesBySessionTask extends GenericTask {
    /**
     * All three ids form the cache key and the request arguments; mOccurrenceId also scopes the
     * attendance replace.
     */
    private int mEventId;
    private int mSessionId;
    private int mOccurrenceId;

    public GetInvitesBySessionTask(int eventId, int sessionId, int occurrenceId, boolean forceRefresh) {
        this.mEventId = eventId;
        this.mSessionId = sessionId;
        this.mOccurrenceId = occurrenceId;
        this.forceRefresh = forceRefresh;

        setReturnType(ReturnType.NONE);
    }

    @Override
    public Response performNetworkCall(int page) {
        List<Object> values = new ArrayList<Object>();
        values.add(mEventId);
        values.add(mSessionId);
        values.add(mOccurrenceId);

        // Unless forced, the cache entry keyed on all three ids decides whether the request runs.
        // A null return with loadedCache set means none was made.
        if (!forceRefresh && !RetrofitUtils.shouldRefresh("getInvitesBySession", values)) {
            loadedCache = true;
            return null;
        }

        return rc2RestClient.getSessionInvites(mEventId, mSessionId, mOccurrenceId);
    }

    private ApiDatabaseResponseHandler inviteHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String rawString) {
            try {
                JSONObject rawJSON = new JSONObject(rawString);
                JSONArray JSONInvites = rawJSON.getJSONArray("invites");

                // Invites are unioned, so stored invites that are missing from the response stay
                // in place.
                WonderfulWriterRule writer = new WonderfulWriterRule(RC2Invite.objectMapping()).unionExisting();
                // For example, occurrence 15 gives "occurrenceid = 15", so the attendances of
                // other occurrences stay outside the replace.
                String sessionWhere = String.format("%s = %d", "occurrenceid", mOccurrenceId);
                writer.writeNested("session_attendances", RC2SessionAttendance.objectMapping()).replaceExisting(sessionWhere);

                return writer.apply(JSONInvites);
            } catch (JSONException e) {
                // A missing "invites" key is only logged, and execute returns null.
                e.printStackTrace();
            }
            return null;
        }
    };

    {
        handler = inviteHandler;
    }

    @Override
    protected void returnStatus(Response networkResponse) {
        // The response list is always null here; listeners read the invites from the database.
        EventBus.getDefault().post(new GetInvitesBySessionComplete(getNetworkRequestStatus(networkResponse), null));
    }

    /**
     * Non-static inner class, built by returnStatus with a null list.
     */
    public class GetInvitesBySessionComplete extends Callback {
        public GetInvitesBySessionComplete(int status, ArrayList<RC2Invite> response) {
            setStatus(status);
            this.response = response;
        }

        private ArrayList<RC2Invite> response;
    }
}
