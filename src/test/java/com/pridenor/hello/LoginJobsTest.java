/*
 * Robolectric tests of start-up and login: the start-up routing that may open the last event
 * directly, site lookup by e-mail and the choice among sites, wrong passwords and remembered ones,
 * the site's theme, the staff login, version checks, deleting all app data, and the logout paths
 * including the forced one. The tests share state through the module's shared preferences, the
 * shared database and the fake server's data, and some of them change that data before they act.
 * answer both reads and dismisses dialogs. logouts empties the queue of started screens, then
 * counts the login screens that one logout broadcast starts. A test drains nextIntent() before a
 * step whose started screens it wants to read.
 */
package com.pridenor.hello;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.hello.activities.EventLoadActivity;
import com.pridenor.hello.activities.HelloAdminLoginActivity;
import com.pridenor.hello.activities.LoadingActivity;
import com.pridenor.hello.activities.LoginActivity;
import com.pridenor.hello.fragments.EventListFragment;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.activities.DomainListActivity;
import com.pridenor.rc2module.activities.DomainLoginActivity;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.tasks.GenericTask;
import com.pridenor.rc2module.util.DomainLoginUtils;
import com.pridenor.rc2module.util.RetrofitUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;



import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-7 and 26: opening the app, finding the site, logging in, staff login, updates, leaving. */
public class LoginJobsTest extends AppTest {

    static SharedPreferences prefs() {
        return RC2Module.getSharedPreferences();
    }

    /** Presses a button of the dialog shown last and returns the dialog's text. */
    static String answer(int button) {
        // The text is read before the click, because the button closes the dialog.
        String text = dialogText();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The click's handlers run only once the main looper idles.
        shadowOf(getMainLooper()).idle();
        return text;
    }

    /** Pulls the first page of the event list down. */
    static void pullToRefresh(EventListActivity list) {
        // Only the first event list page found is refreshed, in the fragment manager's order.
        for (Fragment page : list.getSupportFragmentManager().getFragments()) {
            if (page instanceof EventListFragment) {
                ((EventListFragment) page).onRefresh();
                return;
            }
        }
    }

    /** Sends the logout broadcast and counts the login screens it starts. */
    static int logouts() {
        // Screens started earlier are drained, so the count below holds only what the broadcast
        // started.
        while (nextIntent() != null) {
            // the screens started so far
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(GenericTask.LOGOUT_INTENT));
        shadowOf(getMainLooper()).idle();
        int logins = 0;
        // Every started screen is taken from the queue, and only LoginActivity starts are counted.
        for (Intent intent; (intent = nextIntent()) != null; ) {
            logins += intent.getComponent().getClassName().equals(LoginActivity.class.getName()) ? 1 : 0;
        }
        return logins;
    }

