/*
 * Downloads form fields for one owner type, page by page, and rewrites the local fields, answers
 * and conditions tables. As a paginated task, handleResponse calls prePage once to clear old rows.
 * It then calls execute for every page to write fields with their answers, conditions and
 * condition fields, and finally postPage once to clear old condition fields. The return type is
 * NONE, so completion is only a status, posted as GetAllFieldsComplete together with the owner
 * type.
 */
package com.pridenor.rc2module.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Answers;
import com.pridenor.rc2module.models.RC2ConditionFields;
import com.pridenor.rc2module.models.RC2Conditions;
import com.pridenor.rc2module.models.RC2Field;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetAllFieldsTask extends GenericTask {

    private final String mOwnerType;
    private final HashSet<Integer> fieldsIds;
    private final boolean showConditions;
    private final boolean showHeaders;

    public class GetAllFieldsComplete extends Callback {
        private String ownerType;

        public GetAllFieldsComplete(int status, String ownerType) {
            this.setStatus(status);
            this.ownerType = ownerType;
        }
    }

    private ApiDatabaseResponseHandler fieldsHandler = new ApiDatabaseResponseHandler() {

        @Override
        public void prePage(SQLiteDatabase db, String json) {

            // Only this owner type's fields are cleared, and only when one is given; answers are
            // cleared for every owner.
            if (!TextUtils.isEmpty(mOwnerType)) {
                final String clearFormsByOwnerTypeQuery = String.format("DELETE FROM %s WHERE %s = ?",
                        "fields",
                        "ownertype");

                db.execSQL(clearFormsByOwnerTypeQuery, new Object[]{mOwnerType});
            }

            final String clearAnswersQuery = String.format("DELETE FROM %s",
                    "answers");
            db.execSQL(clearAnswersQuery);
        }

        @Override
        public Object execute(SQLiteDatabase db, String json) {

            Integer rowsAffected = null;
            try {
                JSONArray fieldsArray = new JSONObject(json).getJSONArray("fields");

                WonderfulWriterRule fieldWriter = new WonderfulWriterRule(RC2Field.objectMapping()).unionExisting();

                fieldWriter.writeNested("field_answers", RC2Answers.objectMapping()).unionExisting();

                WonderfulWriterRule conditionWriter;

                // With conditions requested and an owner type set, that owner's conditions are
                // replaced; otherwise they are merged. Doubling quotes keeps the value inside the
                // SQL literal, e.g. o'x becomes 'o''x'.
                if (showConditions && mOwnerType != null) {
                    String tableCondition = String.format("%s = '%s'",
                            "ownertype",
                            mOwnerType.replace("'", "''"));
                    conditionWriter = fieldWriter.writeNested("conditions", RC2Conditions.objectMapping()).replaceExisting(tableCondition);
                } else {
                    conditionWriter = fieldWriter.writeNested("conditions", RC2Conditions.objectMapping()).unionExisting();
                }

                // Condition fields belong to conditions, not to fields, so they are nested on
                // conditionWriter.
                conditionWriter.writeNested("condition_fields", RC2ConditionFields.objectMapping()).unionExisting();

                rowsAffected = fieldWriter.apply(fieldsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowsAffected;
        }

        @Override
        public void postPage(SQLiteDatabase db, String json) {

            // Runs once, after the last page has been written.
            RC2ConditionFields.clearOutOldConditionFields();
        }
    };

    public GetAllFieldsTask(String ownerType, HashSet<Integer> fieldsIds, boolean forceRefresh) {
        this(ownerType, fieldsIds, false, false, forceRefresh);
    }

    public GetAllFieldsTask(String ownerType, HashSet<Integer> fieldsIds, boolean showConditions, boolean showHeaders, boolean forceRefresh) {
        super();

        handler = fieldsHandler;

        isPaginatedCall = true;

        mOwnerType = ownerType;
        this.fieldsIds = fieldsIds;
        this.showConditions = showConditions;
        this.showHeaders = showHeaders;
        this.forceRefresh = forceRefresh;

        setReturnType(ReturnType.NONE);
    }

    @Override
    public Response performNetworkCall(int page) {

        ArrayList<Object> additionalElements = new ArrayList<>();

        additionalElements.add(mOwnerType);
        additionalElements.add(showConditions);

        // The cache key holds only owner type and showConditions; fieldsIds and showHeaders do not
        // change it.
        if (!forceRefresh && !RetrofitUtils.shouldRefresh("GetAllFields", additionalElements)) {
            loadedCache = true;
            return null;
        } else {
            // Asks for 500 rows per page; showConditions fills two of the request flags.
            return rc2RestClient.getFields(mOwnerType, fieldsIds, showConditions, showConditions, showHeaders, page, 500);
        }
    }

    @Override
    protected void returnStatus(Response response) {
        EventBus.getDefault().post(new GetAllFieldsComplete(getNetworkRequestStatus(response), mOwnerType));
    }

}
