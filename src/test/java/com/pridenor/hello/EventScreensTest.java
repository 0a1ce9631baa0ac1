package com.pridenor.hello;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.hello.activities.EventLoadActivity;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.UpdateUtil;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the attendee, session and profile tests: the opened event, its tabs and fragments. */
@Config(qualifiers = "w400dp-h2400dp")
abstract class EventScreensTest extends AppTest {

    /**
     * Drops what earlier tests left in this process: EventBus subscribers, the update offer, the
     * theme, and the models' cached JSON-to-table mappings, which hold the earlier test's database.
     */
    @Before
    public void forgetEarlierTests() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        UpdateUtil.cleanInstance();
        BrandingManager.reset();
        File models = new File(RC2User.class.getResource("RC2User.class").toURI()).getParentFile();
        for (String name : models.list((dir, file) -> file.endsWith(".class"))) {
            Class<?> model = Class.forName(RC2User.class.getPackage().getName() + "." + name.replace(".class", ""));
            for (Field f : model.getDeclaredFields()) {
                if (f.getType() == JsonToDatabaseModelMapping.class && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Logs in and opens the Spring Leadership Summit. The loading screen, finished once the event
     * opens, is then paused and destroyed as the system would, so it stops following the app's
     * later loads.
     */
    /** Stops Picasso, which would otherwise draw into this test's screens during the next test. */
    @After
    public void stopPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso picasso = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (picasso != null) {
            picasso.shutdown();
            shadowOf(getMainLooper()).idle();
        }
    }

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
