/*
 * Loads one user from the server when a refresh is forced or due and the device is online, and
 * otherwise from the local users table. performNetworkCall makes that choice and sets the return
 * type to match. On the API path databaseResponseHandler parses the first user into the user field
 * and stores it with its nested field answers, and returnApi posts that object. On the database
 * path returnDB rebuilds the user from the first matching row and posts it. Either way subscribers
 * receive GetRC2UserByIdComplete, whose user is null when nothing was parsed or found.
 */
package com.pridenor.rc2module.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2FieldAnswer;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetRC2UserById extends GenericTask {

    private int userId;
    private RC2User user;
    private boolean getHeaders;
    private String streamId;

    /**
     * Delegates to the two-argument constructor first, so the handler and forceRefresh are set
     * before getHeaders.
     */
    public GetRC2UserById(int userId, boolean getHeaders, Boolean forceRefresh) {
        this(userId, forceRefresh);
        this.getHeaders = getHeaders;
    }

    /**
     *
     * @param userId
     * @param forceRefresh
     *      sets forceRefresh and returns from database if cacheable
     */
    public GetRC2UserById(int userId, Boolean forceRefresh) {
        this.userId = userId;
        handler = databaseResponseHandler;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public Response performNetworkCall() {
        ArrayList<Object> values = new ArrayList<>();
        values.add(userId);
        // Being offline forces the database path even when forceRefresh is true.
        if ((forceRefresh || RetrofitUtils.shouldRefresh("GetRC2UserById", values))
                && RC2Module.isConnectedToInternet()) {
            setReturnType(ReturnType.API);
            return rc2RestClient.getUserById(userId);
        } else {
            // Both branches set the return type, so it always matches the branch taken on the
            // latest call.
            setReturnType(ReturnType.DATABASE);
            loadedCache = true;
        }
        return null;
    }

    private ApiDatabaseResponseHandler databaseResponseHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String json) {
            try {
                JSONObject resultJSON = new JSONObject(json);

                // retrieve user from json and save RC2User
                JSONArray jsonArray = resultJSON.getJSONArray("users");
                // Kept on the task so returnApi can post it; only the first element of "users"
                // becomes this object, though the whole array is written below.
                user = new RC2User(jsonArray.getJSONObject(0));
                WonderfulWriterRule rc2UserRule = new WonderfulWriterRule(RC2User.objectMapping())
                        .unionExisting();

                // save nested answers
                WonderfulWriterRule rc2FieldAnswerWriterRule =
                        rc2UserRule.writeNested("answers", RC2FieldAnswer.objectMapping());
                // The user's nested answers are replaced outright, scoped by user id, while the
                // user row itself is written with unionExisting.
                String answersWhereClause = RC2FieldAnswer.generateWhereClause(user.getUserId(), null);
                rc2FieldAnswerWriterRule.replaceExisting(answersWhereClause);

                // apply rc2UserRule to json
                return rc2UserRule.apply(jsonArray);

            } catch (JSONException e) {
                // If parsing fails before the first user is built, user stays null.
                e.printStackTrace();
            }
            return null;
        }
    };

    @Override
    protected void returnApi(Response result) {
        if (user != null) {
            user.setStreamId(streamId);
        }
        if (getHeaders) {
            getHeaders();
        }
        EventBus.getDefault().post(new GetRC2UserByIdComplete(getNetworkRequestStatus(result), user));
    }

    @Override
    protected void returnDB(Response result, SQLiteDatabase db) {
        // For user 7 this reads "SELECT * FROM users users WHERE users.userid = 7"; the second
        // users is a table alias.
        query = String.format("SELECT * FROM %s users WHERE users.%s = %s",
                "users",
                "userid",
                userId
                );

        Cursor cursor = db.rawQuery(query, null);
        WonderfulCursorWrapper wonderfulCursorWrapper = new WonderfulCursorWrapper(cursor);
        // Only the first row is used; with no row, user keeps its previous value, which is null on
        // a fresh task.
        if (cursor.moveToFirst()) {
            user = new RC2User(wonderfulCursorWrapper);
        }
        cursor.close();
        if (getHeaders) {
            getHeaders();
        }
        if (user != null) {
            user.setStreamId(streamId);
        }
        EventBus.getDefault().post(new GetRC2UserByIdComplete(getNetworkRequestStatus(result), user));
    }

    private void getHeaders(){

    }

    /* event */
    public class GetRC2UserByIdComplete extends Callback {

        private RC2User candidate;

        public GetRC2UserByIdComplete(Integer status, RC2User candidate) {
            super();
            this.candidate = candidate;
            this.setStatus(status);
        }
    }
}
