/*
 * Downloads the answers for a set of field ids page by page, stores them, and posts a status when
 * done. The constructor deletes the existing answers for those fields on the shared database at
 * once, on the calling thread, before any page is requested. Each page is then parsed from
 * "field_answers" and written in union mode.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Answers;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetFieldAnswersTask extends GenericTask {

    /**
     * May be null. In that case the constructor deletes nothing and null is passed to the request.
     */
    private final Set<Integer> fieldsIds;
    /**
     * type is always null through the public constructor, so only the private constructor could
     * reach the ownertype delete.
     */
    private final String type;

    public GetFieldAnswersTask(Set<Integer> fieldsIds){
        this(null, fieldsIds);
    }

    private GetFieldAnswersTask(String type, Set<Integer> fieldsIds) {
        // Marks the task as paginated, so performNetworkCall receives a page number.
        isPaginatedCall = true;
        this.type = type;
        this.fieldsIds = fieldsIds;
        setReturnType(ReturnType.NONE);

        // TextUtils.isEmpty treats null as empty, so a null type falls through to the field id
        // branch.
        if(!TextUtils.isEmpty(type)){
            // The type is bound as an argument rather than formatted into the SQL text.
            String statement = String.format("DELETE FROM %s WHERE %s IN (SELECT fields.%s FROM %s fields WHERE fields.%s = ?)", "answers", "fieldid", "fieldid", "fields", "ownertype");
            RC2DatabaseHelper.getSharedDatabase().execSQL(statement, new Object[]{type});
        } else if(fieldsIds != null){
            // For example, ids {3, 8} give "DELETE FROM answers WHERE fieldid IN (3,8)". The set's
            // iteration order does not change which rows go.
            String statement = String.format("DELETE FROM %s WHERE %s IN (%s)", "answers", "fieldid", TextUtils.join(",", fieldsIds));
            RC2DatabaseHelper.getSharedDatabase().execSQL(statement);
        }
    }

    @Override
    public Response performNetworkCall(int page) {
        // Each page asks for DEFAULT_PAGE_SIZE answers. The last argument is always null here, and
        // there is no cache check.
        return rc2RestClient.getFieldAnswers(type, fieldsIds, page, DEFAULT_PAGE_SIZE, null);
    }


    private ApiDatabaseResponseHandler fieldsHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String rawString) {
            try {
                JSONObject rawJSON = new JSONObject(rawString);
                JSONArray JSONAnswers = rawJSON.getJSONArray("field_answers");

                WonderfulWriterRule writer = new WonderfulWriterRule(RC2Answers.objectMapping()).unionExisting();

                return writer.apply(JSONAnswers);
            } catch (JSONException e) {
                // A missing "field_answers" key is only logged, and that page writes nothing.
                e.printStackTrace();
            }
            return null;
        }
    };

    {
        // Runs after fieldsHandler's initializer, so the handler is already non-null.
        handler = fieldsHandler;
    }

    @Override
    protected void returnStatus(Response networkResponse) {
        EventBus.getDefault().post(new GetFieldAnswersComplete(getNetworkRequestStatus(networkResponse), type));
    }

    /**
     * Carries the status and the type that was given to the task.
     */
    public class GetFieldAnswersComplete extends Callback {

        private final String type;

        public GetFieldAnswersComplete(int status, String type){
            setStatus(status);
            this.type = type;
        }

    }
}
