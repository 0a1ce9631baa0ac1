package com.pridenor.hello;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.hello.activities.EventLoadActivity;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.UpdateUtil;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import de.greenrobot.event.EventBus;

/** Helpers of the attendee, session and profile tests: the opened event, its tabs and fragments. */
@Config(qualifiers = "w400dp-h2400dp")
abstract class EventScreensTest extends AppTest {

    /**
     * Drops what earlier tests left in this process: EventBus subscribers, Picasso (which would
     * still draw into the earlier test's screens), the update offer, the theme, and the models'
     * cached JSON-to-table mappings, which hold the earlier test's database.
     */
    @Before
    public void forgetEarlierTests() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        Picasso old = (Picasso) picasso.get(null);
        picasso.set(null, null);
        if (old != null) {
            old.shutdown();
        }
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
