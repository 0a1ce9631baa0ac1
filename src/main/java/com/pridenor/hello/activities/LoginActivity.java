/*
 * Login screen built on the shared base login activity: onCreate creates loginUtils and then
 * builds the default layout, toolbar and interface, and a press of the login button starts
 * attemptLogin. The completion events of the profile, client configuration, file download and
 * all-events tasks, and the deleteData call, are passed on to loginUtils.
 */
package com.pridenor.hello.activities;

import android.os.Bundle;

import com.pridenor.hello.utils.HelloUtils;
import com.pridenor.hello.utils.LoginUtils;
import com.pridenor.rc2module.activities.BaseLoginActivity;
import com.pridenor.rc2module.tasks.DownloadFileTask;
import com.pridenor.rc2module.tasks.GetAllEventsTask;
import com.pridenor.rc2module.tasks.GetClientConfigurationsTask;
import com.pridenor.rc2module.tasks.GetMyProfileTask;

public class LoginActivity extends BaseLoginActivity {

    private LoginUtils loginUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any other setup, because every onEvent handler and deleteData below calls
        // through it.
        loginUtils = new LoginUtils(this, preferences);
		useDefaultLayout();
        setupInterface();
        setupToolbar();
    }

    @Override
    public void onLoginButtonPressed() {
        attemptLogin();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Reset on each resume, not only when the screen is first created.
		HelloUtils.setAskedAboutSave(false);
	}

    @Override
    protected void deleteData() {
        super.deleteData();
        // The base class data is removed first, then the data that loginUtils handles.
        loginUtils.deleteData();
    }

    @Override
    public void onEvent(GetMyProfileTask.MyProfileComplete event) {
        loginUtils.onEvent(event);
    }

    public void onEvent(GetClientConfigurationsTask.ClientConfigurationsComplete event) {
        loginUtils.onEvent(event);
    }

    public void onEvent(DownloadFileTask.DownloadFileTaskComplete event) {
        loginUtils.onEvent(event);
    }

    public void onEvent(GetAllEventsTask.GetAllEventsComplete event) {
        loginUtils.onEvent(event);
    }
}
