/*
 * Exercises handling a pending flow on the dispose screen: downloading and previewing an
 * attachment, returning a flow to its starter, and agreeing with a typed opinion, a camera photo,
 * a hand-written signature, a reply and a chosen next user. It also covers forwarding and refusing
 * in a free flow. Each test logs in through the UI, opens the flow with openPending, acts on the
 * form built inside R.id.linear, and waits for the "操作成功" toast. It then checks what the server
 * stored through calls made as another user. openPending is also used by FlowRulesTest.
 */
package com.alvavel.oaclient.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.activity.flow.AttWbActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowDisActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowListActivity;
import com.alvavel.oaclient.bean.MailUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Job 4 (handle a flow) and job 7 (attachment preview). */
public class FlowDisposeTest extends FlowTestBase {

    /** lisi: reads and previews the attachment, returns the leave to its starter, then agrees with an opinion and a photo. */
    @Test
    public void returnThenAgreeWithOpinionAndPhoto() throws Exception {
        // lisi handles two steps in turn: first the return of wangwu's leave, then the agree after
        // wangwu resubmits it.
        login("lisi", "123456");
        // openPending returns only after the form's button area has been built, so the form views
        // below already exist.
        WorkFlowDisActivity dis = openPending("王五请假三天");
        LinearLayout form = dis.findViewById(R.id.linear);
        // The form the server sends for this step comes with the "通知人事" box already ticked.
        assertTrue(((CheckBox) find(form, CheckBox.class, "通知人事")).isChecked());
        // The back button shows, which means this step may return the flow.
        assertEquals(View.VISIBLE, form.findViewById(R.id.back_btn).getVisibility());

        // the attachment: a tap downloads and opens it; its preview button shows the server's page
        ListView files = (ListView) find(form, ListView.class, null);
        // Tapping row 0 downloads the attachment and opens it in FileOpenActivity, which gets the
        // local path in the "fileName" extra.
        files.performItemClick(null, 0, 0);
        FileOpenActivity opened = waitFor(dis, FileOpenActivity.class);
        String path = opened.getIntent().getStringExtra("fileName");
        // The downloaded file must hold the attachment's text exactly, read as UTF-8.
        assertEquals("因家中有事，需请假三天（3月4日至3月6日）。", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // find with no text is used here to reach the ImageButton in the attachment row, which is
        // the preview button.
        find(files.getAdapter().getView(0, null, files), android.widget.ImageButton.class, null).performClick(); // its preview button
        // The preview is started for a result, so the test takes that intent and starts
        // AttWbActivity from it itself.
        AttWbActivity preview = (AttWbActivity) start(shadowOf(dis).getNextStartedActivityForResult().intent);
        // get fetches the URL the WebView last loaded; the server wraps the text preview in a pre
        // element.
        String page = get(shadowOf((WebView) preview.findViewById(R.id.wv)).getLastLoadedUrl());
        assertTrue(page.contains("<pre>因家中有事"));

        // return to the starter
        form.findViewById(R.id.back_btn).performClick();
        // The return dialog fills in its list of targets after it is shown, so the wait also needs
        // the starter's checkbox to appear.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class, "发起人：wangwu") != null);
        Dialog back = ShadowDialog.getLatestDialog();
        ((CheckBox) find(back.getWindow().getDecorView(), CheckBox.class, "发起人：wangwu")).setChecked(true);
        // After "确定" the flow goes back to wangwu, who must then have it as his first pending
        // entry.
        find(back.getWindow().getDecorView(), Button.class, "确定").performClick();
        idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject draft = pending("wangwu").getJSONObject(0);
        assertEquals("王五请假三天", draft.getString("name"));
        // wangwu resubmits with 2 days instead of 3 and names lisi again, which puts the flow back
        // on lisi's pending list.
        call("wangwu", "/public/flow_dispose_do.jsp", "op", "finish", "myActionId", draft.getString("myActionId"),
                "days", "2", "reason", "家中有事", "WorkflowAction_1", "lisi");

        // agree: an opinion, a photo, the next handler zhangsan
        dis = openPending("王五请假三天");
        form = dis.findViewById(R.id.linear);
        // The days field is found by its text, so the form must show the resubmitted value "2".
        assertEquals("2", ((EditText) find(form, EditText.class, "2")).getText().toString());
        FlowStartTest.type(form, R.id.opinion_val_editext, "同意，注意安全");
        // The photo button starts ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT. The test plays the
        // camera by writing a 60×80 blue JPEG at quality 90 to that path.
        form.findViewById(R.id.photo_btn).performClick();
        Intent camera = shadowOf(dis).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap shot = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is delivered only after the file is written, so the activity finds a photo
        // when it handles RESULT_OK.
        shadowOf(dis).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(dis.getString(R.string.take_photo_success), ShadowToast.getTextOfLatestToast());
        ((CheckBox) find(form, CheckBox.class, "张三")).setChecked(true);
        form.findViewById(R.id.agree_btn).performClick();
        idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));

