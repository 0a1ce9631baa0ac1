/*
 * Fetches the attendees of one event from the API and stores them in the local database, along
 * with each attendee's nested user, documents and answers, then posts the stored users on the
 * EventBus. performNetworkCall decides whether the call is a delta fetch. When an earlier update
 * time exists and no forced refresh is asked for, it sends "since" and sets refresh, and the
 * handler's prePage, execute and postPage each branch on that flag. A full fetch wipes the event's
 * attendees and answers before writing, while a delta fetch replaces only the returned users'
 * answers and afterwards drops attendees flagged deleted.
 */
package com.pridenor.rc2module.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Attendee;
import com.pridenor.rc2module.models.RC2Document;
import com.pridenor.rc2module.models.RC2FieldAnswer;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetUsersByEventTask extends GenericTask {
    private Integer eventId;
    private String userType = "all";
    private Boolean fullProfile = false;
    /**
     * Set true by performNetworkCall when a "since" value is sent; the handler reads it to choose
     * delta over full replacement, so it must be set before any page is handled.
     */
    private Boolean refresh = false;
    /**
     * Optional question ids sent as a filter; null sends no filter.
     */
    private HashSet<Integer> questionIds;

    private ApiDatabaseResponseHandler candidatesHandler = new ApiDatabaseResponseHandler() {
        @Override
        public void prePage(SQLiteDatabase db, String response) {
            // Answers are deleted before attendees because the subquery finds the event's users
            // through the attendees table; the reverse order would leave the subquery empty and
            // keep stale answers.
            if (!refresh){
                //If not performing a delta refresh, need to clear existing answers and attendee data so as not to cause duplicates.
                db.execSQL(String.format("DELETE FROM %s WHERE %s > 0 AND %s IN (%s)",
                        "fieldanswers", "fieldanswerid", "ownerid",
                        String.format("SELECT attendees.%s FROM %s WHERE attendees.%s = %s", "userid",
                                "attendees", "eventid", eventId)));
                // Rows with ids of zero or below survive both deletes.
                db.execSQL(String.format("DELETE FROM %s WHERE %s > 0 AND %s = %d",
                        "attendees", "attendeeid", "eventid", eventId));
            }
        }

        @Override
        public Object execute(SQLiteDatabase db, String response){
            // Stays null if the payload fails to parse, including when any attendee lacks a "user"
            // object in the delta branch.
            Integer inserts = null;
            try {
                JSONObject jsonPayload = new JSONObject(response);
                JSONArray dataArray = jsonPayload.getJSONArray("attendees");
                // The nested rules hang off this root rule, and only the root is applied below.
                WonderfulWriterRule rule = new WonderfulWriterRule(RC2Attendee.objectMapping()).unionExisting();
                WonderfulWriterRule userRule = rule
                        .writeNested("user", RC2User.objectMapping())
                        .unionExisting();
                userRule
                        .writeNested("documents", RC2Document.objectMapping())
                        .unionExisting();

                WonderfulWriterRule answerRule = userRule.writeNested("answers", RC2FieldAnswer.objectMapping());
                if (! refresh) {
                    answerRule.unionExisting();
                } else {
                    // In a delta fetch only the returned users' answers are replaced: for users 3
                    // and 7 the filter is "ownerid IN (3, 7) AND fieldanswerid > 0", so other
                    // users' answers stay untouched.
                    ArrayList<Integer> ids = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++){
                        ids.add(dataArray.getJSONObject(i).getJSONObject("user").getInt("id"));
                    }
                    answerRule.replaceExisting(
                            String.format("%s IN (%s) AND %s > 0",
                                    "ownerid", TextUtils.join(", ", ids),
                                    "fieldanswerid"));
                }
                inserts = rule.apply(dataArray);
                return inserts;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after a JSONException, returning null.
            return inserts;
        }

        @Override
        public void postPage(SQLiteDatabase db, String response) {
            // Attendees stored with deleted=1 are purged only after the page is written, so flags
            // from this page take effect.
            if (refresh){
                db.execSQL(String.format("DELETE FROM %s WHERE %s=1 AND %s=%d", "attendees",
                        "deleted", "eventid", eventId));
            }
        }
    };

    public GetUsersByEventTask(Integer eventId, String userType, Boolean fullProfile,
                               HashSet<Integer> filterQuestionIds, Boolean forceRefresh){
        handler = candidatesHandler;
        this.eventId = eventId;
        this.userType = userType;
        this.fullProfile = fullProfile;
        this.questionIds = filterQuestionIds;
        this.forceRefresh = forceRefresh;
        // Only full-profile requests are paged; otherwise page and page size go out as null.
        isPaginatedCall = fullProfile;
    }

    public GetUsersByEventTask(Integer eventId, String userType, Boolean fullProfile,
                               Boolean forceRefresh) {
        this(eventId, userType, fullProfile, null, forceRefresh);
    }

    @Override
    public Response performNetworkCall(int page) {
        HashMap<String, String> queryParams = new HashMap<>();
        // API version 2 names the flag "full_details"; other versions use "full_profile".
        if (RetrofitUtils.getApiVersionNumber() == 2){
            queryParams.put("full_details",
                    Boolean.toString(fullProfile));
        } else {
            queryParams.put("full_profile",
                    Boolean.toString(fullProfile));
        }

        RC2DatabaseHelper helper = RC2DatabaseHelper.getSharedDatabaseHelper();
        ArrayList<String> guids = new ArrayList<>();
        // A typed request (anything but "all") also looks up the "all" guid for the same event and
        // profile level.
        if (! userType.equals("all")){
            guids.add(helper.generateGuid("all", fullProfile, eventId));
        }
        guids.add(helper.generateGuid(userType, fullProfile, eventId));

        Long whenLastUpdated = helper.getLastAttendeeUpdate(guids);

        // When the stored time is 0 or forceRefresh is set, no "since" is sent and refresh stays
        // as it was.
        if (helper.getLastAttendeeUpdate(guids) != 0 && ! forceRefresh){
            queryParams.put("since", String.valueOf(whenLastUpdated));
            refresh = true;
        }

        ArrayList<Integer> questionIdsArray = null;

        // The set is copied into a list for the client call; a null set passes null through.
        if (questionIds != null) {
            questionIdsArray = new ArrayList<>();
            for (Integer questionId : questionIds) {
                questionIdsArray.add(questionId);
            }
        }

        Integer propagatedPage = null, propagatedPageSize = null;
        if (isPaginatedCall){
            propagatedPage = page;
            propagatedPageSize = DEFAULT_PAGE_SIZE;
        }

        ArrayList<Object> taskVars = new ArrayList<>();
        taskVars.add(eventId);
        // shouldRefresh is keyed by the task name and event id; when it declines and no refresh is
        // forced, no request is made, loadedCache is set and null stands in for a response.
        if (forceRefresh || RetrofitUtils.shouldRefresh("GetUsersByEvent", taskVars)) {
            return rc2RestClient.getEventCandidates(eventId, queryParams,
                    propagatedPage, propagatedPageSize, questionIdsArray);
        } else {
            loadedCache = true;
            return null;
        }
    }

    @Override
    protected void returnStatus(Response response) {
        // Both result paths stamp the update time before posting, so the next call can send
        // "since".
        updateDelta();
        EventBus.getDefault().post(new GetAllCandidatesComplete(getNetworkRequestStatus(response), null));
    }

    @Override
    protected void returnDB(Response response, SQLiteDatabase db) {
        updateDelta();
        // The list is read back from the database rather than the response, so it includes what
        // this and earlier fetches stored.
        query = RC2User.getUsersByEvent(eventId, userType);
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<RC2User> users = new ArrayList<>();
        WonderfulCursorWrapper wrapper = new WonderfulCursorWrapper(cursor);
        // moveToFirst is false on an empty result, which yields an empty list rather than null.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                RC2User user = new RC2User(wrapper);
                users.add(user);
                cursor.moveToNext();
            }
        }
        cursor.close();
        EventBus.getDefault().post(new GetAllCandidatesComplete(getNetworkRequestStatus(response), users));
    }

    /**
     * Stamps only the "all" guid, whatever userType was.
     */
    private void updateDelta(){
        RC2DatabaseHelper.getSharedDatabaseHelper().setLastAttendeeUpdate("all", fullProfile, eventId);
    }

    /**
     * getResponse is null on the status-only path and a possibly empty list on the database path.
     */
    public class GetAllCandidatesComplete extends Callback {
        private ArrayList<RC2User> response;

        public GetAllCandidatesComplete(int status, ArrayList<RC2User> response){
            setStatus(status);
            this.response = response;
        }

        public ArrayList<RC2User> getResponse() {
            return response;
        }
    }
}
