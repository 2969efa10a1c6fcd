/*
 * Drives the documents module, the file picker and the open screen through their screens against
 * the test server. One test browses the folder tree up and down and searches below the folder
 * shown. Another reads a document, downloads and opens its attachment, and adds a comment. The
 * third adds a document with a camera photo and a file picked from external storage. Rows are
 * compared as the texts they show joined by "|", so folders appear as a bare name and documents
 * carry further fields after their title.
 */
package com.alvavel.oaclient.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.file.AddFileCaseActivity;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.file.FileCaseActivity;
import com.alvavel.oaclient.activity.file.FileCaseCommentListActivity;
import com.alvavel.oaclient.activity.file.FileCaseDetailActivity;
import com.alvavel.oaclient.activity.file.FileOpenActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Documents (menu id 10), the file picker and opening a downloaded file. */
public class FileCaseTest extends FilesTestBase {

    @Test
    public void browsesFoldersFirstClimbsBackAndSearches() throws Exception {
        FileCaseActivity files = (FileCaseActivity) openModule("admin", 10);
        ListView list = files.findViewById(R.id.filecase_mylist);
        // The root holds two folders, listed first as bare names, then two documents whose rows
        // carry more fields after "|".
        idleUntil(() -> rows(list).getCount() == 4);
        assertEquals("规章制度", row(list, 0));
        assertEquals("技术文档", row(list, 1));
        assertTrue(row(list, 2).startsWith("年度计划|"));
        assertTrue(row(list, 3).startsWith("公司简介|"));

        // Entering a folder replaces the list's rows and sets the top bar title to the folder's
        // name.
        tapRow(list, 0);
        idleUntil(() -> rows(list).getCount() == 3);
        assertEquals("规章制度", title(files, R.id.topbar_filecaselist));
        assertEquals("人事制度", row(list, 0));
        tapRow(list, 0);
        // Two levels down, the only row is the one document of the nested folder.
        idleUntil(() -> rows(list).getCount() == 1 && row(list, 0).startsWith("招聘流程"));

        // The top bar's left button climbs one level; the system back press then climbs the last
        // one, to the root titled "文件柜".
        topBar(files, R.id.topbar_filecaselist).getLeftBtn().performClick();
        idleUntil(() -> rows(list).getCount() == 3);
        assertEquals("规章制度", title(files, R.id.topbar_filecaselist));
        pressBack(files);
        idleUntil(() -> rows(list).getCount() == 4);
        assertEquals("文件柜", title(files, R.id.topbar_filecaselist));

        // a search looks through every folder below the one shown
        ((EditText) files.findViewById(R.id.edit_input)).setText("报销");
        // The search starts at the root and finds one document that lies below it, not among the
        // root's own rows.
        files.findViewById(R.id.btn_commit).performClick();
        idleUntil(() -> rows(list).getCount() == 1 && row(list, 0).startsWith("报销制度"));
    }

    @Test
    public void readsADocumentDownloadsItsAttachmentAndComments() throws Exception {
        FileCaseActivity files = (FileCaseActivity) openModule("admin", 10);
        ListView list = files.findViewById(R.id.filecase_mylist);
        idleUntil(() -> rows(list).getCount() == 4);
        // Row 3 is the document "公司简介", the last of the four root rows.
        tapRow(list, 3);
        FileCaseDetailActivity detail = (FileCaseDetailActivity) next(files);
        ListView comments = detail.findViewById(R.id.comment_list);
        // The comment list's adapter is checked for null first, since it may not be set before the
        // detail has loaded.
        idleUntil(() -> rows(comments) != null && rows(comments).getCount() == 1);
        assertEquals("公司简介", ((android.widget.TextView) detail.findViewById(R.id.title)).getText().toString());
        // The body is a server page loaded in the web view with a session key and the document's
        // id; "\w+" accepts any key.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.content_wv)).getLastLoadedUrl()
                .matches(".*/public/android/doc_show\\.jsp\\?skey=\\w+&id=1"));
        // A comment row reads author, time and text.
        assertEquals("张三|2024-01-06 10:00:00|写得很清楚", row(comments, 0));

