package com.alvavel.oaclient.mail;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alvavel.bpa.commonutils.security.Des3;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.bean.IconModule;
import com.alvavel.oaclient.fragment.ApplicationFragment;
import com.alvavel.oaclient.fragment.XddFragment;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** Helpers of the mail, notice and address-book tests: opening a module, list rows, dialogs, the server. */
abstract class MailAreaTest extends AppTestBase {

    /** Logs in, opens the applications tab and taps the module with this menu id. */
    static Activity openModule(String account, int mId) throws Exception {
        MainXdbActivity main = login(account, "123456");
        // the main screen has loaded: its module list and its messages tab
        List<IconModule> modules = MyApplication.getInstance().applicationModule;
        idleUntil(() -> !modules.isEmpty()
                && main.getSupportFragmentManager().findFragmentByTag("fragment") instanceof XddFragment);
        main.findViewById(R.id.applicationBtn).performClick();
        idleUntil(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("fragment");
            return f instanceof ApplicationFragment && f.getView() != null;
        });
        ListView list = ((ApplicationFragment) main.getSupportFragmentManager().findFragmentByTag("fragment")).getListView();
        int position = -1;
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).getmId() == mId) {
                position = i;
            }
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        list.performItemClick(list.getChildAt(position), position, position);
        return next(main);
    }

    /** Taps data row {@code index} of a list whose first position is a header (XListView). */
    static void tapRow(ListView list, int index) {
        list.performItemClick(null, index + 1, 0);
    }

    static void longPressRow(ListView list, int index) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, index + 1, 0);
    }

    /** Picks an entry of the item list dialog on show. */
    static void chooseItem(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no item dialog", d);
        shadowOf(d).clickOnItem(which);
    }

    /** Confirms the CustomDialog on show. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.positiveButton).performClick();
    }

    static void pressBack(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The result {@code from} set, handed to the activity that asked for it. */
    static void deliverResult(Activity asker, Intent request, Activity from) {
        shadowOf(asker).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** A call to the server stand-in as another user would make it (to look at what that user has). */
    JSONObject call(String account, String path, String... kv) throws Exception {
        String skey = post(Constant.PASS_AND_LOGIN, "name", account, "password", Des3.encode("123456"), "deviceId", "test")
                .getJSONObject("result").getString("skey");
        String[] all = new String[kv.length + 2];
        all[0] = "skey";
        all[1] = skey;
        System.arraycopy(kv, 0, all, 2, kv.length);
        return post(path, all);
    }

    private JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString("UTF-8"));
        }
    }
}
