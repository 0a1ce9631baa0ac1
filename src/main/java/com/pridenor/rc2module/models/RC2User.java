/*
 * Models a user read from local SQLite rows, from JSON payloads or built in memory, and turns it
 * back into a map for posting a form submission. Static methods build raw SQL over the users,
 * attendees, fields, fieldanswers and metadata tables, run it on the shared database, and turn
 * each cursor row into an RC2User through the cursor constructor. Header values are grouped per
 * field id in a sparse array, filled either in bulk by getUsersWithHeaders, which relies on rows
 * arriving ordered by userid, or lazily by getHeader through loadHeaders. Form answers stored per
 * field id feed hashForAnswers, which hashForPost places in the payload. The JSON-to-table mapping
 * is built once and cached in a static field.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.TextUtils;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.util.SerializableSparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural ordering uses only the lower-cased last name, so two users with equal last names compare
 * as 0 even when every other field differs.
 */
public class RC2User implements Serializable,Comparable<RC2User> {

    /**
     * May be null: the users-post JSON path sets it to null, and the cursor constructor copies the
     * column as it is. JSON without an id gives -1.
     */
    private Integer userId;
    private String firstName;
    private String lastName;
    /**
     * Cache for getFullName; setFirstName and setLastName reset it to null so the next call
     * rebuilds it from the current names.
     */
    private String fullName;
    private String emailAddress;
    private String phoneNumber;
    private String recpassId;
    private String userType;
    private String profilePictureUrl;
    /**
     * True only when the offline column held 1.
     */
    private Boolean offline = false;
    /**
     * Keyed by field id, each entry a list because one field can carry several values for one
     * user. Null means not yet loaded, which is how getHeader decides to call loadHeaders.
     */
    private SerializableSparseArray<ArrayList<String>> headers;
    /**
     * Keyed by field id; hashForAnswers reads it without a null check, so it must be set before
     * that call.
     */
    private SerializableSparseArray<ArrayList<RC2FieldAnswer>> answers;
    private boolean isSignedIn;
    private String streamId;
    private String signedInTime;
    private boolean isSignedInOffline;
    private ArrayList<RC2Disclaimer> disclaimers;
    /**
     * Created on first use by getFormDocuments.
     */
    private Map<Integer, FilePickerFile> formDocuments;

    public RC2User(){

    }

    /**
     * Each column value is cast straight to Integer or String, so the query behind the cursor must
     * deliver those types for the names read here.
     */
    public RC2User(WonderfulCursorWrapper cursor) {

        this.userId = (Integer)cursor.valueForColumnName("userid");
        this.firstName = (String) cursor.valueForColumnName("firstname");
        this.lastName = (String) cursor.valueForColumnName("lastname");
        this.emailAddress = (String) cursor.valueForColumnName("email");
        this.userType = (String)cursor.valueForColumnName("usertype");
        this.phoneNumber = (String)cursor.valueForColumnName("phone");
        Integer offlineAdded = (Integer)cursor.valueForColumnName(
                "offline");
        // A null column counts as false; only the value 1 sets the flag.
        this.offline = offlineAdded != null && offlineAdded == 1;

        // String.valueOf turns a numeric value such as 42 into "42"; the null check keeps
        // recpassId null instead of the text "null".
        if (cursor.valueForColumnName("recpassid") != null) {
            this.recpassId = String.valueOf(cursor.valueForColumnName("recpassid"));
        }

        this.profilePictureUrl = (String)cursor.valueForColumnName("profilepic");

        Integer signedIn = (Integer)cursor.valueForColumnName("signinid");
        // Any non-null signinid, including 0, marks the user as signed in.
        this.isSignedIn = signedIn != null;
        Integer signedInOffline= (Integer)cursor.valueForColumnName("signinoffline");
        // Unlike isSignedIn, this needs the value to be exactly 1.
        this.isSignedInOffline = signedInOffline != null && signedInOffline.equals(1);

        signedInTime = (String)cursor.valueForColumnName("signedintotime");

    }

