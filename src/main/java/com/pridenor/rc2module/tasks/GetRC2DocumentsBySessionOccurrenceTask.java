/*
 * The three ids are the state shared by the steps. All three key the cache check and the endpoint,
 * while the stored rows are replaced and read back by occurrence id alone. When the cache is
 * fresh, the network call is skipped and the stored documents are left unchanged.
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

/**
 * Fetches a session occurrence's documents, replaces the stored ones, and posts them as a map
 * keyed by document id.
 */
public class GetRC2DocumentsBySessionOccurrenceTask extends GenericTask {

    private int mEventId;
    private int mSessionId;
    private int mOccurrenceId;

    public GetRC2DocumentsBySessionOccurrenceTask(int eventId, int sessionId, int occurrenceId, boolean forceRefresh) {
        super();
        this.handler = documentsHandler;
        mEventId = eventId;
        mSessionId = sessionId;
        mOccurrenceId = occurrenceId;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public Response performNetworkCall() {
        ArrayList<Object> values = new ArrayList<>();
        values.add(mEventId);
        values.add(mSessionId);
        values.add(mOccurrenceId);
        // All three ids form the freshness key, so two occurrences of the same session are cached
        // separately.
        if (forceRefresh || RetrofitUtils.shouldRefresh("GetRC2DocumentsBySessionOccurrence", values)) {
            return rc2RestClient.getSessionDocuments(mEventId, mSessionId, mOccurrenceId);
        } else {
            // Returning null with loadedCache set leaves the stored documents as they are.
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

                JSONArray documents = resultJSON.getJSONArray("documents");
                // Scopes the replacement to documents owned by this occurrence; occurrence 55
                // gives "ownertype = 'event_session_occurrence' AND ownerid = 55". The event and
                // session ids play no part, since ownerid holds the occurrence id.
                String documentsWhere = String.format("%s = 'event_session_occurrence' AND %s = %d",
                        "ownertype", "ownerid",
                        mOccurrenceId);
                WonderfulWriterRule documentsRules = new WonderfulWriterRule(RC2Document.objectMapping())
                        .replaceExisting(documentsWhere);
                // result stays null when the body is not JSON or lacks "documents", because the
                // exception is only printed.
                result = documentsRules.apply(documents);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    @Override
    protected void returnDB(Response result, SQLiteDatabase db) {

        // Selected by occurrence id only, matching the set of rows the handler replaced.
        query = RC2Document.getDocumentsBySessionOccurrenceQuery(mOccurrenceId);
        Cursor cursor = db.rawQuery(query, null);
        HashMap<Integer, RC2Document> map = new HashMap<>();
        WonderfulCursorWrapper wonderfulCursorWrapper = new WonderfulCursorWrapper(cursor);
        // No rows give an empty map rather than null; if a document id repeats, the last row read
        // wins.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                RC2Document document = new RC2Document(wonderfulCursorWrapper);
                // The map is keyed by document id. All rows of one occurrence share its owner id, so
                // that key would keep only one document.
                map.put(document.getDocumentId(), document);
                cursor.moveToNext();
            }
        }
        cursor.close();

        EventBus.getDefault().post(new GetRC2DocumentsByFormRequestComplete(getNetworkRequestStatus(result), map));
    }

    /* event */
    public class GetRC2DocumentsByFormRequestComplete extends Callback {

        private HashMap<Integer, RC2Document> response;

        public GetRC2DocumentsByFormRequestComplete(Integer status, HashMap<Integer, RC2Document> response) {
            super();
            this.response = response;
            this.setStatus(status);
        }

        public HashMap<Integer, RC2Document> getResponse() {
            return response;
        }
    }
}
