/*
 * Refreshes the current user's ratings from the server when forced or when RetrofitUtils reports
 * the stored copy as stale. The response then replaces the stored ratings, and only a completion
 * status is posted on the EventBus. The return type is NONE and this task reads no rows back, so
 * subscribers must read the ratings themselves once GetMyRatingsComplete arrives.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Rating;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetMyRatingsTask extends GenericTask {

    public GetMyRatingsTask(boolean forceRefresh) {
        super();
        this.handler = ratingsHandler;
        setReturnType(ReturnType.NONE);
        this.forceRefresh = forceRefresh;
    }

    @Override
    public Response performNetworkCall(int page) {
        ArrayList<Object> values = new ArrayList<>();
        // The freshness key carries no parameters, so one record covers all of the user's ratings.
        if (forceRefresh || RetrofitUtils.shouldRefresh("GetMyRatings", values)) {
            return rc2RestClient.getMyRatings();
        } else {
            // Returning null with loadedCache set skips the network and leaves the stored ratings
            // as they are.
            loadedCache = true;
        }
        return null;
    }

    private ApiDatabaseResponseHandler ratingsHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String json) {
            Integer result = null;
            try {
                JSONObject resultJSON = new JSONObject(json);

                // get ratings
                JSONArray ratings = resultJSON.getJSONArray("ratings");
                // replaceExisting is called here without a where clause, whereas the document
                // tasks scope it to one owner.
                WonderfulWriterRule ratingRule = new WonderfulWriterRule(RC2Rating.objectMapping())
                        .replaceExisting();

                // result stays null if the body is not JSON or lacks a "ratings" array, because
                // the JSONException is only printed.
                result = ratingRule.apply(ratings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    @Override
    protected void returnStatus(Response result) {
        EventBus.getDefault().post(new GetMyRatingsComplete(getNetworkRequestStatus(result)));
    }

    /* event */
    public class GetMyRatingsComplete extends Callback {

        public GetMyRatingsComplete(int status) {
            super();
            this.setStatus(status);
        }
    }
}
