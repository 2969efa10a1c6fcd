package com.alvavel.oaclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import officeserver.OfficeServer;

/**
 * Runs the app in Robolectric against the office-server stand-in: the server starts on a free port
 * and the app's server address setting (and the share server's) points at it, as a user would set it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected OfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = OfficeServer.start(0);
        SharedPreferencesUtil prefs = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
        prefs.setServerUrl(server.baseUrl());
        // the share server is a setting too: no test calls the fixed address the code names
        prefs.setParams("shareUrl", server.baseUrl() + officeserver.MainApi.SHARE_CONTENT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper in a short poll (loopj answers hop through worker threads) until cond holds. */
    public static void idleUntil(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for the UI");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's delayed messages (the splash screen's 2 s) run. */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Starts the program as the launcher does. */
    public static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    /** The activity that {@code from} started last, brought up as the system would; fails if none. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return start(intent);
    }

    /** Waits until {@code from} starts an activity of the given class, and brings it up. */
    public static <T extends Activity> T waitFor(Activity from, Class<T> cls) throws Exception {
        return waitFor(from, cls, 0);
    }

    /**
     * Like {@link #waitFor}, with the app's clock running on too: for screens opened a while after a
     * server answer (the splash screen waits 2 s after its login or status request).
     */
    public static <T extends Activity> T waitForDelayed(Activity from, Class<T> cls) throws Exception {
        return waitFor(from, cls, 50);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T waitFor(Activity from, Class<T> cls, long clockStep) throws Exception {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            if (clockStep > 0) advance(clockStep);
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return (T) start(found[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Logs in as a user does on a new install: the program starts, the splash screen (2 s) opens
     * the login screen, the account and password are typed and the login button is clicked.
     * Returns the main screen that the login opens.
     */
    public static MainXdbActivity login(String account, String password) throws Exception {
        Activity splash = launch();
        advance(2000);
        LoginActivity login = waitFor(splash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(account);
        ((EditText) login.findViewById(R.id.pwd)).setText(password);
        login.findViewById(R.id.btn_commit).performClick();
        return waitFor(login, MainXdbActivity.class);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
