/*
 * Fetches events for a date range, stores them with their occurrences, then reads them back from
 * the database and posts the list on the EventBus. performNetworkCall either skips the request
 * while the cache for this range is fresh or calls the mobile or the full events endpoint.
 * GenericTask passes the body to eventsHandler, which writes events and their nested occurrences.
 * With the default DATABASE return type, returnDB then queries either events with notifications or
 * events with occurrences in the range and posts GetAllEventsComplete.
 */
package com.pridenor.rc2module.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2EventOccurrence;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.DateUtils;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetAllEventsTask extends GenericTask {

    private String startDate;
    private String endDate;
    private boolean fromHello = false;
    private boolean mobileOnly = false;
    /**
     * Carried into every GetAllEventsComplete so subscribers can tell which activity started the
     * request.
     */
    private Activity context;

    public class GetAllEventsComplete extends Callback {
        private ArrayList<RC2Event> response;
        private Activity activity;

        public Activity getActivity() {
            return this.activity;
        }

        public GetAllEventsComplete(int status, ArrayList<RC2Event> response) {
            this.setStatus(status);
            this.response = response;
            // Read from the outer task when the event is built.
            this.activity = context;
        }

        public ArrayList<RC2Event> getResponse() {
            return response;
        }
    }

    private ApiDatabaseResponseHandler eventsHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String json) {
            Integer rowsAffected = null;

            try {
                JSONArray eventsArray = new JSONObject(json).getJSONArray("events");

                // Events are merged with existing rows rather than replacing the table.
                WonderfulWriterRule eventWriter = new WonderfulWriterRule(RC2Event.objectMapping()).unionExisting();

                String eventOccurrenceCondition = null;

                // Only when both dates are set is the occurrence replacement limited to the range,
                // as date >= start AND date <= end with both dates converted by DateUtils;
                // otherwise null is passed to replaceExisting.
                if (startDate != null && endDate != null) {

                    eventOccurrenceCondition = String.format("%s >= '%s' AND %s <= '%s'",
                            "date",
                            DateUtils.fromApiToDatabase(startDate),
                            "date",
                            DateUtils.fromApiToDatabase(endDate));
                }

                eventWriter.writeNested("occurrences",
                        RC2EventOccurrence.objectMapping()).replaceExisting(eventOccurrenceCondition);

                // A JSONException, such as a missing events array, leaves rowsAffected null.
                rowsAffected = eventWriter.apply(eventsArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowsAffected;
        }
    };

    public GetAllEventsTask(String startDate, String endDate, boolean forceRefresh, Activity context) {
        super();

        this.handler = this.eventsHandler;
        this.startDate = startDate;
        this.endDate = endDate;
        this.forceRefresh = forceRefresh;
        this.context = context;
    }

    public void setMobileEventsOnly() {
        this.mobileOnly = true;
    }

    public void setFromHello(boolean fromHello) {
        this.fromHello = fromHello;
    }

    @Override
    public Response performNetworkCall(int page) {
        ArrayList<Object> params = new ArrayList<>();

        params.add(startDate);
        params.add(endDate);

        // The cache key is the task name plus both dates; mobileOnly is not part of it.
        if (!forceRefresh && !RetrofitUtils.shouldRefresh("GetAllEvents", params)) {
            loadedCache = true;
            // Null makes handleResponse skip the handler, and returnDB then serves what is already
            // stored.
            return null;
        } else {

            HashMap<String, String> queryParameters = new HashMap<>();

            queryParameters.put("start_date", startDate);
            queryParameters.put("end_date", endDate);

            if (mobileOnly) {
                return this.rc2RestClient.getMobileEvents(queryParameters);
            } else {
                return this.rc2RestClient.getEvents(queryParameters);
            }

        }
    }

    @Override
    protected void returnDB(Response response, SQLiteDatabase db) {

        // With fromHello set, the date range is not used and the notifications query runs instead.
        if (this.fromHello) {
            this.query = RC2Event.getEventsWithNotificationsQuery("");

        } else {
            this.query = RC2Event.getEventWithOccurrencesQuery(startDate, endDate);

        }

        Cursor result = db.rawQuery(this.query, null);
        ArrayList<RC2Event> events = new ArrayList<>();

        WonderfulCursorWrapper cursorWrapper = new WonderfulCursorWrapper(result);

        // RC2Event reads through the wrapper on the cursor's current row, so each turn builds one
        // event before moving on; an empty result posts an empty list, not null.
        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                RC2Event event = new RC2Event(cursorWrapper);

                events.add(event);

                result.moveToNext();
            }
        }

        result.close();
        EventBus.getDefault().post(new GetAllEventsComplete(getNetworkRequestStatus(response), events));
    }

    protected void returnStatus(Response response) {
        // Reached only with return type NONE; posts the status with a null list.
        EventBus.getDefault().post(new GetAllEventsComplete(getNetworkRequestStatus(response), null));
    }

}
