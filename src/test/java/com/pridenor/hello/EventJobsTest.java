/*
 * Robolectric tests of the event list (upcoming and past pages, unread badges, refresh and offline
 * refresh), the search, opening an event, the schedule by date and the alerts tab. The tests log
 * in through a site choice, change the fake server's JSON through the acme lookups, and then check
 * the screens and the rows in the shared local database. settle lets every pending download finish
 * first, so a refresh or a data change does not mix with work still running. The page and fragment
 * helpers find pager pages by their arguments or by their class, row climbs from a text to its
 * list row, and count runs COUNT queries.
 */
package com.pridenor.hello;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventDocumentsActivity;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.hello.activities.EventLoadActivity;
import com.pridenor.hello.activities.InterviewDetailsActivity;
import com.pridenor.hello.activities.LoginActivity;
import com.pridenor.hello.activities.SessionDetailsActivity;
import com.pridenor.hello.fragments.EventAlertsFragment;
import com.pridenor.hello.fragments.EventDetailsFragment;
import com.pridenor.hello.fragments.EventListFragment;
import com.pridenor.hello.fragments.ScheduleFragment;
import com.pridenor.hello.models.DisplayDate;
import com.pridenor.hello.models.MyUser;
import com.pridenor.rc2module.activities.DomainListActivity;
import com.pridenor.rc2module.activities.DomainLoginActivity;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2Session;
import com.pridenor.rc2module.tasks.GetInvitesByUserIdForEventTask;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-11 and 13: the event list, search, opening an event, my schedule and the alerts. */
@Config(qualifiers = "h1200dp")
public class EventJobsTest extends AppTest {

