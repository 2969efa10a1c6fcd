/*
 * Tests the attachment screens of a form record: listing, downloading through the system
 * DownloadManager, opening and deleting. Robolectric's DownloadManager only queues requests, so
 * halfway() and finish() play the download service. They take the last queued request and set its
 * size, progress and status. The app is told through a change notification on DownloadManagerPro's
 * content URI or through the ACTION_DOWNLOAD_COMPLETE broadcast. finish() also fetches the
 * request's URL from the test server and writes the bytes to the request's destination, which the
 * tests then read back.
 */
package com.alvavel.oaclient.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.DownloadManagerPro;
import com.alvavel.bpa.commonutils.others.FileUtils;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.visual.CommonAttachActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;
import com.alvavel.oaclient.bean.visual.Attachment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import officeserver.FormApi;
import officeserver.Store;

/** Job 4: a record's attachments: list, download through DownloadManager, open, delete. */
public class FormAttachTest extends FormsTestBase {

    @Before
    public void sdCard() {
        mountStorage();
        // FileUtils keeps its SD-card helper (and the files dir it took) in a static field: each
        // test runs a new application with a files dir of its own
        ReflectionHelpers.setStaticField(FileUtils.class, "sdCardFileUtil", null);
    }

    /** The last request queued with DownloadManager. */
    static ShadowDownloadManager.ShadowRequest lastRequest(Activity a) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        idleUntil(() -> dm.getRequestCount() > 0);   // the tap reaches the screen through its handler
        // The id comes from the shadow's static queueCounter, taken here as the id of the most
        // recently enqueued request. With requests 1 and 2 queued, request 2 is returned.
        long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        // Shadow.extract turns the real Request into its shadow, whose size, progress and status
        // the helpers below can set.
        return Shadow.extract(dm.getRequest(id));
    }

    /** Plays the system's download service: reports half of the file received, as the download runs. */
    static void halfway(Activity a) {
        ShadowDownloadManager.ShadowRequest req = lastRequest(a);
        // A total of 10 bytes with 5 received is 5/10, which the row must show as "50%".
        req.setTotalSize(10);
        req.setBytesSoFar(5);
        req.setStatus(DownloadManager.STATUS_RUNNING);
        // Notifies observers of DownloadManagerPro's content URI, so a screen watching it reads
        // the request's new progress.
        a.getContentResolver().notifyChange(DownloadManagerPro.CONTENT_URI, null);
    }

    /** Plays the system's download service: fetches the file to its destination and reports it done. */
    static File finish(Activity a) throws Exception {
        ShadowDownloadManager.ShadowRequest req = lastRequest(a);
        byte[] body;
        // Downloads the request's URL from the test server over plain URL streaming, as the real
        // service would.
        try (InputStream in = new URL(req.getUri().toString()).openStream()) {
            body = in.readAllBytes();
        }
        File dest = new File(req.getDestination().getPath());
        // The destination folder may not exist yet, and Files.write throws if the parent directory
        // is missing.
        dest.getParentFile().mkdirs();
        Files.write(dest.toPath(), body);
        // Setting both sizes to the body length makes the progress read as complete, for example
        // 24 of 24 bytes.
        req.setTotalSize(body.length);
        req.setBytesSoFar(body.length);
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the request's id under EXTRA_DOWNLOAD_ID, so a receiver can match
        // it to its own request.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, req.getId()));
        return dest;
    }

    /** The first attachment row as the list shows it now (after its pull-to-refresh header). */
    static View shownRow(ListView list) {
        // getChildAt counts the laid-out child views, so index 0 is the header and index 1 is the
        // first row on screen, not an adapter position.
        return list.getChildAt(1);
    }

    /** Long-presses a row and picks an entry of the context menu that comes up. */
    static void contextMenu(View row, String entry) {
        row.performLongClick();
        // The long press must bring up an AlertDialog, otherwise the cast fails.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each list entry is a MenuItem whose title is a CharSequence, so it is turned into a
            // String before the comparison.
            if (entry.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                // Clicks the matching entry, with the index passed as both position and id and no
                // view.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    @Test
    public void customerAttachmentDownloadsOpensAndIsDeleted() throws Exception {
        MainXdbActivity main = login("lisi", "123456");
        // what the customer detail screen's "more > attachments" opens
        Intent open = new Intent(main, VisualAttachActivity.class)
                .putExtra("id", 41L).putExtra("id_name", "cusId").putExtra("formCode", "sales_customer");
        VisualAttachActivity screen = (VisualAttachActivity) start(open);
        ListView list = screen.findViewById(R.id.visual_attachs);
        // Waits until the list has an adapter before looking for the row, since the rows appear
        // only after that.
        idleUntil(() -> list.getAdapter() != null);
        View row = listRow(list, R.id.filelist_item_filename, "报价单.txt");

        // The row's button starts the download, and lastRequest() then waits until the request is
        // queued.
        row.findViewById(R.id.operateBtn).performClick();
        halfway(screen);
        idleUntil(() -> shownRow(list).findViewById(R.id.received_progressBar_layout).getVisibility() == View.VISIBLE);
        assertEquals("50%", ((TextView) shownRow(list).findViewById(R.id.download_precent)).getText().toString());
        File got = finish(screen);
        // Once the download is done, the progress layout must be hidden again and the button must
        // stop being clickable.
        idleUntil(() -> shownRow(list).findViewById(R.id.received_progressBar_layout).getVisibility() == View.GONE);
        // downloaded: the row's button no longer offers the download
        idleUntil(() -> !shownRow(list).findViewById(R.id.operateBtn).isClickable());
        // The file on disk must hold exactly the text the server stores for record 41's
        // attachment.
        assertEquals("宏达贸易报价：办公软件 20 套。", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

        contextMenu(listRow(list, R.id.filelist_item_filename, "报价单.txt"), "查看");
        // "查看" must start an ACTION_VIEW intent whose data path is the file finish() wrote.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(got.getPath(), view.getData().getPath());

        contextMenu(listRow(list, R.id.filelist_item_filename, "报价单.txt"), "删除");
        // The deletion is checked on the server's record for customer 41, and the toast is checked
        // after it.
        confirm();
        FormApi.Record customer = forms().get("sales_customer", 41);
        // The deletion completes later, so the test polls until the record's file list is empty.
        idleUntil(() -> customer.files.isEmpty());
        idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void workLogAttachmentsDownloadAndTheBackButtonReturnsTheEditedList() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        // Puts a file into the server's store so the first attachment carries a real id that can
        // be downloaded.
        Store.Blob stored = server.store().putFile("周报.txt", "text/plain", "本周完成迁移".getBytes(StandardCharsets.UTF_8));
        ArrayList<Attachment> attachs = new ArrayList<>();
        attachs.add(new Attachment((int) stored.id, stored.name, ""));
        attachs.add(new Attachment(0, "现场照片.jpg", ""));   // picked on the phone, not uploaded yet
        // what the work-log editor's attachment count opens
        Intent open = new Intent(main, CommonAttachActivity.class);
        Bundle b = new Bundle();
        // The list is passed as Serializable; ArrayList implements it, so the cast holds.
        b.putSerializable("intent_attachs_key", (Serializable) attachs);
        b.putInt("opType", 8887);
        open.putExtras(b);
        CommonAttachActivity screen = (CommonAttachActivity) start(open);
        ListView list = screen.findViewById(R.id.visual_attachs);

        listRow(list, R.id.filelist_item_filename, "周报.txt").findViewById(R.id.operateBtn).performClick();
        // A stored attachment on this screen downloads from common_getfile.jsp under /oa.
        assertEquals("/oa/public/visual/common_getfile.jsp", lastRequest(screen).getUri().getPath());
        File got = finish(screen);
        assertEquals("本周完成迁移", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

        // The delete icon removes the row of the file that was never uploaded; the test checks no
        // server call for it.
        listRow(list, R.id.filelist_item_filename, "现场照片.jpg").findViewById(R.id.file_del_iv).performClick();
        topBar(screen, R.id.attach_topbar).getLeftBtn().performClick();
        assertTrue(screen.isFinishing());
        // The left button finishes with RESULT_OK and returns the edited list under the same key
        // it came in with. One entry is left: the stored file.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        @SuppressWarnings("unchecked")
        List<Attachment> back = (List<Attachment>) shadowOf(screen).getResultIntent().getSerializableExtra("intent_attachs_key");
        assertEquals(1, back.size());
        assertEquals("周报.txt", back.get(0).getName());
    }
}
