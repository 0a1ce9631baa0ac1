package com.pridenor.hello;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.hello.activities.EventLoadActivity;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the attendee, session and profile tests: the opened event, its tabs and fragments. */
@Config(qualifiers = "w400dp-h2400dp")
abstract class EventScreensTest extends AppTest {

    /**
     * Lets the test's background work end and stops Picasso, so that neither reaches into the next
     * test's app (AppTest drops Picasso without stopping it).
     */
    @After
    public void endBackgroundWork() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the background work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso picasso = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (picasso != null) {
            picasso.shutdown();
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Logs in and opens the Spring Leadership Summit. The loading screen, finished once the event
     * opens, is then paused and destroyed as the system would, so it stops following the app's
     * later loads.
     */
    static EventDetailsActivity summit(String email, String password) {
        EventListActivity list = logIn(email, password);
        waitFor("the summit", () -> text(list).contains("Spring Leadership Summit"));
        clickText(list, "Spring Leadership Summit");
        Intent intent;
        while (!(intent = nextIntent()).getComponent().getClassName().equals(EventLoadActivity.class.getName())) {
            continue;
        }
        ActivityController<EventLoadActivity> load = Robolectric.buildActivity(EventLoadActivity.class, intent).setup();
        EventDetailsActivity event = next(EventDetailsActivity.class);
        load.pause().stop().destroy();
        return event;
    }

    /** Pages the event to a tab and returns its fragment. */
    static <T extends Fragment> T tab(EventDetailsActivity event, int tab, Class<T> type) {
        ((ViewPager) event.findViewById(R.id.pager)).setCurrentItem(tab);
        waitFor(type.getSimpleName(), () -> fragment(event, type) != null);
        return fragment(event, type);
    }

    JsonObject acme() {
        return server.data().getAsJsonArray("sites").get(0).getAsJsonObject();
    }

    /** The user of that id on the server. */
    JsonObject user(int id) {
        for (JsonElement u : acme().getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("id").getAsInt() == id) {
                return u.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + id);
    }

    /** The user's answers to a profile field on the server. */
    List<String> answers(int userId, int fieldId) {
        List<String> out = new ArrayList<>();
        for (JsonElement a : acme().getAsJsonArray("user_answers")) {
            JsonObject answer = a.getAsJsonObject();
            if (answer.get("owner_id").getAsInt() == userId && answer.get("field_id").getAsInt() == fieldId) {
                out.add(answer.get("answer").getAsString());
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return (T) f;
            }
        }
        return null;
    }
}
