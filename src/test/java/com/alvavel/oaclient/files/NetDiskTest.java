/*
 * Walks the net disk module through one long scenario against the test server. It browses into a
 * folder and uploads a file picked from external storage. It then downloads the file and opens it,
 * views the local copy and deletes the file. Finally it leaves and enters the folder again to
 * confirm the server no longer lists the file. The list is read through its shown row texts joined
 * by "|".
 */
package com.alvavel.oaclient.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.activity.netdisk.NetDiskListActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The net disk (menu id 8): folders, upload, download and open, delete. */
public class NetDiskTest extends FilesTestBase {

    @Test
    public void browsesUploadsDownloadsAndDeletes() throws Exception {
        // The four CJK characters take 3 bytes each in UTF-8, so the file is 12 bytes, the "12B"
        // the uploaded row must show.
        File picked = new File(Environment.getExternalStorageDirectory(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("季度报告".getBytes(StandardCharsets.UTF_8));
        }
        NetDiskListActivity disk = (NetDiskListActivity) openModule("admin", 8);
        TopBar bar = disk.findViewById(R.id.topbar_netdisk_list);
        ListView list = disk.findViewById(R.id.netdisk_mylist);
        // The root lists two folders first, then a file row with name, size and further fields.
        idleUntil(() -> rows(list).getCount() == 3);
        assertEquals(Arrays.asList("我的文档", "照片"), shown(list).subList(0, 2));
        assertTrue(row(list, 2).startsWith("readme.txt|18B|"));

        tapRow(list, 0);
        idleUntil(() -> rows(list).getCount() == 2);
        assertEquals("我的文档", bar.getTitle().getText().toString());
        // Inside "我的文档" the first row is a subfolder, before any files.
        assertEquals("二〇二四", row(list, 0));

        // upload a picked file into the folder shown
        bar.getRightBtn().performClick();
        // The top bar's right button starts the file picker for a result; its answer uploads the
        // file into the folder shown.
        Intent pick = shadowOf(disk).getNextStartedActivityForResult().intent;
        FileBrowserListActivity browser = (FileBrowserListActivity) start(pick);
        ListView entries = browser.findViewById(R.id.list);
        tapRow(entries, shown(entries).indexOf("report.txt"));
        answer(disk, pick, browser);
        // After the upload the folder holds three rows, and the new file sits at row 1 with its
        // 12-byte size.
        idleUntil(() -> rows(list).getCount() == 3 && row(list, 1).startsWith("report.txt|12B|"));

        // a file's menu downloads it, then it opens
        tapRow(list, 1);
        // Tapping a file opens a menu; "下载" downloads it, and the open screen receives the local
        // path holding the uploaded text.
        chooseItem("下载");
        FileOpenActivity open = waitFor(disk, FileOpenActivity.class);
        String path = open.getIntent().getStringExtra("fileName");
        assertEquals("季度报告", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        // with a local copy the menu views it; delete asks first
        tapRow(list, 1);
        // Once the file is on the device, "查看" opens the same local path without a new download.
        chooseItem("查看");
        assertEquals(path, waitFor(disk, FileOpenActivity.class).getIntent().getStringExtra("fileName"));
        tapRow(list, 1);
        // "删除" asks for confirmation before the file leaves the list.
        chooseItem("删除");
        confirm();
        idleUntil(() -> rows(list).getCount() == 2);
        assertFalse(String.join(",", shown(list)).contains("report.txt"));

        // the server no longer has it: back to the top and in again
        bar.getLeftBtn().performClick();
        idleUntil(() -> rows(list).getCount() == 3);
        assertEquals("网络硬盘", bar.getTitle().getText().toString());
        tapRow(list, 0);
        idleUntil(() -> rows(list).getCount() == 2);
        assertFalse(String.join(",", shown(list)).contains("report.txt"));
    }
}
