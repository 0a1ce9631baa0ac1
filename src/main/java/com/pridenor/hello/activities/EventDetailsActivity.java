package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pridenor.hello.R;
import com.pridenor.hello.adapters.pageradapters.EventDetailsPageAdapter;
import com.pridenor.hello.fragments.EventAlertsFragment;
import com.pridenor.hello.utils.HelloUtils;
import com.pridenor.hello.views.EventDetailsTabLayout;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.tasks.GetEventByIdTask;
import com.pridenor.rc2module.util.RetrofitUtils;

/**
 * An event's home: five tabs (Home, Schedule, Attendees, Alerts, More) under a tab strip that sits
 * in place of a toolbar, below a transparent status bar. It records the event as the last one
 * loaded, so LoadingActivity can reopen it.
 */
public class EventDetailsActivity extends HelloBaseActivity implements EventDetailsTabLayout.TabLayoutListener, EventAlertsFragment.EventAlertsInterface {

    private static final int DIALOG_SAVE_LOGIN = 1;

    private RC2Event mEvent;
    private ViewPager mPager;

    public static Intent getStartIntent(Context context, RC2Event event) {
        Intent intent = new Intent(context, EventDetailsActivity.class);
        intent.putExtra("event", event);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);

        mEvent = (RC2Event) getIntent().getSerializableExtra("event");

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new EventDetailsPageAdapter(getSupportFragmentManager(), mEvent));

        // The spacer takes the status bar's height; the tab layout fades its color while paging.
        View statusBarSpacer = findViewById(R.id.status_bar_spacer);
        createTransparentStatusBar(statusBarSpacer);

        EventDetailsTabLayout tabs = (EventDetailsTabLayout) findViewById(R.id.tabs);
        tabs.setViewPager(mPager);
        tabs.init(this, statusBarSpacer);

        // LoadingActivity reopens this event on the next launch while the stored login time is
        // less than 8 hours old, unless the answer was No. Asked once per login or visit to the
        // event list.
        HelloUtils.setLastEventLoaded(mEvent.getEventId());
        if (!HelloUtils.askedAboutSavedLogin()) {
            HelloUtils.setAskedAboutSave(true);
            AlertDialogFragment.getInstance(DIALOG_SAVE_LOGIN, null, getString(R.string.event_details_save_login),
                    getString(R.string.btn_yes), getString(R.string.btn_no)).show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void positiveButtonPressed(int dialogId, Bundle bundle) {
        if (dialogId == DIALOG_SAVE_LOGIN) {
            RetrofitUtils.storeLastLogin();
        } else {
            super.positiveButtonPressed(dialogId, bundle);
        }
    }

    @Override
    public void negativeButtonPressed(int dialogId, Bundle bundle) {
        if (dialogId == DIALOG_SAVE_LOGIN) {
            HelloUtils.setLastEventLoaded(-1);
        } else {
            super.negativeButtonPressed(dialogId, bundle);
        }
    }

    /**
     * Back (and More › "Back to events") returns to the event list. Opened by LoadingActivity,
     * this screen is the task's root with no list beneath, so the list is started here.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            startActivity(new Intent(this, EventListActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void refreshSchedule() {
        // The Schedule page continues the load (invites, then schedule items) now that it is
        // visible.
        new GetEventByIdTask(mEvent.getEventId(), false).execute();
    }

    @Override
    public void goToHomeTab() {
        mPager.setCurrentItem(0);
    }

    /**
     * EventDetailsTabLayout sends the screen hits of this screen, one per tab.
     */
    @Override
    public String getScreenName() {
        return null;
    }
}
