/*
 * Extends the module's admin login with the app's own login handling. Completion events for
 * profile, client configuration, file download and the event list are passed on to a LoginUtils.
 * Deleting data clears both the base class's data and the data held by LoginUtils.
 */
package com.pridenor.hello.activities;

import android.os.Bundle;

import com.pridenor.hello.utils.LoginUtils;
import com.pridenor.rc2module.activities.AdminLoginActivity;
import com.pridenor.rc2module.tasks.DownloadFileTask;
import com.pridenor.rc2module.tasks.GetAllEventsTask;
import com.pridenor.rc2module.tasks.GetClientConfigurationsTask;
import com.pridenor.rc2module.tasks.GetMyProfileTask;

public class HelloAdminLoginActivity extends AdminLoginActivity {
  private LoginUtils loginUtils;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Built from the inherited preferences after super.onCreate returns; the delegating methods
    // below call it.
    loginUtils = new LoginUtils(this, preferences);
  }

  @Override
  protected void deleteData() {
    super.deleteData();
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
