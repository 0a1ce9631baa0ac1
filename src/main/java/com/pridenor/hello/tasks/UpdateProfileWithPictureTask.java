/*
 * Runs a profile update as up to two UpdateProfileTask requests and reports one combined result.
 * It registers on the default EventBus when built, and execute starts the first request. onEvent
 * either starts the follow-up field request after a successful picture upload, or posts this
 * class's own UpdateProfileComplete with a success flag and the status and then unregisters.
 * isImageUploaded tracks which step is running between the two requests.
 */
package com.pridenor.hello.tasks;

import android.net.Uri;

import com.pridenor.rc2module.models.RC2FormQuestion;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

//This class uploads the profile picture first, if one is given. If successful it executes
//UpdateProfileTask again to post the rest of the profile info.
//if either of those two fail, it send UpdateProfileComplete event for listener to handle.

public class UpdateProfileWithPictureTask {
    private HashMap<String, Object> map;
    private ArrayList<RC2FormQuestion> formFields;
    private Uri profilePic;
    private boolean changeImage;
    private boolean isImageUploaded;
    public class UpdateProfileComplete{
        private boolean mSuccess;
        private Integer mResponse;

        public UpdateProfileComplete(boolean success, Integer response){
            mSuccess = success;
            mResponse = response;
        }

        public boolean isSuccess(){
            return mSuccess;
        }

        public Integer getResponse(){
           return mResponse;
        }
    }

    public UpdateProfileWithPictureTask(HashMap<String, Object> map, ArrayList<RC2FormQuestion> formFields,
                                        Uri profilePic) {
        this.map = map;
        this.formFields = formFields;
        this.profilePic = profilePic;
        changeImage = true;
        // True when there is no picture, so the first success is final; with a picture it stays
        // false until the upload succeeds.
        isImageUploaded = (profilePic == null);
        EventBus.getDefault().register(this);
    }

    public UpdateProfileWithPictureTask(HashMap<String, Object> map, ArrayList<RC2FormQuestion> formFields) {
        this.map = map;
        this.formFields = formFields;
        changeImage = false;
        isImageUploaded = true;
        EventBus.getDefault().register(this);
    }

    public void execute() {
        UpdateProfileTask task;
        // The two-argument task is used only by the constructor without a picture; the
        // three-argument constructor with a null Uri still goes through the picture-clearing
        // request.
        if (profilePic == null && !changeImage) {
            task = new UpdateProfileTask(map, formFields);
        } else {
            task = new UpdateProfileTask(map, formFields, profilePic);
        }
        task.execute();
    }

    /**
     * Receives any UpdateProfileTask completion posted while registered. A non-1 status at either
     * step posts failure, and the return skips unregistering so the second request's result is
     * still received.
     */
    public void onEvent(UpdateProfileTask.UpdateProfileComplete e){
        if(e.getResponse().equals(1)){
            if(!isImageUploaded){
                isImageUploaded = true;
                UpdateProfileTask task = new UpdateProfileTask(map, formFields);
                task.execute();
                return;
            } else {
                EventBus.getDefault().post(new UpdateProfileComplete(true, e.getResponse()));
            }
        } else {
            EventBus.getDefault().post(new UpdateProfileComplete(false, e.getResponse()));
        }
        EventBus.getDefault().unregister(this);
    }
}