        // fileList has 2 entries: the original attachment and the new photo.
        JSONObject flow = call("zhangsan", "/public/android/flow/modify", "flowId", "101").getJSONObject("result");
        assertEquals(2, flow.getJSONArray("fileList").length());
        JSONArray opinions = FlowStartTest.field(flow, "managerOpinion").getJSONArray("opinions");
        assertEquals("同意，注意安全", opinions.getJSONObject(0).getString("opinionContent"));
        // zhangsan, picked as next handler, now has the leave first on his pending list.
        assertEquals("王五请假三天", pending("zhangsan").getJSONObject(0).getString("name"));
    }

    /** admin: signs on the hand-writing pad, replies, agrees and then picks the next user the server asks for. */
    @Test
    public void signReplyAndChooseNextUser() throws Exception {
        // admin handles the expense flow and lets the server choose the candidates for the next
        // user.
        login("admin", "123456");
        WorkFlowDisActivity dis = openPending("张三三月差旅报销");
        LinearLayout form = dis.findViewById(R.id.linear);

        // The pad is confirmed without drawing; the signature image still shows and the button
        // text changes to input_write.
        form.findViewById(R.id.handWriteBtn).performClick();
        Dialog pad = ShadowDialog.getLatestDialog();
        find(pad.getWindow().getDecorView(), Button.class, "确定").performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.opinionex_hand_write_iv).getVisibility());
        assertEquals(dis.getString(R.string.input_write), ((Button) form.findViewById(R.id.handWriteBtn)).getText().toString());

        // the nested table of the flow
        ((LinearLayout) form.findViewById(FlowStartTest.row("detail"))).getChildAt(1).performClick();
        // The second child of the nested table's row is its view button, and the page it loads
        // lists the items and their 1200.0 total.
        String nest = get(shadowOf((WebView) ((Activity) next(dis)).findViewById(R.id.wv)).getLastLoadedUrl());
        assertTrue(nest, nest.contains("<td>机票</td>") && nest.contains("合计：1200.0"));

        // The reply list is found by the reply that is already on the flow.
        ListView replies = (ListView) find(form, ListView.class, "机票请附行程单");
        form.findViewById(R.id.send_reply_btn).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.reply_content)).setText("行程单已补");
        popup.findViewById(R.id.send_reply).performClick();
        // Two rows means the existing reply plus the new one, which shows under admin's display
        // name.
        idleUntil(() -> replies.getAdapter().getCount() == 2);
        assertEquals("用户:管理员", text(replies.getAdapter().getView(1, null, replies), R.id.reply_user));

        // No next user is ticked on the form, so agree brings up an AlertDialog listing the users
        // the server proposes.
        form.findViewById(R.id.agree_btn).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        ListView users = (ListView) find(next.getWindow().getDecorView(), ListView.class, "张三");
        ((CheckBox) users.getAdapter().getView(0, null, users).findViewById(R.id.cb_mail_checkBox)).setChecked(true);
        // The first user in the list is ticked before the positive button is pressed, so the flow
        // goes to zhangsan.
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject flow = call("zhangsan", "/public/android/flow/modify", "flowId", "102").getJSONObject("result");
        JSONObject opinion = FlowStartTest.field(flow, "financeOpinion").getJSONArray("opinions").getJSONObject(0);
        // The hand-written opinion is stored with isHandWrite 1, and only the length of its
        // content is checked.
        assertEquals(1, opinion.getInt("isHandWrite"));
        assertTrue(opinion.getString("opinionContent").length() > 100);
        // annexs index 1 is the reply added here, after the existing one at index 0.
        assertEquals("行程单已补", flow.getJSONArray("annexs").getJSONObject(1).getString("content"));
        assertEquals("张三三月差旅报销", pending("zhangsan").getJSONObject(0).getString("name"));
    }

    /** zhangsan in a free flow: forwards one to a colleague he picks, refuses another. */
    @Test
    public void freeFlowForwardAndRefuse() throws Exception {
        // wangwu starts two free flows (code "at", type 1) with an empty title at init; each gets
        // its title on finish and goes to zhangsan.
        for (String title : new String[]{"借用会议室", "采购打印机"}) {
            JSONObject d = call("wangwu", "/public/android/flow/init", "code", "at", "type", "1", "title", "");
            call("wangwu", "/public/flow_dispose_free_do.jsp", "op", "finish", "cwsWorkflowTitle", title, "content", "请处理",
                    "myActionId", d.getJSONObject("result").getString("myActionId"), "nextUsers", "zhangsan");
        }
        login("zhangsan", "123456");
        WorkFlowDisActivity dis = openPending("借用会议室");
        LinearLayout form = dis.findViewById(R.id.linear);
        // The common-user button starts the user and department chooser for a result.
        form.findViewById(R.id.imageButton_common).performClick();
        Intent choose = shadowOf(dis).getNextStartedActivityForResult().intent;
        // The package part is stripped so that only the activity's simple class name is compared.
        assertEquals("ChooseUserDeptActivity", choose.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        ArrayList<MailUser> picked = new ArrayList<>();
        MailUser lisi = new MailUser();
        lisi.name = "lisi";
        lisi.realName = "李四";
        picked.add(lisi);
        Bundle b = new Bundle();
        // The picked users come back as a serialized list under SER_KEY with request code 1002, as
        // the chooser would send them.
        b.putSerializable(WorkFlowDisActivity.SER_KEY, picked);
        shadowOf(dis).receiveResult(choose, 1002, new Intent().putExtras(b));
        // The field lists the chosen real names, each followed by a comma.
        assertEquals("李四,", ((EditText) find(form, EditText.class, "李四,")).getText().toString());
        form.findViewById(R.id.agree_btn).performClick();
        idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // Agreeing forwards the flow to the picked user, so lisi now has it pending.
        assertEquals("借用会议室", pending("lisi").getJSONObject(0).getString("name"));

        dis = openPending("采购打印机");
        ShadowToast.reset(); // the agree above showed the same toast
        dis.findViewById(R.id.refuse_btn).performClick();
        idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // The refused flow is looked up in wangwu's attend list by its title, and its status must
        // be ended with refusal.
        JSONArray mine = call("wangwu", "/public/android/flow/attend", "pagenum", "1", "pagesize", "10", "title", "采购打印机")
                .getJSONArray("list");
        assertEquals("已结束(拒绝)", mine.getJSONObject(0).getString("status"));
    }

    /** The pending list from the flow screen, and a tap on the flow with this title. */
    static WorkFlowDisActivity openPending(String title) throws Exception {
        // Opens the pending list from the flow hub and waits for its first rows.
        WorkFlowListActivity list = (WorkFlowListActivity) fromFlowScreen(R.id.requiredflow);
        ListView rows = list.findViewById(R.id.workflowList);
        idleUntil(() -> count(rows) > 0);
        // Only rows already loaded are scanned; a flow beyond them ends in the AssertionError
        // below.
        for (int i = 0; i < count(rows); i++) {
            if (FlowListTest.flow(rows, i).getName().equals(title)) {
                tapRow(rows, i);
                WorkFlowDisActivity dis = (WorkFlowDisActivity) next(list);
                LinearLayout form = dis.findViewById(R.id.linear);
                // The form is ready once either of the two button containers exists; which one
                // appears depends on the flow.
                idleUntil(() -> form.findViewById(R.id.common_btn_linear) != null || form.findViewById(R.id.common_dispose_linear) != null);
                return dis;
            }
        }
        throw new AssertionError("no pending flow " + title);
    }
}
