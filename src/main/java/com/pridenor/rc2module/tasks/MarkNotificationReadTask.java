/*
 * Asks the API to mark one notification read, sending an empty map as the body, and writes any
 * notifications in the reply to the database through its handler. With ReturnType.NONE set in the
 * constructor, returnStatus posts only the request status on the EventBus.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Notification;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class MarkNotificationReadTask extends GenericTask {
    private int notificationId;


    private ApiDatabaseResponseHandler notificationHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String response){
            // Returned as null when the reply is not JSON or lacks a "notifications" array.
            Integer inserts = null;
            try {
                JSONObject jsonPayload = new JSONObject(response);
                JSONArray dataArray = jsonPayload.getJSONArray("notifications");
                WonderfulWriterRule rule = new WonderfulWriterRule(RC2Notification.objectMapping()).unionExisting();
                inserts = rule.apply(dataArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return inserts;
        }
    };

    public MarkNotificationReadTask(int notificationId){
        this.notificationId = notificationId;
        this.handler = notificationHandler;
        setReturnType(ReturnType.NONE);
    }

    @Override
    public Response performNetworkCall() {
        return rc2RestClient.markNotificationRead(notificationId, new java.util.HashMap<String, Object>());
    }

    @Override
    protected void returnStatus(Response response){
        EventBus.getDefault().post(new MarkNotificationReadComplete(getNetworkRequestStatus(response)));
    }

    /**
     * Carries only the status; no notification data is attached.
     */
    public class MarkNotificationReadComplete extends Callback {
        public MarkNotificationReadComplete(Integer status){
            setStatus(status);
        }
    }
}
