package com.pridenor.hello;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridenor.hello.activities.AttendeeDetailsActivity;
import com.pridenor.hello.activities.DocumentDisplayActivity;
import com.pridenor.hello.activities.EditProfileActivity;
import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventDocumentsActivity;
import com.pridenor.hello.activities.WriteAttendeeActivity;
import com.pridenor.hello.fragments.AttendeeDetailsFragment;
import com.pridenor.hello.fragments.EventAttendeesFragment;
import com.pridenor.hello.fragments.EventDetailsMoreFragment;
import com.pridenor.hello.fragments.ScheduleFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attendees, profiles, the contact sheet, my profile and the event documents (issue 7: jobs 12, 17-20). */
public class AttendeeJobsTest extends EventScreensTest {

    /** Opens an attendee from the Attendees tab. */
    static AttendeeDetailsActivity attendee(EventDetailsActivity event, String name) {
        View list = tab(event, 2, EventAttendeesFragment.class).getView();
        waitFor(name, () -> text(list).contains(name));
        clickText(list, name);
        return next(AttendeeDetailsActivity.class);
    }


    @Test
    public void attendeesFilterSearchAndOpen() {
        EventDetailsActivity event = summit("priya.patel@example.org", "priya123");
        View list = tab(event, 2, EventAttendeesFragment.class).getView();
        waitFor("all attendees", () -> text(list).contains("All attendees (7)") && text(list).contains("Tom Becker"));
        ((Spinner) list.findViewById(R.id.attendee_groups_spinner)).setSelection(2);
        waitFor("the Acme Team", () -> text(list).contains("Acme Team (3)") && !text(list).contains("Tom Becker"));
        assertTrue(text(list).contains("Sam Rivera"));
        ((Spinner) list.findViewById(R.id.attendee_groups_spinner)).setSelection(0);
        waitFor("all again", () -> text(list).contains("Tom Becker"));
        click(list.findViewById(R.id.search_fab));
        assertEquals(View.VISIBLE, list.findViewById(R.id.attendee_search_bar).getVisibility());
        ((SearchView) list.findViewById(R.id.attendee_search)).setQuery("wei", false);
        waitFor("the search result", () -> text(list).contains("Li Wei") && !text(list).contains("Tom Becker"));
        clickText(list, "Li Wei");
        AttendeeDetailsActivity li = next(AttendeeDetailsActivity.class);
        waitFor("Li's profile", () -> text(li).contains("Northern University"));
    }

    /** Installs a handler for each of the contact sheet's intents, as a phone has. */
    static void contactApps() throws IntentFilter.MalformedMimeTypeException {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_INSERT_OR_EDIT};
        String[] schemes = {"tel", "mailto", "sms", null};
        for (int i = 0; i < actions.length; i++) {
            ComponentName app = new ComponentName("other.app", "other.app.Handler" + i);
            IntentFilter filter = new IntentFilter(actions[i]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (schemes[i] != null) {
                filter.addDataScheme(schemes[i]);
            } else {
                filter.addDataType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            }
            pm.addActivityIfNotPresent(app);
            pm.addIntentFilterForActivity(app, filter);
        }
    }

