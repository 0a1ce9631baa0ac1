/*
 * Loads everything an event screen needs by running a fixed chain of background tasks, then opens
 * EventDetailsActivity and finishes. Each onEvent handler receives one task's completion event. A
 * status of 1 starts the next task, and any other status shows a toast and leaves through
 * onBackPressed. The order is: event, my profile, event users, fields, field answers, my invites,
 * event notifications, announcements, ratings. mEventId from the intent feeds several tasks, and
 * mEvent, kept from the first response, is what the details screen finally receives.
 */
package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.pridenor.hello.R;
import com.pridenor.hello.models.ProfileField;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.tasks.GetAllFieldsTask;
import com.pridenor.rc2module.tasks.GetEventByIdTask;
import com.pridenor.rc2module.tasks.GetEventNotificationsTask;
import com.pridenor.rc2module.tasks.GetFieldAnswersTask;
import com.pridenor.rc2module.tasks.GetInvitesByUserIdForEventTask;
import com.pridenor.rc2module.tasks.GetMyAnnouncementsTask;
import com.pridenor.rc2module.tasks.GetMyProfileTask;
import com.pridenor.rc2module.tasks.GetMyRatingsTask;
import com.pridenor.rc2module.tasks.GetUsersByEventTask;
import com.pridenor.rc2module.util.Utils;

import java.util.HashSet;

public class EventLoadActivity extends HelloBaseActivity {
  /**
   * Defaults to -1 when the intent carries no event_id extra.
   */
  private int mEventId;
  /**
   * Set by the first step and handed to EventDetailsActivity after the last one.
   */
  private RC2Event mEvent;

  public static Intent getStartIntent(Context context, Integer eventId) {
    Intent intent = new Intent(context, EventLoadActivity.class);
    intent.putExtra("event_id", eventId);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Done before the first task is executed, since that task's completion is handled by the
    // onEvent methods below.
    registerForEvents();

    setContentView(R.layout.activity_event_load);

    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    setStatusBarColor();

    mEventId = getIntent().getIntExtra("event_id", -1);

    GetEventByIdTask task = new GetEventByIdTask(mEventId, true);
    task.setFromHello(true);
    task.execute();
  }

  @Override
  public String getScreenName() {
    // A null name makes the base onResume skip analytics tracking for this loading screen.
    return null;
  }

  @Override
  public void onBackPressed() {
    // finish() after the default back handling closes the screen; every failure branch below
    // leaves through here.
    super.onBackPressed();

    finish();
  }

  /**
   * First step; the response event is kept for the final hand-off.
   */
  public void onEvent(GetEventByIdTask.GetEventByIdComplete event) {
    if (event.getStatus() == 1) {
      mEvent = event.getResponse();
      new GetMyProfileTask().execute();
    } else {
      Toast.makeText(this, getString(R.string.event_detail_download_error), Toast.LENGTH_LONG).show();
      onBackPressed();
    }
  }

  public void onEvent(GetMyProfileTask.MyProfileComplete event) {
    if (event.getStatus() == 1) {
      // Profile field ids are read only after the profile step succeeds, and each later handler
      // reads them again.
      HashSet<Integer> fieldIds = ProfileField.getProfileFieldsIds();
      GetUsersByEventTask task = new GetUsersByEventTask(mEventId, "all", true, fieldIds, true);
      task.execute();
    } else {
      Toast.makeText(this, getString(R.string.user_profile_download_error), Toast.LENGTH_LONG).show();
      onBackPressed();
    }
  }

  public void onEvent(GetUsersByEventTask.GetAllCandidatesComplete event) {
    if (event.getStatus() == 1) {
      HashSet<Integer> fieldIds = ProfileField.getProfileFieldsIds();
      GetAllFieldsTask task = new GetAllFieldsTask(null, fieldIds, true);
      task.execute();
    } else {
      Toast.makeText(this, getString(R.string.attendee_list_download_error), Toast.LENGTH_LONG).show();
      onBackPressed();
    }
  }

  public void onEvent(GetAllFieldsTask.GetAllFieldsComplete event) {
    if (event.getStatus() == 1) {
      HashSet<Integer> fieldIds = ProfileField.getProfileFieldsIds();
      GetFieldAnswersTask task = new GetFieldAnswersTask(fieldIds);
      task.execute();
    } else {
      Toast.makeText(this, getString(R.string.fields_download_error), Toast.LENGTH_LONG).show();
      onBackPressed();
    }
  }

  public void onEvent(GetFieldAnswersTask.GetFieldAnswersComplete event) {
    if (event.getStatus() == 1) {
      // Combines the current user's id with mEventId.
      final GetInvitesByUserIdForEventTask task = new GetInvitesByUserIdForEventTask(Utils.getMyUserId(), mEventId, true);
      task.execute();
    } else {
      // A field-answer failure reuses the fields error message.
      Toast.makeText(this, getString(R.string.fields_download_error), Toast.LENGTH_LONG).show();
      onBackPressed();
    }
  }

  public void onEvent(GetInvitesByUserIdForEventTask.GetInvitesByUserForEventComplete event) {
    if (event.getStatus() == 1) {
      final GetEventNotificationsTask task = new GetEventNotificationsTask(mEventId, true);
      task.execute();
    } else {
      Toast.makeText(this, getString(R.string.user_invites_download_error), Toast.LENGTH_LONG).show();
      onBackPressed();
    }
  }

  public void onEvent(GetEventNotificationsTask.GetEventNotificationsComplete event) {
    if (event.getStatus() == 1) {
      final GetMyAnnouncementsTask task = new GetMyAnnouncementsTask(true);
      task.execute();
    } else {
      Toast.makeText(this, getString(R.string.user_notifications_download_error), Toast.LENGTH_LONG).show();
      onBackPressed();
    }
  }

  public void onEvent(GetMyAnnouncementsTask.GetMyAnnouncementsComplete event) {
    if (event.getStatus() == 1) {
      final GetMyRatingsTask task = new GetMyRatingsTask(true);
      task.execute();
    } else {
      // An announcement failure reuses the notifications error message.
      Toast.makeText(this, getString(R.string.user_notifications_download_error), Toast.LENGTH_LONG).show();
      onBackPressed();
    }
  }

  public void onEvent(GetMyRatingsTask.GetMyRatingsComplete event) {
    if (event.getStatus() == 1) {
      // Last step opens the details screen with the event from step one and finishes, so back from
      // the details screen skips this loading screen.
      startActivity(EventDetailsActivity.getStartIntent(this, mEvent));
      finish();
    } else {
      Toast.makeText(this, getString(R.string.attendee_ratings_download_error), Toast.LENGTH_LONG).show();
      onBackPressed();
    }
  }
}
