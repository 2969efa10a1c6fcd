/*
 * Drives the mail and system-message screens of the client under Robolectric against a test
 * server, then checks what the screens show and what the server stored by calling its API
 * directly. Each test opens a module with openModule (6 for mail, 7 for system messages), reaches
 * a box with box, waits with idleUntil until list rows appear, and acts through clicks, long
 * presses, context items and confirm dialogs. The inbox and call helpers read server state back,
 * so every UI action is cross-checked against stored data. chooseReceivers and attach answer the
 * compose screen's result requests in place of the contact chooser and file browser, and
 * openInboxMail combines opening the inbox with tapping a title.
 */
package com.alvavel.oaclient.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.activity.flow.AttWbActivity;
import com.alvavel.oaclient.activity.flow.FlowWebviewActivity;
import com.alvavel.oaclient.activity.message.DraftBoxActivity;
import com.alvavel.oaclient.activity.message.InBoxActivity;
import com.alvavel.oaclient.activity.message.MailActivity;
import com.alvavel.oaclient.activity.message.MailDetailActivity;
import com.alvavel.oaclient.activity.message.MailSysActivity;
import com.alvavel.oaclient.activity.message.NewMailActivity;
import com.alvavel.oaclient.activity.message.OutBoxActivity;
import com.alvavel.oaclient.activity.user.ChooseUserDeptActivity;
import com.alvavel.oaclient.bean.Mail;
import com.alvavel.oaclient.bean.UserSortModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.ArrayList;
import java.util.List;

/** Internal mail and system messages, from the applications tab (menu ids 6 and 7). */
public class MailTest extends AppTestBase {