    /** Taps a row of the contact sheet, opened from the menu, and returns the intent it started. */
    static Intent contact(AttendeeDetailsActivity attendee, int row) {
        shadowOf(attendee).clickMenuItem(R.id.action_contact);
        assertTrue(attendee.isBottomSheetVisible());
        click(attendee.findViewById(row));
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getComponent() != null) {
            continue;
        }
        return started;
    }

    @Test
    public void profileScheduleAndContactSheet() throws Exception {
        contactApps();
        AttendeeDetailsActivity jane = attendee(summit("alex.morgan@acme.example", "admin123"), "Jane Doe");
        View details = fragment(jane, AttendeeDetailsFragment.class).getView();
        waitFor("Jane's profile", () -> text(details).contains("State University")
                && text(details).contains("I enjoy building accessible mobile apps."));
        assertTrue(text(details).contains("Engineering, Design"));
        assertFalse("private answer", text(details).contains("Prefers morning interviews"));
        View schedule = fragment(jane, ScheduleFragment.class).getView();
        waitFor("Jane's schedule", () -> text(schedule).contains("Opening Keynote"));

        assertEquals(View.GONE, jane.findViewById(R.id.write_attendee).getVisibility());
        Intent call = contact(jane, R.id.call_attendee);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+1 555 0101", Uri.decode(call.getDataString()));
        Intent mail = contact(jane, R.id.email_attendee);
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"jane.doe@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent sms = contact(jane, R.id.text_attendee);
        assertEquals("sms:+1 555 0101", Uri.decode(sms.getDataString()));
        Intent save = contact(jane, R.id.save_contact);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, save.getAction());
        assertEquals("Jane Doe", save.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("jane.doe@example.org", save.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("+1 555 0101", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void staffWritesToAnAttendee() {
        AttendeeDetailsActivity priya = attendee(summit("sam.rivera@company.example", "staff123"), "Priya Patel");
        shadowOf(priya).clickMenuItem(R.id.action_contact);
        click(priya.findViewById(R.id.write_attendee));
        WriteAttendeeActivity write = next(WriteAttendeeActivity.class);
        assertTrue(text(write).contains("Write to Priya Patel"));
        TextView subject = write.findViewById(R.id.write_attendee_subject);
        ((TextView) write.findViewById(R.id.write_attendee_message)).setText("Thanks for visiting our booth.");
        shadowOf(write).clickMenuItem(R.id.action_send);
        assertEquals("Please enter a subject", String.valueOf(subject.getError()));
        subject.setText("Follow-up");
        shadowOf(write).clickMenuItem(R.id.action_send);
        waitFor("the message sent", write::isFinishing);
        JsonArray sent = server.data().getAsJsonArray("sent_emails");
        assertEquals(1, sent.size());
        JsonObject mail = sent.get(0).getAsJsonObject();
        assertEquals("[\"priya.patel@example.org\"]", mail.get("to").toString());
        assertEquals("Follow-up", mail.get("subject").getAsString());
        assertEquals("Thanks for visiting our booth.", mail.get("message").getAsString());
        assertEquals("sam.rivera@company.example", mail.get("from_email").getAsString());
    }

    @Test
    public void myProfileViewEditAndPicture() throws Exception {
        EventDetailsActivity event = summit("tom.becker@example.org", "tom12345");
        click(tab(event, 4, EventDetailsMoreFragment.class).getView().findViewById(R.id.candidate_profile));
        ActivityController<AttendeeDetailsActivity> me = Robolectric.buildActivity(AttendeeDetailsActivity.class,
                nextIntent()).setup();
        waitFor("my profile", () -> text(me.get()).contains("Tom Becker") && text(me.get()).contains("Tech Institute"));
        shadowOf(me.get()).clickMenuItem(R.id.action_edit);
        EditProfileActivity edit = next(EditProfileActivity.class);
        me.pause().stop();

        ((TextView) edit.findViewById(R.id.first_name).findViewById(R.id.kiosk_field_body)).setText("Thomas");
        ((TextView) edit.findViewById(R.id.container).findViewWithTag(301).findViewById(R.id.kiosk_field_body))
                .setText("Tech University");
        click(edit.findViewById(R.id.change_picture));
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(edit.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0));
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(edit).clickMenuItem(R.id.action_done);
        waitFor("the profile saved", edit::isFinishing);

        JsonObject tom = user(1005);
        assertEquals("Thomas", tom.get("first_name").getAsString());
        assertTrue(tom.get("profile_picture").getAsString(), tom.get("profile_picture").getAsString().contains("/uploads/"));
        assertEquals("[Tech University]", answers(1005, 301).toString());
        me.restart().start().resume();
        waitFor("the changed profile", () -> text(me.get()).contains("Thomas Becker") && text(me.get()).contains("Tech University"));
    }

    @Test
    public void eventDocumentsAndOpenOne() {
        EventDetailsActivity event = summit("tom.becker@example.org", "tom12345");
        click(tab(event, 4, EventDetailsMoreFragment.class).getView().findViewById(R.id.event_documents));
        EventDocumentsActivity documents = next(EventDocumentsActivity.class);
        waitFor("both documents", () -> text(documents).contains("Welcome pack") && text(documents).contains("Venue map"));
        clickText(documents, "Venue map");
        DocumentDisplayActivity document = next(DocumentDisplayActivity.class);
        WebView web = document.findViewById(R.id.document_webview);
        waitFor("the document", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(Uri.decode(shadowOf(web).getLastLoadedUrl()).endsWith("/files/712/venue-map.pdf"));
    }
}
