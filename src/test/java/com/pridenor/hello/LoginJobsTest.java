package com.pridenor.hello;

import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventListActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LoginJobsTest extends AppTest {

    @Test
    public void logInReachesTheEventList() {
        EventListActivity list = logIn("alex.morgan@acme.example", "admin123");
        EventDetailsActivity event = openEvent(list, "Spring Leadership Summit");
        waitFor("the home tab", () -> text(event).contains("Spring Leadership Summit"));
        System.out.println(text(event));
    }
}
