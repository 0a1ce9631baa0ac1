/*
 * Walks the schedule into session and interview screens under Robolectric and checks what they
 * show and save. openFromSchedule is the shared path: it waits for the schedule list's adapter,
 * selects the first spinner position, waits for the entry's text and taps it. The callers then
 * take the next activity launched. Ratings are saved through rate and checked against the fake
 * server's data with keynoteRatingsOfLi, so tests see both the screen result and the stored
 * record.
 */
package com.pridenor.hello;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.pridenor.hello.activities.*;
import com.pridenor.hello.fragments.*;
import com.pridenor.rc2module.models.RC2Session;

import org.junit.Test;

import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Session details, speakers and documents; rating a session; interview details (issue 7: jobs 14-16). */
public class SessionJobsTest extends EventScreensTest {

    /** Taps an entry of the signed-in user's schedule, all days shown. */
    private static void openFromSchedule(EventDetailsActivity event, String entry) {
        // Tab 1 of the event screen is the schedule fragment.
        View schedule = tab(event, 1, ScheduleFragment.class).getView();
        // The spinner is set only after the list has an adapter, that is, once the schedule has
        // loaded.
        waitFor("the schedule", () -> ((ListView) schedule.findViewById(android.R.id.list)).getAdapter() != null);
        ((Spinner) schedule.findViewById(R.id.schedule_date_spinner)).setSelection(0);
        // The entry may appear only after the list redraws for the new selection, so its text is
        // awaited before the tap.
        waitFor(entry, () -> text(schedule).contains(entry));
        clickText(schedule, entry);
    }

    /**
     * Signs in as the given user and opens the Opening Keynote session from their schedule.
     */
    private static SessionDetailsActivity keynote(String email, String password) {
        openFromSchedule(summit(email, password), "Opening Keynote");
        return next(SessionDetailsActivity.class);
    }

    /** Taps "rate this session", rates and saves; returns the screen, finished once saved. */
    private static SessionFeedbackActivity rate(SessionDetailsActivity session, int stars, String comment) {
        // The rate icon on the session details launches the feedback screen.
        click(session.findViewById(R.id.ico_rate_session));
        SessionFeedbackActivity feedback = next(SessionFeedbackActivity.class);
        ((RatingBar) feedback.findViewById(R.id.session_rating_bar)).setRating(stars);
        ((TextView) feedback.findViewById(R.id.session_feedback)).setText(comment);
        // Save is pressed without waiting. Callers either wait for isFinishing or check for a
        // refusal dialog.
        shadowOf(feedback).clickMenuItem(R.id.action_save);
        return feedback;
    }

    /** Li Wei's ratings of the keynote on the server: "id stars comment" each. */
    private String keynoteRatingsOfLi() {
        // Keeps the server ratings by user 1006 on rated id 5011 and joins them with "; ". One
        // rating reads "9304 4 Clear and practical"; a duplicate would add a second entry.
        return acme("ratings", r -> r.get("user_id").getAsInt() == 1006 && r.get("rated_id").getAsInt() == 5011).stream()
                .map(r -> r.get("id") + " " + r.get("rating") + " " + r.get("feedback").getAsString()).collect(Collectors.joining("; "));
    }

    @Test
    public void sessionDetailsSpeakersAndDocuments() {
        // Priya Patel opens the same keynote; this test only reads the screen.
        SessionDetailsActivity session = keynote("priya.patel@example.org", "priya123");
        // Location and description load asynchronously, so both texts are awaited.
        waitFor("the details", () -> text(session).contains("Main Hall")
                && text(session).contains("Dana Whitfield opens the summit"));
        waitFor("the speaker", () -> text(fragment(session, SessionsSpeakersFragment.class).getView()).contains("Dana Whitfield"));
        View docs = fragment(session, DocumentsFragment.class).getView();
        waitFor("both documents", () -> text(docs).contains("Keynote slides") && text(docs).contains("Reading list"));
        // Session 5011, as the module returns it, ends at 10:00:00.
        assertEquals("10:00:00", RC2Session.getSesssion(5011, null).getEndTime());
    }

