/*
 * Robolectric tests of the me tab, plus the myTab helper that MainRulesTest also imports. myTab
 * calls started, taps the me button and waits for MyFragment, so callers need no waiting of their
 * own. The tests check each effect in two places: the user record in the test server's store (push
 * token, profile fields, avatar file) and the stored preferences (push, remember password,
 * password, first login). Further tests cover the personal details screen and its return to the
 * main screen, the version check through the download service to the installer intent, and the
 * share panel.
 */
package com.alvavel.oaclient.main;

import static com.alvavel.oaclient.main.MainScreenTest.started;
import static com.alvavel.oaclient.main.MainScreenTest.waitTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.user.PersonalDeatilActivity;
import com.alvavel.oaclient.fragment.MyFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipInputStream;

import officeserver.MainApi;
import officeserver.Store;

/** The "me" tab: person info, switches, log out, personal details, the version check and the share. */
public class MyTabTest extends AppTestBase {

    static MyFragment myTab(MainXdbActivity main) {
        started(main);
        main.findViewById(R.id.myBtn).performClick();
        return waitTab(main, MyFragment.class);
    }

    @Test
    public void meTabShowsThePersonAndItsSwitchesAndLogOutLeadsToLogin() throws Exception {
        MainXdbActivity main = login("zhangsan", "123456");
        Store.User me = server.store().user("zhangsan");
        idleUntil(() -> me.token != null); // the login registered the push service
        View tab = myTab(main).getView();
        assertEquals("张三", text(tab, R.id.pName));
        assertEquals("13800000002", text(tab, R.id.pTel));

        // Turning push off must clear the user's token on the server and the stored push
        // preference; turning it on again registers a new token.
        tab.findViewById(R.id.push_news_slipBtn).performClick();
        idleUntil(() -> me.token == null);
        assertFalse(prefs().getIsAcceptPush());
        tab.findViewById(R.id.push_news_slipBtn).performClick();
        idleUntil(() -> me.token != null);

        tab.findViewById(R.id.forget_pwd_slipBtn).performClick();
        // Asserted with no wait, so the preference must be written during the click itself.
        assertFalse(prefs().getIsRememberPwd());

        tab.findViewById(R.id.bootom_my_exitSys).performClick();
        // Logging out asks first; confirm accepts the dialog.
        confirm();
        // After confirming, the push token is removed on the server and the main screen closes.
        idleUntil(() -> me.token == null && main.isFinishing());
        assertEquals("", prefs().getPwd());
        // The stored password is emptied and the first-login flag is set again.
        assertTrue(prefs().getIsFirstLogin());

        loginScreen();
    }

    @Test
    public void personalDetailsAreSavedAndTheMeTabShowsThem() throws Exception {
        mountStorage();
        MainXdbActivity main = login("lisi", "123456");
        myTab(main).getView().findViewById(R.id.personal_details_rel).performClick();
        PersonalDeatilActivity detail = waitFor(main, PersonalDeatilActivity.class);
        // The details screen opens filled with the server's record for lisi.
        assertEquals("李四", text(detail, R.id.realNameEt));

        ((EditText) detail.findViewById(R.id.realNameEt)).setText("李思思");
        ((EditText) detail.findViewById(R.id.qqEt)).setText("88888");
        ((EditText) detail.findViewById(R.id.addressEt)).setText("总部五楼");
        detail.findViewById(R.id.sexTv).performClick();
        AlertDialog sex = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first sex choice is stored on the server as gender 0.
        shadowOf(sex).clickOnItem(0);
        detail.findViewById(R.id.birthTv).performClick();
        DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 6 is July, shown and stored as "1991-7-9"
        // without leading zeros.
        birth.updateDate(1991, 6, 9);
        birth.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "1991-7-9".equals(text(detail, R.id.birthTv)));
        // The top bar's right button saves all the edited fields in one go.
        topBar(detail, R.id.person_deatil_topbar).getRightBtn().performClick();
        Store.User me = server.store().user("lisi");
        idleUntil(() -> ShadowToast.showedToast("修改成功！")); // the server has stored it all
        assertEquals("李思思", me.realName);
        assertEquals(0, me.gender);
        assertEquals("1991-7-9", me.birthday);
        assertEquals("88888", me.qq);
        assertEquals("总部五楼", me.address);

        // a new avatar from the camera
        detail.findViewById(R.id.avatar_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo).performClick();
        // The camera is started for a result; it is answered with a 40 by 40 bitmap in the "data"
        // extra, where a camera returns its thumbnail.
        Intent camera = shadowOf(detail).getNextStartedActivityForResult().intent;
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, photo);
        idleUntil(() -> me.headUrl != null && !me.headUrl.isEmpty());
        // For a headUrl such as "a/17", split("/")[1] is "17", the id of the uploaded file in the
        // store, which must hold bytes.
        assertTrue(server.store().file(Long.parseLong(me.headUrl.split("/")[1])).bytes.length > 0);

        detail.findViewById(R.id.btn_back).performClick();
        // Backing out of the details screen starts the main screen again, on the me tab.
        MainXdbActivity again = waitFor(detail, MainXdbActivity.class);
        View tab = waitTab(again, MyFragment.class).getView();
        assertEquals("李思思", text(tab, R.id.pName));
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        mountStorage();
        MainXdbActivity main = login("zhangsan", "123456");
        myTab(main).getView().findViewById(R.id.check_version_rl).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        confirm();

        // the system's download service: fetch what was asked for, where it was asked to go
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Confirming the offer queues exactly one download.
        assertEquals(1, shadowOf(dm).getRequestCount());
        long id = 0;
        while (id < 10 && shadowOf(dm).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        String url = shadowOf(request).getUri().toString();
        // The package is fetched from the test server's fixed download path.
        assertEquals(server.baseUrl() + "/public/android/system/download/yimioa.apk", url);
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        // The shadow download manager fetches nothing, so the test downloads the URL itself into
        // the destination the app requested.
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(apk)) {
            in.transferTo(out);
        }
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apk))) {
            // An APK is a zip archive, so at least one entry shows the server sent a real package.
            assertNotNull(zip.getNextEntry());
        }
        // the package parser: the download is this app, signed like it
        Signature sig = new Signature("0102");
        // The installed app and the archive get the same signature and package name, so the app's
        // comparison passes.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] {sig};
        PackageInfo archive = new PackageInfo();
        archive.packageName = main.getPackageName();
        archive.signatures = new Signature[] {sig};
        shadowOf(main.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The installer is started after the download-complete broadcast, hence the wait.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent points at the downloaded file, with the Android package archive
        // MIME type.
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void shareRowOpensTheSharePanelWithTheServersContent() throws Exception {
        // The share address is stored before login, so the app reads the share content from the
        // test server.
        prefs().setParams("shareUrl", server.baseUrl() + MainApi.SHARE_CONTENT);
        MainXdbActivity main = login("zhangsan", "123456");
        // The main screen's share icon turning visible is the wait for the share content to
        // arrive.
        idleUntil(() -> main.findViewById(R.id.new_share_icon).getVisibility() == View.VISIBLE);
        View tab = myTab(main).getView();
        assertEquals("分享：移动办公", text(tab, R.id.share_title_tv));

        tab.findViewById(R.id.bootom_my_share).performClick();
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("分享到", shadowOf(panel).getTitle().toString());
        // The first entry of the panel opens the system chooser, which wraps an ACTION_SEND
        // intent.
        shadowOf(panel).clickOnItem(0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the server's description, a newline, then its link.
        assertEquals("随时随地处理公文、流程与邮件\nhttp://share.example/oa/download.jsp", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
