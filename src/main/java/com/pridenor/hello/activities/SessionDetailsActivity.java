/*
 * Shows one session occurrence as tabbed pages. getStartIntent packs the event, session id and
 * occurrence id into extras, and onCreate reads them back under the same keys and hands them to
 * SessionDetailsPageAdapter. The tab strip takes its tabs from the ViewPager that holds that
 * adapter. The toolbar's up arrow is sent to onBackPressed.
 */
package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pridenor.hello.R;
import com.pridenor.hello.adapters.pageradapters.SessionDetailsPageAdapter;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.views.PagerSlidingTabStrip;

public class SessionDetailsActivity extends HelloBaseActivity {

	/**
	 * Use this to start the screen so that the extra keys match the ones onCreate reads.
	 */
	public static Intent getStartIntent(Context context, RC2Event event, int sessionId, int sessionOccurrenceId) {
		Intent intent = new Intent(context, SessionDetailsActivity.class);
		intent.putExtra("event", event);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("sessionOccurrenceId", sessionOccurrenceId);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_details);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setStatusBarColor();

		RC2Event event = (RC2Event) getIntent().getSerializableExtra("event");
		// A missing id falls back to 0 instead of failing.
		int sessionId = getIntent().getIntExtra("sessionId", 0);
		int sessionOccurrenceId = getIntent().getIntExtra("sessionOccurrenceId", 0);

		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		SessionDetailsPageAdapter pageAdapter = new SessionDetailsPageAdapter(getSupportFragmentManager(), sessionOccurrenceId, event, sessionId);

		viewPager.setAdapter(pageAdapter);
		// Keeps two pages on each side of the current one alive, so moving between nearby tabs
		// does not rebuild them.
		viewPager.setOffscreenPageLimit(2);
		// Attached after the adapter is set, because the strip reads its tabs from the pager.
		tabs.setViewPager(viewPager);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		// Returns true for every item, so items other than home are consumed and nothing happens.
		return true;
	}

	@Override
	public String getScreenName() {
		return "Session Details";
	}
}
