/*
 * Keeps one event's documents in step with the server and hands them to subscribers.
 * performNetworkCall fetches them only when forced or when the cache for this event id is stale.
 * documentsHandler then replaces the stored rows owned by that event with the response. returnDB
 * reads the rows back in the order chosen by setSortByDate and posts them as a list. returnStatus
 * posts the same event with a null list, so subscribers can tell a status-only result from an
 * empty one.
 */
package com.pridenor.rc2module.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Document;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetRC2DocumentsByEventTask extends GenericTask {

    private int mEventId;
    private boolean mSortByDate;

    public GetRC2DocumentsByEventTask(int eventId, boolean forceRefresh) {
        super();
        this.handler = documentsHandler;
        mEventId = eventId;
        this.forceRefresh = forceRefresh;
    }

    /**
     * Read only in returnDB, so it must be set before the task runs to change the order.
     */
    public void setSortByDate(boolean sortByDate) {
        mSortByDate = sortByDate;
    }

    @Override
    public Response performNetworkCall(int page) {
        ArrayList<Object> values = new ArrayList<>();
        values.add(mEventId);
        // The freshness record is keyed by the event id, so each event is cached separately.
        if (forceRefresh || RetrofitUtils.shouldRefresh("GetRC2DocumentsByEventId", values)) {
            return rc2RestClient.getEventDocuments(mEventId);
        } else {
            loadedCache = true;
        }
        return null;
    }

    private ApiDatabaseResponseHandler documentsHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String json) {
            Integer result = null;
            try {
                JSONObject resultJSON = new JSONObject(json);

                // get documents
                JSONArray documents = resultJSON.getJSONArray("documents");
                // Limits replacement to this event's documents with a positive id; for event 12
                // the clause reads "documentid > 0 AND ownerid = 12", and rows of other owners are
                // left alone.
                String whereClause = String.format("%s > 0 AND %s = %s",
                        "documentid", "ownerid", mEventId);
                WonderfulWriterRule rule = new WonderfulWriterRule(RC2Document.objectMapping())
                        .replaceExisting(whereClause);
                result = rule.apply(documents);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    @Override
    protected void returnDB(Response result, SQLiteDatabase db) {
        query = RC2Document.getDocumentsByEventQuery(mEventId, mSortByDate);
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<RC2Document> documents = new ArrayList<>();
        WonderfulCursorWrapper wonderfulCursorWrapper = new WonderfulCursorWrapper(cursor);
        // An empty result leaves moveToFirst false, so an empty list, not null, is posted.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                RC2Document document = new RC2Document(wonderfulCursorWrapper);
                documents.add(document);
                cursor.moveToNext();
            }
        }
        cursor.close();

        EventBus.getDefault().post(new GetRC2DocumentsByEventComplete(getNetworkRequestStatus(result), documents));
    }

    @Override
    protected void returnStatus(Response result) {
        // null here, rather than an empty list, marks that no rows were read.
        EventBus.getDefault().post(new GetRC2DocumentsByEventComplete(getNetworkRequestStatus(result), null));
    }

    /* event */
    public class GetRC2DocumentsByEventComplete extends Callback {

        private ArrayList<RC2Document> response;

        public ArrayList<RC2Document> getResponse() {
            return response;
        }

        public GetRC2DocumentsByEventComplete(Integer status, ArrayList<RC2Document> response) {
            super();
            this.setStatus(status);
            this.response = response;
        }
    }
}
