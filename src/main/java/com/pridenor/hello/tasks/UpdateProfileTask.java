/*
 * Sends the current user's profile to the server through the REST client, either as a JPEG upload
 * of a chosen picture or as a map of profile fields, and updates local state from the reply.
 * performNetworkCall makes the request. The handler stored in the inherited handler field gets the
 * reply data and a database, writes the returned user and answers, and then removes duplicate
 * field answers in postPage. returnDB gets the response and copies the user's details into shared
 * preferences, then posts UpdateProfileComplete with the request status.
 */
package com.pridenor.hello.tasks;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2FieldAnswer;
import com.pridenor.rc2module.models.RC2FormQuestion;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.tasks.GenericTask;
import com.pridenor.rc2module.util.RetrofitUtils;
import com.pridenor.rc2module.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class UpdateProfileTask extends GenericTask {

    private HashMap<String, Object> map;
    private ArrayList<RC2FormQuestion> formFields;
    private Uri profilePic;
    /**
     * True only for the three-argument constructor; when that constructor gets a null picture, the
     * request clears the server's profile picture.
     */
    private boolean changeImage; //whether to attempt resetting the profile pic

    private ApiDatabaseResponseHandler databaseResponseHandler =
            new ApiDatabaseResponseHandler() {

                @Override
                public Object execute(SQLiteDatabase db, String data) {
                    try {
                        JSONObject response = new JSONObject(data);
                        JSONArray usersAry = response.getJSONArray("users");

                        JSONObject userObj = usersAry.getJSONObject(0);

                        WonderfulWriterRule rule =
                                new WonderfulWriterRule(RC2User.objectMapping()).unionExisting();
                        String where = RC2FieldAnswer.generateWhereClause(Utils.getMyUserId(), formFields);
                        rule.writeNested("answers", RC2FieldAnswer.objectMapping()).replaceExisting(where);

                        return rule.apply(usersAry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                public void postPage(SQLiteDatabase db, String data) {
                    //delete any duplicate field answers for user
                    //selection query
                    String selectionQuery = String.format("SELECT fieldanswers2.%s ", "fieldanswerid");
                    selectionQuery += String.format("FROM %s fieldanswers ", "fieldanswers");
                    selectionQuery += String.format("JOIN %s fieldanswers2 ON fieldanswers.%s = fieldanswers2.%s AND fieldanswers.%s = fieldanswers2.%s AND fieldanswers.%s = fieldanswers2.%s AND fieldanswers.%s != fieldanswers2.%s ", "fieldanswers", "ownerid", "ownerid", "fieldid", "fieldid", "linkedanswerid", "linkedanswerid", "fieldanswerid", "fieldanswerid");
                    selectionQuery += String.format("WHERE fieldanswers.%s > fieldanswers2.%s AND fieldanswers.%s = %d AND fieldanswers.%s = %d", "fieldanswerid", "fieldanswerid", "ownerid", Utils.getMyUserId(), "ownerid", Utils.getMyUserId());

                    //actual delete
                    String deleteString = String.format("DELETE FROM %s WHERE %s IN (%s)", "fieldanswers", "fieldanswerid", selectionQuery);

                    db.execSQL(deleteString);

                    // Selects rows flagged offlineexists = 1 that have another row with the same
                    // owner, field and answer flagged 0; the IS NOT NULL test makes the left join
                    // require such a match. Unlike the delete above, this step is not limited to
                    // the current user's rows.
                    String updateSelectString = String.format("SELECT fieldanswers.%s ", "fieldanswerid");
                    updateSelectString += String.format("FROM %s fieldanswers ", "fieldanswers");
                    updateSelectString += String.format("LEFT JOIN %s fieldanswers2 ON fieldanswers.%s = fieldanswers2.%s AND fieldanswers.%s = fieldanswers2.%s AND fieldanswers.%s = fieldanswers2.%s AND fieldanswers2.%s == 0 ", "fieldanswers", "ownerid", "ownerid", "fieldid", "fieldid", "answer", "answer", "offlineexists");
                    updateSelectString += String.format("WHERE fieldanswers.%s = 1 AND fieldanswers2.%s IS NOT NULL", "offlineexists", "fieldanswerid");

                    //update to set offline to 0 if duplicate answer doesn't have offline flag
                    String updateString = String.format("UPDATE %s SET %s = 0 WHERE %s IN (%s)", "fieldanswers", "offlineexists", "fieldanswerid", updateSelectString);

                    db.execSQL(updateString);
                }
            };

    /**
     * Used when the picture should change: a non-null Uri uploads that image, a null Uri clears
     * the picture.
     */
    public UpdateProfileTask(HashMap<String, Object> map, ArrayList<RC2FormQuestion> formFields,
                             Uri profilePic) {
        this.handler = databaseResponseHandler;
        this.map = map;
        this.formFields = formFields;
        this.profilePic = profilePic;
        changeImage = true;
    }

    /**
     * Leaves profilePic null and changeImage false, so only the map is sent and the picture field
     * is left as it is.
     */
    public UpdateProfileTask(HashMap<String, Object> map, ArrayList<RC2FormQuestion> formFields) {
        this.handler = databaseResponseHandler;
        this.map = map;
        this.formFields = formFields;
        changeImage = false;
    }

    /**
     * Returns null when reading the image or writing the cache file fails, otherwise the client's
     * response.
     */
    @Override
    public Response performNetworkCall() {
        try {
            if (profilePic != null) {
                // Decodes the chosen image through the content resolver and re-encodes it as JPEG
                // at quality 100 into a cache file named with the current time in milliseconds,
                // then uploads that file; the map is not sent on this path.
                Bitmap photo = MediaStore.Images.Media.getBitmap(
                        RC2Module.getContext().getContentResolver(),
                        profilePic);

                File cacheFile = new File(RC2Module.getContext().getCacheDir(),
                        "avatar-" + System.currentTimeMillis() + ".jpg");
                FileOutputStream cacheOut = null;
                try {
                    cacheOut = new FileOutputStream(cacheFile);
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, cacheOut);
                    cacheOut.flush();
                } catch (IOException io) {
                    io.printStackTrace();
                    return null;
                } finally {
                    if (cacheOut != null) {
                        try {
                            cacheOut.close();
                        } catch (IOException io) {
                            io.printStackTrace();
                        }
                    }
                }
                TypedFile file = new TypedFile("image/jpeg", cacheFile);
                return rc2RestClient.putMyProfile(file);
            } else {
                if (changeImage) {
                    // Puts a JSON null under profile_picture into the caller's map, so that map
                    // instance keeps the entry after this call.
                    map.put("profile_picture", JSONObject.NULL);
                }
                return rc2RestClient.putMyProfile(map);
            }
        } catch (IOException io) {
            io.printStackTrace();
            return null;
        }
    }

    @Override
    protected void returnDB(Response response, SQLiteDatabase db) {
        // A non-1 status and a JSON parse failure both still reach the post at the end, so the
        // event carries the status either way.
        Integer result = getNetworkRequestStatus(response);
        if (result.equals(1)) {
            JSONArray usersAry;
            try {
                String responseData = RetrofitUtils.parseBody(response);
                JSONObject dataObj = new JSONObject(responseData);
                usersAry = dataObj.getJSONArray("users");
                SharedPreferences.Editor editor = RC2Module.getSharedPreferences().edit();

                // Copies the first returned user's id, names, email, picture URL, type and phone
                // into shared preferences under my* keys; commit writes them synchronously before
                // the event is posted.
                RC2User user = new RC2User(usersAry.getJSONObject(0));
                editor.putInt("myuserid", user.getUserId());
                editor.putString("myrecpassid", user.getRecpassId());
                editor.putString("myusername", user.getFullName());
                editor.putString("myuserfirstname", user.getFirstName());
                editor.putString("myuserlastname", user.getLastName());
                editor.putString("myusername", user.getFullName());
                editor.putString("myuseremail", user.getEmailAddress());
                editor.putString("myuserpic", user.getProfilePictureUrl());
                editor.putString("myusertype", user.getUserType());
                editor.putString("myphonenumber", user.getPhoneNumber());

                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        EventBus.getDefault().post(new UpdateProfileComplete(result));
    }

    public class UpdateProfileComplete {
        Integer response;

        public UpdateProfileComplete(Integer response) {
            this.response = response;
        }

        public Integer getResponse() {
            return this.response;
        }
    }
}