    public RC2User(JSONObject user) throws JSONException {
        this(user, false);
    }

    /**
     * Every field falls back when its key is absent or JSON null: userId to -1, text fields to "",
     * the profile picture to null. The last name is also trimmed.
     */
    public RC2User(JSONObject user, boolean formatForUsersPost) throws JSONException {
        this();

        this.userId = user.has("id") && !user.isNull("id")
                ? user.getInt("id") : -1;
        this.firstName = user.has("first_name")
                && !user.isNull("first_name")
                ? user.getString("first_name") : "";
        this.lastName = user.has("last_name")
                && !user.isNull("last_name")
                ? user.getString("last_name").trim() : "";
        this.emailAddress = user.has("email_address")
                && !user.isNull("email_address")
                ? user.getString("email_address") : "";
        this.phoneNumber = user.has("phone_number")
                && !user.isNull("phone_number")
                ? user.getString("phone_number") : "";
        this.userType = user.has("user_type")
                && !user.isNull("user_type")
                ? user.getString("user_type") : "";
        this.profilePictureUrl = user.has("profile_picture")
                && !user.isNull("profile_picture")
                ? user.getString("profile_picture") : null;

        // In the users-post format the JSON "id" is taken as the RecPass id, not a local user id,
        // so it goes to recpassId and userId is nulled. The email then comes from the "email" key
        // and replaces the value read above.
        if (formatForUsersPost) {
            this.recpassId = user.has("id") && !user.isNull("id") ? String.valueOf(user.getInt("id")) : null;
            this.emailAddress = user.has("email") && !user.isNull("email") ? user.getString("email") : "";
            this.userId = null;
        }

        // Links override any recpassId set above. Every link whose external_system is "RecPass" is
        // applied in turn, so the last match wins, and a match with no external_user_id sets
        // recpassId back to null.
        JSONArray linkedSystems = user.has("external_system_links")
                && !user.isNull("external_system_links")
                ? user.getJSONArray("external_system_links") : new JSONArray();
        for (int i = 0; i < linkedSystems.length(); i++) {
            // The array is read again from user; the loop only runs when the key exists, so this
            // is the same content as linkedSystems.
            JSONObject system = user.getJSONArray("external_system_links").optJSONObject(i);
            if (system != null && system.optString("external_system", "").equals("RecPass")) {
                this.recpassId = system.has("external_user_id")
                        && !system.isNull("external_user_id")
                        ? system.getString("external_user_id") : null;
            }
        }

    }

	/**
	 * Built on the first objectMapping call and reused afterwards.
	 */
	private static JsonToDatabaseModelMapping mapping;

    /**
     * Maps a users JSON object onto the users table with the INSERT policy, using the JSON id as
     * the userid primary key.
     */
    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("users",
                    RC2DatabaseHelper.sharedDatabase,
                    JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);

            mapping.mapJsonNumberToPrimaryKeyColumn("id",
                    "userid");

            // mapJsonStringToColumn treats missing json value as empty string
            // don't allow nulls for these fields
            mapping.mapJsonStringToColumn("first_name",
                    "firstname", "");
            mapping.mapJsonStringToColumn("last_name",
                    "lastname", "");
            mapping.mapJsonStringToColumn("email_address",
                    "email", "");
            mapping.mapJsonStringToColumn("phone_number",
                    "phone", "");
            mapping.mapJsonStringToColumn("user_type",
                    "usertype", "");
            // map null as nulls
            mapping.mapJsonKeyToColumnPreserveNull("profile_picture",
                    "profilepic",
                    JsonPropertyMapping.ExpectedJsonType.String);

