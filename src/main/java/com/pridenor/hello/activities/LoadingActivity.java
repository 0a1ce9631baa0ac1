package com.pridenor.hello.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.pridenor.hello.utils.HelloUtils;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.util.RetrofitUtils;

/**
 * Routing screen with no layout of its own. It sends the user either to login or straight to the
 * last loaded event, with no animation so the hop is not visible.
 */
public class LoadingActivity extends HelloBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Here we check to see that the user has logged in before, and we have an eventId saved in prefs.
		int eventId = HelloUtils.getLastEventLoaded();

		// Any one failing check sends the user to login: no valid session token, no saved event
		// (-1 means none), or not logged in.
		if (!RetrofitUtils.hasValidSessionToken() || eventId == -1 || !RetrofitUtils.isUserLoggedIn()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			// Called right after startActivity to suppress the transition that NO_ANIMATION alone
			// does not cover.
			overridePendingTransition(0, 0);
			// Removes this screen from the back stack.
			finish();
		} else {
			// We want to double check that the event data is good.
			String eventsWithNotificationsQuery = RC2Event.getEventsWithNotificationsQuery(eventId);
			SQLiteDatabase sharedDatabase = RC2DatabaseHelper.getSharedDatabase();
			Cursor cursor = sharedDatabase.rawQuery(eventsWithNotificationsQuery, null);
			WonderfulCursorWrapper cursorWrapper = new WonderfulCursorWrapper(cursor);
			RC2Event event = null;

			// Only the first row is read; an empty result leaves event null.
			if (cursor.moveToFirst()) {
				event = new RC2Event(cursorWrapper);
			}
			// The event is already built from the row, so the cursor and its wrapper are not used
			// after this.
			cursor.close();

			if (event == null) {
				// The event is missing, so back they go to log in.
				Intent intent = new Intent(this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else {
				// The event data is valid, so we take them there.
				finish();
				Intent intent = EventDetailsActivity.getStartIntent(this, event);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	public String getScreenName() {
		return null;
	}
}