    /**
     * Casts each adapter item to Mail and collects titles in adapter order; callers rely on that
     * order for get(0) and indexOf, and a non-Mail item would throw ClassCastException.
     */
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(list).getCount(); i++) {
            out.add(((Mail) rows(list).getItem(i)).getTitle());
        }
        return out;
    }

    /**
     * Queries the server as the given account for page 1 with up to 50 entries, bypassing the UI.
     * As the tests use it, type "true" lists system messages and dustbin "true" lists deleted
     * mail; for example, after every loaded mail is deleted, the dustbin call returns 10 and the
     * normal call returns 1.
     */
    static JSONArray inbox(AppTestBase t, String account, String type, String dustbin) throws Exception {
        return t.call(account, Constant.MAIL_LIST_INBOX_DUSBIN, "type", type, "dustbin", dustbin, "pagenum", "1",
                "pagesize", "50").getJSONObject("result").getJSONArray("messages");
    }

    /**
     * Clicks a menu row and returns whatever next yields for the menu, which callers cast to the
     * expected box; the same menu can open several boxes one after another.
     */
    private Activity box(Activity menu, int rel) throws Exception {
        menu.findViewById(rel).performClick();
        return next(menu);
    }

    @Test
    public void mailboxMenuOpensEachBoxAndBackReturnsToMain() throws Exception {
        // The inbox is told where it came from by the "from" extra, and the dustbin reuses the
        // inbox layout (topbar_inbox) with only its title changed; back from the menu must finish
        // it and bring up the main screen.
        Activity mail = openModule("admin", 6);
        assertTrue(mail instanceof MailActivity);
        Intent in = box(mail, R.id.inbox_rel).getIntent();
        assertEquals("inbox", in.getStringExtra("from"));
        Activity dustbin = box(mail, R.id.dustbin_rel);
        assertEquals(mail.getString(R.string.dustbin), topBar(dustbin, R.id.topbar_inbox).title.getText());
        assertTrue(box(mail, R.id.outbox_rel) instanceof OutBoxActivity);
        assertTrue(box(mail, R.id.draftbox_rel) instanceof DraftBoxActivity);
        assertTrue(box(mail, R.id.newmail_rel) instanceof NewMailActivity);
        pressBack(mail);
        assertTrue(next(mail) instanceof MainXdbActivity);
        assertTrue(mail.isFinishing());
    }

    @Test
    public void inboxPagesByTenLoadsMoreAndSearchesFromTheFirstPage() throws Exception {
        InBoxActivity inbox = (InBoxActivity) box(openModule("admin", 6), R.id.inbox_rel);
        ListView list = inbox.findViewById(R.id.lv_inbox_list);
        // The first page holds ten rows; onLoadMore is called directly and advance(2000) runs the
        // delayed work, after which one more mail makes 11.
        idleUntil(() -> rows(list).getCount() == 10);
        inbox.onLoadMore();
        advance(2000);
        idleUntil(() -> rows(list).getCount() == 11);

        // after a second page, a search by sender lists only that sender's mails, from page 1
        ((Spinner) inbox.findViewById(R.id.spinner)).setSelection(2);
        advance(0);
        ((EditText) inbox.findViewById(R.id.edit_input)).setText("李四");
        inbox.findViewById(R.id.btn_commit).performClick();
        // Five rows rather than eleven plus matches shows that a search replaces the list and
        // restarts at page 1 instead of appending to the loaded pages.
        idleUntil(() -> rows(list).getCount() == 5);
        assertTrue(titles(list).contains("季度销售数据"));
        assertFalse(titles(list).contains("周例会通知"));
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheInboxStillLoads() throws Exception {
        Activity menu = openModule("admin", 6);
        // Every session is invalidated after login, so the inbox request can only fill ten rows if
        // the client renews its session on its own.
        server.store().expireAll();
        InBoxActivity inbox = (InBoxActivity) box(menu, R.id.inbox_rel);
        ListView list = inbox.findViewById(R.id.lv_inbox_list);
        idleUntil(() -> rows(list).getCount() == 10);
    }

    @Test
    public void anExpiredSessionThatCannotBeRenewedIsNotAskedForAgainAndAgain() throws Exception {
        Activity menu = openModule("admin", 6);
        // The stored password no longer matches, so renewal cannot succeed; the route then answers
        // every inbox request with res -2 and counts them.
        server.store().user("admin").password = "changed elsewhere";
        server.store().expireAll();
        AtomicInteger asked = new AtomicInteger();
        server.route(Constant.MAIL_LIST_INBOX_DUSBIN, req -> {
            asked.incrementAndGet();
            return Map.of("res", -2, "msg", "session expired");
        });
        box(menu, R.id.inbox_rel);
        idleUntil(() -> asked.get() > 0);
        // Idles a further second of wall-clock time after the first request; a count of exactly 1
        // means the client gave up instead of retrying in a loop.
        long settled = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(1, asked.get());
    }

    @Test
    public void deletedMailsGoToTheDustbinWhereTheyAreRestoredOrRemoved() throws Exception {
        Activity menu = openModule("admin", 6);
        InBoxActivity inbox = (InBoxActivity) box(menu, R.id.inbox_rel);
        ListView list = inbox.findViewById(R.id.lv_inbox_list);
        idleUntil(() -> rows(list).getCount() == 10);
        // A single delete from the context menu: 10 rows become 9.
        longPressRow(list, 0);
        chooseItem("删除");
        confirm();
        idleUntil(() -> rows(list).getCount() == 9);
        // batch: select all, delete
        TopBar bar = inbox.findViewById(R.id.topbar_inbox);
        // The top bar's right button enters batch mode; select all plus delete empties the nine
        // remaining rows.
        bar.getRightBtn().performClick();
        inbox.findViewById(R.id.select_all).performClick();
        inbox.findViewById(R.id.delete_batch).performClick();
        confirm();
        idleUntil(() -> rows(list).getCount() == 0);
        // Ten mails sit in the dustbin; the one left in the inbox is the eleventh, never loaded
        // onto the first page and so never selected.
        assertEquals(10, inbox(this, "admin", "false", "true").length());
        assertEquals(1, inbox(this, "admin", "false", "false").length());

        InBoxActivity dustbin = (InBoxActivity) box(menu, R.id.dustbin_rel);
        ListView bin = dustbin.findViewById(R.id.lv_inbox_list);
        idleUntil(() -> rows(bin).getCount() == 10);
        // The title is kept so the restored mail can be found in the inbox afterwards.
        String restored = titles(bin).get(0);
        longPressRow(bin, 0);
        chooseItem("恢复");
        confirm();
        idleUntil(() -> rows(bin).getCount() == 9);
        longPressRow(bin, 0);
        // In the dustbin the same menu item removes for good: the bin drops to 8 and the inbox
        // gets nothing back from it.
        chooseItem("删除"); // for ever
        confirm();
        idleUntil(() -> rows(bin).getCount() == 8);
        assertEquals(8, inbox(this, "admin", "false", "true").length());
        JSONArray left = inbox(this, "admin", "false", "false");
        assertEquals(2, left.length());
        // The inbox now holds 2 mails, the restored one first.
        assertEquals(restored, left.getJSONObject(0).getString("title"));
    }

    @Test
    public void systemMessageWithAFlowMarksItselfReadAndOpensTheFlow() throws Exception {
        Activity sys = openModule("admin", 7);
        assertTrue(sys instanceof MailSysActivity);
        InBoxActivity inbox = (InBoxActivity) box(sys, R.id.inbox_rel);
        ListView list = inbox.findViewById(R.id.lv_inbox_list);
        // The system box holds two messages; the one with a flow is located by title, since row
        // order is not fixed.
        idleUntil(() -> rows(list).getCount() == 2);
        int flowRow = titles(list).indexOf("请假流程待您审批");
        tapRow(list, flowRow);
        FlowWebviewActivity flow = waitFor(inbox, FlowWebviewActivity.class);
        // Tapping a flow message opens the flow screen with flowType 4 and the action id "1".
        assertEquals(4, flow.getIntent().getIntExtra("flowType", 0));
        assertEquals("1", flow.getIntent().getStringExtra("myActionId"));
        JSONArray msgs = inbox(this, "admin", "true", "false");
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            // For each message, haveread must equal whether it carries a flow, so only the tapped
            // flow message became read; the title is the failure message.
            assertEquals(m.getString("title"), m.has("flow"), m.getBoolean("haveread"));
        }
    }

    @Test
    public void outboxListsSentMailsWhoseDetailHasNoForwardAndDeletes() throws Exception {
        OutBoxActivity outbox = (OutBoxActivity) box(openModule("admin", 6), R.id.outbox_rel);
        ListView list = outbox.findViewById(R.id.lv_outbox_list);
        // The outbox starts with one sent mail; a title matching nothing must show the no-data
        // view rather than an empty list.
        idleUntil(() -> rows(list).getCount() == 1);
        ((EditText) outbox.findViewById(R.id.edit_input)).setText("没有这个标题");
        outbox.findViewById(R.id.btn_commit).performClick();
        idleUntil(() -> outbox.findViewById(R.id.outbox_nodate_linear).getVisibility() == View.VISIBLE);
        ((EditText) outbox.findViewById(R.id.edit_input)).setText("周例会");
        outbox.findViewById(R.id.btn_commit).performClick();
        idleUntil(() -> rows(list).getCount() == 1);

        tapRow(list, 0);
        MailDetailActivity detail = (MailDetailActivity) next(outbox);
        // The detail title carries a reply prefix; the top bar's right button (forward elsewhere)
        // is invisible for sent mail.
        idleUntil(() -> text(detail, R.id.tv_maildetail_title).equals("回复：周例会通知"));
        assertEquals("张三", text(detail, R.id.tv_mail_recipient));
        assertEquals(View.INVISIBLE, topBar(detail, R.id.topbar_mail_detail).getRightBtn().getVisibility());

        pressBack(detail);
        // Back yields a fresh outbox instance, so its list must be looked up again before the
        // delete.
        OutBoxActivity again = (OutBoxActivity) next(detail);
        ListView list2 = again.findViewById(R.id.lv_outbox_list);
        idleUntil(() -> rows(list2).getCount() == 1);
        longPressRow(list2, 0);
        chooseItem("删除");
        confirm();
        idleUntil(() -> rows(list2).getCount() == 0);
        // The server's outbox total drops to 0 after the single delete.
        assertEquals(0, call("admin", Constant.MAIL_OUTBOX_LIST, "pagenum", "1", "pagesize", "10").getInt("total"));
    }

    @Test
    public void outboxSelectionGivesWayToASearchAndBatchModeEndsWithTheLastMail() throws Exception {
        // Two more mails are sent through the API, giving an outbox of three.
        call("admin", Constant.MAIL_SNED, "title", "周报", "receiver", "zhangsan", "content", "本周工作");
        call("admin", Constant.MAIL_SNED, "title", "月报", "receiver", "lisi", "content", "本月工作");
        OutBoxActivity outbox = (OutBoxActivity) box(openModule("admin", 6), R.id.outbox_rel);
        ListView list = outbox.findViewById(R.id.lv_outbox_list);
        idleUntil(() -> rows(list).getCount() == 3);
        topBar(outbox, R.id.topbar_outbox).getRightBtn().performClick();
        outbox.findViewById(R.id.select_all).performClick();
        // a search in batch mode: the rows found start unselected
        ((EditText) outbox.findViewById(R.id.edit_input)).setText("周例会");
        outbox.findViewById(R.id.btn_commit).performClick();
        idleUntil(() -> rows(list).getCount() == 1);
        outbox.findViewById(R.id.delete_batch).performClick();
        // After a search in batch mode the found row is unchecked, so batch delete refuses with
        // this toast (note the trailing space).
        assertEquals("请选择需要删除的记录！ ", ShadowToast.getTextOfLatestToast());
        rowView(list, 0).findViewById(R.id.cb_mail_checkBox).performClick();
        outbox.findViewById(R.id.delete_batch).performClick();
        confirm();
        idleUntil(() -> rows(list).getCount() == 0);
        // Only the found mail is deleted; the two sent through the API remain on the server.
        assertEquals(2, call("admin", Constant.MAIL_OUTBOX_LIST, "pagenum", "1", "pagesize", "10").getInt("total"));

        // the last mail gone, batch mode is over: a tap on a row found next opens the mail
        ((EditText) outbox.findViewById(R.id.edit_input)).setText("");
        // An empty search lists everything again; since the list emptied, batch mode has ended and
        // a tap opens the detail screen instead of toggling a checkbox.
        outbox.findViewById(R.id.btn_commit).performClick();
        idleUntil(() -> rows(list).getCount() == 2);
        tapRow(list, 0);
        assertTrue(next(outbox) instanceof MailDetailActivity);
    }

    /** Picks colleagues by real name in the chooser NewMail opens, and hands them back. */
    static void chooseReceivers(NewMailActivity compose, String... realNames) throws Exception {
        // Clicking add-contact queues a request for a result; its intent is started here with
        // start, so the chooser runs in place of the real launch.
        compose.findViewById(R.id.ib_newmail_addcontacter).performClick();
        Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        ChooseUserDeptActivity chooser = (ChooseUserDeptActivity) start(request);
        // Waits until the chooser's list has more than three entries, taken as the people having
        // loaded.
        idleUntil(() -> {
            ListView l = chooser.findViewById(android.R.id.list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 3;
        });
        ListView people = chooser.findViewById(android.R.id.list);
        // Every row whose real name matches is clicked, so a name shared by several users selects
        // all of them; getView with a null convert view builds a fresh row to pass as the clicked
        // view.
        for (String name : realNames) {
            for (int i = 0; i < people.getAdapter().getCount(); i++) {
                if (((UserSortModel) people.getAdapter().getItem(i)).getUsers().getRealName().equals(name)) {
                    people.performItemClick(people.getAdapter().getView(i, null, people), i, i);
                }
            }
        }
        topBar(chooser, R.id.choose_user_dept_topbar).getRightBtn().performClick();
        // The chooser's confirm must set result code 1001, and answer hands that result to the
        // compose screen.
        assertEquals(1001, shadowOf(chooser).getResultCode());
        answer(compose, request, chooser);
    }

    /** Attaches a file as FileBrowserListActivity hands one back (result 0, "filepath"). */
    static File attach(Activity compose, String name, String text) throws Exception {
        // Writes the text as UTF-8 into the app's files directory, replacing a file of the same
        // name, then answers the attachment button's pending request with result 0 and the path
        // without starting any browser.
        File f = new File(compose.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        compose.findViewById(R.id.ib_newmail_attachment).performClick();
        Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).receiveResult(request, 0, new Intent().putExtra("filepath", f.getPath()));
        return f;
    }

    @Test
    public void sentMailLandsUnreadInTheReceiversInboxAndTheSendersOutbox() throws Exception {
        NewMailActivity compose = (NewMailActivity) box(openModule("admin", 6), R.id.newmail_rel);
        // Sending with no receiver only toasts; nothing is sent.
        compose.findViewById(R.id.bt_newmail_send).performClick();
        assertEquals("请选择收件人", ShadowToast.getTextOfLatestToast());
        chooseReceivers(compose, "张三", "李四");
        // The receiver field joins names with a comma in an order that differs from the order they
        // were chosen.
        assertEquals("李四,张三", text(compose, R.id.et_newmail_receiver));
        compose.findViewById(R.id.bt_newmail_send).performClick();
        assertEquals("填写主题", ShadowToast.getTextOfLatestToast());

        ((EditText) compose.findViewById(R.id.et_newmail_title)).setText("新版考勤表");
        ((EditText) compose.findViewById(R.id.et_newmail_content)).setText("请查看附件");
        attach(compose, "kaoqin.txt", "考勤表");
        compose.findViewById(R.id.bt_newmail_send).performClick();
        idleUntil(() -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()));

        // Each receiver gets the mail unread, with the sender's display name and the attachment
        // name in its detail.
        for (String who : new String[] {"zhangsan", "lisi"}) {
            JSONObject got = inbox(this, who, "false", "false").getJSONObject(0);
            assertEquals("新版考勤表", got.getString("title"));
            assertFalse(got.getBoolean("haveread"));
            JSONObject detail = call(who, Constant.MAIL_DETAIL, "id", got.getString("id")).getJSONObject("result");
            assertEquals("管理员", detail.getString("sender"));
            assertEquals("kaoqin.txt", detail.getJSONArray("mailAttachment").getJSONObject(0).getString("name"));
        }
        JSONObject sent = call("admin", Constant.MAIL_OUTBOX_LIST, "pagenum", "1", "pagesize", "10");
        assertEquals("新版考勤表", sent.getJSONObject("result").getJSONArray("messages").getJSONObject(0).getString("title"));

        // a second mail from the same screen, with no file attached, carries none
        int toasts = ShadowToast.shownToastCount();
        chooseReceivers(compose, "王五");
        ((EditText) compose.findViewById(R.id.et_newmail_title)).setText("明天开会");
        compose.findViewById(R.id.bt_newmail_send).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
        JSONObject second = inbox(this, "wangwu", "false", "false").getJSONObject(0);
        assertEquals("明天开会", second.getString("title"));
        // The second mail has no attachments, so the earlier file did not carry over on the same
        // screen.
        assertEquals(0, call("wangwu", Constant.MAIL_DETAIL, "id", second.getString("id")).getJSONObject("result")
                .getJSONArray("mailAttachment").length());
    }

    @Test
    public void draftIsSavedForTheAccountReopenedAndLeavesTheDraftsWhenSent() throws Exception {
        Activity menu = openModule("admin", 6);
        NewMailActivity compose = (NewMailActivity) box(menu, R.id.newmail_rel);
        chooseReceivers(compose, "张三");
        ((EditText) compose.findViewById(R.id.et_newmail_title)).setText("草稿标题");
        ((EditText) compose.findViewById(R.id.et_newmail_content)).setText("草稿内容");
        compose.findViewById(R.id.bt_newmail_save).performClick();
        // Saving stores the draft locally for the account and only toasts; nothing goes to the
        // server.
        assertEquals("已保存至草稿", ShadowToast.getTextOfLatestToast());

        DraftBoxActivity drafts = (DraftBoxActivity) box(menu, R.id.draftbox_rel);
        ListView list = drafts.findViewById(R.id.lv_draftbox_list);
        assertEquals(List.of("草稿标题"), titles(list));
        // The click uses a null view at position 0, enough for the draft list to reopen compose
        // with receiver and content restored.
        list.performItemClick(null, 0, 0);
        NewMailActivity reopened = (NewMailActivity) next(drafts);
        assertEquals("张三", text(reopened, R.id.et_newmail_receiver));
        assertEquals("草稿内容", text(reopened, R.id.et_newmail_content));
        reopened.findViewById(R.id.bt_newmail_send).performClick();
        idleUntil(() -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("草稿标题", inbox(this, "zhangsan", "false", "false").getJSONObject(0).getString("title"));

        DraftBoxActivity after = (DraftBoxActivity) box(menu, R.id.draftbox_rel);
        // After sending, the draft box shows its no-data view, so a sent draft is removed from the
        // drafts.
        assertEquals(View.VISIBLE, after.findViewById(R.id.draft_nodate_linear).getVisibility());
    }

    /** Admin's inbox from the mail module; once its first page is there, a tap on the mail with this title. */
    private MailDetailActivity openInboxMail(String title) throws Exception {
        InBoxActivity inbox = (InBoxActivity) box(openModule("admin", 6), R.id.inbox_rel);
        ListView list = inbox.findViewById(R.id.lv_inbox_list);
        idleUntil(() -> rows(list).getCount() == 10);
        tapRow(list, titles(list).indexOf(title));
        MailDetailActivity detail = (MailDetailActivity) next(inbox);
        idleUntil(() -> text(detail, R.id.tv_maildetail_title).equals(title));
        return detail;
    }

    @Test
    public void readingAMailMarksItReadAndItsAttachmentDownloadsOpensOrPreviews() throws Exception {
        MailDetailActivity detail = openInboxMail("会议纪要");
        assertEquals("张三", text(detail, R.id.tv_maildetail_sender));
        assertEquals("管理员", text(detail, R.id.tv_mail_recipient));
        assertEquals("2024-05-09 09:08:00", text(detail, R.id.tv_maildetail_senddate));
        assertTrue(text(detail, R.id.tv_maildetail_content2).contains("上次会议的纪要已整理完成"));
        JSONArray all = inbox(this, "admin", "false", "false");
        // After reading, haveread is true only for the mail just opened and false for every other
        // inbox mail.
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            assertEquals(m.getString("title"), m.getString("title").equals("会议纪要"), m.getBoolean("haveread"));
        }

        ListView files = detail.findViewById(R.id.lv_maildetail_filelist);
        // the row built for the second attachment is reused for the first
        View row = files.getAdapter().getView(0, files.getAdapter().getView(1, null, files), files);
        // The view with id 10000 opens a downloaded file; it stays invisible until the file is on
        // the phone.
        assertEquals(View.INVISIBLE, row.findViewById(10000).getVisibility()); // not on the phone yet
        row.findViewById(1000).performClick(); // the download button (id 1000 + position)
        FileOpenActivity open = waitFor(detail, FileOpenActivity.class);
        // The download ends by opening the file screen, whose fileName extra is the local path;
        // the content is checked by its UTF-8 prefix.
        File got = new File(open.getIntent().getStringExtra("fileName"));
        assertEquals("纪要.txt", got.getName());
        assertTrue(new String(java.nio.file.Files.readAllBytes(got.toPath()), "UTF-8").startsWith("会议纪要"));
        // downloaded: the row offers to open it, and opens this file
        row = files.getAdapter().getView(0, row, files);
        row.findViewById(10000).performClick();
        assertEquals(got.getPath(), waitFor(detail, FileOpenActivity.class).getIntent().getStringExtra("fileName"));
    }

    @Test
    public void forwardedMailReachesTheNewReceiversWithTheOriginalAttachments() throws Exception {
        MailDetailActivity detail = openInboxMail("会议纪要");
        topBar(detail, R.id.topbar_mail_detail).getRightBtn().performClick();
        NewMailActivity forward = (NewMailActivity) next(detail);
        // Forwarding reuses the compose screen, showing the transmit button and prefilling the
        // original title.
        assertEquals(View.VISIBLE, forward.findViewById(R.id.bt_newmail_transmit).getVisibility());
        assertEquals("会议纪要", text(forward, R.id.et_newmail_title));
        // the original attachments are listed; one with a preview page opens it in AttWbActivity
        ListView files = forward.findViewById(R.id.lv_transend_list);
        assertEquals(2, files.getAdapter().getCount());
        // Id 1001 is the button of the second attachment (1000 plus position); it opens the
        // preview screen.
        files.getAdapter().getView(1, null, files).findViewById(1001).performClick();
        AttWbActivity preview = (AttWbActivity) next(forward);
        // Trailing digits are stripped so only the preview path is compared, not the attachment
        // id.
        assertEquals("public/android/messages/preview?id=", preview.getIntent().getStringExtra("preview").replaceAll("[0-9]+$", ""));

        chooseReceivers(forward, "王五");
        forward.findViewById(R.id.bt_newmail_transmit).performClick();
        idleUntil(() -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject got = inbox(this, "wangwu", "false", "false").getJSONObject(0);
        JSONObject mail = call("wangwu", Constant.MAIL_DETAIL, "id", got.getString("id")).getJSONObject("result");
        assertEquals("会议纪要", mail.getString("title"));
        // The forwarded mail carries both original attachments, in their original order.
        JSONArray atts = mail.getJSONArray("mailAttachment");
        assertEquals("纪要.txt", atts.getJSONObject(0).getString("name"));
        assertEquals("议程.html", atts.getJSONObject(1).getString("name"));

    }
}
