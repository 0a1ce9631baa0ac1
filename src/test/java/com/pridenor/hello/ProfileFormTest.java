/*
 * Drives the candidate profile edit screen under Robolectric and checks what Done accepts and
 * refuses. Each test first adds profile questions to the fake server's data, then openForm reaches
 * Tom's form through the event's More tab and his attendee details. All helpers share the edit
 * field, which openForm sets, so type and refused work only after openForm has run. The first test
 * breaks one field at a time and reads each refusal, then saves a valid form. The second test
 * checks that a preference picked at one rank is not offered at the other rank, including after
 * the screen is recreated.
 */
package com.pridenor.hello;

import android.database.DatabaseUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.pridenor.hello.activities.AttendeeDetailsActivity;
import com.pridenor.hello.activities.EditProfileActivity;
import com.pridenor.hello.fragments.EventDetailsMoreFragment;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.models.RC2User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import de.greenrobot.event.EventBus;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile form's checks on Done (ProfileFieldFormFragment.onSubmit, FieldUtils) and its preference picks. */
public class ProfileFormTest extends EventScreensTest {

    /**
     * Null until openForm assigns it; type and refused read it, so calling them first fails.
     */
    private EditProfileActivity edit;

    /** Types into the form's field: a name (by view id) or a profile question (by field id). */
    private void type(int field, String value) {
        // Name fields are found by their own view id. Any other number is taken as a field id and
        // matched against the tag on its row inside the container. For example, type(301, ...)
        // finds the row tagged 301 and edits its kiosk_field_body.
        TextView input = (field == R.id.first_name || field == R.id.last_name ? edit.findViewById(field)
                : edit.findViewById(R.id.container).findViewWithTag(field)).findViewById(R.id.kiosk_field_body);
        input.setText(value);
    }

