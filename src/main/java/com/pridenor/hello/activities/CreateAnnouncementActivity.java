/*
 * Creates a new event announcement, or edits one passed in through the intent, and posts it with
 * PostEventAnnouncementTask. onCreate reads the event id and announcement, then the three setup
 * methods fill the subject, message, schedule and recipient views from that announcement. Picker
 * and selection callbacks write back into mAnnouncement and the views. saveAnnouncement validates
 * the fields, copies them into mAnnouncement and starts the task, and onEvent handles its
 * completion. mFieldChanged decides whether leaving asks for confirmation, and mInHtml decides
 * whether an existing message is shown read-only as rendered HTML.
 */
package com.pridenor.hello.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridenor.hello.R;
import com.pridenor.hello.fragments.AttendeeSelectionFragment;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.fragments.DatePickerDialogFragment;
import com.pridenor.rc2module.fragments.TimePickerDialogFragment;
import com.pridenor.rc2module.models.RC2Announcement;
import com.pridenor.rc2module.models.RC2EventOccurrence;
import com.pridenor.rc2module.tasks.PostEventAnnouncementTask;
import com.pridenor.rc2module.util.DateUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class CreateAnnouncementActivity
    extends HelloBaseActivity
    implements AttendeeSelectionFragment.AttendeesSelected, AlertDialogFragment.AlertDialogInterface, DatePickerDialogFragment.DatePickerInterface, TimePickerDialogFragment.TimePickerInterface
{
    /**
     * Event the announcement belongs to; it is -1 when the intent has no event_id extra.
     */
    private int mEventId;
    /**
     * Working copy edited on this screen; the recipient callbacks and saveAnnouncement write into
     * it before it is turned into post parameters.
     */
    private RC2Announcement mAnnouncement;
    /**
     * True while an existing announcement's message is shown in the WebView; confirming dialog 2
     * clears it, and its negation is passed to getHashForPost.
     */
    private boolean mInHtml;
    private EditText mAnnouncementSubject;
    private EditText mAnnouncementMessage;
    private WebView mAnnouncementMessageWebView;
    private SwitchCompat mNowSwitch;
    private TextView mDateButton;
    private TextView mTimeButton;
    private SwitchCompat mAllAttendeesSwitch;
    private TextView mGroupCount;
    private TextView mIndividualCount;
    /**
     * Assigned in onPrepareOptionsMenu, so it is null until the menu has been prepared.
     */
    private MenuItem mSaveButton;

    /**
     * Set by any text edit and by each date, time or recipient choice; onBackPressed checks it
     * before leaving.
     */
    private boolean mFieldChanged;
    /**
     * Delays re-enabling the save item after a validation failure; only the most recent timer is
     * kept.
     */
    private Timer mTimer;
    /**
     * Passed to getHashForPost; it is set once a date or time is picked, or when sending now.
     */
    private boolean mIsTimeEdited;

    /**
     * The announcement extra is only added when editing, and onCreate uses its presence to tell
     * editing from creating.
     */
    public static Intent getStartIntent(Context context, Integer eventId, RC2Announcement announcement) {
        Intent intent = new Intent(context, CreateAnnouncementActivity.class);
        intent.putExtra("event_id", eventId);
        if (announcement != null) {
            intent.putExtra("announcement", announcement);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForEvents();

        setContentView(R.layout.activity_create_announcement);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setStatusBarColor();
        // The discard icon maps to android.R.id.home, which goes through onBackPressed and so asks
        // first when fields have changed.
        mToolbar.setNavigationIcon(R.drawable.ic_discard);

        if (getIntent() != null) {
            mEventId = getIntent().getIntExtra("event_id", -1);
            if (getIntent().hasExtra("announcement")) {
                // An existing announcement always starts in HTML mode, with its original markup
                // rendered rather than edited.
                mAnnouncement = (RC2Announcement) getIntent().getSerializableExtra("announcement");
                mInHtml = true;
            } else {
                mAnnouncement = new RC2Announcement();
                // A new announcement takes the timezone and offset of the event's most recent
                // occurrence; the timezone is later appended to, and split off, the time button
                // text.
                mAnnouncement.setTimezone(RC2EventOccurrence.getTimeZoneForMostRecentOccurrence(mEventId));
                mAnnouncement.setOffset(RC2EventOccurrence.getOffsetForMostRecentOccurrence(mEventId));
                mInHtml = false;
            }
        }

        // These read mAnnouncement, so they must run after it is set above.
        setupTextFields();
        setupTimeLayout();
        setupRecipients();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupTextFields() {
        mAnnouncementSubject = (EditText) findViewById(R.id.announcement_subject);
        mAnnouncementMessage = (EditText) findViewById(R.id.announcement_message);
        // A non-empty subject marks an existing announcement; the same test drives the date and
        // time prefill in setupTimeLayout.
        if (!TextUtils.isEmpty(mAnnouncement.getSubject())) {
            mAnnouncementSubject.setText(mAnnouncement.getSubject());
            // Image tags are removed with a lazy pattern before conversion, so for example '<img
            // src="a.png"/>' disappears and only text and formatting reach the editable field.
            String html = mAnnouncement.getMessage().replaceAll("<img.+?/(img)*>", "");
            mAnnouncementMessage.setText(Html.fromHtml(html));
        }
        TextWatcher textChanged = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any change in either field marks the form as changed.
                mFieldChanged = true;
            }
        };
        mAnnouncementSubject.addTextChangedListener(textChanged);
        mAnnouncementMessage.addTextChangedListener(textChanged);
        // Let the message field scroll on its own while it is being touched
        mAnnouncementMessage.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // ACTION_MASK strips the pointer index bits, so the release is detected for any
                // finger and the parent can intercept scrolling again.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        // In HTML mode the original markup is shown in the WebView with scripts off, and the
        // EditText is hidden while still holding the converted text set above for validation and
        // saving.
        if (mInHtml) {
            mAnnouncementMessageWebView = (WebView) findViewById(R.id.announcement_message_webview);
            WebSettings webSettings = mAnnouncementMessageWebView.getSettings();
            webSettings.setJavaScriptEnabled(false);
            mAnnouncementMessageWebView.loadDataWithBaseURL(null, mAnnouncement.getMessage(), "text/html", "utf-8", null);
            mAnnouncementMessageWebView.setBackgroundColor(Color.TRANSPARENT);
            mAnnouncementMessageWebView.setVisibility(View.VISIBLE);
            mAnnouncementMessage.setVisibility(View.GONE);
            mAnnouncementMessageWebView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    // Tapping the rendered message raises dialog 2; confirming it in
                    // positiveButtonPressed switches to the plain editor. Returning false leaves
                    // the touch unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        AlertDialogFragment fragment = AlertDialogFragment.getInstance(2, null, getString(R.string.announcement_message_html),
                                                                                       null, getString(R.string.cancel));
                        getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
                    }
                    return false;
                }
            });
        }
    }

    private void setupTimeLayout() {
        mNowSwitch = (SwitchCompat) findViewById(R.id.now_switch);
        final SwitchCompat futureSwitch = (SwitchCompat) findViewById(R.id.later_switch);
        final View futureLayout = findViewById(R.id.later_layout);
        mNowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two switches mirror each other: checking one unchecks the other. Each
                // listener only acts on the layout when its own switch turns on, so turning
                // 'later' on unchecks 'now' and shows the date and time row.
                futureSwitch.setChecked(!isChecked);
                if (isChecked) {
                    futureLayout.setVisibility(View.GONE);
                }
            }
        });
        futureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mNowSwitch.setChecked(!isChecked);
                if (isChecked) {
                    futureLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        mDateButton = (TextView) findViewById(R.id.announcement_date);
        mDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String date = mDateButton.getText().toString();
                // Round-trips the shown date through DateUtils into the format the picker takes;
                // an empty button opens the picker with null.
                date = !TextUtils.isEmpty(date) ? DateUtils.fromDateToReadableDate(DateUtils.fromReadableDateToDate(date)) : null;
                DatePickerDialogFragment fragment = DatePickerDialogFragment.getInstance(1, date, true);
                getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
            }
        });
        mTimeButton = (TextView) findViewById(R.id.announcement_time);
        mTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button shows "<time> <timezone>"; only the time part goes to the picker
                TimePickerDialogFragment fragment = TimePickerDialogFragment.getInstance(1,
                        mTimeButton.getText().toString().split(" " + mAnnouncement.getTimezone()) [0], true);
                getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
            }
        });
        // When editing, turning 'now' off fires the listeners above, which check 'later' and show
        // the date and time layout.
        if (!TextUtils.isEmpty(mAnnouncement.getSubject())) {
            mNowSwitch.setChecked(false);
            DateTime dt = mAnnouncement.getDateTimeObject();
            mDateButton.setText(DateUtils.getFormattedDateWithoutWeekday(dt.toString("yyyy-MM-dd")));
            // The time button text is kept as "<time> <timezone>"; the time picker and
            // saveAnnouncement both split the timezone back off this exact form.
            mTimeButton.setText(String.format("%s %s", DateUtils.fromDateToReadableTime(dt), mAnnouncement.getTimezone()));
        }
    }

    private void setupRecipients() {
        mAllAttendeesSwitch = (SwitchCompat) findViewById(R.id.all_attendees_switch);
        mAllAttendeesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning 'all attendees' on hides both counts and clears both selections. Turning
                // it off changes nothing, so a save fails the recipient check until groups or
                // individuals are chosen.
                if (isChecked) {
                    mGroupCount.setVisibility(View.GONE);
                    mIndividualCount.setVisibility(View.GONE);
                    mAnnouncement.setAttendeeGroups(null);
                    mAnnouncement.setIndividuals(null);
                }
            }
        });
        findViewById(R.id.groups_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens with the current groups, or an empty set; its result comes back
                // through attendeeGroupsSelected.
                HashSet<Integer> selectedGroups = mAnnouncement.getAttendeeGroups();
                if (selectedGroups == null) {
                    selectedGroups = new HashSet<>();
                }
                AttendeeSelectionFragment dialogFragment = AttendeeSelectionFragment.getInstance(true, mEventId, selectedGroups);
                dialogFragment.show(getSupportFragmentManager(), null);
            }
        });
        mGroupCount = (TextView) findViewById(R.id.group_count);
        ((GradientDrawable) mGroupCount.getBackground()).setColor(BrandingManager.sharedManager().getColor("SegmentedControlColor"));
        mGroupCount.setTextColor(BrandingManager.sharedManager().getColor("SegmentedControlSelectedSegmentTextColor"));
        findViewById(R.id.individual_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashSet<Integer> selectedAttendees = mAnnouncement.getIndividuals();
                if (selectedAttendees == null) {
                    selectedAttendees = new HashSet<>();
                }
                AttendeeSelectionFragment dialogFragment = AttendeeSelectionFragment.getInstance(false, mEventId, selectedAttendees);
                dialogFragment.show(getSupportFragmentManager(), null);
            }
        });
        mIndividualCount = (TextView) findViewById(R.id.individual_count);
        ((GradientDrawable) mIndividualCount.getBackground()).setColor(BrandingManager.sharedManager().getColor("SegmentedControlColor"));
        mIndividualCount.setTextColor(BrandingManager.sharedManager().getColor("SegmentedControlSelectedSegmentTextColor"));
        // Individuals take precedence over groups when both are set; with neither, the switch
        // keeps its state from the layout.
        if (mAnnouncement.getIndividuals() != null) {
            mAllAttendeesSwitch.setChecked(false);
            mIndividualCount.setText(String.valueOf(mAnnouncement.getIndividuals().size()));
            mIndividualCount.setVisibility(View.VISIBLE);
            mGroupCount.setVisibility(View.GONE);
        } else if (mAnnouncement.getAttendeeGroups() != null) {
            mAllAttendeesSwitch.setChecked(false);
            mGroupCount.setText(String.valueOf(mAnnouncement.getAttendeeGroups().size()));
            mGroupCount.setVisibility(View.VISIBLE);
            mIndividualCount.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu reuses edit_profile_menu; its action_done item is the save button.
        inflater.inflate(R.menu.edit_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean returnValue = super.onPrepareOptionsMenu(menu);
        brandMenuItems(menu, BrandingManager.sharedManager().getColor("BannerViewTextColor"));
        mSaveButton = menu.findItem(R.id.action_done);

        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                saveAnnouncement();
                break;
        }

        return true;
    }

    private void saveAnnouncement() {
        // Disabled at once to block repeated taps. Each validation failure re-enables it after two
        // seconds through enableSaveButton, and a failed post re-enables it in onEvent.
        mSaveButton.setEnabled(false);
        if (TextUtils.isEmpty(mAnnouncementSubject.getText())) {
            enableSaveButton();
            Toast.makeText(this, R.string.announcement_subject_missing, Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(mAnnouncementMessage.getText())) {
            enableSaveButton();
            Toast.makeText(this, R.string.announcement_message_missing, Toast.LENGTH_SHORT).show();
            return;
        } else if (mNowSwitch.isChecked()) {
            // Sending now stamps the current time and counts as a time edit.
            mAnnouncement.setDateTimeToNow();
            mIsTimeEdited = true;
        } else {
            if (TextUtils.isEmpty(mDateButton.getText())) {
                enableSaveButton();
                Toast.makeText(this, R.string.announcement_date_missing, Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(mTimeButton.getText())) {
                enableSaveButton();
                Toast.makeText(this, R.string.announcement_time_missing, Toast.LENGTH_SHORT).show();
                return;
            }
            // The time part is split off before parsing; for a button reading "9:00 AM " followed
            // by the timezone, only "9:00 AM" is passed.
            mAnnouncement.setDateTimeFromReadable(mDateButton.getText().toString(), mTimeButton.getText().toString().split(" " + mAnnouncement.getTimezone())[0]);
        }

        mAnnouncement.setSubject(mAnnouncementSubject.getText().toString());
        mAnnouncement.setMessage(mAnnouncementMessage.getText().toString());

        HashSet<Integer> groups = mAnnouncement.getAttendeeGroups();
        HashSet<Integer> attendees = mAnnouncement.getIndividuals();
        // Fails when a selection exists but is empty, or when none exists and 'all attendees' is
        // off. For example, groups = {} fails, while groups = null with the switch on passes.
        if (((groups != null && groups.isEmpty()) || (attendees != null && attendees.isEmpty())) ||
            (attendees == null && groups == null && !mAllAttendeesSwitch.isChecked())) {
            enableSaveButton();
            Toast.makeText(this, R.string.announcement_recipient_missing, Toast.LENGTH_LONG).show();
            return;
        }

        // The flags passed are the inverted HTML mode, whether the time was edited, and the
        // all-attendees switch.
        HashMap<String, Object> postParams = mAnnouncement.getHashForPost(!mInHtml, mIsTimeEdited, mAllAttendeesSwitch.isChecked());

        PostEventAnnouncementTask task;
        // An announcement that already has an id uses the constructor that takes the id; otherwise
        // the constructor without one is used.
        if (mAnnouncement.getAnnouncementId() != null) {
            task = new PostEventAnnouncementTask(mEventId, mAnnouncement.getAnnouncementId(), postParams);
        } else {
            task = new PostEventAnnouncementTask(mEventId, postParams);
        }
        task.execute();
    }

    public void onEvent(PostEventAnnouncementTask.PostEventAnnouncementComplete response) {
        // Status 1 closes the screen, -1 shows the offline dialog, and any other status shows a
        // generic error; both failures re-enable saving.
        if (response.getStatus() == 1) {
            finish();
        } else if (response.getStatus() == -1) {
            mSaveButton.setEnabled(true);
            AlertDialogFragment fragment = AlertDialogFragment.getOfflineInstance();
            getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        } else {
            mSaveButton.setEnabled(true);
            AlertDialogFragment fragment = AlertDialogFragment.getGenericErrorInstance();
            getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        }
    }

    private void enableSaveButton() {
        // A previous timer is cancelled so only the latest delay runs. Timer fires on a background
        // thread, so the menu item is touched through runOnUiThread.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSaveButton != null) {
                            mSaveButton.setEnabled(true);
                        }
                    }
                });
            }
        }, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here and re-enabling at once means no delayed callback fires after the screen
        // has gone to the background.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mSaveButton != null) {
            mSaveButton.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (mFieldChanged) {
            // Dialog 1 asks whether to discard; its positive answer is handled in
            // positiveButtonPressed.
            AlertDialogFragment fragment = AlertDialogFragment.getInstance(1, null, getString(R.string.discard_warning), getString(R.string.btn_yes), getString(R.string.btn_no));
            getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void positiveButtonPressed(int buttonId, Bundle userData) {
        // Dialog 1 leaves through super.onBackPressed, skipping the discard check. Dialog 2 drops
        // HTML mode and shows the plain editor, marking the form changed; any other id goes to the
        // base class.
        if (buttonId == 1) {
            super.onBackPressed();
        } else if (buttonId == 2) {
            mFieldChanged = true;
            mInHtml = false;
            mAnnouncementMessageWebView.setVisibility(View.GONE);
            mAnnouncementMessage.setVisibility(View.VISIBLE);
        } else {
            super.positiveButtonPressed(buttonId, userData);
        }
    }

    @Override
    public void negativeButtonPressed(int buttonId, Bundle userData) {

    }

    @Override
    public void dateSelected(int buttonId, String date) {
        // The picker's date is converted with fromApiToDatabase and shown without the weekday;
        // like timeSelected, this marks the time as edited.
        mDateButton.setText(DateUtils.getFormattedDateWithoutWeekday(DateUtils.fromApiToDatabase(date)));
        mFieldChanged = true;
        mIsTimeEdited = true;
    }

    @Override
    public void timeSelected(int buttonId, String time) {
        // Keeps the "<time> <timezone>" form that the split on the timezone relies on.
        mTimeButton.setText(String.format("%s %s", time, mAnnouncement.getTimezone()));
        mFieldChanged = true;
        mIsTimeEdited = true;
    }

    @Override
    public void attendeeGroupsSelected(HashSet<Integer> selectedGroups) {
        // Groups and individuals are exclusive. An empty selection turns 'all attendees' on; if
        // that changes the switch, its listener also hides both counts and clears both selections.
        mAnnouncement.setAttendeeGroups(selectedGroups);
        mAnnouncement.setIndividuals(null);
        if (selectedGroups.size() == 0) {
            mAllAttendeesSwitch.setChecked(true);
        } else {
            mAllAttendeesSwitch.setChecked(false);
            mGroupCount.setText(String.valueOf(selectedGroups.size()));
            mGroupCount.setVisibility(View.VISIBLE);
            mIndividualCount.setVisibility(View.GONE);
        }
        mFieldChanged = true;
    }

    @Override
    public void attendeesSelected(HashSet<Integer> selectedAttendees) {
        // Same as attendeeGroupsSelected, with the roles of individuals and groups swapped.
        mAnnouncement.setIndividuals(selectedAttendees);
        mAnnouncement.setAttendeeGroups(null);
        if (selectedAttendees.size() == 0) {
            mAllAttendeesSwitch.setChecked(true);
        } else {
            mAllAttendeesSwitch.setChecked(false);
            mIndividualCount.setText(String.valueOf(selectedAttendees.size()));
            mIndividualCount.setVisibility(View.VISIBLE);
            mGroupCount.setVisibility(View.GONE);
        }
        mFieldChanged = true;
    }

    @Override
    public String getScreenName() {
        // Fixed screen name returned to the base activity.
        return "Create Announcement";
    }
}
