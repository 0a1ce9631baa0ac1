/*
 * Fetches the current user's announcements and stores them, posting only a status. The cache entry
 * "GetMyAnnouncements" has no values, so one entry covers every call. The handler has no prePage;
 * execute writes the "announcements" array with replaceExisting and no filter.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Announcement;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetMyAnnouncementsTask extends GenericTask {

    public GetMyAnnouncementsTask(boolean forceRefresh){
        setReturnType(ReturnType.NONE);
        this.forceRefresh = forceRefresh;
    }

    @Override
    public Response performNetworkCall(int page) {
        // The list stays empty, so the cache key is the name alone.
        List<Object> values = new ArrayList<Object>();

        if (!forceRefresh && !RetrofitUtils.shouldRefresh("GetMyAnnouncements", values)) {
            loadedCache = true;
            return null;
        }

        // The request takes no arguments, matching the empty cache key.
        return rc2RestClient.getMyAnnouncements();
    }

    private ApiDatabaseResponseHandler announcementsHandler = new ApiDatabaseResponseHandler() {

        @Override
        public Object execute(SQLiteDatabase db, String rawString) {

            try {
                JSONObject rawJSON = new JSONObject(rawString);
                JSONArray JSONAnnouncements = rawJSON.getJSONArray("announcements");

                // Called with no where string, so the replace is not limited to any owner or event
                // id.
                WonderfulWriterRule writer = new WonderfulWriterRule(RC2Announcement.objectMapping()).replaceExisting();
                return writer.apply(JSONAnnouncements);
            } catch (JSONException e) {
                // A missing "announcements" key is only logged, and execute returns null.
                e.printStackTrace();
            }
            return null;
        }
    };

    {
        // Set after the announcementsHandler field, so the handler is not null.
        handler = announcementsHandler;
    }

    @Override
    protected void returnStatus(Response networkResponse) {
        EventBus.getDefault().post(new GetMyAnnouncementsComplete(getNetworkRequestStatus(networkResponse)));
    }

    /**
     * Status only; listeners read the announcements from the database.
     */
    public class GetMyAnnouncementsComplete extends Callback {
        public GetMyAnnouncementsComplete(int status) {
            setStatus(status);
        }
    }
}
