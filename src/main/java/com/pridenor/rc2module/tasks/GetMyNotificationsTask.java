/*
 * Fetches all notifications for the current user and stores them, posting only a status. prePage
 * deletes every row in the notifications table, and execute writes the "notifications" array in
 * union mode. The cache entry "GetMyNotifications" has no values, so one entry gates every call
 * unless forceRefresh is set.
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

public class GetMyNotificationsTask extends GenericTask {

    public GetMyNotificationsTask(boolean forceRefresh){
        setReturnType(ReturnType.NONE);
        this.forceRefresh = forceRefresh;
    }

    @Override
    public Response performNetworkCall(int page) {
        // The values list stays empty, so a single cache entry covers every call.
        List<Object> values = new ArrayList<Object>();

        if (!forceRefresh && !RetrofitUtils.shouldRefresh("GetMyNotifications", values)) {
            loadedCache = true;
            return null;
        }

        // This is the same request GetEventNotificationsTask makes, but here no id scopes the
        // delete.
        return rc2RestClient.getMyNotifications();
    }

    private ApiDatabaseResponseHandler notificationsHandler = new ApiDatabaseResponseHandler() {

        @Override
        public void prePage(SQLiteDatabase db, String rawString) {
            // There is no WHERE clause, so every notification row goes, whatever its ownerid.
            String delete = String.format("DELETE FROM %s", "notifications");
            db.execSQL(delete);
        }

        @Override
        public Object execute(SQLiteDatabase db, String rawString) {

            try {
                JSONObject rawJSON = new JSONObject(rawString);
                JSONArray JSONNotifications = rawJSON.getJSONArray("notifications");

                // After the full delete, union mode writes the fetched notifications into the
                // emptied table.
                WonderfulWriterRule writer = new WonderfulWriterRule(RC2Notification.objectMapping()).unionExisting();

                return writer.apply(JSONNotifications);
            } catch (JSONException e) {
                // A missing "notifications" key is only logged, and execute returns null.
                e.printStackTrace();
            }
            return null;
        }
    };

    {
        // The initializer runs after the notificationsHandler field initializer, so the handler is
        // non-null.
        handler = notificationsHandler;
    }

    @Override
    protected void returnStatus(Response networkResponse) {
        EventBus.getDefault().post(new GetMyNotificationsComplete(getNetworkRequestStatus(networkResponse)));
    }

    /**
     * Status only; listeners read the notifications from the database.
     */
    public class GetMyNotificationsComplete extends Callback {
        public GetMyNotificationsComplete(int status) {
            setStatus(status);
        }
    }
}
