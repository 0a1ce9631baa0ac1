/*
 * Holds one answer to a form question, built either from a database row read through a
 * WonderfulCursorWrapper or directly from ids and text. The static objectMapping lazily builds one
 * shared JsonToDatabaseModelMapping for the fieldanswers table. The generateWhereClause overloads
 * build SQL filter text that selects answers by owner, an optional second owner, saved state and
 * question ids. The shorter overloads funnel into the four-argument version, defaulting
 * filterOwnerId to null and alsoIncludeUnsaved to false.
 */
package com.pridenor.rc2module.models;

import android.text.TextUtils;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class represents a form question with an answer.
 */
public class RC2FieldAnswer implements Serializable {

    /**
     * Created on the first objectMapping call and reused by every later call; being static, it is
     * shared by all instances.
     */
    private static JsonToDatabaseModelMapping mapping;

    private Integer fieldId;
    private Integer optionId;
    private String answer;
    private RC2FormQuestion.AnswerType answerType;
    private Integer fieldAnswerId;
    private Integer selectionOrder;
    private Integer ownerId;
    private Integer filterOwnerId;

    public RC2FieldAnswer(WonderfulCursorWrapper cursor) {
        fieldAnswerId = (Integer) cursor.valueForColumnName("fieldanswerid");
        ownerId= (Integer) cursor.valueForColumnName("ownerid");

        fieldId = (Integer) cursor.valueForColumnName("fieldid");

        // The linked answer id may come back as an Integer or as a String, and the branches below
        // turn it into an Integer. Any other value, including null, leaves optionId null. A
        // non-numeric string such as "abc" makes Integer.valueOf throw NumberFormatException.
        Object optionValue = cursor.valueForColumnName("linkedanswerid");
        if (optionValue instanceof String && (TextUtils.isEmpty((String) optionValue) || optionValue.equals("null"))) {
            // sometimes the linkedanswerid has "" or "null" as its value. Just make it 0.
            optionId = 0;
        } else if (optionValue instanceof Integer) {
            optionId = (Integer)optionValue;
        } else if (optionValue instanceof String){
            optionId = Integer.valueOf((String) optionValue);
        }
        answer = (String) cursor.valueForColumnName("answer");
        filterOwnerId = (Integer) cursor.valueForColumnName("filterownerid");
        selectionOrder = (Integer) cursor.valueForColumnName("selectionorder");
    }

    public RC2FieldAnswer(Integer ownerId, Integer fieldId, Integer optionId, String answer) {
        this.ownerId = ownerId;
        this.fieldId = fieldId;
        this.optionId = optionId;
        this.answer = answer;
    }

    public RC2FieldAnswer(Integer ownerId, Integer fieldId, Integer optionId, String answer, Integer selectionOrder) {
        this(ownerId, fieldId, optionId, answer);
        this.selectionOrder = selectionOrder;
    }

    public static JsonToDatabaseModelMapping objectMapping() {
        // The column setup runs only on the first call; later calls return the same configured
        // mapping.
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("fieldanswers", RC2DatabaseHelper.sharedDatabase, JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "fieldanswerid");
            mapping.mapJsonKeyToColumn("owner_id", "ownerid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("field_id", "fieldid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("selection_order", "selectionorder", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("linked_answer_type", "linkedanswertype", JsonPropertyMapping.ExpectedJsonType.String);

            // if we don't have a linked_answer_id, fall back to the field_answer_id value
            mapping.mapJsonStringToColumnWithFallback("linked_answer_id", "field_answer_id", "linkedanswerid");
            mapping.mapJsonStringToColumn("answer", "answer", "");

            mapping.mapJsonStringToColumn("owner_type", "ownertype", "");
            mapping.mapJsonStringToColumn("offline_exists", "offlineexists", "");
        }
        return mapping;

    }

    public static String generateWhereClause(Integer ownerId, ArrayList<RC2FormQuestion> formQuestions) {
        return generateWhereClause(ownerId, formQuestions, null);
    }

    public static String generateWhereClause(Integer ownerId, ArrayList<RC2FormQuestion> formQuestions, Integer filterOwnerId) {
        return generateWhereClause(ownerId, formQuestions, filterOwnerId, false);
    }

    public static String generateWhereClause(Integer ownerId, ArrayList<RC2FormQuestion> formQuestions, Integer filterOwnerId, boolean alsoIncludeUnsaved) {
        // The owner group is opened here and closed by one of the two branches below. For ownerId
        // 12, filterOwnerId 3, alsoIncludeUnsaved false and questions with ids 4 and 7, the result
        // is (ownerid = '12' OR ownerid = 3) AND fieldanswerid > 0 AND fieldid IN (4, 7).
        String whereClause = String.format("(%s = '%s'", "ownerid", ownerId);

        if (filterOwnerId != null) {
            whereClause += String.format(" OR %s = %s)", "ownerid", filterOwnerId);
        } else {
            whereClause += ")";
        }

        // ownerId must be non-null here because it is unboxed for the comparison; a zero or
        // negative ownerId never adds the fieldanswerid filter.
        if (ownerId > 0 && !alsoIncludeUnsaved) {
            // force it to only show saved ones
            whereClause = whereClause + String.format(" AND %s > %s", "fieldanswerid", 0);
        }

        // A null list adds no question filter, and questions whose id is null are skipped so they
        // do not appear in the IN list.
        if(formQuestions != null) {
            ArrayList<Integer> questionIds = new ArrayList<>();
            for(RC2FormQuestion formQuestion : formQuestions) {
                if(formQuestion.getQuestionId() != null) {
                    questionIds.add(formQuestion.getQuestionId());
                }
            }
            return whereClause + String.format(" AND %s IN (%s)", "fieldid", TextUtils.join(", ", questionIds));
        }
        return whereClause;
    }

    @Override
    public String toString() {
        return answer.trim();
    }

    public Integer getFieldAnswerId() {
        return fieldAnswerId;
    }

    public int getFieldId() {
        return fieldId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public RC2FormQuestion.AnswerType getAnswerType() {
        // Defaults lazily to TEXT and stores it, so an unset type reads as TEXT from then on.
        if(answerType == null) {
            answerType = RC2FormQuestion.AnswerType.TEXT;
        }
        return answerType;
    }

    public void setAnswerType(RC2FormQuestion.AnswerType answerType) {
        this.answerType = answerType;
    }

    public Integer getOptionId() {
        return optionId;
    }

}
