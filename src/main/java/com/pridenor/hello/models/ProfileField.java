/*
 * Reads profile fields, their questions and their answers from the local database, limited to
 * field ids listed in metadata rows of type profile_field. Each query maps an owner type of admin
 * to the admins rows and any other value to candidates, binding the owner type as a parameter
 * while the numeric owner id is formatted into the SQL.
 */
package com.pridenor.hello.models;

import android.database.Cursor;

import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.models.RC2FieldAnswer;
import com.pridenor.rc2module.models.RC2FormQuestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A helper class to help query/parse profile field information
 */

public class ProfileField {

    private int fieldId;
    private String label;
    private String answer;
    private String mainFieldType;
    private boolean isPrivate;
    private RC2FormQuestion.AnswerType answerType;
    private int fieldAnswerId;

    /**
     * Reads columns by position in the getProfileFields SELECT order: label, fieldid,
     * linkedanswerid, answer, mainfield, private, answertype; reordering that SELECT changes this
     * mapping. Only a private value of exactly 1 marks the field private.
     */
    public ProfileField(Cursor c) {
        label = c.getString(0);
        fieldId = c.getInt(1);
        fieldAnswerId = c.getInt(2);
        answer = c.getString(3);
        mainFieldType = c.getString(4);
        isPrivate = c.getInt(5) == 1;
        answerType = RC2FormQuestion.AnswerType.toAnswerType(c.getString(6));
    }

    public String getLabel() {
        return label;
    }

    public int getFieldId() {
        return fieldId;
    }

    public String getAnswer() {
        return answer;
    }

    public String getMainFieldType() {
        return mainFieldType;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public RC2FormQuestion.AnswerType getAnswerType() {
        return answerType;
    }

    @Override
    public String toString() {
        return getAnswer();
    }

    /**
     * Groups rows by field id in the fields' sorting order, one list entry per answer row: rows
     * (7,A), (7,B), (3,C) give {7:[A,B], 3:[C]}. Fields whose mainfield text is 'null' keep only
     * answers owned by ownerId; other fields keep answers of any owner, and the left join keeps
     * them even with no answer, giving a null answer.
     */
    public static LinkedHashMap<Integer, ArrayList<ProfileField>> getProfileFields(String ownerType, int ownerId) {
        String PROFILE_FIELD_QUERY = String.format("SELECT fields.%s, fields.%s, fieldanswers.%s, fieldanswers.%s, fields.%s, fields.%s, fields.%s ", "label", "fieldid", "linkedanswerid", "answer", "mainfield", "private", "answertype") +
                String.format("FROM %s fields ", "fields") +
                String.format("LEFT JOIN %s fieldanswers ON fieldanswers.%s = fields.%s ", "fieldanswers", "fieldid", "fieldid") +
                String.format("WHERE fields.%s = CASE WHEN ? = 'admin' THEN 'admins' ELSE 'candidates' END AND CASE WHEN fields.%s == 'null' THEN fieldanswers.%s = %d ELSE 1 END ", "ownertype", "mainfield", "ownerid", ownerId) +
                String.format("AND fields.%s IN (%s) ", "fieldid", String.format("SELECT %s FROM %s WHERE %s = 'profile_field' ORDER BY %s ", "metadata.value", "metadata", "metadata.fieldtype", "metadata.metadataid")) +
                String.format("ORDER BY fields.%s", "sorting");

        Cursor c = RC2DatabaseHelper.getSharedDatabase().rawQuery(PROFILE_FIELD_QUERY, new String[]{String.valueOf(ownerType)});

        LinkedHashMap<Integer, ArrayList<ProfileField>> returnMap = new LinkedHashMap<>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                ProfileField newProfileField = new ProfileField(c);
                ArrayList<ProfileField> existingProfileFields = returnMap.get(newProfileField.getFieldId());
                if (existingProfileFields == null) {
                    existingProfileFields = new ArrayList<>();
                }
                existingProfileFields.add(newProfileField);

                // Putting the same list back for an existing id keeps its first position, since
                // LinkedHashMap order is not changed by re-insertion.
                returnMap.put(newProfileField.getFieldId(), existingProfileFields);
                c.moveToNext();
            }
        }

