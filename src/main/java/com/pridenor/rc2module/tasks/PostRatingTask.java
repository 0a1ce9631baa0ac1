/*
 * Posts or updates a rating for a session occurrence with optional feedback, writes ratings from
 * the reply into the database, and posts the request status on the EventBus. When a POST gets a
 * 409 conflict, returnDB reads the existing rating's id from the body and runs a new PUT task with
 * the same values instead of posting a result. The completion event then comes from that second
 * task.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.JsonNull;
import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Rating;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class PostRatingTask extends GenericTask {
    private int eventId;
    private int sessionId;
    private int occurrenceId;
    private int rating;
    private int ratingId;
    private String feedback;
    private HashMap<String, Object> map;
    private Boolean isPutAttempt;

    private ApiDatabaseResponseHandler databaseResponseHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String response){
            Integer inserts = null;
            try {
                JSONObject jsonPayload = new JSONObject(response);
                JSONArray dataArray = jsonPayload.getJSONArray("ratings");
                WonderfulWriterRule rule = new WonderfulWriterRule(RC2Rating.objectMapping()).unionExisting();
                inserts = rule.apply(dataArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return inserts;
        }
    };

    public PostRatingTask(int eventId, int sessionId, int occurrenceId, int rating, String feedback) {
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.occurrenceId = occurrenceId;
        this.rating = rating;
        this.feedback = feedback;
        this.map = new HashMap<>();
        // Only the sent value is clamped to 1..5: 7 becomes 5, 0 becomes 1 and 3 stays 3; the raw
        // rating field is kept, and a retry task clamps it again.
        int clippedRating = rating;
        if (clippedRating > 5) {
            clippedRating = 5;
        } else if (clippedRating < 1) {
            clippedRating = 1;
        }
        this.map.put("rating", clippedRating);
        // Null or empty feedback is sent as JsonNull rather than an empty string.
        this.map.put("feedback", TextUtils.isEmpty(feedback) ? JsonNull.INSTANCE : feedback);
        this.isPutAttempt = false;
        handler = databaseResponseHandler;
    }

    public PostRatingTask(int eventId, int sessionId, int occurrenceId, int rating, int ratingId, String feedback) {
        // Runs the POST constructor first, which builds the map and sets isPutAttempt false, then
        // switches to PUT.
        this(eventId, sessionId, occurrenceId, rating, feedback);
        this.ratingId = ratingId;
        this.isPutAttempt = true;
    }

    @Override
    public Response performNetworkCall() {
        if (isPutAttempt) {
            return rc2RestClient.putRating(eventId, sessionId, occurrenceId, ratingId, map);
        } else {
            return rc2RestClient.postRating(eventId, sessionId, occurrenceId, map);
        }
    }

    @Override
    protected void returnDB(Response response, SQLiteDatabase database){
        Integer status = getNetworkRequestStatus(response);
        // A conflict means a rating already exists, so retry as an update of that rating
        if (status.equals(409)
                && !isPutAttempt){
            // If the id cannot be parsed, -1 is used for the retry.
            Integer retryRatingId = getRatingIdFromResponse(response);
            PostRatingTask conflictTask = new PostRatingTask(eventId, sessionId, occurrenceId, rating, retryRatingId, feedback);
            conflictTask.execute();
        } else {
            EventBus.getDefault().post(new PostRatingComplete(status));
        }
    }

    /**
     * Reads the id of the first entry in the reply's "ratings" array; any JSON error leaves -1.
     */
    private Integer getRatingIdFromResponse(Response response){
        Integer conflictingRatingId = -1;
        try {
            String body = RetrofitUtils.parseBody(response);
            JSONObject jsonObject = new JSONObject(body);
            JSONArray jsonArray = jsonObject.getJSONArray("ratings");
            JSONObject ratingObject = jsonArray.getJSONObject(0);
            conflictingRatingId = ratingObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conflictingRatingId;
    }

    /**
     * Posted by whichever task ends the chain; a POST that hits a conflict posts none itself.
     */
    public class PostRatingComplete extends Callback {
        public PostRatingComplete(int status){
            setStatus(status);
        }
    }
}
