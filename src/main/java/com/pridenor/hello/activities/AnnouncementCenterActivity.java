/*
 * Shows an event's announcements split into two lists, past and still to come, and lets the user
 * open one or create a new one. Each onResume, and each swipe-to-refresh, starts a
 * GetEventAnnouncementsTask. Its result arrives in onEvent, which clears the loading indicators
 * and either fills both lists or shows an offline or generic error dialog. prepareAnnouncements
 * sorts items by whether their time has passed, and buildLayout rebuilds one container from
 * scratch. The event passed in the start intent is the shared state every fetch and navigation
 * call reads its id from.
 */
package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.RC2Announcement;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.tasks.GetEventAnnouncementsTask;
import com.pridenor.rc2module.util.DateUtils;

import java.util.ArrayList;

public class AnnouncementCenterActivity extends HelloBaseActivity implements SwipeRefreshLayout.OnRefreshListener{

    private RC2Event mEvent;
    private LinearLayout mPastAnnouncements;
    private LinearLayout mCurrentAnnouncements;

    private SwipeRefreshLayout mRefreshLayout;

    /**
     * The event travels as a Serializable extra under "event", the same key onCreate reads back
     * into mEvent.
     */
    public static Intent getStartIntent(Context context, RC2Event event){
        Intent intent = new Intent(context, AnnouncementCenterActivity.class);
        intent.putExtra("event", event);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before onResume starts the first fetch, so the completion delivered to
        // onEvent has a receiver.
        registerForEvents();

        setContentView(R.layout.activity_announcement_center);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setStatusBarColor();

        mEvent = (RC2Event)getIntent().getSerializableExtra("event");

        mPastAnnouncements = (LinearLayout)findViewById(R.id.past_announcements);
        mCurrentAnnouncements = (LinearLayout)findViewById(R.id.scheduled_announcements);

        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);
        mRefreshLayout.setOnRefreshListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.announcement_center_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superReturn = super.onPrepareOptionsMenu(menu);
        int color = BrandingManager.sharedManager().getColor("BannerViewTextColor");
        brandMenuItems(menu, color);
        return superReturn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_create:
                // The create screen gets only the event id and null for its third argument.
                startActivity(CreateAnnouncementActivity.getStartIntent(this, mEvent.getEventId(), null));
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs each time the screen returns to the front, so an announcement created elsewhere
        // shows up without a manual refresh.
        onRefresh(false);

    }

    @Override
    public void onRefresh() {
        onRefresh(true);
    }

    /**
     * refreshGesture is true when the swipe spinner is already showing, so no second progress
     * dialog is opened; the flag is also handed to the task.
     */
    private void onRefresh(boolean refreshGesture){
        if (!refreshGesture){
            showProgressDialog(getString(R.string.loading_announcements));
        }

        new GetEventAnnouncementsTask(mEvent.getEventId(), refreshGesture).execute();
    }

    public void onEvent(GetEventAnnouncementsTask.GetEventAnnouncementsComplete event){
        // Both indicators are cleared whatever the outcome, because either one may have been the
        // one started.
        hideProgressDialog();
        mRefreshLayout.setRefreshing(false);
        // 1 = success, -1 = offline
        if (event.getStatus() == 1){
            prepareAnnouncements(event.getAnnouncements());
        }else if (event.getStatus() == -1){
            AlertDialogFragment.getOfflineInstance().show(getSupportFragmentManager(), null);
        }else{
            AlertDialogFragment.getGenericErrorInstance().show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Past items keep the order they arrived in, while upcoming ones are inserted at index 0 and
     * end up reversed: incoming future items A, B, C are shown as C, B, A. An item timed exactly
     * now is not before now and lands in the upcoming list.
     */
    private void prepareAnnouncements(ArrayList<RC2Announcement> list){

        //Split the list into past/future
        ArrayList<RC2Announcement> past = new ArrayList<>();
        ArrayList<RC2Announcement> current = new ArrayList<>();
        for (RC2Announcement a: list){
            if (a.getDateTimeObject().isBeforeNow()){
                past.add(a);
            }else{
                current.add(0, a);
            }
        }

        buildLayout(mPastAnnouncements, past, true);
        buildLayout(mCurrentAnnouncements, current, false);


    }

    /**
     * Removing all views first keeps repeated refreshes from stacking duplicate rows. Past rows
     * are drawn at half opacity and open the viewer with future=false, upcoming rows with
     * future=true. An empty list gets a centred placeholder message instead of rows.
     */
    private void buildLayout(LinearLayout layout, ArrayList<RC2Announcement> list, boolean isPast){

        layout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);

        for (final RC2Announcement a: list){
            View v = inflater.inflate(R.layout.announcement_row, layout, false);
            if (isPast){
                v.setAlpha(0.5f);
                //Make past events clickable
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startViewAnnouncement(a, false);
                    }
                });
            }else {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startViewAnnouncement(a, true);
                    }
                });
            }
            ((TextView)v.findViewById(R.id.announcement_name)).setText(a.getSubject());
            ((TextView)v.findViewById(R.id.announcement_date)).setText(DateUtils.getFormattedDateWithoutWeekday(a.getDateTimeObject().toString("yyyy-MM-dd")));
            ((TextView)v.findViewById(R.id.announcement_time)).setText(String.format("%s %s", DateUtils.getFormattedTimeFromDatetime(a.getDateTime(), a.getOffset()), a.getTimezone()));

            layout.addView(v);
        }

        // The placeholder copies the row styling: half opacity for the past list, full for the
        // upcoming one.
        if (list.size() == 0){
            TextView textView = new TextView(this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.CENTER);
            int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(isPast ? R.string.past_announcements_none : R.string.scheduled_announcements_none);
            textView.setAlpha(isPast ? 0.5f : 1f);
            layout.addView(textView);
        }




    }

    private void startViewAnnouncement(RC2Announcement announcement, boolean future){
        startActivity(ViewAnnouncementActivity.getStartIntent(this, announcement, mEvent.getEventId(), future));
    }

    @Override
    public String getScreenName() {
        return "Announcement Center";
    }
}
