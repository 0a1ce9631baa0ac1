package com.pridenor.hello;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pridenor.hello.activities.EventDetailsActivity;
import com.pridenor.hello.activities.EventListActivity;
import com.pridenor.hello.activities.EventLoadActivity;
import com.pridenor.hello.activities.LoginActivity;
import com.pridenor.rc2module.activities.DomainLoginActivity;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.util.RetrofitUtils;
import com.pridenor.rc2module.util.UpdateUtil;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import de.greenrobot.event.EventBus;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server replacement for each test and drives the app's screens as a user would. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        forget();
        server = StubServer.start(Integer.getInteger("stub.port"));
        RetrofitUtils.clearRefresh();
    }

    @After
    public void stopServer() throws Exception {
        finishDownloads();
        server.stop();
        forget();
    }

    /** The Acme site's data on the server. */
    protected JsonObject acme() {
        return server.data().getAsJsonArray("sites").get(0).getAsJsonObject();
    }

    /** The entries of a collection of the Acme site on the server that pass the test. */
    protected List<JsonObject> acme(String collection, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        acme().getAsJsonArray(collection).forEach(e -> {
            if (test.test(e.getAsJsonObject())) {
                out.add(e.getAsJsonObject());
            }
        });
        return out;
    }

    /** Waits for the downloads under way, so none reaches the next test's server with this one's tokens. */
    protected static void finishDownloads() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(60, TimeUnit.SECONDS);
    }

    /**
     * Robolectric keeps static fields from test to test while each test's app is new: drops the
     * EventBus subscribers, the update offer, the theme, Picasso and the model mappings compiled
     * on an earlier test's database.
     */
    private static void forget() throws Exception {
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        Picasso dropped = (Picasso) picasso.get(null);
        picasso.set(null, null);
        if (dropped != null) {
            // left running, it would go on drawing into the next test's screens
            dropped.shutdown();
            shadowOf(getMainLooper()).idle();
        }
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        UpdateUtil.cleanInstance();
        BrandingManager.reset();
        File models = new File(RC2Event.class.getResource("RC2Event.class").toURI()).getParentFile();
        for (String name : models.list((dir, file) -> file.endsWith(".class"))) {
            for (Field field : Class.forName("com.pridenor.rc2module.models." + name.replace(".class", "")).getDeclaredFields()) {
                if (field.getType() == JsonToDatabaseModelMapping.class && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the app started last, explicit or by its action, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> type) {
        Intent[] found = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> (found[0] = started(type)) != null);
        dropFinished();
        try {
            return launch((Class<T>) Class.forName(found[0].getComponent().getClassName()), found[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Screens that finished would be paused by the system, which ends their EventBus subscriptions. */
    @SuppressWarnings("unchecked")
    protected static void dropFinished() {
        try {
            Field field = EventBus.class.getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            for (Object subscriber : new ArrayList<>(((Map<Object, ?>) field.get(EventBus.getDefault())).keySet())) {
                Activity activity = subscriber instanceof Fragment ? ((Fragment) subscriber).getActivity() : subscriber instanceof Activity ? (Activity) subscriber : null;
                if (activity != null && activity.isFinishing()) {
                    EventBus.getDefault().unregister(subscriber);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent started(Class<?> type) {
        Intent intent;
        while ((intent = nextIntent()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The next screen the app started, its component resolved from its action where it has none. */
    protected static Intent nextIntent() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null && intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no screen for " + intent.getAction(), info);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return intent;
    }

    /** The visible text of the screen, line by line. */
    protected static String text(View view) {
        StringBuilder builder = new StringBuilder();
        collect(view, builder);
        return builder.toString();
    }

    protected static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    /** The text of the dialog shown last, once one shows. */
    protected static String dialogText() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return text(dialog.getWindow().getDecorView());
    }

    /** Finds the site of the e-mail on the site lookup screen; with one site, its login screen opens. */
    protected static LoginActivity findSite(String email) {
        lookUp(launch(DomainLoginActivity.class, new Intent()), email);
        return next(LoginActivity.class);
    }

    /** Types the e-mail on the site lookup screen and submits it. */
    protected static void lookUp(DomainLoginActivity lookup, String email) {
        ((TextView) lookup.findViewById(R.id.text_email)).setText(email);
        click(lookup.findViewById(R.id.button_login));
    }

    /** Types the password on the login screen and logs in. */
    protected static void logIn(LoginActivity login, String password) {
        ((TextView) login.findViewById(R.id.text_password)).setText(password);
        click(login.findViewById(R.id.button_login));
    }

    /** Logs in from the site lookup and opens the event list. */
    protected static EventListActivity logIn(String email, String password) {
        logIn(findSite(email), password);
        return next(EventListActivity.class);
    }

    /** Taps the shown text: a list row through its list, else the nearest clickable view that holds it. */
    protected static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                shadowOf(getMainLooper()).idle();
                return;
            }
            if (child.isClickable()) {
                click(child);
                return;
            }
        }
        fail("nothing to tap at " + text);
    }

    protected static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** The first visible text view that shows the text. */
    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof TextView && ((TextView) view).getText().toString().contains(text) ? view : null;
    }

    /** Opens the event of that name from the event list: the whole download, then its five tabs. */
    protected static EventDetailsActivity openEvent(EventListActivity list, String name) {
        waitFor(name, () -> find(list.getWindow().getDecorView(), name) != null);
        clickText(list, name);
        next(EventLoadActivity.class);
        return next(EventDetailsActivity.class);
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }
}
