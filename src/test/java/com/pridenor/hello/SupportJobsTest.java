/*
 * Tests the support screens reached from an event's More tab and from the event list. moreTab logs
 * in, opens the Spring Leadership Summit and waits for the More tab to show. open taps a row there
 * and returns the activity that row launched. The logout test uses the event list's support menu
 * item instead, and checks that the stored tokens are cleared and the login screen opens.
 */
package com.pridenor.hello;

import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.hello.activities.EventSupportActivity;
import com.pridenor.hello.activities.LoginActivity;
import com.pridenor.hello.activities.SocialMediaActivity;
import com.pridenor.hello.activities.SupportActivity;
import com.pridenor.rc2module.RC2Module;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportJobsTest extends AppTest {

    /** Logs in, opens the Spring Leadership Summit and taps its More tab. */
    static EventDetailsActivity moreTab(String email, String password) {
        EventDetailsActivity event = openEvent(logIn(email, password), "Spring Leadership Summit");
        clickText(event, "More");
        // The tab's rows load after the tap, so the Event support row is awaited before a caller
        // taps any row.
        waitFor("the More tab", () -> text(event).contains("Event support"));
        return event;
    }

    @Test
    public void socialFeedAndHashtags() throws Exception {
        SocialMediaActivity social = open("Social media", SocialMediaActivity.class);
        // The feed's WebView is the first child of the container.
        WebView web = (WebView) ((FrameLayout) social.findViewById(R.id.container)).getChildAt(0);
        // The feed is loaded asynchronously, so the test waits until the WebView has loaded a URL.
        waitFor("the feed", () -> shadowOf(web).getLastLoadedUrl() != null);
        // Drops the URL's first seven characters to get a local file path, then reads that file as
        // UTF-8 HTML.
        String html = new String(Files.readAllBytes(Paths.get(shadowOf(web).getLastLoadedUrl().substring(7))), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Registration for the #AcmeSummit is open!") && html.contains("#LeadWithAcme"));
        // Posts with other hashtags, and posts not matching the event's tags, are left out of the
        // feed.
        assertFalse(html, html.contains("#Cooking") || html.contains("Behind the scenes"));

        Toolbar toolbar = social.findViewById(R.id.toolbar);
        // The Hashtags item becomes visible only after loading, so the test waits for it before
        // clicking.
        waitFor("the Hashtags item", () -> toolbar.getMenu().findItem(R.id.action_hashtag).isVisible());
        shadowOf(social).clickMenuItem(R.id.action_hashtag);
        String dialog = dialogText();
        assertTrue(dialog, dialog.contains("#AcmeSummit") && dialog.contains("#LeadWithAcme"));
    }

    @Test
    public void eventSupportPage() {
        EventSupportActivity support = open("Event support", EventSupportActivity.class);
        // The page is given to the WebView as data with a base URL, so its text is read from that
        // data and not from a loaded address.
        String shown = shadowOf((WebView) support.findViewById(R.id.event_support_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Call the event desk at +1 555 0100"));
    }

    @Test
    public void appSupportAndLogOut() {
        EventListActivity list = logIn("priya.patel@example.org", "priya123");
        shadowOf(list).clickMenuItem(R.id.action_support);
        SupportActivity support = next(SupportActivity.class);
        assertTrue(text(support).contains("support@company.example"));
        // A token is stored before logout; afterwards both the access and refresh tokens are gone.
        assertNotNull(RC2Module.getSharedPreferences().getString("access_token", null));
        click(support.findViewById(R.id.logout));
        assertNull(RC2Module.getSharedPreferences().getString("access_token", null));
        assertNull(RC2Module.getSharedPreferences().getString("refresh_token", null));
        assertNotNull(next(LoginActivity.class));
    }

    /**
     * Always signs in as Priya Patel; row is the visible text of a More tab row, and type is the
     * activity that row should launch.
     */
    private static <T extends android.app.Activity> T open(String row, Class<T> type) {
        clickText(moreTab("priya.patel@example.org", "priya123"), row);
        return next(type);
    }
}