            // Looks only at the first link: if it is a RecPass link its external_user_id becomes
            // recpassid, otherwise null. The JSON constructor instead scans every link and keeps
            // the last RecPass match.
            mapping.mapJsonKeyToColumnWithTransformation("external_system_links",
                    "recpassid",
                    JsonPropertyMapping.ExpectedJsonType.JsonArray,
                    new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                        @Override
                        public Object execute(Object inputValue) {

                            if (inputValue == null) return null;

                            JSONArray array = (JSONArray) inputValue;
                            if (array.length() > 0) {
                                JSONObject item = array.optJSONObject(0);
                                if (item.optString("external_system").equals("RecPass")) {
                                    return item.optString("external_user_id");
                                }
                            }

                            return null;
                        }
                    });

        }

        return mapping;

    }

    // TODO: this outputs a SQL query string, should output filtered array of RC2User objects
    /**
     * Builds the query for the users of an event.
     *
     * @param event_id      unique id for event
     * @param userType      user type to filter on, or "all"
     *
     * @return              String query that generates
     *                      a list of users
     */
    @Deprecated
    public static String getUsersByEvent(int event_id, String userType) {
        // Same as the three-argument form with offline set to false.
        return getUsersByEvent(event_id, userType, false);
    }

    public static ArrayList<RC2User> getAllUsersByEvent(int event_id, String userType) {
        return getAllUsersByEvent(event_id, userType, false);
    }

    /**
     * gets list of users by event
     * @param event_id
     * @param userType
     * @param offline: only include users added offline
     * @return
     */
    public static ArrayList<RC2User> getAllUsersByEvent(int event_id, String userType, boolean offline) {

        // The query text comes from getUsersByEventQuery, so the selected columns are exactly the
        // ones the cursor constructor reads except the sign-in columns.
        String query = getUsersByEventQuery(event_id, userType, offline);

        SQLiteDatabase db = RC2DatabaseHelper.getSharedDatabase();
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<RC2User> users = new ArrayList<>();
        WonderfulCursorWrapper wonderfulCursorWrapper = new WonderfulCursorWrapper(cursor);
        // moveToFirst returns false on an empty result, which yields an empty list; the cursor is
        // closed on both paths.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                users.add(new RC2User(wonderfulCursorWrapper));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return users;
    }

    /**
     * Old method of getting users by an event
     *
     * @param event_id
     * @param userType
     * @param offline
     *
     * @return
     */
    @Deprecated
    public static String getUsersByEvent(int event_id, String userType, boolean offline) {
        return getUsersByEventQuery(event_id, userType, offline);
    }

    /**
     * Builds SQL that starts from the event's attendees and left-joins their user rows. A userType
     * of "all" adds no filter; any other value has its single quotes doubled, so o'x becomes
     * 'o''x'. Passing offline adds a filter for offline = '1'.
     */
    private static String getUsersByEventQuery(int event_id, String userType, boolean offline) {
        String query = String.format("SELECT users.%s, users.%s, users.%s, users.%s, users.%s, users.%s, users.%s, users.%s, users.%s ",
                "userid",
                "firstname",
                "lastname",
                "email",
                "phone",
                "usertype",
                "recpassid",
                "profilepic",
                "offline");
        query += String.format("FROM %s AS attendees ", "attendees");
        query += String.format("LEFT JOIN %s AS users ON users.%s = attendees.%s ",
                "users",
                "userid",
                "userid");
        // The event id goes in through %d, so only an integer can reach the SQL text here.
        query += String.format("WHERE attendees.%s=%d ",
                "eventid", event_id);
        if (!userType.equals("all")) {
            query += String.format("AND users.%s = '%s' ", "usertype", userType.replace("'", "''"));
        }

        if (offline) {
            query += String.format("AND users.%s = '%s' ",
                    "offline", 1);
        }

        return query;
    }

    /**
     * Joins users to attendees, then left-joins the header fields (fields whose id appears as a
     * metadata value with fieldtype header_field), matching owner type admins for admin users and
     * candidates for everyone else, then each user's answers to those fields. A user appears on
     * one row per field and answer, so callers must merge rows per user.
     */
    private static String getUsersWithHeaderBaseQuery(Integer eventId) {
        String query = String.format("SELECT DISTINCT users.*, fields.%s, fields.%s, fieldanswers.%s, fields.%s ",
                "fieldid",
                "mainfield",
                "answer",
                "private");
        query += String.format("FROM %s users ", "users");
        query += String.format("JOIN %s attendees ON users.%s = attendees.%s ",
                "attendees",
                "userid",
                "userid");
        query += String.format("LEFT JOIN (SELECT %s, %s, %s, %s, %s FROM %s WHERE %s IN ",
                "fieldid",
                "sorting",
                "mainfield",
                "ownertype",
                "private",
                "fields",
                "fieldid");
        query += String.format(" (SELECT %s FROM %s WHERE %s = 'header_field' ORDER BY %s) ORDER BY %s) %s ",
                "metadata.value",
                "metadata",
                "metadata.fieldtype",
                "metadata.metadataid",
                "fields.sorting",
                "fields");
        query += String.format("ON %s = CASE WHEN %s = 'admin' THEN 'admins' ELSE 'candidates' END ",
                "fields.ownertype",
                "users.usertype");
        query += String.format("LEFT JOIN (SELECT * FROM fieldanswers, fields WHERE fieldanswers.fieldid = fields.fieldid) fieldanswers ON %s = %s AND %s = CASE WHEN %s = 'admin' THEN 'admins' ELSE 'candidates' END AND %s = %s ",
                "fieldanswers.fieldid",
                "fields.fieldid",
                "fieldanswers.ownertype",
                "users.usertype",
                "fieldanswers.ownerid",
                "users.userid");

        // Without an event id no event filter is added and the clause starts with a bare WHERE;
        // with one, the event test is joined by AND.
        String where = null;
        if (eventId != null) {
            where = String.format("WHERE attendees.%s = %s ", "eventid", eventId);
        }

        where = where == null ? "WHERE " : where + "AND ";
        where += String.format("CASE WHEN fields.%s = 1 THEN fieldanswers.%s IS NULL ELSE 1 END ",
                "private",
                "answer");
        query += where;
        return query;
    }

    /**
     * Merges consecutive rows of one user: idx points at the last user added, and a row with the
     * same user id only adds a header to that user. This needs rows ordered by userid, which both
     * public callers append. For example rows for userid 3, 3, 5 give two users, the first with
     * headers from two rows.
     */
    private static ArrayList<RC2User> getUsersWithHeaders(String query) {

        SQLiteDatabase db = RC2DatabaseHelper.getSharedDatabase();
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<RC2User> users = new ArrayList<>();
        WonderfulCursorWrapper wrapper = new WonderfulCursorWrapper(cursor);

        if (cursor.moveToFirst()) {
            int idx = -1;
            while (!cursor.isAfterLast()) {
                RC2User user = new RC2User(wrapper);
                // If we have the same user, attach header and field answers
                if(!users.isEmpty() && users.get(idx).getUserId().equals(user.getUserId())){
                    addHeadersToUser(cursor, users.get(idx));
                } else {
                    users.add(addHeadersToUser(cursor, user));
                    idx++;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return  users;
    }

    /**
     * A null eventId drops the event filter, so attendees of every event are returned.
     */
    public static ArrayList<RC2User> getAllUsersWithHeaders(Integer eventId) {

        String query = getUsersWithHeaderBaseQuery(eventId) + " ORDER BY userid";
        return getUsersWithHeaders(query);
    }

    /**
     * userIds is inserted as written into the IN list, so it must be a comma-separated list such
     * as "3,5".
     */
    public static ArrayList<RC2User> getUsersWithHeadersByIds(Integer eventId, String userIds) {

        String query = getUsersWithHeaderBaseQuery(eventId);
        query += String.format("AND users.%s IN (%s) ", "userid", userIds);
        query += " ORDER BY userid";
        return getUsersWithHeaders(query);
    }


    /**
     * Creating headers here even when the row adds nothing leaves merged users with a non-null,
     * possibly empty, array, so getHeader never falls back to loadHeaders for them.
     */
    private static RC2User addHeadersToUser(Cursor cursor, RC2User user){
        if(user.headers == null)  user.headers = new SerializableSparseArray<>();

        String answer = cursor.getString(cursor.getColumnIndex("answer"));
        String mainField = cursor.getString(cursor.getColumnIndex("mainfield"));
        int fieldId = cursor.getInt(cursor.getColumnIndex("fieldid"));

        // main fields without an answer: phone and email are taken from the user
        if (answer != null) {
            user.addHeader(fieldId, answer);
        } else if (mainField != null) {
            if (mainField.equals("phone_number")) {
                user.addHeader(fieldId, user.getPhoneNumber());
            }else if (mainField.equals("email_address")) {
                user.addHeader(fieldId, user.getEmailAddress());
            }
        }
        return user;
    }

	@Override
	public String toString() {
		return "RC2User{" +
				"userId=" + userId +
				", fullName='" + fullName + '\'' +
				", emailAddress='" + emailAddress + '\'' +
				", phoneNumber='" + phoneNumber + '\'' +
				", userType='" + userType + '\'' +
				'}';
	}

    @Override
    public int compareTo(RC2User another) {
        // Both names are lower-cased, so "smith" and "Smith" compare as equal.
        String myName = lastName.toLowerCase();
        String otherName = another.getLastName().toLowerCase();

        return myName.compareTo(otherName);
    }

    /**
     * Same as the three-argument form without attached documents.
     */
    public HashMap<String, Object> hashForPost(int collectFormIdForSubmission,
                                               ArrayList<RC2FormQuestion> questions) {
        return hashForPost(collectFormIdForSubmission, questions, false);
    }

    /**
     * Builds the submission body: name, email and type always; phone, RecPass source, form id,
     * disclaimer ids, field answers and picked documents only when their conditions hold.
     */
    public HashMap<String, Object> hashForPost(int collectFormIdForSubmission,
                                               ArrayList<RC2FormQuestion> questions,
                                               boolean addPicturesToForm) {

        HashMap<String, Object> map = new HashMap<>();

        map.put("first_name", getFirstName());
        map.put("last_name", getLastName());
        map.put("email_address", getEmailAddress());
        map.put("user_type", getUserType());

        // getPhoneNumber turns null into "", so this check always passes. An empty phone is sent
        // as an explicit null only for a user with a positive id; for other users the key is left
        // out.
        String phoneNumber = getPhoneNumber();
        if(phoneNumber != null) {
            int phoneLen = phoneNumber.length();
            if(phoneLen == 0 && getUserId() != null && getUserId() > 0) {
                map.put("phone_number", null);
            } else if(phoneLen > 0) {
                map.put("phone_number", phoneNumber);
            }
        }

        // recpassId must parse as an int: "12" adds source_system "RecPass" and source_system_id
        // "12", 0 or a negative value adds nothing, and non-numeric text throws
        // NumberFormatException.
        if(!TextUtils.isEmpty(getRecpassId()) && Integer.parseInt(getRecpassId()) > 0) {
            map.put("source_system", "RecPass");
            map.put("source_system_id", getRecpassId());
        }

        if (collectFormIdForSubmission > 0) {
            map.put("collect_form_id", collectFormIdForSubmission);
        }

        // Only the ids of the accepted disclaimers are sent.
        if (disclaimers != null && disclaimers.size() > 0) {

            ArrayList<Integer> disclaimerIds = new ArrayList<>();

            for (RC2Disclaimer disclaimer : disclaimers) {
                disclaimerIds.add(disclaimer.getDisclaimerId());
            }

            map.put("accepted_disclaimer_ids", disclaimerIds);
        }

        if (questions != null) {
            // adds array of questions and user's answers to those questions
            map.put("fields", hashForAnswers(questions, false));
        }

        // Each form document with a non-empty filename becomes one entry, its key sent as
        // s3_file_location; if none qualify, picked_documents is left out.
        if (addPicturesToForm) {
            Map<Integer, FilePickerFile> filePickerFiles
                    = getFormDocuments();
            ArrayList<Map> pictureParams = new ArrayList<>();
            for (FilePickerFile filePickerFile : filePickerFiles.values()) {
                if (!TextUtils.isEmpty(filePickerFile.getFilename())) {
                    Map<String, Object> param = new HashMap<>();
                    param.put("s3_file_location", filePickerFile.getKey());
                    param.put("filename", filePickerFile.getFilename());
                    param.put("size", filePickerFile.getSize());
                    param.put("type", filePickerFile.getType());
                    pictureParams.add(param);
                }
            }

            if (pictureParams.size() > 0) {
                map.put("picked_documents", pictureParams);
            }
        }

        return map;
    }

    /**
     * Skips header questions and main-field questions, and for each remaining question lists the
     * stored answers under its id as field_id and answers.
     */
    public ArrayList<HashMap<String, Object>> hashForAnswers(List<RC2FormQuestion> questions,
                                                             boolean onlyIncludeQuestionsWithAnswers) {
        ArrayList<HashMap<String, Object>> fieldAnswers = new ArrayList<>();

        for (RC2FormQuestion question : questions) {
            // headers and main fields are not submitted
            if (!question.getIsHeader()
                    && question.getMainFieldType().equals(RC2FormQuestion.MainFieldType.UNKNOWN) ) {
                HashMap<String, Object> user_answer = new HashMap<>();
                ArrayList<Object> answerArr = new ArrayList<>();
                Object answer = null;

                // loads up answers if there are any
                if (getAnswers().get(question.getQuestionId()) != null) {
                    for (RC2FieldAnswer a : getAnswers().get(question.getQuestionId())) {
                        // When either the stored answer or the question is a select or preference
                        // type, the option id is sent, and only when it is positive; otherwise the
                        // free-text answer is sent trimmed.
                        if ( a.getAnswerType().equals(RC2FormQuestion.AnswerType.MULTIPLE_SELECT)
                                || a.getAnswerType().equals(RC2FormQuestion.AnswerType.SINGLE_SELECT)
                                || a.getAnswerType().equals(RC2FormQuestion.AnswerType.PREFERENCE)
                                || question.getAnswerType().equals(RC2FormQuestion.AnswerType.MULTIPLE_SELECT)
                                || question.getAnswerType().equals(RC2FormQuestion.AnswerType.SINGLE_SELECT)
                                || question.getAnswerType().equals(RC2FormQuestion.AnswerType.PREFERENCE) ) {
                            if (a.getOptionId() > 0) {
                                answer = a.getOptionId();
                            }
                        } else {
                            answer = a.getAnswer().trim();
                        }
                        // if this is a single select question, and there is
                        // more than one answer, make sure we clear out answerArr
                        if (question.getAnswerType().equals(RC2FormQuestion.AnswerType.SINGLE_SELECT) &&
                                answerArr.size() == 1) {
                            if (a.getFieldAnswerId() == null || a.getFieldAnswerId() < 0) {
                                answerArr.remove(0);
                            } else {
                                continue;
                            }

                        }
                        answerArr.add(answer);
                    }

                }

                user_answer.put("field_id", question.getQuestionId());
                user_answer.put("answers", answerArr);

                // With the flag set, questions with no answers are dropped; without it they are
                // sent with an empty answers list.
                if (onlyIncludeQuestionsWithAnswers && answerArr.size() == 0) {
                    continue;
                }

                fieldAnswers.add(user_answer);
            }
        }

        return fieldAnswers;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        // Clearing fullName makes getFullName rebuild it with the new first name.
        this.firstName = firstName;
        this.fullName = null;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        this.fullName = null;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setRecpassId(String recpassId) {
        this.recpassId = recpassId;
    }

    public void setProfilePictureUrl(String profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Stores "" in place of null on first read, so later reads and hashForPost never see null.
     */
    public String getPhoneNumber() {
        if(phoneNumber == null) {
            phoneNumber = "";
        }
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Built from first and last name with one space, "Ann" and "Lee" giving "Ann Lee"; a null part
     * shows as "null". A value given to setFullName stays until a name setter clears it.
     */
    public String getFullName() {
        if (fullName == null) {
            fullName = firstName + " " + lastName;
        }
        return fullName;
    }

    public String getProfilePictureUrl() {
        return this.profilePictureUrl;
    }

    public String getRecpassId() {
        return this.recpassId;
    }

    /**
     * Queries with no event filter, so headers come from every event the user attends. If no row
     * adds a header, headers stays null and the next getHeader call queries again.
     */
    private void loadHeaders() {
        if (headers != null) return;

        String query = getUsersWithHeaderBaseQuery(null);
        // Adds the user filter after the WHERE clause built by getUsersWithHeaderBaseQuery.
        query += String.format("AND users.%s = %d", "userid", getUserId());

        SQLiteDatabase db = RC2DatabaseHelper.getSharedDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String answer = cursor.getString(cursor.getColumnIndex("answer"));
                String mainField = cursor.getString(cursor.getColumnIndex("mainfield"));
                int fieldId = cursor.getInt(cursor.getColumnIndex("fieldid"));

                // main fields without an answer: phone and email are taken from the user
                if (answer != null) {
                    this.addHeader(fieldId, answer);
                } else if (mainField != null) {
                    if (mainField.equals("phone_number")) {
                        this.addHeader(fieldId, getPhoneNumber());
                    }else if (mainField.equals("email_address")) {
                        this.addHeader(fieldId, getEmailAddress());
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /** NOTE: The index is a position in the headers ordered by field id (sparse array key order),
     * not by order of insertion.
     * @param index offset into headers array.
     * @return return the header value associated with a field id **/
    public String getHeader(int index) {
        if (headers == null) loadHeaders();
        // When the query finds no rows, or fewer than index + 1, the text "null" is returned.
        if (headers == null || index >= headers.size()) return "null";
        ArrayList<String> arr = headers.get(headers.keyAt(index));

        if (arr != null) {
            // Multiple values are joined and HTML entities decoded. For example, ["a &amp; b",
            // "c"] gives "a & b, c".
            return Html.fromHtml(TextUtils.join(", ", arr)).toString().trim();
        }
        return "null";
    }

    /**
     * Values are appended, so the same value added twice for one field shows up twice in
     * getHeader's joined text.
     */
    public void addHeader(int fieldId, String value) {
        if (headers == null) headers = new SerializableSparseArray<>();

        if (headers.indexOfKey(fieldId) >= 0) {
            headers.get(fieldId).add(value);
        } else {
            ArrayList<String> arr = new ArrayList<>();
            arr.add(value);
            headers.put(fieldId, arr);
        }
    }

    /**
     * The next getHeader call will reload the headers from the database.
     */
    public void clearHeaders() {
        headers = null;
    }

    public SerializableSparseArray<ArrayList<RC2FieldAnswer>> getAnswers() {
        return this.answers;
    }

    public void setAnswers(SerializableSparseArray<ArrayList<RC2FieldAnswer>> answers) {
        this.answers = answers;
    }

    /**
     * Groups a flat list by field id; answers for one field keep their input order.
     */
    public void setAnswers(ArrayList<RC2FieldAnswer> answers) {
        SerializableSparseArray<ArrayList<RC2FieldAnswer>> answerMap = new SerializableSparseArray<>();
        ArrayList<RC2FieldAnswer> theseAnswers;
        for (RC2FieldAnswer answer : answers) {
            theseAnswers = answerMap.get(answer.getFieldId());
            if (theseAnswers == null) theseAnswers = new ArrayList<>();
            theseAnswers.add(answer);
            answerMap.put(answer.getFieldId(), theseAnswers);
        }
        setAnswers(answerMap);
    }

    /**
     * Never returns null; the map it returns is the one stored on the user, so callers can add to
     * it directly.
     */
    public Map<Integer, FilePickerFile> getFormDocuments() {
        if (formDocuments == null) {
            formDocuments = new HashMap<>();
        }
        return formDocuments;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }
}