    @Test
    public void openTheAppOnLoginFirstThenStraightIntoTheLastEvent() throws Exception {
        // On a first start with no site the app shows the login screen and then the site lookup.
        launch(LoadingActivity.class, new Intent());
        next(LoginActivity.class);
        DomainLoginActivity lookup = next(DomainLoginActivity.class);
        dropFinished();
        lookUp(lookup, "alex.morgan@acme.example");
        logIn(next(LoginActivity.class), "admin123");
        EventListActivity list = next(EventListActivity.class);
        openEvent(list, "Spring Leadership Summit");
        // Saying yes to opening the event directly stores the choice that the next start reads.
        assertTrue(answer(BUTTON_POSITIVE).contains("Open this event directly the next time"));
        dropFinished();
        while (nextIntent() != null) {
            // the screens started so far
        }

        launch(LoadingActivity.class, new Intent());
        // This time the start goes straight to the event's details screen.
        Intent opened = nextIntent();
        assertEquals(EventDetailsActivity.class.getName(), opened.getComponent().getClassName());
        EventDetailsActivity event = launch(EventDetailsActivity.class, opened);
        waitFor("the event's home", () -> text(event).contains("Spring Leadership Summit"));

        // back on the list (a logout), then a No on the next visit: the next start asks for the login
        list.onBackPressed();
        logIn(next(LoginActivity.class), "admin123");
        openEvent(next(EventListActivity.class), "Spring Leadership Summit");
        // Saying no on this visit makes the next start ask for the login again.
        answer(BUTTON_NEGATIVE);
        while (nextIntent() != null) {
            // the screens started so far
        }
        launch(LoadingActivity.class, new Intent());
        assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void findMySiteFromMyEmail() {
        assertTrue(text(findSite("priya.patel@example.org")).contains("Log in to Acme Partner Events"));

        lookUp(launch(DomainLoginActivity.class, new Intent()), "nobody@nowhere.example");
        // An e-mail that no site knows gets a dialog instead of a login screen.
        assertTrue(dialogText().contains("No site was found for this e-mail address."));
    }

    @Test
    public void chooseAmongSeveralSites() {
        lookUp(launch(DomainLoginActivity.class, new Intent()), "jane.doe@example.org");
        DomainListActivity sites = next(DomainListActivity.class);
        waitFor("both sites", () -> text(sites).contains("Acme Partner Events") && text(sites).contains("Globex Careers"));

        clickText(sites, "Globex Careers");
        click(sites.findViewById(R.id.button_submit));
        LoginActivity login = next(LoginActivity.class);
        assertTrue(text(login).contains("Log in to Globex Careers"));

        // opened again from the list once the site is forgotten, the login hands back to the list
        DomainLoginUtils.clearDomain();
        launch(LoginActivity.class, login.getIntent());
        assertTrue(text(next(DomainListActivity.class)).contains("Acme Partner Events"));
    }

    @Test
    public void logInLoadsTheThemeAndTheEventsAndRemembersThePassword() throws Exception {
        LoginActivity login = findSite("priya.patel@example.org");
        logIn(login, "wrong");
        assertTrue(answer(BUTTON_POSITIVE).contains("The e-mail address or password is not correct."));

        // Remember me is switched on before the correct password, so the password is stored once
        // login succeeds.
        click(login.findViewById(R.id.switch_remember_me));
        logIn(login, "priya123");
        EventListActivity list = next(EventListActivity.class);
        waitFor("the events", () -> text(list).contains("Spring Leadership Summit"));
        // The toolbar colour comes from the site's theme that is loaded at login.
        assertEquals(Color.parseColor("#0B6E4F"), ((ColorDrawable) list.findViewById(R.id.toolbar).getBackground()).getColor());
        // The check looks for a "]" in the stored value rather than for the password itself.
        waitFor("the stored password", () -> prefs().getString("PASSWORD", "").contains("]"));

        dropFinished();
        list.onBackPressed();
        LoginActivity again = next(LoginActivity.class);
        // After back on the list logs out, the login screen is filled with the remembered
        // password.
        assertEquals("priya123", ((TextView) again.findViewById(R.id.text_password)).getText().toString());
    }

    @Test
    public void eventListErrorStaysOnTheLogin() {
        // an event the server cannot read: its event list answers 500
        acme().getAsJsonArray("events").add(JsonParser.parseString("{id: 'broken'}"));
        LoginActivity login = findSite("priya.patel@example.org");
        logIn(login, "priya123");
        assertTrue(dialogText().contains("Something went wrong."));
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInWithOnlyOneEventOpensIt() {
        // This account has only one event, so login goes through the load screen straight to that
        // event.
        logIn(findSite("omar.haddad@example.org"), "omar1234");
        next(EventLoadActivity.class);
        EventDetailsActivity event = next(EventDetailsActivity.class);
        waitFor("the only event", () -> text(event).contains("Globex Open House"));
    }

    @Test
    public void staffLogInToAnySiteTriesStagingThenProduction() {
        DomainLoginActivity lookup = launch(DomainLoginActivity.class, new Intent());
        // Eight taps on the logo bring up the question about opening the admin login.
        for (int i = 0; i < 8; i++) {
            click(lookup.findViewById(R.id.image_logo));
        }
        assertTrue(answer(BUTTON_POSITIVE).contains("Open the admin login?"));
        HelloAdminLoginActivity admin = next(HelloAdminLoginActivity.class);

        // Without the staging client the login must fail there and succeed on the production site
        // at the server's URL.
        server.data().getAsJsonObject("clients").remove("rc2_staging");
        ((TextView) admin.findViewById(R.id.text_site)).setText(server.url());
        ((TextView) admin.findViewById(R.id.text_domain)).setText("acme");
        ((TextView) admin.findViewById(R.id.text_email)).setText("alex.morgan@acme.example");
        ((TextView) admin.findViewById(R.id.text_password)).setText("admin123");
        click(admin.findViewById(R.id.button_login));
        EventListActivity list = next(EventListActivity.class);
        waitFor("the site's events", () -> text(list).contains("Spring Leadership Summit"));
    }

    @Test
    public void mandatoryUpdateStopsLoginAndOptionalOneIsOffered() {
        JsonObject versions = server.data().getAsJsonObject("app_versions").getAsJsonObject("com.pridenor.hello");
        // The server now requires a version that the app treats as an update. The login must stop
        // before it starts, with its fields still enabled.
        versions.addProperty("mandatory_version", "20261218");
        LoginActivity login = findSite("priya.patel@example.org");
        logIn(login, "priya123");
        assertTrue(dialogText().contains("Update required"));
        assertTrue("the login has not started", login.findViewById(R.id.text_email).isEnabled());
        answer(BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
        // Accepting the update finishes the login and opens the store page for the package.
        assertEquals("market://details?id=com.pridenor.hello",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // With no mandatory version and a newer latest version, the login goes on and offers the
        // update as optional.
        versions.addProperty("mandatory_version", "0");
        versions.addProperty("latest_version", "20261218");
        logIn("priya.patel@example.org", "priya123");
        assertTrue(dialogText().contains("A new version of this app is available."));
    }

    @Test
    public void deleteAllAppDataAndLeaveTheSiteFromLogin() throws Exception {
        EventListActivity list = logIn("priya.patel@example.org", "priya123");
        waitFor("the events", () -> text(list).contains("Spring Leadership Summit"));
        dropFinished();
        list.onBackPressed();
        LoginActivity login = next(LoginActivity.class);

        // The delete link on the login asks first. The positive answer clears the preferences and
        // the events table and resets the branding to the default banner colour.
        click(login.findViewById(R.id.text_delete_app_data));
        answer(BUTTON_POSITIVE);
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, DatabaseUtils.queryNumEntries(RC2DatabaseHelper.getSharedDatabase(), "events"));
        assertEquals(login.getResources().getColor(R.color.DefaultThemeBannerViewBackgroundColor),
                BrandingManager.sharedManager().getColor("BannerViewBackgroundColor"));
        // A second dialog confirms the deletion, and the app then returns to the site lookup.
        assertTrue(answer(BUTTON_POSITIVE).contains("All app data has been deleted."));
        DomainLoginActivity lookup = next(DomainLoginActivity.class);

        lookUp(lookup, "priya.patel@example.org");
        LoginActivity site = next(LoginActivity.class);
        // Back on a site's login asks to leave and delete the data; yes empties the preferences
        // and returns to the lookup.
        site.onBackPressed();
        assertTrue(answer(BUTTON_POSITIVE).contains("Leaving the login deletes the data"));
        assertTrue(prefs().getAll().isEmpty());
        next(DomainLoginActivity.class);
    }

    @Test
    public void leaveTheEventLogOutAndTheForcedLogout() throws Exception {
        EventListActivity list = logIn("alex.morgan@acme.example", "admin123");
        EventDetailsActivity event = openEvent(list, "Spring Leadership Summit");
        // No is given to the direct-open question, so the later starts still go through the login.
        answer(BUTTON_NEGATIVE);
        // The event screen is marked as not the task's root before Back to events finishes it.
        shadowOf(event).setIsTaskRoot(false);
        ((ViewPager) event.findViewById(R.id.pager)).setCurrentItem(4);
        waitFor("the More tab", () -> text(event).contains("Back to events"));
        clickText(event, "Back to events");
        assertTrue(event.isFinishing());

        // Back on the list logs the user out and starts the login.
        list.onBackPressed();
        assertFalse(RetrofitUtils.isUserLoggedIn());
        LoginActivity login = next(LoginActivity.class);

        dropFinished();
        logIn(login, "admin123");
        EventListActivity again = next(EventListActivity.class);
        waitFor("the events", () -> text(again).contains("Spring Leadership Summit"));
        // With expired tokens and a revoked refresh token, the pull's request cannot be renewed.
        // It must start the login with FLAG_ACTIVITY_CLEAR_TASK.
        server.expireTokens();
        prefs().edit().putString("refresh_token", "rt-revoked").commit();
        pullToRefresh(again);
        Intent[] started = new Intent[1];
        waitFor("the forced logout", () -> (started[0] = nextIntent()) != null
                && started[0].getComponent().getClassName().equals(LoginActivity.class.getName()));
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(RetrofitUtils.isUserLoggedIn());

        // left for another app and back twice, the list still starts the login once on a logout
        int once = logouts();
        for (int i = 0; i < 2; i++) {
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(again);
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(again);
        }
        assertEquals(once, logouts());
    }
}
