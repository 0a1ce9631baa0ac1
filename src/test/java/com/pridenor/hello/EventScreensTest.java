package com.pridenor.hello;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonObject;
import com.pridenor.hello.activities.*;

import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the attendee, session and profile tests: the opened event, its tabs and fragments. */
@Config(qualifiers = "w400dp-h2400dp")
abstract class EventScreensTest extends AppTest {

    /** Logs in and opens the summit. */
    static EventDetailsActivity summit(String email, String password) {
        return openEvent(logIn(email, password), "Spring Leadership Summit");
    }

    /** Pages to a tab with a smooth scroll, run to its end as a screen's frames do (the Schedule tab then loads). */
    static <T extends Fragment> T tab(EventDetailsActivity event, int tab, Class<T> type) {
        ViewPager pager = event.findViewById(R.id.pager);
        boolean[] settled = {pager.getCurrentItem() == tab};
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                settled[0] = state == ViewPager.SCROLL_STATE_IDLE;
            }
        });
        pager.setCurrentItem(tab);
        waitFor("the page scroll", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
            return settled[0];
        });
        waitFor(type.getSimpleName(), () -> fragment(event, type) != null);
        return fragment(event, type);
    }

    JsonObject user(int id) {
        return acme("users", u -> u.get("id").getAsInt() == id).get(0);
    }

    /** A user's answers to a profile field on the server, joined by ", ". */
    String answers(int userId, int fieldId) {
        return acme("user_answers", a -> a.get("owner_id").getAsInt() == userId && a.get("field_id").getAsInt() == fieldId)
                .stream().map(a -> a.get("answer").getAsString()).collect(Collectors.joining(", "));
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
