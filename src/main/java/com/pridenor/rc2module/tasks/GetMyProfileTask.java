/*
 * Fetches the signed-in user's profile and copies its fields into the module's SharedPreferences.
 * No database handler is set; the body is parsed in returnStatus. The completion event is posted
 * whether or not the save worked.
 */
package com.pridenor.rc2module.tasks;

import android.content.SharedPreferences;

import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetMyProfileTask extends GenericTask {

    public GetMyProfileTask() {
        setReturnType(ReturnType.NONE);
    }

    @Override
    public Response performNetworkCall(int page) { return rc2RestClient.getMyProfile(); }

    @Override
    protected void returnStatus(Response networkResponse) {

        // Only a status of 1 leads to parsing; any other status skips straight to the post.
        if(getNetworkRequestStatus(networkResponse) == 1) {
            try {
                JSONObject rawJSON = new JSONObject(RetrofitUtils.parseBody(networkResponse));
                JSONArray JSONUsers = rawJSON.getJSONArray("users");

                SharedPreferences.Editor editor = RC2Module.getSharedPreferences().edit();

                // Only the first user is read. An empty "users" array throws JSONException before
                // commit, so none of the puts are saved.
                RC2User user = new RC2User(JSONUsers.getJSONObject(0));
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
                // commit writes the preferences synchronously on the calling thread before the
                // event is posted.
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Posted on every path, including a JSON failure, with the status computed again from the
        // response.
        EventBus.getDefault().post(new MyProfileComplete(getNetworkRequestStatus(networkResponse)));

    }

    public class MyProfileComplete extends Callback { public MyProfileComplete(int status) {setStatus(status);}}
}
