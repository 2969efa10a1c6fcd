/*
 * Robolectric tests of three rules behind the main screen's work, each driven through the test
 * base's login and the test server. An expired session must be renewed so that the me tab still
 * loads the person. The version check must refuse when nothing is newer, and must refuse a
 * downloaded package whose signature differs from the installed one. Backing out of the flow
 * screen must open the main screen on the applications tab. Each test waits with idleUntil for
 * asynchronous results, using the started, waitTab and myTab helpers of the sibling tests.
 */
package com.alvavel.oaclient.main;

import static com.alvavel.oaclient.main.MainScreenTest.started;
import static com.alvavel.oaclient.main.MainScreenTest.waitTab;
import static com.alvavel.oaclient.main.MyTabTest.myTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.RadioButton;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowActivity;
import com.alvavel.oaclient.fragment.ApplicationFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The rules the main screen's jobs rest on: an expired session, the version check's refusals, the tab asked for. */
public class MainRulesTest extends AppTestBase {

    @Test
    public void anExpiredSessionIsRenewedAndTheMeTabStillShowsThePerson() throws Exception {
        MainXdbActivity main = login("wangwu", "123456");
        // Lets the start-up fetches finish first, so no request is still in flight when the
        // sessions are expired below.
        started(main);
        // The session key stored at login, kept so a renewal can be seen as a change.
        String old = MethodUtil.readSkey(main);
        // Every session the server holds is expired, so the next request the me tab makes carries
        // a dead key.
        server.store().expireAll();
        // myTab switches tabs and waits for the fragment; the real name only appears if the client
        // got past the expired session.
        assertEquals("王五", text(myTab(main).getView(), R.id.pName));
        // A different stored key shows that the client logged in again, rather than showing a name
        // it already had.
        assertNotEquals(old, MethodUtil.readSkey(main));
    }

    @Test
    public void versionCheckSaysSoWhenNothingIsNewerAndRefusesAPackageSignedByAnother() throws Exception {
        mountStorage();
        MainXdbActivity main = login("zhangsan", "123456");
        // Robolectric's package manager shadow hands out the installed package's info mutably, so
        // the version and signatures the check compares can be set in place.
        PackageInfo installed = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName());
        // With 4.1 installed, the server's version counts as not newer, so the check ends in the
        // up-to-date toast and offers no download.
        installed.versionName = "4.1";
        View tab = myTab(main).getView();
        tab.findViewById(R.id.check_version_rl).performClick();
        idleUntil(() -> ShadowToast.showedToast("当前版本为最新版本!"));

        // Dropping to 4.0 makes an update available; the installed signature is set so that it can
        // differ from the archive's below.
        installed.versionName = "4.0";
        installed.signatures = new Signature[] {new Signature("0102")};
        tab.findViewById(R.id.check_version_rl).performClick();
        // The update offer is a CustomDialog; confirm accepts it, which queues the download.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        confirm();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow's request ids are probed from 0 to 9 for the one queued; if none is found, id
        // stops at 10 and the next line fails on a null request.
        long id = 0;
        while (id < 10 && shadowOf(dm).getRequest(id) == null) id++;
        // The shadow download manager fetches nothing, so the test creates the file itself at the
        // destination the app requested.
        File apk = new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath());
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K'});
        }
        // The archive claims this app's package name but carries a signature different from the
        // installed one.
        PackageInfo other = new PackageInfo();
        other.packageName = main.getPackageName();
        other.signatures = new Signature[] {new Signature("0a0b")};
        shadowOf(main.getPackageManager()).setPackageArchiveInfo(apk.getPath(), other);
        // Completing the download by its id is what makes the app inspect the file.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idleUntil(() -> ShadowToast.showedToast("安装包校验失败，无法更新！"));
        // Every recorded activity start is drained; the success path hands the file to the
        // installer with ACTION_VIEW, so none may use it.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_VIEW, i.getAction()); // no installer
        }
    }

    @Test
    public void backFromTheFlowScreenOpensTheApplicationsTabItAsksFor() throws Exception {
        started(login("admin", "123456"));
        // the app reaches the flow screen only by the back keys of the flow lists: started directly
        WorkFlowActivity flow = (WorkFlowActivity) start(new Intent(RuntimeEnvironment.getApplication(), WorkFlowActivity.class));
        // The flow screen's back key is the left button of its top bar.
        topBar(flow, R.id.topbar_workflow).getLeftBtn().performClick();
        // waitFor waits until the flow screen starts the main screen and returns that activity.
        MainXdbActivity main = waitFor(flow, MainXdbActivity.class);
        // Messages is the default tab, so a checked applications button shows that the tab comes
        // from the flow screen's request.
        assertTrue(((RadioButton) main.findViewById(R.id.applicationBtn)).isChecked());
        waitTab(main, ApplicationFragment.class);
    }
}
