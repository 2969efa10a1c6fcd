package com.alvavel.oaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.SingletonId;
import com.alvavel.bpa.commonutils.security.Des3;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.alvavel.oaclient.activity.visual.ModuleEditActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.bean.IconModule;
import com.alvavel.oaclient.fragment.ApplicationFragment;
import com.alvavel.oaclient.fragment.ApplicationGridFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import officeserver.OfficeServer;
import officeserver.Store;

/**
 * Runs the app in Robolectric against the office-server stand-in: the server starts on a free port
 * and the app's server address setting (and the share server's) points at it, as a user would set it.
 * Below, the steps the tests of every area share: logging in and opening a module as a user does,
 * list rows, dialogs, keys, form rows, the device (storage, location, pushes) and calls to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected OfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = OfficeServer.start(0);
        SharedPreferencesUtil prefs = prefs();
        prefs.setServerUrl(server.baseUrl());
        // the share server is a setting too: no test calls the fixed address the code names
        prefs.setParams("shareUrl", server.baseUrl() + officeserver.MainApi.SHARE_CONTENT);
    }

    @After
    public void stopServer() {
        server.stop();
        REQUESTS.clear();
    }

    /** The app's requests of this test (each holds its response handler); see {@link #keepAnswers}. */
    private static final List<Runnable> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * loopj hands a request's answer to the main thread through a handler that holds the request's
     * response handler only weakly: once the request's thread is done, a garbage collection before the
     * main looper takes the answer drops it, and the screen never hears back. On a phone the main
     * thread takes it at once; here the test's thread runs the main looper in turns, so the app's
     * client keeps each request (and its response handler) until the test ends.
     */
    @Before
    public void keepAnswers() {
        AsyncHttpClient client = ReflectionHelpers.getStaticField(HttpUtil.class, "client");
        pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            public Future<?> submit(Runnable request) {
                REQUESTS.add(request);
                return super.submit(request);
            }
        };
        client.setThreadPool(pool);
    }

    private static ThreadPoolExecutor pool;

    /** Idles the main looper until every request the app has sent is answered and the answer taken. */
    public static void idleUntilAnswered() {
        idleUntil(() -> pool.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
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
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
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

    // ------------------------------------------------------------------ login and the main screen

    /** The login screen of a new install: the program starts and its splash screen (2 s) opens it. */
    public static LoginActivity loginScreen() throws Exception {
        Activity splash = launch();
        advance(2000);
        return waitFor(splash, LoginActivity.class);
    }

    /** Logs in as a user does on a new install. Returns the main screen that the login opens. */
    public static MainXdbActivity login(String account, String password) throws Exception {
        LoginActivity login = loginScreen();
        submitLogin(login, account, password);
        return waitFor(login, MainXdbActivity.class);
    }

    /** Types the account and the password on the login screen and clicks its login button. */
    public static void submitLogin(LoginActivity login, String account, String password) {
        type(login, R.id.username, account);
        type(login, R.id.pwd, password);
        login.findViewById(R.id.btn_commit).performClick();
    }

    /** Logs in and opens the module with this menu id from the applications tab; the screen it opens. */
    public static Activity openModule(String account, int mId) throws Exception {
        return tapModule(login(account, "123456"), mId);
    }

    /**
     * Opens the applications tab of the main screen and taps the module with this menu id in the
     * server's module list: its row, or for a grid user its icon. Returns the screen it opens.
     */
    public static Activity tapModule(MainXdbActivity main, int mId) throws Exception {
        // the main screen first shows its first tab and fetches the modules
        idleUntil(() -> position(MyApplication.getInstance().applicationModule, mId) >= 0
                && content(main) != null && content(main).getView() != null);
        main.findViewById(R.id.applicationBtn).performClick();
        idleUntil(() -> (content(main) instanceof ApplicationFragment || content(main) instanceof ApplicationGridFragment)
                && content(main).getView() != null);
        AbsListView icons = content(main) instanceof ApplicationFragment ? ((ApplicationFragment) content(main)).getListView()
                : (AbsListView) content(main).getView().findViewById(R.id.gview);
        int position = position(MyApplication.getInstance().applicationModule, mId);
        icons.performItemClick(null, position, position);
        return next(main);
    }

    /** Taps the item with this menu id in the main screen's "+" window; the screen it opens. */
    public static Activity tapAddItem(MainXdbActivity main, int mId) throws Exception {
        idleUntil(() -> position(MyApplication.getInstance().addModule, mId) >= 0);
        main.findViewById(R.id.addBtn).performClick();
        View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int position = position(MyApplication.getInstance().addModule, mId);
        ((GridView) window.findViewById(R.id.gv_main)).performItemClick(null, position, position);
        return next(main);
    }

    private static Fragment content(MainXdbActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    private static int position(List<IconModule> modules, int mId) {
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).getmId() == mId) return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ screens, lists, dialogs

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static TopBar topBar(Activity a, int id) {
        return (TopBar) a.findViewById(id);
    }

    /** The title a screen's top bar shows. */
    public static String title(Activity a, int topBarId) {
        return topBar(a, topBarId).getTitle().getText().toString();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The first view of the class under root whose text (or, for a list, one row's text) is {@code text} (null: any). */
    public static View find(View root, Class<?> cls, String text) {
        if (cls.isInstance(root)) {
            if (text == null) {
                return root;
            }
            if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
                return root;
            }
            if (root instanceof ListView) {
                ListView l = (ListView) root;
                for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
                    if (find(l.getAdapter().getView(i, null, l), TextView.class, text) != null
                            || textOf(l.getAdapter().getView(i, null, l), text).length() > 0) {
                        return root;
                    }
                }
            }
        }
        if (root instanceof ViewGroup && !(root instanceof ListView)) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), cls, text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The first text under root that starts with {@code start}; "" if none. */
    public static String textOf(View root, String start) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) {
            return ((TextView) root).getText().toString();
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = textOf(g.getChildAt(i), start);
                if (!t.isEmpty()) {
                    return t;
                }
            }
        }
        return "";
    }

    /** The data rows of a list (without an XListView's header and footer). */
    public static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    public static int count(ListView list) {
        ListAdapter a = rows(list);
        return a == null ? 0 : a.getCount();
    }

    /** The view of data row {@code i}. */
    public static View rowView(ListView list, int i) {
        return rows(list).getView(i, null, list);
    }

    /** The texts each data row shows, joined by "|" per row. */
    public static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            StringBuilder sb = new StringBuilder();
            texts(rowView(list, i), sb);
            out.add(sb.toString());
        }
        return out;
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && !(v instanceof android.widget.Button)) {
            sb.append(sb.length() == 0 ? "" : "|").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static int headers(ListView list) {
        return list.getAdapter() instanceof HeaderViewListAdapter ? list.getHeaderViewsCount() : 0;
    }

    /** Taps data row {@code index}; an XListView's first position is its header. */
    public static void tapRow(ListView list, int index) {
        list.performItemClick(null, index + headers(list), 0);
    }

    /** Long-presses data row {@code index}. */
    public static void longPressRow(ListView list, int index) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, index + headers(list), 0);
    }

    /** Picks an entry of the item list dialog on show. */
    public static void chooseItem(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no item dialog", d);
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Confirms the CustomDialog on show (its positive button). */
    public static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.positiveButton).performClick();
    }

    public static void pressBack(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Hands the result the finished {@code picker} set back to {@code asker}, which started it with
     * {@code request}, as the system does.
     */
    public static void answer(Activity asker, Intent request, Activity picker) {
        assertTrue(picker.getClass().getSimpleName() + " is not finishing", picker.isFinishing());
        shadowOf(asker).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    // ------------------------------------------------------------------ the rows of a module form (ModuleAction)

    /** The row ModuleAction built for a field (its id comes from the field code). */
    public static View fieldRow(Activity form, String code) {
        View v = form.findViewById(SingletonId.getInstance().getIdByRule("field_rel_" + code));
        assertNotNull("no row for " + code, v);
        return v;
    }

    /** Waits until the form's rows are built from the server's answer (the row of this field is there). */
    public static void waitForField(Activity form, String code) {
        idleUntil(() -> form.findViewById(SingletonId.getInstance().getIdByRule("field_rel_" + code)) != null);
    }

    /** What the row of a field shows. */
    public static String shown(Activity form, String code) {
        return ((TextView) fieldRow(form, code).findViewById(SingletonId.getInstance().getIdByRule("field_value_" + code)))
                .getText().toString();
    }

    /** Types a value into a text field of a form: its row opens the editor, whose done button hands it back. */
    public static void fill(Activity form, String code, String value) throws Exception {
        fieldRow(form, code).performClick();
        Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
        ModuleEditActivity edit = (ModuleEditActivity) next(form);
        type(edit, R.id.field_edit, value);
        topBar(edit, R.id.topbar_salesEdit).getRightBtn().performClick();
        answer(form, asked, edit);
    }

    // ------------------------------------------------------------------ the device

    public static SharedPreferencesUtil prefs() {
        return new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
    }

    /** The session key the app holds. */
    public static String skey() {
        return prefs().getSkey();
    }

    /** A device with its storage mounted (photos, signatures, attachments, downloads). */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The app may use the location, and the device's GPS reports this position from now on. */
    public static void fix(double lat, double lng) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** The app is in the background: another app (the launcher) is in front. */
    public static void inBackground() {
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(other));
    }

    /** The push service delivers a text message to this device. */
    public static void push(String title, String content, String custom) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, title)
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content)
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, custom));
    }

    /** Delivers a push the server sent, as the push service does; the intent of the notification it leaves. */
    public static Intent openedNotification(Store.Outgoing sent) {
        push(sent.title, sent.content, sent.custom);
        advance(10);
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertTrue(shown.size() > 0);
        return shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
    }

    // ------------------------------------------------------------------ the server, as a browser or another phone

    /** Fetches a page as a browser does; fails unless the server answers 200. */
    public static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        return read(c.getInputStream());
    }

    public static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Posts {@code path} with the key/value pairs as a form; the JSON reply. */
    public JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(c.getInputStream()));
    }

    /** A call as another user makes it from their phone: logs in as {@code account}, then posts; the JSON reply. */
    public JSONObject call(String account, String path, String... kv) throws Exception {
        String skey = post(Constant.PASS_AND_LOGIN, "name", account, "password", Des3.encode("123456"), "deviceId", "test")
                .getJSONObject("result").getString("skey");
        String[] all = new String[kv.length + 2];
        all[0] = "skey";
        all[1] = skey;
        System.arraycopy(kv, 0, all, 2, kv.length);
        return post(path, all);
    }
}
