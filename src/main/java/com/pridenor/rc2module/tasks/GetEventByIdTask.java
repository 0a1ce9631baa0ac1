/*
 * Loads one event from the API into the local database, then reads it back and posts it on the
 * EventBus. performNetworkCall skips the request when the cache entry for this event id needs no
 * refresh and forceRefresh is off. Otherwise eventsHandler's prePage clears occurrence and slot
 * rows for the event's known sessions and interviews, and execute writes the event tree with its
 * sessions, interviews and documents. returnDB then queries the stored event, with the query
 * chosen by fromHello. returnStatus posts the same completion event with no event attached.
 */
package com.pridenor.rc2module.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2AttendeeGroup;
import com.pridenor.rc2module.models.RC2Document;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2EventOccurrence;
import com.pridenor.rc2module.models.RC2Interview;
import com.pridenor.rc2module.models.RC2InterviewOccurrence;
import com.pridenor.rc2module.models.RC2InterviewSlot;
import com.pridenor.rc2module.models.RC2Metadata;
import com.pridenor.rc2module.models.RC2SchedulesMap;
import com.pridenor.rc2module.models.RC2Session;
import com.pridenor.rc2module.models.RC2SessionOccurrence;
import com.pridenor.rc2module.models.RC2SessionsMap;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetEventByIdTask extends GenericTask {

    /**
     * mEventId is used in five places: the cache key, the request, the prePage deletes, the
     * occurrence replace and the read-back query.
     */
    private int mEventId;
    /**
     * fromHello only changes which read-back query returnDB runs, so it must be set before the
     * task runs.
     */
    private boolean fromHello;

    public GetEventByIdTask(int eventId, boolean forceRefresh) {
        this.mEventId = eventId;
        this.forceRefresh = forceRefresh;
    }

    public void setFromHello(boolean fromHello) {
        this.fromHello = fromHello;
    }

    @Override
    public Response performNetworkCall(int page) {
        List<Object> values = new ArrayList<Object>();
        values.add(mEventId);

        // The cache key is the name "GetEventById" plus the event id, so each event id is tracked
        // on its own. A null return with loadedCache set means no request was made.
        if (!forceRefresh && !RetrofitUtils.shouldRefresh("GetEventById", values)) {
            loadedCache = true;
            return null;
        }

        return rc2RestClient.getEvent(mEventId);
    }

    private ApiDatabaseResponseHandler eventsHandler = new ApiDatabaseResponseHandler() {
        @Override
        public void prePage(SQLiteDatabase db, String rawString) {
            // The id list comes from the stored sessions map for this event, so occurrences of
            // sessions linked in an earlier fetch are cleared. This delete sits outside the try,
            // so an SQLiteException from it is not swallowed.
            db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s)", "sessionoccurrences", "sessionid", RC2SessionsMap.getSessionsByEventId(mEventId)));
            try {
                // Both interview deletes share one id list. An SQLiteException from either is
                // caught, so a failed interview clean-up never stops the write.
                String interviews = RC2SchedulesMap.getInterviewsByEventId(mEventId);
                db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s)", "interviewoccurrences", "interviewid", interviews));
                db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s)", "interviewslots", "interviewid", interviews));
            }catch (SQLiteException e){
                // Errors here are ignored
            }
        }

        @Override
        public Object execute(SQLiteDatabase db, String rawString) {
            try {
                JSONObject rawJSON = new JSONObject(rawString);
                JSONArray JSONEvents = rawJSON.getJSONArray("events");

                WonderfulWriterRule writer = new WonderfulWriterRule(RC2Event.objectMapping()).unionExisting();

                // For example, event 42 gives "eventid = 42", which limits the occurrence replace
                // to this event's rows.
                String occurrenceWhere = String.format("%s = %s", "eventid", mEventId);
                writer.writeNested("occurrences", RC2EventOccurrence.objectMapping()).replaceExisting(occurrenceWhere);
                writer.writeNested("metadata", RC2Metadata.objectMapping()).replaceExisting();
                writer.writeNested("attendee_groups", RC2AttendeeGroup.objectMapping()).replaceExisting();

                // The sessions map and the schedules map are each written from the same events
                // array in their own pass, before the main writer runs.
                WonderfulWriterRule sessionsMapWriter = new WonderfulWriterRule(RC2SessionsMap.objectMapping()).unionExisting();
                sessionsMapWriter.apply(JSONEvents);
                // Sessions carry their occurrences, and those occurrences carry documents; each
                // level is attached under the rule above it.
                writer.writeNested("event_sessions", RC2Session.objectMapping()).unionExisting().writeNested("event_session_occurrences", RC2SessionOccurrence.objectMapping()).unionExisting().writeNested("documents", RC2Document.objectMapping()).unionExisting();

                WonderfulWriterRule scheduleMapWriter = new WonderfulWriterRule(RC2SchedulesMap.objectMapping()).unionExisting();
                scheduleMapWriter.apply(JSONEvents);
                // The interview rule is kept in a variable so that both occurrences and slots can
                // be attached to it.
                WonderfulWriterRule interviewsWriter = writer.writeNested("interview_schedules", RC2Interview.objectMapping()).unionExisting();
                interviewsWriter.writeNested("interview_schedule_occurrences", RC2InterviewOccurrence.objectMapping()).unionExisting();
                interviewsWriter.writeNested("interview_slots", RC2InterviewSlot.objectMapping()).unionExisting();

                return writer.apply(JSONEvents);
            } catch (JSONException e) {
                // A malformed body or a missing "events" key is only logged, and execute then
                // returns null.
                e.printStackTrace();
            }
            return null;
        }
    };

    @Override
    protected void returnDB(Response networkResponse, SQLiteDatabase db) {
        if (fromHello) {
            query = RC2Event.getEventsWithNotificationsQuery(mEventId);
        }else {
            query = RC2Event.getEventWithOccurrencesQuery(mEventId);
        }

        // The wrapper shares this cursor, so moveToFirst also positions the wrapper for the
        // RC2Event constructor.
        Cursor cursor = db.rawQuery(query, null);
        WonderfulCursorWrapper cursorWrapper = new WonderfulCursorWrapper(cursor);

        RC2Event event = null;
        // Only the first row becomes the event. With no rows, the posted event is null.
        if (cursor.moveToFirst()) {
            event = new RC2Event(cursorWrapper);
        }
        // The cursor is closed before posting, so listeners never receive an open cursor.
        cursor.close();

        EventBus.getDefault().post(new GetEventByIdComplete(getNetworkRequestStatus(networkResponse), event));
    }

    @Override
    protected void returnStatus(Response networkResponse) {
        // This path always posts a null event, so listeners must read the status to tell it apart
        // from a found event.
        EventBus.getDefault().post(new GetEventByIdComplete(getNetworkRequestStatus(networkResponse), null));
    }

    /**
     * This is a non-static inner class, so each instance holds a reference to the task that posted
     * it.
     */
    public class GetEventByIdComplete extends Callback {
        public GetEventByIdComplete(int status, RC2Event response) {
            setStatus(status);
            this.response = response;
        }
        private RC2Event response;
        public RC2Event getResponse() { return response;}
    }

    {
        // Instance initializers run in textual order, so eventsHandler is already assigned here.
        handler = eventsHandler;
    }
}
