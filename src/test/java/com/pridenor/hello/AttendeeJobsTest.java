/*
 * Robolectric tests that drive an opened event's attendee screens: the Attendees tab's group
 * filter and search, an attendee's profile and schedule, the contact sheet and the intents its
 * rows start, the staff form that writes to an attendee, editing one's own profile with a new
 * picture, and the event documents shown in a WebView. Each test logs in with a fixture account,
 * opens the summit, then moves from screen to screen with the inherited helpers. Screens load
 * their data asynchronously, so every check of shown text waits until it appears. The checks cover
 * both the text on screen and the fake server's JSON data.
 */
package com.pridenor.hello;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pridenor.hello.activities.*;
import com.pridenor.hello.fragments.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static android.provider.ContactsContract.Intents.Insert;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Attendees, profiles, the contact sheet, my profile and the event documents (issue 7: jobs 12, 17-20). */
public class AttendeeJobsTest extends EventScreensTest {

    /**
     * The Attendees tab is position 2 of the event's pager. The list fills asynchronously, so the
     * wait for the name must come before the tap. The return value is the details screen that the
     * tap started.
     */
    static AttendeeDetailsActivity attendee(EventDetailsActivity event, String name) {
        View list = tab(event, 2, EventAttendeesFragment.class).getView();
        waitFor(name, () -> text(list).contains(name));
        clickText(list, name);
        return next(AttendeeDetailsActivity.class);
    }

