/*
 * Refreshes the stored notifications for one event id and reports only a status. Unless forced,
 * the request runs only when the cache entry for "GetEventNotifications" with this id calls for a
 * refresh. prePage then deletes the notification rows whose ownerid equals the event id, and
 * execute writes the "notifications" array. No read-back query is defined; returnStatus posts the
 * completion event.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Notification;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetEventNotificationsTask extends GenericTask {

    /**
     * eventId serves as both the cache key value and the ownerid used by the delete.
     */
    private int eventId;

    public GetEventNotificationsTask(int eventId, boolean forceRefresh){
        this.eventId = eventId;

        setReturnType(ReturnType.NONE);
        this.forceRefresh = forceRefresh;
    }

    @Override
    public Response performNetworkCall(int page) {
        List<Object> values = new ArrayList<Object>();
        values.add(eventId);

        // A null return with loadedCache set means no request was made for this id.
        if (!forceRefresh && !RetrofitUtils.shouldRefresh("GetEventNotifications", values)) {
            loadedCache = true;
            return null;
        }

        // The request carries no event id; the id only scopes the cache key and the delete.
        return rc2RestClient.getMyNotifications();
    }

    private ApiDatabaseResponseHandler notificationsHandler = new ApiDatabaseResponseHandler() {

        @Override
        public void prePage(SQLiteDatabase db, String rawString) {
            // For example, event 9 gives "DELETE FROM notifications WHERE ownerid = 9".
            String delete = String.format("DELETE FROM %s WHERE %s = %d", "notifications", "ownerid", eventId);
            db.execSQL(delete);
        }

        @Override
        public Object execute(SQLiteDatabase db, String rawString) {

            try {
                JSONObject rawJSON = new JSONObject(rawString);
                JSONArray JSONNotifications = rawJSON.getJSONArray("notifications");

                WonderfulWriterRule writer = new WonderfulWriterRule(RC2Notification.objectMapping()).unionExisting();

                // Rows are written in union mode over whatever the delete left in place.
                return writer.apply(JSONNotifications);
            } catch (JSONException e) {
                // Parse failures are only logged, and execute then returns null.
                e.printStackTrace();
            }
            return null;
        }
    };

    {
        // Placed after the notificationsHandler field so that field is already set when assigned.
        handler = notificationsHandler;
    }

    @Override
    protected void returnStatus(Response networkResponse) {
        EventBus.getDefault().post(new GetEventNotificationsComplete(getNetworkRequestStatus(networkResponse)));
    }

    /**
     * Carries only the status, so listeners query the database for the notifications themselves.
     */
    public class GetEventNotificationsComplete extends Callback {
        public GetEventNotificationsComplete(int status) {
            setStatus(status);
        }
    }
}
