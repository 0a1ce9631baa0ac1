/*
 * Robolectric tests of the announcement screens as the site admin sees them: the lists of past and
 * scheduled announcements, one announcement's details, time zone display, creating announcements
 * for all attendees, for groups or for chosen people, editing a scheduled one, and the form's
 * checks. Each test opens the center from the More tab, fills the form through its views and its
 * date, time and recipient dialogs, then compares what the stub server holds in the first site's
 * announcements array with what the center shows after a refresh. The done and refused helpers
 * bracket the Done action: one requires exactly one new stored announcement, the other a toast
 * with the form still open.
 */
package com.pridenor.hello;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridenor.hello.activities.AnnouncementCenterActivity;
import com.pridenor.hello.activities.CreateAnnouncementActivity;
import com.pridenor.hello.activities.ViewAnnouncementActivity;
import com.pridenor.rc2module.models.RC2Announcement;
import com.pridenor.rc2module.tasks.GetEventAnnouncementsTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnnouncementJobsTest extends AppTest {

    @Test
    public void centerShowsPastAndScheduledAndOpensOne() {
        AnnouncementCenterActivity center = openCenter();
        String scheduled = text(center.findViewById(R.id.scheduled_announcements));
        String past = text(center.findViewById(R.id.past_announcements));
        assertTrue(scheduled, scheduled.contains("Keynote starts soon") && scheduled.contains("Interview preparation tips"));
        assertTrue(past, past.contains("Welcome to the Summit") && past.contains("Candidates: bring your resume"));
        // Neither section may list anything that mentions Parking.
        assertFalse(scheduled + past, (scheduled + past).contains("Parking"));

        clickText(center, "Interview preparation tips");
        ViewAnnouncementActivity view = next(ViewAnnouncementActivity.class);
        // The date is built from the stored yyyy-MM-dd prefix, formatted with full month name,
        // unpadded day and year in US English, so the check follows whatever date the fixture
        // holds.
        String date = LocalDate.parse(stored(954).get("send_datetime").getAsString().substring(0, 10))
                .format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US));
        String shown = text(view);
        assertTrue(shown, shown.contains("Interview preparation tips") && shown.contains(date) && shown.contains("2 attendees"));
        // The message body is loaded into a WebView, which text() cannot read, so the shadow's
        // last loaded data is checked instead.
        String message = shadowOf((WebView) view.findViewById(R.id.announcement_message)).getLastLoadDataWithBaseURL().data;
        assertTrue(message, message.contains("Read the reading list"));
    }

    /** An event half an hour off a whole hour shows its times so; another event's download keeps this one's. */
    @Test
    public void halfHourOffsetsAndAnotherEventsAnnouncements() throws Exception {
        // Event 101 is moved to a +5:30 zone, so a time on a whole UTC hour shows on the half
        // hour, as 06:30 PM IST.
        acme("events", e -> e.get("id").getAsInt() == 101).get(0).addProperty("time_zone", "Asia/Kolkata");
        AnnouncementCenterActivity center = openCenter();
        String scheduled = text(center.findViewById(R.id.scheduled_announcements));
        assertTrue(scheduled, scheduled.contains("06:30 PM IST"));
        // Downloading event 102's announcements must leave event 101's four stored announcements
        // in place; finishDownloads waits for the task on the serial executor.
        new GetEventAnnouncementsTask(102, false).execute();
        finishDownloads();
        assertEquals(4, RC2Announcement.getAnnouncementsByEvent(101).size());
    }

    @Test
    public void announcementCenterIsForAdminsOnly() {
        // An attendee who is not an admin gets no Announcements entry on the More tab.
        assertFalse(text(SupportJobsTest.moreTab("priya.patel@example.org", "priya123")).contains("Announcements"));
    }

    @Test
    public void createToAllLater() {
        AnnouncementCenterActivity center = openCenter();
        CreateAnnouncementActivity form = create(center, "Lunch moved", "Lunch is at noon.");
        click(form.findViewById(R.id.later_switch));
        // Day 20 is in January, when the summit's zone is on standard time (UTC-5), and a year
        // ahead keeps the date in the future.
        LocalDate day = LocalDate.now().plusYears(1).withDayOfYear(20); // in EST, the summit's offset
        pickDate(form, day);
        click(form.findViewById(R.id.announcement_time));
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(21, 30);
        click(timePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        JsonObject posted = done(form);
        // 21:30 EST plus five hours is 02:30 UTC on the following day, hence plusDays(1).
        assertEquals(day.plusDays(1) + " 02:30:00", posted.get("send_datetime").getAsString());
        assertEquals("all_attendees", posted.get("recipient_option").getAsString());
        assertEquals("Lunch is at noon.", posted.get("message").getAsString());
        // Date and time sit in separate text views, so text() puts them on two lines.
        String when = day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)) + "\n09:30 PM EST";
        refreshedShows(center, R.id.scheduled_announcements, when);
        clickText(center, "Lunch moved");
        ViewAnnouncementActivity view = next(ViewAnnouncementActivity.class);
        assertTrue(text(view), text(view).contains(when));
        shadowOf(view).clickMenuItem(R.id.action_edit);
        // The edit form opened from the details screen carries the same date and time.
        assertTrue(text(next(CreateAnnouncementActivity.class)).contains(when));
    }

    @Test
    public void createToGroupsNow() {
        AnnouncementCenterActivity center = openCenter();
        CreateAnnouncementActivity form = create(center, "Room change", "Panel moves to Room B.");
        choose(form, R.id.groups_layout, "Candidates");
        assertEquals("1", ((TextView) form.findViewById(R.id.group_count)).getText().toString());
        JsonObject posted = done(form);
        assertEquals("attendee_groups", posted.get("recipient_option").getAsString());
        assertEquals(401, recipients(posted).get(0).getAsJsonObject().get("recipient_id").getAsInt());
        refreshedShows(center, R.id.past_announcements, "Room change");
        // Sending now makes the server create notifications pointing at the new announcement; four
        // are expected for this group.
        assertEquals(4, acme("notifications", n -> n.get("subject_id").getAsInt() == posted.get("id").getAsInt()).size());
    }

    @Test
    public void createToChosenAttendees() {
        AnnouncementCenterActivity center = openCenter();
        CreateAnnouncementActivity form = create(center, "Your interview", "Please arrive early.");
        choose(form, R.id.individual_layout, "Jane Doe", "Priya Patel");
        JsonObject posted = done(form);
        assertEquals("individual_attendees", posted.get("recipient_option").getAsString());
        // Recipients are posted as user entries, in the order they were ticked.
        assertEquals("[{\"recipient_id\":1001,\"recipient_type\":\"user\"},{\"recipient_id\":1004,\"recipient_type\":\"user\"}]",
                recipients(posted).toString());
    }

    @Test
    public void editScheduled() {
        // An HTML body with an image and a line break: the form must show only its text, with the
        // break as a newline.
        stored(953).addProperty("message", "<p><img src=\"{url}/images/hall.png\"/>The opening keynote starts at 9:00<br/>in the Main Hall.</p>");
        AnnouncementCenterActivity center = openCenter();
        clickText(center, "Keynote starts soon");
        ViewAnnouncementActivity view = next(ViewAnnouncementActivity.class);
        shadowOf(view).clickMenuItem(R.id.action_edit);
        CreateAnnouncementActivity form = next(CreateAnnouncementActivity.class);
        assertEquals("The opening keynote starts at 9:00\nin the Main Hall.",
                ((TextView) form.findViewById(R.id.announcement_message)).getText().toString().trim());
        ((TextView) form.findViewById(R.id.announcement_subject)).setText("Keynote moved to 9:30");
        // Only the date changes, so the stored time of day, 13:00:00, must be kept.
        pickDate(form, LocalDate.now().plusDays(5));
        shadowOf(form).clickMenuItem(R.id.action_done);
        waitFor("the form to close", form::isFinishing);
        JsonObject held = stored(953);
        assertEquals("Keynote moved to 9:30", held.get("subject").getAsString());
        assertEquals(LocalDate.now().plusDays(5) + " 13:00:00", held.get("send_datetime").getAsString());
        // Saving the plain text from the form must still leave this sentence in the stored
        // message.
        assertTrue(held.get("message").getAsString().contains("The opening keynote starts at 9:00"));
        refreshedShows(center, R.id.scheduled_announcements, "Keynote moved to 9:30");
    }

    @Test
    public void formChecks() {
        CreateAnnouncementActivity form = create(openCenter(), "", "");
        int before = announcements().size();
        // Checks come in order: subject, message, date and time when sending later, then
        // recipients.
        refused(form, R.string.announcement_subject_missing);
        ((TextView) form.findViewById(R.id.announcement_subject)).setText("Subject");
        refused(form, R.string.announcement_message_missing);
        ((TextView) form.findViewById(R.id.announcement_message)).setText("Message");
        click(form.findViewById(R.id.later_switch));
        refused(form, R.string.announcement_date_missing);
        pickDate(form, LocalDate.now().plusDays(3));
        refused(form, R.string.announcement_time_missing);
        // Back to sending now; switching off all attendees then leaves no recipient chosen.
        click(form.findViewById(R.id.now_switch));
        click(form.findViewById(R.id.all_attendees_switch));
        refused(form, R.string.announcement_recipient_missing);
        // No refused attempt may reach the server.
        assertEquals(before, announcements().size());
    }

    private AnnouncementCenterActivity openCenter() {
        clickText(SupportJobsTest.moreTab("alex.morgan@acme.example", "admin123"), "Announcements");
        AnnouncementCenterActivity center = next(AnnouncementCenterActivity.class);
        // A past announcement showing is taken as the sign that the download has finished.
        waitFor("the announcements", () -> text(center).contains("Welcome to the Summit"));
        return center;
    }

    private static CreateAnnouncementActivity create(AnnouncementCenterActivity center, String subject, String message) {
        shadowOf(center).clickMenuItem(R.id.action_create);
        CreateAnnouncementActivity form = next(CreateAnnouncementActivity.class);
        ((TextView) form.findViewById(R.id.announcement_subject)).setText(subject);
        ((TextView) form.findViewById(R.id.announcement_message)).setText(message);
        return form;
    }

    /** Opens a recipient picker, searches for each row, ticks it and saves. */
    private static void choose(CreateAnnouncementActivity form, int picker, String... rows) {
        click(form.findViewById(picker));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String row : rows) {
            ((SearchView) dialog.findViewById(R.id.options_list_search)).setQuery(row, false);
            View list = dialog.findViewById(android.R.id.list);
            // Filtering runs after the query is set, so the wait holds until the matching row is
            // first in the list.
            waitFor(row, () -> text(list).startsWith(row));
            clickText(list, row);
        }
        // The positive button saves the ticked rows onto the form.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps Done and returns the announcement the server then holds newest. */
    private JsonObject done(CreateAnnouncementActivity form) {
        int before = announcements().size();
        shadowOf(form).clickMenuItem(R.id.action_done);
        waitFor("the form to close", form::isFinishing);
        assertEquals(before + 1, announcements().size());
        // The server appends, so the new announcement sits at index before.
        return announcements().get(before).getAsJsonObject();
    }

    private void refused(CreateAnnouncementActivity form, int message) {
        shadowOf(form).clickMenuItem(R.id.action_done);
        // The toast must carry the expected string, and the form must stay open.
        assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    /** Pulls to refresh until the section shows the subject. */
    private static void refreshedShows(AnnouncementCenterActivity center, int section, String subject) {
        // onRefresh is called directly, taking the place of the pull gesture.
        center.onRefresh();
        waitFor(subject, () -> text(center.findViewById(section)).contains(subject));
    }

    private static void pickDate(CreateAnnouncementActivity form, LocalDate day) {
        click(form.findViewById(R.id.announcement_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, while LocalDate counts from one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private JsonArray announcements() {
        // Every lookup reads the first site's array afresh from the server data.
        return server.data().getAsJsonArray("sites").get(0).getAsJsonObject().getAsJsonArray("announcements");
    }

    private JsonObject stored(int id) {
        for (int i = 0; i < announcements().size(); i++) {
            if (announcements().get(i).getAsJsonObject().get("id").getAsInt() == id) {
                return announcements().get(i).getAsJsonObject();
            }
        }
        // An id that is not stored fails the test instead of returning null.
        throw new AssertionError("no announcement " + id);
    }

    private static JsonArray recipients(JsonObject announcement) {
        return announcement.getAsJsonArray("announcement_recipients");
    }
}