    /** Opens the contact sheet from the menu and taps a row; returns the intent it started, as "action data". */
    static Intent contact(AttendeeDetailsActivity attendee, int row) {
        // The sheet must be open before a row can be tapped; the next line checks this so that a
        // failed tap points at the menu and not at the row.
        shadowOf(attendee).clickMenuItem(R.id.action_contact);
        assertTrue(attendee.isBottomSheetVisible());
        click(attendee.findViewById(row));
        Intent started;
        // Started activities are taken from the queue until one has no component. Explicit starts
        // of the app's own screens that are still queued are skipped, and the implicit intent that
        // the row handed to another app is returned.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getComponent() != null) {
            continue;
        }
        return started;
    }

    @Test
    public void attendeesFilterSearchAndOpen() {
        // The Attendees tab is position 2. The header count in "All attendees (7)" is checked
        // together with one name, so the list must be filled and not only headed.
        View list = tab(summit("priya.patel@example.org", "priya123"), 2, EventAttendeesFragment.class).getView();
        waitFor("all attendees", () -> text(list).contains("All attendees (7)") && text(list).contains("Tom Becker"));
        ((Spinner) list.findViewById(R.id.attendee_groups_spinner)).setSelection(2);
        waitFor("the Acme Team", () -> text(list).contains("Acme Team (3)\nAlex Morgan\nTalent Acquisition\nSam Rivera\nDana Whitfield"));
        ((Spinner) list.findViewById(R.id.attendee_groups_spinner)).setSelection(0);
        click(list.findViewById(R.id.search_fab));
        assertEquals(View.VISIBLE, list.findViewById(R.id.attendee_search_bar).getVisibility());
        ((SearchView) list.findViewById(R.id.attendee_search)).setQuery("wei", false);
        waitFor("the search result", () -> text(list).contains("Li Wei") && !text(list).contains("Tom Becker"));
        clickText(list, "Li Wei");
        AttendeeDetailsActivity li = next(AttendeeDetailsActivity.class);
        waitFor("Li's profile", () -> text(li).contains("Northern University"));
    }

    @Test
    public void profileScheduleAndContactSheet() throws Exception {
        // The phone's apps for the sheet's rows (a row no app takes is hidden).
        for (String[] app : new String[][] {{Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_SENDTO, "mailto"}, {Intent.ACTION_VIEW, "sms"},
                {Intent.ACTION_INSERT_OR_EDIT, null}}) {
            // Each row's action gets an activity that accepts it, because a row that no app takes
            // stays hidden. The contact-insert action is matched by its contact item MIME type,
            // and the others by their URI scheme.
            IntentFilter filter = new IntentFilter(app[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (app[1] != null) {
                filter.addDataScheme(app[1]);
            } else {
                filter.addDataType("vnd.android.cursor.item/contact");
            }
            // Using the action as the class name gives each handler its own component. The
            // activity is added before its filter, so the filter has an activity to attach to.
            ComponentName handler = new ComponentName("other.app", app[0]);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
        }
        AttendeeDetailsActivity jane = attendee(summit("alex.morgan@acme.example", "admin123"), "Jane Doe");
        View details = fragment(jane, AttendeeDetailsFragment.class).getView();
        // The profile is checked as label and answer lines in order, for the university, interests
        // and about-me fields.
        waitFor("Jane's profile", () -> text(details).contains("University\nState University\n")
                && text(details).contains("Interests\nEngineering, Design\nAbout me\nI enjoy building accessible mobile apps."));
        // This answer belongs to the same attendee but must not appear on the profile this viewer
        // sees.
        assertFalse("private answer", text(details).contains("Prefers morning interviews"));
        View schedule = fragment(jane, ScheduleFragment.class).getView();
        waitFor("Jane's schedule", () -> text(schedule).contains("Opening Keynote"));

        // For this viewer the write row of the sheet is gone; the staff test below reaches it with
        // a different account.
        assertEquals(View.GONE, jane.findViewById(R.id.write_attendee).getVisibility());
        Intent call = contact(jane, R.id.call_attendee);
        // The data string is decoded before comparing, so an encoded character in the tel URI
        // still matches the plain number.
        assertEquals(Intent.ACTION_DIAL + " tel:555-555-0101", call.getAction() + " " + Uri.decode(call.getDataString()));
        Intent mail = contact(jane, R.id.email_attendee);
        // The mailto data carries no address: the test expects it empty, with the address in the
        // first element of EXTRA_EMAIL.
        assertEquals(Intent.ACTION_SENDTO + " mailto: jane.doe@example.org",
                mail.getAction() + " " + mail.getDataString() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent sms = contact(jane, R.id.text_attendee);
        assertEquals(Intent.ACTION_VIEW + " sms:555-555-0101", sms.getAction() + " " + Uri.decode(sms.getDataString()));
        Intent save = contact(jane, R.id.save_contact);
        // Saving a contact passes the name, e-mail and phone as ContactsContract insert extras,
        // and all three must be present.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT + " Jane Doe jane.doe@example.org 555-555-0101", save.getAction() + " "
                + save.getStringExtra(Insert.NAME) + " " + save.getStringExtra(Insert.EMAIL) + " " + save.getStringExtra(Insert.PHONE));
    }

    @Test
    public void staffWritesToAnAttendee() {
        AttendeeDetailsActivity priya = attendee(summit("sam.rivera@company.example", "staff123"), "Priya Patel");
        shadowOf(priya).clickMenuItem(R.id.action_contact);
        // The row is tapped straight after the menu click with no visibility check; for this staff
        // account it starts the write screen.
        click(priya.findViewById(R.id.write_attendee));
        WriteAttendeeActivity write = next(WriteAttendeeActivity.class);
        assertTrue(text(write).contains("Write to Priya Patel"));
        TextView subject = write.findViewById(R.id.write_attendee_subject);
        ((TextView) write.findViewById(R.id.write_attendee_message)).setText("Thanks for visiting our booth.");
        shadowOf(write).clickMenuItem(R.id.action_send);
        // A send with a message but no subject must stop on the subject field's error. The count
        // of sent mails below proves that this attempt sent nothing.
        assertEquals("Please enter a subject", String.valueOf(subject.getError()));
        subject.setText("Follow-up");
        shadowOf(write).clickMenuItem(R.id.action_send);
        // The screen finishing is the sign that the server accepted the mail.
        waitFor("the message sent", write::isFinishing);
        assertEquals(1, server.data().getAsJsonArray("sent_emails").size());
        JsonObject mail = server.data().getAsJsonArray("sent_emails").get(0).getAsJsonObject();
        // Gson's toString keeps the JSON quotes, and "to" is an array, which is why the expected
        // string is written in that form.
        assertEquals("[\"priya.patel@example.org\"] \"sam.rivera@company.example\" \"Follow-up\" \"Thanks for visiting our booth.\"",
                mail.get("to") + " " + mail.get("from_email") + " " + mail.get("subject") + " " + mail.get("message"));
    }

    @Test
    public void myProfileViewEditAndPicture() throws Exception {
        EventDetailsActivity event = summit("tom.becker@example.org", "tom12345");
        // The More tab is position 4, and its profile entry starts the own-profile screen.
        click(tab(event, 4, EventDetailsMoreFragment.class).getView().findViewById(R.id.candidate_profile));
        // The screen is built by hand from the started intent so that the test keeps its
        // controller. The profile can then be paused while the editor is on top and restarted
        // afterwards.
        ActivityController<AttendeeDetailsActivity> me = Robolectric.buildActivity(AttendeeDetailsActivity.class, nextIntent()).setup();
        waitFor("my profile", () -> text(me.get()).contains("Tom Becker") && text(me.get()).contains("Tech Institute"));
        shadowOf(me.get()).clickMenuItem(R.id.action_edit);
        EditProfileActivity edit = next(EditProfileActivity.class);
        // Stopping the profile as the editor covers it means that its restart below is what must
        // show the saved changes.
        me.pause().stop();

        ((TextView) edit.findViewById(R.id.first_name).findViewById(R.id.kiosk_field_body)).setText("Thomas");
        ((TextView) edit.findViewById(R.id.container).findViewWithTag(301).findViewById(R.id.kiosk_field_body)).setText("Tech University");
        click(edit.findViewById(R.id.change_picture));
        // The picture button starts a picker for a result, and its intent is kept so that the
        // reply can be addressed to it.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        File png = new File(edit.getCacheDir(), "picked.png");
        // A small PNG is written to the editor's cache, so the picker reply points at a real
        // readable file.
        Files.write(png.toPath(), Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(edit).clickMenuItem(R.id.action_done);
        waitFor("the profile saved", edit::isFinishing);

        assertEquals("Thomas", user(1005).get("first_name").getAsString());
        // The server stores the uploaded picture under a path that starts with the user id and a
        // dash.
        assertTrue(user(1005).get("profile_picture").toString().contains("/uploads/1005-"));
        assertEquals("Tech University", answers(1005, 301));
        // The restart runs the profile's stop-to-resume path. The new first name must show there
        // joined with the unchanged last name.
        me.restart().start().resume();
        waitFor("the changed profile", () -> text(me.get()).contains("Thomas Becker") && text(me.get()).contains("Tech University"));
    }

    @Test
    public void eventDocumentsAndOpenOne() {
        EventDetailsActivity event = summit("tom.becker@example.org", "tom12345");
        // The More tab's documents entry starts the document list screen.
        click(tab(event, 4, EventDetailsMoreFragment.class).getView().findViewById(R.id.event_documents));
        EventDocumentsActivity documents = next(EventDocumentsActivity.class);
        waitFor("both documents", () -> text(documents).contains("Welcome pack") && text(documents).contains("Venue map"));
        // the view built again, as a pager does it, lists them again
        DocumentsFragment docs = fragment(documents, DocumentsFragment.class);
        // Detaching and attaching rebuilds the fragment's view, so the rebuilt view must be filled
        // again.
        documents.getSupportFragmentManager().beginTransaction().detach(docs).commitNow();
        documents.getSupportFragmentManager().beginTransaction().attach(docs).commitNow();
        waitFor("the documents again", () -> text(documents).contains("Welcome pack") && text(documents).contains("Venue map"));
        clickText(documents, "Venue map");
        WebView web = next(DocumentDisplayActivity.class).findViewById(R.id.document_webview);
        waitFor("the document", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The URL is decoded before the path check, so encoded characters in the file name still
        // match.
        assertTrue(Uri.decode(shadowOf(web).getLastLoadedUrl()).endsWith("/files/712/venue-map.pdf"));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("https://"));
    }
}
