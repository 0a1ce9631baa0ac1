package com.pridenor.hello;

import android.view.View;
import android.widget.SearchView;
import android.widget.Spinner;

import com.pridenor.hello.activities.AttendeeDetailsActivity;
import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.fragments.EventAttendeesFragment;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AttendeeJobsTest extends EventScreensTest {

    @Test
    public void attendeesFilterSearchAndOpen() {
        EventDetailsActivity event = summit("priya.patel@example.org", "priya123");
        View list = tab(event, 2, EventAttendeesFragment.class).getView();
        try { waitFor("the attendees", () -> text(list).contains("Priya Patel")); } catch (AssertionError e) { System.out.println("LIST:\n" + text(list) + "\nEVENT:\n" + text(event)); throw e; }
        System.out.println("ALL:\n" + text(list));
        ((Spinner) list.findViewById(R.id.attendee_groups_spinner)).setSelection(2);
        waitFor("the Acme Team", () -> !text(list).contains("Priya Patel"));
        System.out.println("TEAM:\n" + text(list));
        ((Spinner) list.findViewById(R.id.attendee_groups_spinner)).setSelection(0);
        waitFor("all again", () -> text(list).contains("Priya Patel"));
        click(list.findViewById(R.id.search_fab));
        ((SearchView) list.findViewById(R.id.attendee_search)).setQuery("pri", false);
        waitFor("the search result", () -> !text(list).contains("Tom Becker"));
        System.out.println("SEARCH:\n" + text(list));
        clickText(list, "Priya Patel");
        AttendeeDetailsActivity attendee = next(AttendeeDetailsActivity.class);
        waitFor("Priya's profile", () -> text(attendee).contains("City College"));
        System.out.println("PRIYA:\n" + text(attendee));
    }
}