    @Test
    public void rateASessionAndChangeTheRating() {
        SessionDetailsActivity session = keynote("li.wei@example.org", "liwei123");
        SessionFeedbackActivity first = rate(session, 4, "Clear and practical");
        // The feedback screen finishes once the rating is saved.
        waitFor("the rating saved", first::isFinishing);
        // The result intent tells the details screen that the session is now rated.
        assertTrue(shadowOf(first).getResultIntent().getBooleanExtra("is_rated", false));
        // Exactly one rating exists, with id 9304.
        assertEquals("9304 4 Clear and practical", keynoteRatingsOfLi());

        click(session.findViewById(R.id.ico_rate_session));
        SessionFeedbackActivity again = next(SessionFeedbackActivity.class);
        // Reopening the screen shows the saved stars and comment.
        assertEquals(4, ((RatingBar) again.findViewById(R.id.session_rating_bar)).getRating(), 0);
        assertTrue(text(again).contains("Clear and practical"));
        ((RatingBar) again.findViewById(R.id.session_rating_bar)).setRating(2);
        shadowOf(again).clickMenuItem(R.id.action_save);
        waitFor("the rating changed", again::isFinishing);
        // The same id 9304 now carries 2 stars: the rating was changed in place, not added again.
        assertEquals("9304 2 Clear and practical", keynoteRatingsOfLi());
    }

    /** No stars is refused; a rating the server already holds (409 on POST) is updated by PUT. */
    @Test
    public void ratingRules() {
        SessionDetailsActivity session = keynote("li.wei@example.org", "liwei123");
        // Puts rating 9310 for the same user and session on the server, so the app's POST meets an
        // existing rating.
        acme().getAsJsonArray("ratings").add(JsonParser.parseString(
                "{id: 9310, user_id: 1006, rated_type: 'event_session_occurrence', rated_id: 5011, rating: 1, feedback: 'x'}"));
        // Zero stars brings up a dialog and the screen stays open.
        SessionFeedbackActivity none = rate(session, 0, "No stars");
        assertTrue(dialogText().contains("Please give at least one star."));
        assertFalse(none.isFinishing());

        SessionFeedbackActivity feedback = rate(session, 5, "Changed my mind");
        waitFor("the rating saved", feedback::isFinishing);
        // Only 9310 is listed, now holding 5 stars and the new comment, so no second rating was
        // created.
        assertEquals("9310 5 Changed my mind", keynoteRatingsOfLi());
    }

    @Test
    public void interviewDetailsAndParticipants() {
        // Alex Morgan's schedule contains the interview entry.
        openFromSchedule(summit("alex.morgan@acme.example", "admin123"), "One-on-one interviews");
        InterviewDetailsActivity interview = next(InterviewDetailsActivity.class);
        String shown = text(interview);
        // The shown text is passed as the failure message, so a mismatch prints what the screen
        // held.
        assertTrue(shown, shown.contains("Room 204") && shown.contains("10:00 AM - 10:30 AM")
                && shown.contains("Candidate") && shown.contains("Jane Doe"));
        // Priya Patel is not listed on this interview's screen.
        assertFalse(shown.contains("Priya Patel"));
        clickText(interview, "Jane Doe");
        AttendeeDetailsActivity jane = next(AttendeeDetailsActivity.class);
        // Tapping a participant opens their attendee profile.
        waitFor("Jane's profile", () -> text(jane).contains("State University"));
    }

    @Test
    public void candidateSeesTheInterviewerOnTheScheduleAndTheInterview() {
        // The candidate's schedule entry already names the interviewer, and that text is what gets
        // tapped.
        openFromSchedule(summit("priya.patel@example.org", "priya123"), "Interviewer(s): Sam Rivera");
        InterviewDetailsActivity interview = next(InterviewDetailsActivity.class);
        waitFor("the interviewer", () -> text(interview).contains("Sam Rivera"));
        clickText(interview, "Sam Rivera");
        AttendeeDetailsActivity sam = next(AttendeeDetailsActivity.class);
        waitFor("Sam's profile", () -> text(sam).contains("Campus Recruiter"));
    }
}
