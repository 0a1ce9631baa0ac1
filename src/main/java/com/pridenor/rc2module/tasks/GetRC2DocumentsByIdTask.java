/*
 * Resolves one document's link from the server and, unless it belongs to a form request, downloads
 * it to a local file. performNetworkCall picks the endpoint from which ids are set.
 * documentHandler takes the first returned document's link and writes it into that document's
 * localurl column. returnStatus then either posts the link directly or starts a DownloadFileTask,
 * whose callback stores the local path and posts it. mLink is the state shared between the handler
 * and these later steps, so they rely on the handler having run first.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetRC2DocumentsByIdTask extends GenericTask implements DownloadFileTask.DownloadFileTaskListener {

    private String mLink;
    private int mDocumentId;
    private Integer mUserId;
    private Integer mOwnerId;
    private Integer mEventId;
    private Integer mOccurrenceId;
    private Integer mSessionId;
    private Integer mFormRequestId;
    private boolean isResumeFragment = false;

    /**
     * Used only by getSessionDocument, which fills the ids directly instead of through a
     * constructor.
     */
    private GetRC2DocumentsByIdTask() {
        handler = documentHandler;
    }

    public GetRC2DocumentsByIdTask(Integer userId, Integer eventId, int documentId) {
        super();
        this.handler = documentHandler;
        mUserId = userId;
        mEventId = eventId;
        mDocumentId = documentId;
    }

    public static GetRC2DocumentsByIdTask getSessionDocument(Integer eventId, Integer sessionId,
                                                             Integer occurrenceId, int documentId) {
        GetRC2DocumentsByIdTask task = new GetRC2DocumentsByIdTask();
        task.mEventId = eventId;
        task.mSessionId = sessionId;
        task.mOccurrenceId = occurrenceId;
        task.mDocumentId = documentId;
        // Session documents ask for the API return type; the public constructor leaves whatever
        // the base class sets by default.
        task.setReturnType(ReturnType.API);
        return task;
    }

    @Override
    public Response performNetworkCall(int page) {
        // The checks run in order, so an occurrence id wins over a form request id, and a user
        // document is fetched only when no event id is set; event 12 with neither occurrence nor
        // form request goes to the event document endpoint.
        if (mOccurrenceId != null) {
            return rc2RestClient.getSessionDocument(mEventId, mSessionId, mOccurrenceId, mDocumentId);
        } else if (mFormRequestId != null) {
            return rc2RestClient.getFormRequestDocument(mDocumentId);
        } else if (mEventId == null) {
            return rc2RestClient.getUserDocument(mUserId, mDocumentId);
        } else {
            return rc2RestClient.getEventDocument(mEventId, mDocumentId);
        }
    }

    private ApiDatabaseResponseHandler documentHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String json) {
            Integer result = null;
            try {
                JSONObject resultJSON = new JSONObject(json);

                JSONArray documents = resultJSON.getJSONArray("documents");
                // An empty "documents" array makes getJSONObject(0) throw, which leaves both
                // result and mLink null.
                JSONObject document = documents.getJSONObject(0);
                mLink = document.getString("link");

                String whereClause = "documentid = ? AND ownerid = ?";

                // Only an existing row is changed; if no document row matches, executeUpdateDelete
                // returns 0 and nothing is inserted.
                SQLiteStatement updateStatement = db.compileStatement("UPDATE documents SET localurl = ? WHERE "
                        + whereClause);

                updateStatement.clearBindings();
                updateStatement.bindString(1, mLink);
                // Parameters are numbered across the whole statement: 1 is localurl, 2 the
                // document id and 3 the owner id.
                updateStatement.bindDouble(2, mDocumentId);
                // The owner is the event when one is set, otherwise the user; a form request
                // switches it to mOwnerId.
                Integer ownerId = mEventId != null ? mEventId : mUserId;
                ownerId = mFormRequestId != null ? mOwnerId : ownerId;
                updateStatement.bindDouble(3, ownerId);

                result = updateStatement.executeUpdateDelete();
                updateStatement.close();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    };

    @Override
    protected void returnApi(Response result) {
        EventBus.getDefault().post(new GetRC2DocumentById(mLink, isResumeFragment));
    }

    @Override
    protected void returnStatus(Response result) {
        super.returnStatus(result);

        // Also covers a handler that never set mLink, so subscribers still get an event, with a
        // null url.
        if(TextUtils.isEmpty(mLink)) {
            EventBus.getDefault().post(new GetRC2DocumentById(null, isResumeFragment));
            return;
        }

        if (mFormRequestId != null) {
            updateDatabase(mLink, mOwnerId);
            EventBus.getDefault().post(new GetRC2DocumentById(mLink, isResumeFragment));
        } else {
            // Same owner rule as documentHandler, so the file name and the row updated after the
            // download match the row the handler wrote.
            int ownerId = mEventId != null ? mEventId : mUserId;

            String extension = "";
            try{
                // Takes the extension from the link's last path segment, ignoring any query
                // string: a link ending in "/report.final.pdf?v=2" gives ".pdf", and a name
                // without a dot gives "". Any parsing error leaves the extension empty.
                String[] pathSegments = mLink.split("/");
                String filename = pathSegments[pathSegments.length - 1];
                filename = filename.split("\\?")[0];
                String[] splitFilenames = filename.split("\\.");
                extension = splitFilenames.length > 1 ? "." + splitFilenames[splitFilenames.length - 1] : "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For owner 12 and document 34 with ".pdf" this gives "12-34.pdf", so each owner and
            // document pair maps to one file name.
            String localName = String.format("%s-%s%s", ownerId, mDocumentId, extension);

            // download document locally
            DownloadFileTask task = new DownloadFileTask(RC2Module.getContext(), mLink, localName, this);
            // On this path nothing is posted here; the result arrives later in
            // onDownloadFileComplete.
            task.execute();
        }
    }

    @Override
    public void onDownloadFileComplete(String url, File result, boolean success) {
        // On success, localurl is overwritten with the downloaded file's absolute path, replacing
        // the remote link stored by documentHandler.
        if(success) {
            int ownerId = mEventId != null ? mEventId : mUserId;
            updateDatabase(result.getAbsolutePath(), ownerId);
            EventBus.getDefault().post(new GetRC2DocumentById(result.getAbsolutePath(), isResumeFragment));
        } else {
            // On failure localurl keeps the value documentHandler wrote earlier.
            EventBus.getDefault().post(new GetRC2DocumentById(null, isResumeFragment));
        }
    }

    /**
     * Both ids are ints formatted into the SQL text, while the link, which can hold any
     * characters, is bound as an argument.
     */
    private void updateDatabase(String link, int ownerId) {
        // Runs outside the handler, so it opens the shared database instead of receiving one.
        SQLiteDatabase db = RC2DatabaseHelper.getSharedDatabase();
        String query = String.format("UPDATE %s SET %s = ? WHERE %s = %s AND %s = %s",
                "documents",
                "localurl",
                "documentid",
                mDocumentId,
                "ownerid",
                ownerId);
        db.execSQL(query, new Object[]{link});
    }

    /* event */
    public class GetRC2DocumentById {

        private String localUrl;
        private boolean isResumeFragment = false;

        public GetRC2DocumentById(String localUrl, boolean isResumeFragment) {
            super();
            this.localUrl = localUrl;
            this.isResumeFragment = isResumeFragment;
        }

        public String getLocalUrl() {
            return this.localUrl;
        }
    }
}