    /** Presses Done and returns the refusal shown, the form staying open. */
    private String refused() {
        // Without the reset, a toast from an earlier press could be returned. If this press shows
        // no toast, the latest toast text is empty and the caller's assertion fails.
        ShadowToast.reset();
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // A refusal must leave the form open, so a press that finishes the screen fails here.
        assertFalse(edit.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Adds a preference question for candidates (two ranks, Cloud or Mobile) and opens Tom's profile form. */
    private void openForm() {
        // preference_select_number 2 gives the question two ranks, and each rank chooses from
        // Cloud and Mobile.
        acme().getAsJsonArray("fields").add(JsonParser.parseString("{id: 309, label: 'Tracks', owner_type: 'candidates',"
                + " answer_type: 'preference_select', preference_select_number: 2, preference_select_number_required: 0, field_answers:"
                + " [{id: 3091, label: 'Cloud', sorting: 1, archived: false}, {id: 3092, label: 'Mobile', sorting: 2, archived: false}]}"));
        // The profile_field metadata entry links field 309 to the first event; the form then has a
        // row tagged 309.
        acme().getAsJsonArray("events").get(0).getAsJsonObject().getAsJsonArray("metadata")
                .add(JsonParser.parseString("{id: 1122, key: 'profile_field', value: '309'}"));
        // Tab 4 is the event's More fragment, whose candidate_profile entry opens the attendee
        // details.
        click(tab(summit("tom.becker@example.org", "tom12345"), 4, EventDetailsMoreFragment.class).getView()
                .findViewById(R.id.candidate_profile));
        // The edit item in the attendee details menu launches the form that every check below
        // works on.
        shadowOf(next(AttendeeDetailsActivity.class)).clickMenuItem(R.id.action_edit);
        edit = next(EditProfileActivity.class);
    }

    /**
     * Each broken field is repaired before the next one is broken. Each press of Done therefore
     * has exactly one fault to report, and the messages are checked in that order.
     */
    @Test
    public void profileFormChecks() throws Exception {
        // Two more profile questions for candidates: the e-mail address and a web address.
        acme().getAsJsonArray("fields").addAll(JsonParser.parseString("[{id: 307, label: 'E-mail', owner_type: 'candidates',"
                + " main_field: 'email_address', answer_type: 'text'}, {id: 308, label: 'Website', owner_type: 'candidates',"
                + " answer_type: 'url'}]").getAsJsonArray());
        // Links fields 307 and 308 to the event, in the same way openForm links 309.
        acme().getAsJsonArray("events").get(0).getAsJsonObject().getAsJsonArray("metadata").addAll(JsonParser.parseString(
                "[{id: 1120, key: 'profile_field', value: '307'}, {id: 1121, key: 'profile_field', value: '308'}]").getAsJsonArray());
        // another attendee's answer that the server marks as kept offline
        acme("user_answers", a -> a.get("id").getAsInt() == 5001).get(0).addProperty("offline_exists", "1");
        // Runs after the additions above, so the form it opens includes fields 307 and 308.
        openForm();
        // on a phone the profile reaches the form serialized, answers and all
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Round-trips the profile extra through Java serialization; the first answer to field 301
        // must survive it.
        new ObjectOutputStream(sent).writeObject(edit.getIntent().getSerializableExtra("user"));
        RC2User user = (RC2User) new ObjectInputStream(new ByteArrayInputStream(sent.toByteArray())).readObject();
        assertEquals("Tech Institute", user.getAnswers().get(301).get(0).toString());

        // a preference picked, and nothing typed: back asks before dropping it
        click(edit.findViewById(R.id.container).findViewWithTag(309).findViewById(R.id.kiosk_field_body));
        // Picks Cloud from the dialog of choices for field 309, leaving an unsaved change.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cloud");
        // With that change pending, back does not close the form.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());
        // The dialog's text must start with the discard question. It is answered with its negative
        // button, and the checks below still find the form open.
        assertTrue(LoginJobsTest.answer(BUTTON_NEGATIVE).startsWith("Discard your changes?"));

        type(R.id.first_name, "");
        assertEquals("First name is required", refused());
        type(R.id.first_name, "Thomas");
        type(R.id.last_name, "");
        assertEquals("Last name is required", refused());
        type(R.id.last_name, "Becker");
        type(301, "");
        assertEquals("University is required", refused());
        type(301, "Tech Institute");
        // "tom@becker" is refused as an e-mail address; the mixed-case address on the next line
        // passes.
        type(307, "tom@becker");
        assertEquals("Please enter a valid e-mail address", refused());
        type(307, "Tom.Becker@Example.org");
        // Phone values traced: the space and plus sign are refused as non-digits, 4 digits are too
        // short, and 17 are too long. "555-0105" passes, so a hyphen does not trip the digits
        // check.
        type(305, "+1 555 0105");
        assertEquals("A phone number can only contain digits", refused());
        type(305, "5550");
        assertEquals("The phone number is too short", refused());
        type(305, "55501055501055501");
        assertEquals("The phone number is too long", refused());
        type(305, "555-0105");
        type(308, "not a web address");
        assertEquals("Website must be a valid web address", refused());
        // No refused press has saved anything, so the server still holds the first name Tom.
        assertEquals("Tom", user(1005).get("first_name").getAsString());

        // A web address with no scheme is accepted.
        type(308, "www.tom.example");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // The form finishes only once the save is done, so the server is read after that.
        waitFor("the profile saved", edit::isFinishing);
        assertEquals("Thomas", user(1005).get("first_name").getAsString());
        assertEquals("555-0105", user(1005).get("phone_number").getAsString());
        assertEquals("www.tom.example", answers(1005, 308));
        // Answer 5001 belongs to another attendee. Its local offlineexists flag is still "1" after
        // Tom's save.
        assertEquals("1", DatabaseUtils.stringForQuery(RC2DatabaseHelper.getSharedDatabase(),
                "SELECT offlineexists FROM fieldanswers WHERE fieldanswerid = 5001", null));
    }

    /**
     * Rank rows sit under layout_preferences in the 309 row; child 0 is the first rank and child 1
     * the second.
     */
    @Test
    public void preferencePickedAtOneRankIsNotOfferedAtAnotherAfterARotation() {
        openForm();
        ViewGroup ranks = edit.findViewById(R.id.container).findViewWithTag(309).findViewById(R.id.layout_preferences);
        click(ranks.getChildAt(0).findViewById(R.id.kiosk_field_body));
        // Before any pick, the first rank offers Mobile as well as Cloud.
        assertTrue(dialogText().contains("Mobile"));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cloud");
        click(ranks.getChildAt(1).findViewById(R.id.kiosk_field_body));
        // Cloud, taken at the first rank, is left out of the second rank's choices.
        assertFalse(dialogText().contains("Cloud"));

        // Recreating the screen stands in for a rotation; idling the main looper lets the new
        // screen finish starting.
        edit.recreate();
        shadowOf(getMainLooper()).idle();
        // The old instance must be unregistered from the event bus, or it would still handle
        // events meant for the new screen.
        assertFalse("the screen before the rotation gets no more events", EventBus.getDefault().isRegistered(edit));
        // The second rank's dialog, shown after recreation, still leaves out Cloud, so the
        // first-rank pick carries over.
        assertTrue(dialogText().contains("Mobile"));
        assertFalse(dialogText().contains("Cloud"));
    }
}