    /** Lets the downloads under way, and those they start, run to their end: the screen has settled. */
    private static void settle() throws Exception {
        // Ten rounds allow downloads that other downloads start to finish too. Each round runs the
        // finished downloads' callbacks on the main looper.
        for (int i = 0; i < 10; i++) {
            finishDownloads();
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void eventListShowsUpcomingAndPastWithUnreadBadgesAndRefreshes() throws Exception {
        EventListActivity list = logInJane();
        // Both views are taken once and read again later, so the checks below follow the same
        // views through the refresh.
        View upcoming = page(list, true).getView(), past = page(list, false).getView();
        waitFor("the events", () -> text(upcoming).contains("Spring Leadership Summit"));
        // 4 unread alerts of the summit; the career fair's one alert is read, so it has no badge
        assertTrue(text(row(upcoming, "Spring Leadership Summit")).endsWith("\n4\n"));
        // Two lines mean the row shows the name and one line more, with no badge line.
        assertEquals(2, text(row(upcoming, "Autumn Career Fair")).split("\n").length);
        assertFalse(text(upcoming).contains("Winter Networking Night"));
        assertTrue(text(past).contains("Winter Networking Night"));

        // Pending downloads finish before the server data changes, so only the refresh can bring
        // the new values.
        settle();
        // One of the summit's alerts is marked read and the career fair is renamed on the server.
        // The refresh must then show the new name and a badge of 3 instead of 4.
        acme("notifications", 9001).addProperty("viewed", true);
        acme("events", 102).addProperty("name", "Autumn Career Expo");
        ((EventListFragment) page(list, true)).onRefresh();
        waitFor("the refreshed list", () -> text(upcoming).contains("Autumn Career Expo"));
        assertTrue(text(row(upcoming, "Spring Leadership Summit")).endsWith("\n3\n"));

        // the pager builds the page's view again: it lists the events again
        Fragment page = page(list, true);
        // Detach and attach rebuild the page's view as the pager does. The new view is read
        // through page.getView(), not through the view held earlier.
        list.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        list.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        waitFor("the list again", () -> text(page.getView()).contains("Autumn Career Expo"));
        // offline, a pull ends with the spinner stopped
        settle();
        server.stop();
        SwipeRefreshLayout pull = page.getView().findViewById(R.id.refresh);
        // The spinner is started by hand as a pull would start it. A failed refresh must then stop
        // it again and show the no-connection dialog.
        pull.setRefreshing(true);
        ((EventListFragment) page).onRefresh();
        assertTrue(dialogText().contains(list.getString(R.string.msg_no_connection)));
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void searchFindsEventsByNameAndOpensOne() {
        EventListActivity list = logInJane();
        shadowOf(list).clickMenuItem(R.id.action_search);
        ((TextView) list.findViewById(R.id.search_query)).setText("night");
        View results = list.findViewById(R.id.search_results);
        waitFor("the result", () -> text(results).contains("Winter Networking Night"));
        assertFalse(text(results).contains("Summit"));
        // A query on the local database with these arguments must list only the career fair by
        // name.
        assertEquals("[Autumn Career Fair]", RC2Event.getEventsWithNotifications(102, null).stream().map(RC2Event::getEventName).collect(Collectors.toList()).toString());
        clickText(results, "Winter Networking Night");
        // A picked result first passes through the event load screen, then reaches the details
        // screen.
        next(EventLoadActivity.class);
        EventDetailsActivity event = next(EventDetailsActivity.class);
        waitFor("the event", () -> text(event).contains("Winter Networking Night"));
    }

    @Test
    public void openingAnEventDownloadsItsPartsAndShowsTheFiveTabs() throws Exception {
        EventListActivity list = logInJane();
        // Pending downloads finish first, so a new name or alert can only arrive through opening
        // the event.
        settle();
        // what only the event's download can bring: a new name on my profile and a new alert
        acme("users", 1001).addProperty("first_name", "Janet");
        // A copy of an existing alert with a new id and text becomes a second alert. The original
        // stays unchanged.
        JsonObject alert = acme("notifications", 9001).deepCopy();
        alert.addProperty("id", 9099);
        alert.addProperty("text", "Doors open at 8:30.");
        acme().getAsJsonArray("notifications").add(alert);

        EventDetailsActivity event = openEvent(list, "Spring Leadership Summit");
        View home = fragment(event, 0).getView();
        waitFor("the home tab", () -> text(home).contains("Spring Leadership Summit"));
        // The expected dates come from day(), 30 and 31 days after today in the home tab's format.
        assertTrue(text(home), text(home).startsWith("Spring Leadership Summit\n" + day(30, "MMMM dd, yyyy") + " - "
                + day(31, "MMMM dd, yyyy") + "\nAcme Conference Center, 200 Park Ave, New York\n"
                + "Two days of talks, panels and one-on-one interviews with the people who lead Acme.\n"));
        // The tab titles end the activity's text in pager order.
        assertTrue(text(event).endsWith("Home\nSchedule\nAttendees\nAlerts\nMore\n"));
        // MyUser reads the local profile, so the new first name shows that the event's download
        // stored the changed user.
        assertEquals("profile", "Janet Doe", new MyUser().getFullName());
        assertEquals("sessions", 3, count("sessions WHERE name IN ('Opening Keynote', 'Career Paths Panel', 'Closing Reception')"));
        assertEquals("attendees", 7, count("attendees WHERE eventid = 101"));
        assertTrue("fields", count("fields WHERE ownertype = 'candidates'") > 0);
        assertTrue("field answers", count("answers") > 0);
        assertEquals("invites", 2, count("invites WHERE inviteduserid = 1001 AND eventid = 101"));
        // Loading invites for another event must leave this event's two invites in the local
        // table.
        new GetInvitesByUserIdForEventTask(1001, 102, true).execute();
        settle();
        assertEquals("another event's invites keep these", 2, count("invites WHERE inviteduserid = 1001 AND eventid = 101"));
        assertTrue(RC2Session.isUserAttending(1001, 5011));
        assertEquals("alerts", 1, count("notifications WHERE notificationid = 9099"));
        assertEquals("announcements", 1, count("announcements WHERE subject = 'Welcome to the Summit'"));
        assertEquals("ratings", 1, count("sessionratings WHERE user_id = 1001"));
    }

    @Test
    public void scheduleByDateOpensASessionAndAnInterview() {
        EventDetailsActivity event = openEvent(logInJane(), "Spring Leadership Summit");
        View schedule = EventScreensTest.tab(event, 1, ScheduleFragment.class).getView();
        // the date closest to today: the first day
        waitFor("the first day", () -> text(schedule).contains("Opening Keynote"));
        assertTrue(text(schedule).contains("Career Paths Panel"));
        assertFalse(text(schedule).contains("Closing Reception"));

        // all dates, under a header for each day
        ((Spinner) schedule.findViewById(R.id.schedule_date_spinner)).setSelection(0);
        waitFor("all dates", () -> text(schedule).contains("Closing Reception"));
        assertTrue(text(schedule), text(schedule).contains(day(30, "EEEE, MMM dd, yyyy") + "\n"));
        assertTrue(text(schedule).contains(day(31, "EEEE, MMM dd, yyyy") + "\n"));
        assertTrue(text(schedule).contains("One-on-one interviews\nRoom 204\nInterviewer(s): Alex Morgan\nInterview\n"));

        clickText(schedule, "Closing Reception");
        SessionDetailsActivity session = next(SessionDetailsActivity.class);
        waitFor("the session", () -> text(session).contains("Closing Reception"));
        // The schedule view stays readable after the session screen starts, so the interview is
        // tapped on the same view.
        clickText(schedule, "One-on-one interviews");
        InterviewDetailsActivity interview = next(InterviewDetailsActivity.class);
        waitFor("the interview", () -> text(interview).contains("Alex Morgan"));

        // the date list's all-dates entry sorts before the dates, matches only itself and has no date
        List<DisplayDate> dates = Arrays.asList(new DisplayDate("2030-05-02"), new DisplayDate(true), new DisplayDate("2030-05-01"));
        Collections.sort(dates);
        assertEquals(Arrays.asList(new DisplayDate(true), new DisplayDate("2030-05-01"), new DisplayDate("2030-05-02")), dates);
        assertNull(new DisplayDate(true).getDateObject());
    }

    @Test
    public void alertsListRefreshMarkReadAndOpenTheEvent() throws Exception {
        EventDetailsActivity event = openEvent(logInJane(), "Spring Leadership Summit");
        clickText(event, "Alerts");
        // Position 3 of the event's pager is the Alerts page.
        EventAlertsFragment alerts = (EventAlertsFragment) fragment(event, 3);
        waitFor("the alerts", () -> text(alerts.getView()).contains("The Spring Leadership Summit agenda has been updated."));
        // away on Home, the pager drops the page's view and builds it again on the way back
        EventScreensTest.tab(event, 0, EventDetailsFragment.class);
        View view = EventScreensTest.tab(event, 3, EventAlertsFragment.class).getView();
        waitFor("the alerts again", () -> text(view).contains("The Spring Leadership Summit agenda has been updated."));

        // A copy of alert 9004 with a new id and text is added to the server, so the refresh must
        // add it to the list.
        JsonObject alert = acme("notifications", 9004).deepCopy();
        alert.addProperty("id", 9098);
        alert.addProperty("text", "Room change: the panel moves to Room B.");
        acme().getAsJsonArray("notifications").add(alert);
        // the refresh takes other screens' downloads for its own steps: pull once they are done
        settle();
        alerts.onRefresh();
        waitFor("the new alert", () -> text(view).contains("Room change: the panel moves to Room B."));

        clickText(view, "The Spring Leadership Summit agenda has been updated.");
        // Tapping an alert marks it viewed on the server, and this wait reads the server's flag.
        waitFor("the alert read on the server", () -> acme("notifications", 9001).get("viewed").getAsBoolean());
        // The tapped alert returns the pager to position 0, Home.
        assertEquals(0, ((ViewPager) event.findViewById(R.id.pager)).getCurrentItem());

        // offline, a pull ends with the list usable again
        View last = EventScreensTest.tab(event, 3, EventAlertsFragment.class).getView();
        settle();
        server.stop();
        alerts.onRefresh();
        // The refresh ends when the spinner stops, and the list must be enabled again after a
        // failure.
        waitFor("the refresh's end", () -> !((SwipeRefreshLayout) last.findViewById(R.id.swipeToRefreshContainer)).isRefreshing());
        assertTrue(last.findViewById(android.R.id.list).isEnabled());
    }

    @Test
    public void alertsOpenTheirSubjectsAndTellWhenTheServerRefusesTheReadMark() {
        EventDetailsActivity event = openEvent(logInJane(), "Spring Leadership Summit");
        clickText(event, "Alerts");
        View view = fragment(event, 3).getView();
        waitFor("the alerts", () -> text(view).contains("New document: Welcome pack"));
        // the server no longer knows this alert: the read mark fails, the document list still opens
        acme().getAsJsonArray("notifications").remove(acme("notifications", 9002));
        clickText(view, "New document: Welcome pack");
        assertEquals(EventDocumentsActivity.class.getName(), nextIntent().getComponent().getClassName());
        waitFor("the error", () -> event.getString(R.string.put_notification_error).equals(ShadowToast.getTextOfLatestToast()));

        clickText(view, "Opening Keynote moved to the Main Hall.");
        Intent session = nextIntent();
        // A session alert opens the session screen with the occurrence id as an int extra.
        assertEquals(SessionDetailsActivity.class.getName() + " 5011", session.getComponent().getClassName()
                + " " + session.getIntExtra("sessionOccurrenceId", -1));
        clickText(view, "Your one-on-one interview is scheduled.");
        Intent interview = nextIntent();
        // An interview alert passes both the interview occurrence id and the slot id.
        assertEquals(InterviewDetailsActivity.class.getName() + " 6011 6101", interview.getComponent().getClassName()
                + " " + interview.getIntExtra("interviewOccurrenceId", -1) + " " + interview.getIntExtra("interviewSlotId", -1));
        clickText(view, "New announcement: Welcome to the Summit");
        // An announcement alert shows a dialog whose first line is the subject.
        assertTrue(dialogText().startsWith("Welcome to the Summit\n"));
    }

    /** Jane's e-mail belongs to two sites: she picks Acme. */
    static EventListActivity logInJane() {
        // This e-mail is known on two sites, so the lookup leads to the site list. Picking the
        // first site and submitting opens its login.
        lookUp(launch(DomainLoginActivity.class, new Intent()), "jane.doe@example.org");
        DomainListActivity sites = next(DomainListActivity.class);
        waitFor("the sites", () -> text(sites).contains("Acme Partner Events"));
        clickText(sites, "Acme Partner Events");
        click(sites.findViewById(R.id.button_submit));
        logIn(next(LoginActivity.class), "hello123");
        return next(EventListActivity.class);
    }

    private JsonObject acme(String collection, int id) {
        // This returns the first record of the collection whose id matches; a missing id fails at
        // get(0).
        return acme(collection, e -> e.get("id").getAsInt() == id).get(0);
    }

    private static Fragment page(EventListActivity list, boolean upcoming) {
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            // Each event list page is told apart by its "upcoming" argument.
            if (f instanceof EventListFragment && f.getArguments().getBoolean("upcoming") == upcoming) {
                return f;
            }
        }
        throw new AssertionError("no event list page");
    }

    /** The page at that position of the event's tabs. */
    private static Fragment fragment(EventDetailsActivity event, int position) {
        // Position 2 has no class in this table, so only positions 0, 1 and 3 can be looked up
        // here.
        Class<?>[] pages = {EventDetailsFragment.class, ScheduleFragment.class, null, EventAlertsFragment.class};
        for (Fragment f : event.getSupportFragmentManager().getFragments()) {
            if (pages[position].isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** The list row that shows the text. */
    private static View row(View root, String text) {
        // The search climbs from the view that shows the text to the view whose parent is an
        // AdapterView, which is the list row.
        for (View v = find(root, text); v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                return v;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static long count(String from) {
        // The argument is added after FROM, so callers pass a table name and may add a WHERE
        // clause.
        return DatabaseUtils.longForQuery(RC2DatabaseHelper.getSharedDatabase(), "SELECT COUNT(*) FROM " + from, null);
    }

    /** Today plus some days, in that pattern. */
    private static String day(int plus, String pattern) {
        Calendar c = Calendar.getInstance();
        // Calendar rolls over month and year ends, so 30 days after late January lands in the
        // right later month.
        c.add(Calendar.DAY_OF_MONTH, plus);
        // Locale.US fixes the month and weekday names whatever the device's locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }
}
