/*
 * Shows one interview slot: its name, date, time and location from the local database, and a list
 * of the people of the given user type scheduled in it. Attendees fill an AttendeeListAdapter
 * inside a ListView. The ListView gets a title header only when there are attendees, and always
 * gets a details footer holding the field views filled at the end of onCreate. Tapping an attendee
 * opens AttendeeDetailsActivity with that user and the event passed in through the intent.
 */
package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.adapters.AttendeeListAdapter;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2Interview;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.DateUtils;

import java.util.ArrayList;

public class InterviewDetailsActivity extends HelloBaseActivity implements AdapterView.OnItemClickListener {
  private ListView mListView;
  private RC2Event mEvent;

  /**
   * The RC2Event is stored under the "event_id" key, which onCreate reads back with
   * getSerializableExtra.
   */
  public static Intent getStartIntent(Context context, String scheduledUserType, int occurrenceId, int slotId, RC2Event event) {
    Intent intent = new Intent(context, InterviewDetailsActivity.class);
    intent.putExtra("scheduledUserType", scheduledUserType);
    intent.putExtra("interviewOccurrenceId", occurrenceId);
    intent.putExtra("interviewSlotId", slotId);
    intent.putExtra("event_id", event);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_interview_details);

    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    setStatusBarColor();

    mEvent = (RC2Event) getIntent().getSerializableExtra("event_id");
    String scheduledUserType = getIntent().getStringExtra("scheduledUserType");
    // Missing occurrence or slot ids default to 0.
    int occurrenceId = getIntent().getIntExtra("interviewOccurrenceId", 0);
    int slotId = getIntent().getIntExtra("interviewSlotId", 0);

    mListView = (ListView) findViewById(android.R.id.list);
    mListView.setOnItemClickListener(this);

    // Get interview from DB.
    RC2Interview interview = RC2Interview.getInterview(occurrenceId, slotId, null);
    LayoutInflater inflater = LayoutInflater.from(this);

    // Get attendees for this interview.
    ArrayList<RC2User> attendees = RC2Interview.getAttendeesForInterview(occurrenceId, slotId, scheduledUserType);
    // The header is added only when there are attendees, and before setAdapter; an empty list
    // shows just the footer.
    if (attendees.size() > 0) {
      // Add list header.
      View header = inflater.inflate(R.layout.interview_details_header, mListView, false);
      // Passing false makes the header row unselectable.
      mListView.addHeaderView(header, null, false);

      // Adapt title to the scheduled user type.
      TextView attendeesLabel = (TextView) findViewById(R.id.interview_title);
      // Only "candidate" gets the candidate title; any other type is labelled as interviewers.
      if (scheduledUserType.equals("candidate")) {
        attendeesLabel.setText(R.string.interview_candidate);
      } else {
        attendeesLabel.setText(R.string.interview_interviewers);
      }
    }

    // Fill adapter with attendees data if any, otherwise it will be empty.
    AttendeeListAdapter adapter = new AttendeeListAdapter(this, attendees);
    mListView.setAdapter(adapter);

    // Add list footer.
    View footer = inflater.inflate(R.layout.interview_details_footer, mListView, false);
    // The footer holds the interview detail fields filled below, and is also unselectable.
    mListView.addFooterView(footer, null, false);

    // Fill fields.
    TextView name = (TextView) findViewById(R.id.interview_name_value);
    name.setText(interview.getName());

    TextView date = (TextView) findViewById(R.id.interview_date_value);
    date.setText(DateUtils.getFormattedDate(interview.getDate(), true));

    TextView time = (TextView) findViewById(R.id.interview_time_value);
    // Shows the start and end times joined as "start - end".
    time.setText(String.format("%s - %s",
        DateUtils.getFormattedTimeFromDatabase(interview.getStartTime()),
        DateUtils.getFormattedTimeFromDatabase(interview.getEndTime())));

    TextView location = (TextView) findViewById(R.id.interview_location_value);
    location.setText(interview.getLocation());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        break;
    }
    // Every item is reported as handled.
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Once a header is added, getAdapter on the ListView returns the header-wrapping adapter, so
    // position, which counts the header row, still maps to the right user.
    RC2User user = (RC2User) mListView.getAdapter().getItem(position);
    startActivity(AttendeeDetailsActivity.getStartIntent(this, user, mEvent));
  }

  @Override
  public String getScreenName() {
    return "Interview Details";
  }
}
