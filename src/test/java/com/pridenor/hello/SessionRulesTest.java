/*
 * Checks RetrofitUtils rules that the login jobs depend on. One test expires tokens on the fake
 * server in the middle of a session, then expects a pull to refresh to get a new access token and
 * show the changed data. One test maps request outcomes to status numbers. The last one calls
 * shouldRefresh and ages entries in its private refreshMap by reflection to test the ten-minute
 * limit and the offline case.
 */
package com.pridenor.hello;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonElement;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.rc2module.util.RetrofitUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;

import static com.pridenor.rc2module.util.RetrofitUtils.getNetworkRequestStatus;
import static com.pridenor.rc2module.util.RetrofitUtils.shouldRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session rules the login jobs rest on: token refresh, status mapping, the refresh cache. */
public class SessionRulesTest extends AppTest {

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestThenSucceeds() {
        EventListActivity list = logIn("priya.patel@example.org", "priya123");
        waitFor("the events", () -> text(list).contains("Autumn Career Fair"));
        // Renames event 102 in the server's data, so a refresh that succeeds shows up in the list.
        for (JsonElement event : server.data().getAsJsonArray("sites").get(0).getAsJsonObject().getAsJsonArray("events")) {
            if (event.getAsJsonObject().get("id").getAsInt() == 102) {
                event.getAsJsonObject().addProperty("name", "Autumn Career Expo");
            }
        }
        String expired = RetrofitUtils.getAccessToken();
        // The server stops accepting the current tokens, so the next request needs a refresh
        // first.
        server.expireTokens();

        LoginJobsTest.pullToRefresh(list);
        waitFor("the renamed event", () -> text(list).contains("Autumn Career Expo"));
        // The renamed event appears with a different access token while the user stays logged in,
        // so the token was refreshed and the request then went through.
        assertNotEquals(expired, RetrofitUtils.getAccessToken());
        assertTrue(RetrofitUtils.isUserLoggedIn());
    }

    private static Response response(int status) {
        // A response with only a status code: no headers and no body.
        return new Response("http://127.0.0.1/", status, "", Collections.emptyList(), null);
    }

    @Test
    public void requestResultsMapToStatuses() {
        // The flag wins: true gives 1 whatever the response. false with no response gives -1, and
        // 200 gives 1. 401, 404 and 409 pass through unchanged, while other statuses such as 403
        // and 500 give 0.
        assertEquals(1, getNetworkRequestStatus(true, null));
        assertEquals(-1, getNetworkRequestStatus(false, null));
        assertEquals(1, getNetworkRequestStatus(false, response(200)));
        assertEquals(401, getNetworkRequestStatus(false, response(401)));
        assertEquals(404, getNetworkRequestStatus(false, response(404)));
        assertEquals(409, getNetworkRequestStatus(false, response(409)));
        assertEquals(0, getNetworkRequestStatus(false, response(403)));
        assertEquals(0, getNetworkRequestStatus(false, response(500)));
    }

    /** The time of each request's last refresh, as RetrofitUtils keeps it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Long> refreshTimes() throws ReflectiveOperationException {
        // refreshMap is private and static, so it is read by reflection with a null target. The
        // live map is returned, so writing to it changes what shouldRefresh sees.
        Field field = RetrofitUtils.class.getDeclaredField("refreshMap");
        field.setAccessible(true);
        return (Map<String, Long>) field.get(null);
    }

    @Test
    public void aRequestIsRefreshedAtMostOnceInTenMinutesWhileOnline() throws Exception {
        List<Object> extra = Arrays.asList(3, "a");
        // The first call on a key is true and a repeat is false. A different extra (4 instead of
        // 3) is a separate key. A null extra is also true.
        assertTrue(shouldRefresh("events", extra));
        assertFalse(shouldRefresh("events", extra));
        assertTrue(shouldRefresh("events", Arrays.asList(4, "a")));
        assertTrue(shouldRefresh("events", null));

        Map<String, Long> times = refreshTimes();
        // The key is the name and extras joined by hyphens. Five seconds short of ten minutes is
        // still too soon; one millisecond past ten minutes allows a refresh, which records a new
        // time, so the next call is false again.
        times.put("events-3-a", System.currentTimeMillis() - Duration.ofMinutes(10).minusSeconds(5).toMillis());
        assertFalse(shouldRefresh("events", extra));
        times.put("events-3-a", System.currentTimeMillis() - Duration.ofMinutes(10).plusMillis(1).toMillis());
        assertTrue(shouldRefresh("events", extra));
        assertFalse(shouldRefresh("events", extra));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, shouldRefresh returns true on repeated calls, so the ten-minute
        // limit is not applied offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(shouldRefresh("users", null));
        assertTrue(shouldRefresh("users", null));
    }
}
