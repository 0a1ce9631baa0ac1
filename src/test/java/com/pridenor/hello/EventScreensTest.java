package com.pridenor.hello;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.UpdateUtil;

import org.junit.Before;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import de.greenrobot.event.EventBus;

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

    static EventDetailsActivity summit(String email, String password) {
        return openEvent(logIn(email, password), "Spring Leadership Summit");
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
