/*
 * Shows one announcement as read-only: its subject, HTML message, date, time with timezone, and a
 * summary of who received it. getStartIntent packs the announcement, event id and editable flag
 * into extras, and onCreate reads them back. The editable flag alone decides whether the menu
 * offers an edit action. Choosing edit opens CreateAnnouncementActivity with the same event id and
 * announcement, then finishes this screen.
 */
package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.models.RC2Announcement;
import com.pridenor.rc2module.util.DateUtils;

import org.joda.time.DateTime;

public class ViewAnnouncementActivity extends HelloBaseActivity {

    private RC2Announcement mAnnouncement;
    private int mEventId;
    /**
     * Read from the intent; the edit menu is inflated only when this is true.
     */
    private boolean mIsEditable;

    public static Intent getStartIntent(Context context, RC2Announcement announcement, Integer eventId, boolean editable) {
        Intent intent = new Intent(context, ViewAnnouncementActivity.class);
        intent.putExtra("announcement", announcement);
        intent.putExtra("event_id", eventId);
        intent.putExtra("editable", editable);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_announcement);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setStatusBarColor();

        mAnnouncement = (RC2Announcement) getIntent().getSerializableExtra("announcement");
        // Becomes -1 when the caller gave no event id; it is only passed on to the edit screen.
        mEventId = getIntent().getIntExtra("event_id", -1);
        mIsEditable = getIntent().getBooleanExtra("editable", false);

        TextView subject = (TextView) findViewById(R.id.announcement_subject);
        subject.setText(mAnnouncement.getSubject());
        WebView messageView = (WebView) findViewById(R.id.announcement_message);
        // JavaScript stays off, so scripts inside the message HTML do not run.
        messageView.getSettings().setJavaScriptEnabled(false);
        // Loaded as is, not as a URL, so a "#" or "%" in the message is shown and not read as URL syntax.
        messageView.loadDataWithBaseURL(null, mAnnouncement.getMessage(), "text/html", "utf-8", null);
        messageView.setBackgroundColor(Color.TRANSPARENT); // Transparent background

        DateTime dateTime = mAnnouncement.getDateTimeObject();

        TextView dateView = (TextView) findViewById(R.id.announcement_date);
        // The date is first rendered as a yyyy-MM-dd string, because that is the form the
        // formatter takes.
        dateView.setText(DateUtils.getFormattedDateWithoutWeekday(dateTime.toString("yyyy-MM-dd")));
        TextView timeView = (TextView) findViewById(R.id.announcement_time);
        // The readable time is followed by a space and the announcement's own timezone string.
        timeView.setText(String.format("%s %s", DateUtils.fromDateToReadableTime(dateTime), mAnnouncement.getTimezone()));

        TextView recipientsView = (TextView) findViewById(R.id.announcement_recipients);
        // Recipients are summarised in this order: the group count when groups are set, else the
        // count of individuals, else all attendees. Groups win even when individuals are also set.
        // A non-null but empty list still shows a count, such as zero groups.
        if (mAnnouncement.getAttendeeGroups() != null) {
            recipientsView.setText(getResources().getQuantityString(R.plurals.group_count, mAnnouncement.getAttendeeGroups().size(), mAnnouncement.getAttendeeGroups().size()));
        }else {
            String recipients;
            if (mAnnouncement.getIndividuals() != null) {
                int individuals = mAnnouncement.getIndividuals().size();
                // The count is passed twice: once to choose the plural form and once to fill the
                // number into it.
                recipients = getResources().getQuantityString(R.plurals.attendee_count, individuals, individuals);
            }else {
                recipients = getString(R.string.all_attendees);
            }
            recipientsView.setText(recipients);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // When not editable, no menu is inflated, but the method still returns true.
        if (mIsEditable) {
            inflater.inflate(R.menu.view_announcement_menu, menu);
        }
        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean showMenu = super.onPrepareOptionsMenu(menu);
		// Runs on every prepare, so the items take the banner text color each time the menu is
		// shown.
		brandMenuItems(menu, BrandingManager.sharedManager().getColor("BannerViewTextColor"));
		return showMenu;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_edit:
                startActivity(CreateAnnouncementActivity.getStartIntent(this, mEventId, mAnnouncement));
                // Finished so that this screen is not returned to after the editor opens.
                finish();
                break;
        }
        return true;
    }

	@Override
	public String getScreenName() {
		return null;
	}
}
