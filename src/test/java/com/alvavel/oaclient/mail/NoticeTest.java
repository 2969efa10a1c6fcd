/*
 * Exercises the notice module (menu id 1) the same way: the list screen with paging, search and
 * delete, the detail web page, and the new and edit form, plus the notice page opened from the
 * main screen's add window. Server state is checked with call, and the web pages are fetched and
 * posted with get and post as a browser would. Small helpers locate the list, wait for a row
 * count, read titles and pick dates in the form's date dialogs.
 */
package com.alvavel.oaclient.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.module.LinkWebviewActivity;
import com.alvavel.oaclient.activity.notice.NewNoticeActivity;
import com.alvavel.oaclient.activity.notice.NoticeDetailActivity;
import com.alvavel.oaclient.activity.notice.NoticeListActivity;
import com.alvavel.oaclient.bean.Notice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Notices: list, detail page, new and edit (menu id 1). */
public class NoticeTest extends AppTestBase {

    /**
     * Casts each adapter item to Notice and collects titles in adapter order, which callers read
     * with get(0).
     */
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(list).getCount(); i++) {
            out.add(((Notice) rows(list).getItem(i)).getTitle());
        }
        return out;
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.notice_mylist);
    }

    /**
     * Checks the adapter first, since the list has none before its first load.
     */
    static void waitForRows(Activity a, int n) {
        idleUntil(() -> list(a).getAdapter() != null && rows(list(a)).getCount() == n);
    }

    /** The top bar's add button. */
    static Button add(Activity a) {
        return topBar(a, R.id.topbar_notice_list).getRightBtn();
    }

    @Test
    public void noticeListPagesByTenLoadsMoreSearchesAndDeletes() throws Exception {
        NoticeListActivity notices = (NoticeListActivity) openModule("admin", 1);
        // Ten rows on the first page; an admin sees the add button.
        waitForRows(notices, 10);
        assertEquals(View.VISIBLE, add(notices).getVisibility());
        notices.onLoadMore();
        advance(2000);
        // A load more through onLoadMore and its two-second delay adds one notice, eleven in all.
        waitForRows(notices, 11);

        ((EditText) notices.findViewById(R.id.edit_input)).setText("禁烟");
        notices.findViewById(R.id.btn_commit).performClick();
        waitForRows(notices, 1);
        assertEquals("办公区域禁烟的通知", titles(list(notices)).get(0));

        longPressRow(list(notices), 0);
        chooseItem("删除");
        confirm();
        idleUntil(() -> rows(list(notices)).getCount() == 0);
        assertEquals(View.VISIBLE, notices.findViewById(R.id.notice_nodate_linear).getVisibility());
        // After one delete the server lists 10 notices; a page size of 20 covers them all.
        assertEquals(10, call("admin", Constant.NOTICE_LIST, "pagenum", "1", "pagesize", "20").getInt("total"));
    }

    @Test
    public void colleagueWhoMayNotPublishSeesNoAddButtonAndCannotDelete() throws Exception {
        NoticeListActivity notices = (NoticeListActivity) openModule("zhangsan", 1);
        waitForRows(notices, 10);
        // This account may not publish: the add button is invisible, and the delete attempt only
        // toasts, leaving all ten rows.
        assertEquals(View.INVISIBLE, add(notices).getVisibility());
        longPressRow(list(notices), 0);
        chooseItem("删除");
        confirm();
        idleUntil(() -> "您没有删除通知的权限".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, rows(list(notices)).getCount());
    }

    @Test
    public void noticeDetailLoadsThePageWithTheSessionKeyWhichMarksItRead() throws Exception {
        NoticeListActivity notices = (NoticeListActivity) openModule("admin", 1);
        waitForRows(notices, 10);
        long id = ((Notice) rows(list(notices)).getItem(0)).getId();
        tapRow(list(notices), 0);
        NoticeDetailActivity detail = (NoticeDetailActivity) next(notices);
        // The detail screen loads its page with the notice id and the session key in the URL.
        String url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/public/android/notice_detail.jsp?id=" + id + "&skey="));
        // Fetching the page counts this reader, so it shows read by one person, along with the
        // title and attachment name.
        String page = get(url); // what the WebView fetches
        assertTrue(page, page.contains("办公网络升级公告") && page.contains("升级说明.txt") && page.contains("已读 1 人"));
        pressBack(detail);
        assertTrue(next(detail) instanceof NoticeListActivity);
    }

    /**
     * Clicks the field, sets the latest date dialog and confirms it; month is zero-based, so 8
     * shows as 9, unpadded; advance(0) runs the posted work that fills the field.
     */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
    }

    @Test
    public void newNoticeNeedsTitleAndContentAndThenShowsFirstInTheList() throws Exception {
        NoticeListActivity notices = (NoticeListActivity) openModule("admin", 1);
        waitForRows(notices, 10);
        add(notices).performClick();
        NewNoticeActivity write = (NewNoticeActivity) next(notices);
        write.findViewById(R.id.bt_newnotice_send).performClick();
        // Validation checks title before content; each failing send only toasts.
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.et_newnotice_title)).setText("中秋节放假通知");
        write.findViewById(R.id.bt_newnotice_send).performClick();
        assertEquals("正文不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.et_newnotice_content)).setText("中秋节放假一天。");
        pickDate(write.findViewById(R.id.et_newnotice_begindate), 2024, 8, 10);
        pickDate(write.findViewById(R.id.et_newnotice_enddate), 2024, 8, 20);
        assertEquals("2024-9-10", text(write, R.id.et_newnotice_begindate));
        ((CheckBox) write.findViewById(R.id.cb_reply)).setChecked(true);
        assertEquals(View.VISIBLE, write.findViewById(R.id.forced_reply_linear).getVisibility());
        File f = new File(write.getFilesDir(), "值班表.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("值班表".getBytes("UTF-8"));
        }
        write.findViewById(R.id.ib_newnotice_attachment).performClick();
        // The attachment request is answered in place of the file browser: result 0 with a
        // filepath extra.
        shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivityForResult().intent, 0,
                new Intent().putExtra("filepath", f.getPath()));
        write.findViewById(R.id.bt_newnotice_send).performClick();

        // A successful send goes back to a new list screen, with the new notice first.
        NoticeListActivity after = waitFor(write, NoticeListActivity.class);
        waitForRows(after, 10);
        assertEquals("中秋节放假通知", titles(list(after)).get(0));
        long id = ((Notice) rows(list(after)).getItem(0)).getId();
        JSONObject detail = call("admin", Constant.NOTICE_DETAIL, "id", String.valueOf(id));
        // The chosen end date is stored as the notice's expiry date, in the same unpadded form.
        assertEquals("2024-9-20", detail.getString("expirydate"));
        assertEquals("值班表.txt", detail.getJSONArray("files").getJSONObject(0).getString("name"));
    }

    @Test
    public void plusWindowNoticePagePostsANoticeThatIsListed() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        LinkWebviewActivity page = (LinkWebviewActivity) tapAddItem(main, 1); // 发公告
        String url = shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl();
        // The add window's notice page is a web page loaded with the session key in the URL.
        assertEquals(server.baseUrl() + "/weixin/notice/notice_add.jsp?skey=" + skey(), url);
        String html = get(url); // what the WebView fetches
        // The page must hold a POST form with title and content fields; its action is captured for
        // the post.
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">").matcher(html);
        assertTrue(html, form.find() && html.contains("name=\"title\"") && html.contains("name=\"content\""));

        // the browser posts the form: the hidden session key, a title and a body
        String action = new URL(new URL(url), form.group(1)).toString().substring(server.baseUrl().length());
        assertEquals(0, post(action, "skey", skey(), "title", "元旦放假通知", "content", "元旦放假三天。").getInt("res"));
        NoticeListActivity notices = (NoticeListActivity) tapModule(main, 1); // 通知公告
        waitForRows(notices, 10);
        assertEquals("元旦放假通知", titles(list(notices)).get(0));
    }

    @Test
    public void editingLoadsTheNoticeWithItsFilesAndSavesTheChanges() throws Exception {
        NoticeListActivity notices = (NoticeListActivity) openModule("admin", 1);
        waitForRows(notices, 10);
        longPressRow(list(notices), 0);
        chooseItem("修改");
        NewNoticeActivity edit = (NewNoticeActivity) next(notices);
        // Edit loads the stored notice into the form; the begin date is shown unpadded.
        idleUntil(() -> text(edit, R.id.et_newnotice_title).equals("办公网络升级公告"));
        assertEquals("2024-4-11", text(edit, R.id.et_newnotice_begindate));
        ListView files = edit.findViewById(R.id.lv_transend_list);
        // Waits for a laid-out child too, since getChildAt below needs a real row view.
        idleUntil(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1 && files.getChildCount() == 1);
        // the stored file downloads through the DownloadManager with the session key (SD card in)
        mountStorage();
        files.getChildAt(0).findViewById(R.id.operateBtn).performClick();
        advance(0);
        DownloadManager dm = (DownloadManager) edit.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        ShadowDownloadManager.ShadowRequest asked = Shadow.extract(request);
        // Exactly one download request goes to the upfile path with the session key at the end of
        // the URL.
        assertTrue(asked.getUri().toString(), asked.getUri().toString().startsWith(server.baseUrl() + "/upfile/")
                && asked.getUri().toString().endsWith("&skey=" + MethodUtil.readSkey(edit)));
        // saved where the screen looks for it afterwards (the app's files on the SD card)
        assertTrue(asked.getDestination().getPath(), asked.getDestination().getPath().startsWith(
                edit.getExternalFilesDir(null).getPath() + "/139cloudoa/download/"));

        ((EditText) edit.findViewById(R.id.et_newnotice_title)).setText("办公网络升级公告（改期）");
        edit.findViewById(R.id.bt_newnotice_send).performClick();
        NoticeListActivity after = waitFor(edit, NoticeListActivity.class);
        waitForRows(after, 10);
        // Saving sends the changed title and returns to a list with that notice first; its file is
        // kept on the server.
        assertEquals("办公网络升级公告（改期）", titles(list(after)).get(0));
        long id = ((Notice) rows(list(after)).getItem(0)).getId();
        assertEquals("升级说明.txt", call("admin", Constant.NOTICE_DETAIL, "id", String.valueOf(id))
                .getJSONArray("files").getJSONObject(0).getString("name"));
    }
}
