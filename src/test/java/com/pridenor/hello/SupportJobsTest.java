package com.pridenor.hello;

import android.support.v4.view.ViewPager;

import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventListActivity;

import org.junit.Test;

public class SupportJobsTest extends AppTest {

    @Test
    public void explore() {
        EventListActivity list = logIn("alex.morgan@acme.example", "admin123");
        EventDetailsActivity event = openEvent(list, "Spring Leadership Summit");
        waitFor("the home tab", () -> text(event).contains("Spring Leadership Summit"));
        System.out.println("=== HOME\n" + text(event));
        ((ViewPager) event.findViewById(R.id.pager)).setCurrentItem(4);
        waitFor("more", () -> text(event).contains("Announcement"));
        System.out.println("=== MORE\n" + text(event));
    }
}