        c.close();

        return returnMap;
    }

    /**
     * Selects every column so RC2FormQuestion can read what it needs through the wrapper, which is
     * made once over c; each question is built while c sits on the next row in sorting order.
     */
    public static ArrayList<RC2FormQuestion> getProfileFieldQuestions(String ownerType) {
        String PROFILE_FIELD_QUERY = "SELECT * " +
                String.format("FROM %s fields ", "fields") +
                String.format("WHERE fields.%s = CASE WHEN ? = 'admin' THEN 'admins' ELSE 'candidates' END AND fields.%s IN (%s) ", "ownertype", "fieldid", String.format("SELECT %s FROM %s WHERE %s = 'profile_field' ORDER BY %s ", "metadata.value", "metadata", "metadata.fieldtype", "metadata.metadataid")) +
                String.format("ORDER BY fields.%s", "sorting");

        Cursor c = RC2DatabaseHelper.getSharedDatabase().rawQuery(PROFILE_FIELD_QUERY, new String[]{String.valueOf(ownerType)});

        ArrayList<RC2FormQuestion> returnArray = new ArrayList<>();
        WonderfulCursorWrapper wrapper = new WonderfulCursorWrapper(c);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                returnArray.add(new RC2FormQuestion(wrapper));
                c.moveToNext();
            }
        }

        c.close();

        return returnArray;
    }

    public static ArrayList<RC2FieldAnswer> getProfileFieldAnswers(String ownerType, int ownerId) {
        // fields.ownertype is aliased to fields_ownertype so it stays apart from
        // fieldanswers.ownertype. Despite the left join, the IN test on fields.fieldid drops
        // answers with no matching field, because NULL never satisfies IN.
        String PROFILE_ANSWERS_QUERY = String.format("SELECT fieldanswers.%s, fieldanswers.%s, fieldanswers.%s, fieldanswers.%s, fieldanswers.%s, fieldanswers.%s, fields.%s AS %s ", "fieldanswerid", "ownerid", "fieldid", "linkedanswerid", "answer", "ownertype", "ownertype", "fields_ownertype") +
                String.format("FROM %s fieldanswers ", "fieldanswers") +
                String.format("LEFT JOIN %s fields ON fieldanswers.%s = fields.%s ", "fields", "fieldid", "fieldid") +
                String.format("WHERE fieldanswers.%s = CASE WHEN ? = 'admin' THEN 'admins' ELSE 'candidates' END AND fieldanswers.%s = %d ", "ownertype", "ownerid", ownerId) +
                String.format("AND fields.%s IN (%s) ", "fieldid", String.format("SELECT %s FROM %s WHERE %s = 'profile_field' ORDER BY %s ", "metadata.value", "metadata", "metadata.fieldtype", "metadata.metadataid"));

        Cursor c = RC2DatabaseHelper.getSharedDatabase().rawQuery(PROFILE_ANSWERS_QUERY, new String[]{String.valueOf(ownerType)});

        ArrayList<RC2FieldAnswer> returnArray = new ArrayList<>();
        WonderfulCursorWrapper wrapper = new WonderfulCursorWrapper(c);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                returnArray.add(new RC2FieldAnswer(wrapper));
                c.moveToNext();
            }
        }

        c.close();

        return returnArray;
    }

    /**
     * Unlike the other queries this also accepts header_field metadata and ignores owner type;
     * each value is read as an int and duplicates collapse in the set.
     */
    public static HashSet<Integer> getProfileFieldsIds() {
        String PROFILE_FIELD_METADATA_QUERY = String.format("SELECT %s FROM %s WHERE %s = 'profile_field' OR %s = 'header_field' ORDER BY %s ", "metadata.value", "metadata", "metadata.fieldtype", "metadata.fieldtype", "metadata.metadataid");

        Cursor c = RC2DatabaseHelper.getSharedDatabase().rawQuery(PROFILE_FIELD_METADATA_QUERY, null);

        HashSet<Integer> returnSet = new HashSet<>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                returnSet.add(c.getInt(0));
                c.moveToNext();
            }
        }
        c.close();

        return returnSet;
    }
}