        // the attachment downloads, then the open dialog opens it by its suffix
        ListView attach = detail.findViewById(R.id.attach);
        assertTrue(row(attach, 0).startsWith("intro.txt|"));
        // Drawing the row a second time with the first view passed back in checks that binding a
        // reused view keeps the button with id 1000 working.
        View item = rows(attach).getView(0, null, attach);
        // the list binds a reused row again; its buttons still work
        item = rows(attach).getView(0, item, attach);
        item.findViewById(1000).performClick();
        FileOpenActivity open = waitFor(detail, FileOpenActivity.class);
        String path = open.getIntent().getStringExtra("fileName");
        // The file named by the open screen holds the attachment's full text, so the download
        // finished before the screen opened.
        assertEquals("公司简介全文", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // Confirming the open dialog starts a view intent whose MIME type "text/plain" follows
        // from the file's .txt suffix.
        open.findViewById(R.id.okbtn).performClick();
        Intent view = shadowOf(open).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        // an empty comment is refused and the dialog stays; a written one is listed
        topBar(detail, R.id.topbar_filecaseComment).getRightBtn().performClick();
        // The comment dialog is the latest dialog shown; confirming it while empty gives a toast
        // and leaves it open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.comment)).setText("已阅");
        dialog.findViewById(R.id.positiveButton).performClick();
        idleUntil(() -> rows(comments).getCount() == 2);
        // The new comment is listed first, under the logged-in user's display name.
        assertTrue(row(comments, 0).startsWith("管理员|") && row(comments, 0).endsWith("|已阅"));

        // The full comment list opens on its own screen and shows both comments.
        detail.findViewById(R.id.btn_comment_more).performClick();
        FileCaseCommentListActivity all = (FileCaseCommentListActivity) next(detail);
        ListView allList = all.findViewById(R.id.filecase_comment_list);
        idleUntil(() -> rows(allList) != null && rows(allList).getCount() == 2);
    }

    @Test
    public void addsADocumentWithAPhotoAndAPickedFileInTheCurrentFolder() throws Exception {
        // External storage is mounted before the picked file is written there.
        mountStorage();
        File picked = new File(Environment.getExternalStorageDirectory(), "docs/plan.txt");
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("本周计划".getBytes(StandardCharsets.UTF_8));
        }
        FileCaseActivity files = (FileCaseActivity) openModule("admin", 10);
        ListView list = files.findViewById(R.id.filecase_mylist);
        idleUntil(() -> rows(list).getCount() == 4);
        // Row 1 is the folder "技术文档"; the new document must be added inside it, the folder shown.
        tapRow(list, 1);
        idleUntil(() -> rows(list).getCount() == 1);
        topBar(files, R.id.topbar_filecaselist).getRightBtn().performClick();
        AddFileCaseActivity add = (AddFileCaseActivity) next(files);
        ((EditText) add.findViewById(R.id.filecase_title)).setText("部署手册");
        ((EditText) add.findViewById(R.id.filecase_content)).setText("按步骤部署。");

        // The camera is answered with an 8 by 8 bitmap in the "data" extra, which becomes the
        // first attachment, named with a .jpg suffix.
        add.findViewById(R.id.capture).performClick();
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        // the picker starts at the storage root, folders first; a file is returned with result code 0
        add.findViewById(R.id.attachment).performClick();
        // The picker activity is started from the very intent the form sent, then answered back to
        // the form with that intent.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        FileBrowserListActivity browser = (FileBrowserListActivity) start(pick);
        ListView entries = browser.findViewById(R.id.list);
        int docs = shown(entries).indexOf("docs");
        assertTrue(docs >= 0);
        tapRow(entries, docs);
        // Tapping a folder enters it, and the path label shows the folder's full path.
        assertEquals(picked.getParent(), ((android.widget.TextView) browser.findViewById(R.id.file_path)).getText().toString());
        tapRow(entries, shown(entries).indexOf("plan.txt"));
        // Code 0 is the value of Activity.RESULT_CANCELED, yet the path comes back in "filepath"
        // and the form still lists the file.
        assertEquals(0, shadowOf(browser).getResultCode());
        assertEquals(picked.getPath(), shadowOf(browser).getResultIntent().getStringExtra("filepath"));
        answer(add, pick, browser);
        ListView attachments = add.findViewById(R.id.list);
        // The photo comes first and the picked file second, listed by its bare name.
        assertEquals(2, rows(attachments).getCount());
        assertTrue(row(attachments, 0).endsWith(".jpg"));
        assertEquals("plan.txt", row(attachments, 1));

        // Saving returns to the document list of the same folder, which now holds two rows with
        // the new document first.
        add.findViewById(R.id.addBtn).performClick();
        FileCaseActivity back = waitFor(add, FileCaseActivity.class);
        ListView inFolder = back.findViewById(R.id.filecase_mylist);
        idleUntil(() -> rows(inFolder).getCount() == 2);
        assertTrue(row(inFolder, 0).startsWith("部署手册|"));
        tapRow(inFolder, 0);
        FileCaseDetailActivity detail = (FileCaseDetailActivity) next(back);
        ListView attach = detail.findViewById(R.id.attach);
        idleUntil(() -> rows(attach) != null && rows(attach).getCount() == 2);
        // The detail of the new document shows the comment button in its top bar.
        assertEquals(View.VISIBLE, topBar(detail, R.id.topbar_filecaseComment).getRightBtn().getVisibility());
    }
}
