/*
 * Drives the flow detail screen against the test server in one test that runs in a fixed order.
 * Server calls first finish a leave flow in three steps. The app then opens the detail from the
 * starter's last push, checks its header, form field and opinion, and posts a reply. It next opens
 * a light flow from the my-flows list, checks its two results and their replies, posts a reply
 * under the first result, and reads that reply back from the server. Later steps reuse the
 * logged-in session and the views the earlier steps left open.
 */
package com.alvavel.oaclient.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.flow.WorkFlowDetail;
import com.alvavel.oaclient.activity.flow.WorkFlowListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import officeserver.Store;

/** Job 5: the detail of a flow — a finished one from its push, and a light one with its results and replies. */
public class FlowDetailTest extends FlowTestBase {

    @Test
    public void finishedFlowFromItsPushAndLightFlowResults() throws Exception {
        // The UI session is lisi's, while each server call names the user it acts as, so the whole
        // flow can be pushed along without the phone.
        login("lisi", "123456");
        // lisi starts a leave on the web, approves it as its manager, zhangsan files it: the flow is finished
        JSONObject draft = call("lisi", "/public/android/flow/init", "code", "leave", "type", "2", "title", "李四调休一天");
        // The init answer's result holds the starter step's myActionId, and finishing that step
        // returns nextMyActionId for the manager step; WorkflowAction_1 names lisi, so lisi also
        // approves as manager.
        JSONObject done = call("lisi", "/public/flow_dispose_do.jsp", "op", "finish", "days", "1", "reason", "调休",
                "myActionId", draft.getJSONObject("result").getString("myActionId"), "WorkflowAction_1", "lisi");
        call("lisi", "/public/flow_dispose_do.jsp", "op", "finish", "myActionId", done.getString("nextMyActionId"),
                "managerOpinion", "准假", "WorkflowAction_2", "zhangsan");
        // The flow now waiting at zhangsan is taken as the first entry of his pending list.
        String last = pending("zhangsan").getJSONObject(0).getString("myActionId");
        call("zhangsan", "/public/flow_dispose_do.jsp", "op", "finish", "myActionId", last, "cwsWorkflowResult", "已备案");

        // The app goes to the background before the push is opened, as when a user taps a
        // notification.
        inBackground();
        List<Store.Outgoing> pushes = server.store().outbox(Store.Outgoing.PUSH, server.store().user("lisi").token);
        // The newest entry in lisi's push outbox is the one sent when zhangsan filed the flow; its
        // title reads that the flow is finished.
        Store.Outgoing finished = pushes.get(pushes.size() - 1);
        assertEquals("流程已完成", finished.title);
        WorkFlowDetail detail = (WorkFlowDetail) start(openedNotification(finished));
        // The detail loads its data asynchronously, so the test waits for the status text before
        // it reads any field.
        idleUntil(() -> text(detail, R.id.status).length() > 0);
        assertEquals("李四调休一天", text(detail, R.id.name));
        assertEquals("李四", text(detail, R.id.sender));
        assertEquals("已结束(同意)", text(detail, R.id.status));
        LinearLayout fields = detail.findViewById(R.id.linear);
        // The reason typed on the first step shows as a TextView somewhere inside the form layout.
        assertNotNull(find(fields, android.widget.TextView.class, "调休"));
        assertEquals("准假", text(fields, R.id.opinion_content));

        // a reply to the flow
        fields.findViewById(R.id.send_reply_btn).performClick();
        // The reply box opens as a popup window, so it is fetched from the application's latest
        // popup rather than from the activity.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.reply_content)).setText("谢谢");
        popup.findViewById(R.id.send_reply).performClick();
        // The reply counts as sent once a ListView inside the form holds its text.
        idleUntil(() -> find(fields, ListView.class, "谢谢") != null);

        // the light flow 104 from my flows: its results, each with its replies; a reply to one of them
        WorkFlowListActivity mine = (WorkFlowListActivity) fromFlowScreen(R.id.myworkflow);
        ListView rows = mine.findViewById(R.id.workflowList);
        idleUntil(() -> count(rows) > 0);
        int i = 0;
        // Rows are scanned from the top until the light flow is found by its title.
        while (!FlowListTest.flow(rows, i).getName().equals("三月安全生产通知传阅")) {
            i++;
        }
        tapRow(rows, i);
        WorkFlowDetail light = (WorkFlowDetail) next(mine);
        ListView results = light.findViewById(R.id.lightDetailListView);
        // The results adapter is set only after loading finishes; the test waits until it is
        // present and holds exactly two results.
        idleUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, light.findViewById(R.id.lightLinear).getVisibility());
        // getView with no recycled view builds a fresh row from the adapter's data, so it can be
        // checked without a layout pass.
        View first = results.getAdapter().getView(0, null, results);
        assertEquals("张三", text(first, R.id.wf_userName));
        assertEquals("已阅：已阅，按要求执行", text(first, R.id.wf_result));
        ListView firstReplies = first.findViewById(R.id.comment_replys);
        assertEquals("收到", text(firstReplies.getAdapter().getView(0, null, firstReplies), R.id.reply_content));
        first.findViewById(R.id.reply_btn).performClick();
        View lightPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A reply popup opened from a result row shows the secret-option row.
        assertEquals(View.VISIBLE, lightPopup.findViewById(R.id.is_secret_linear).getVisibility());
        ((EditText) lightPopup.findViewById(R.id.reply_content)).setText("请尽快传阅");
        lightPopup.findViewById(R.id.send_reply).performClick();
        // Each poll builds row 0 anew so that the adapter's latest data is seen; two replies means
        // the existing "收到" plus the new one.
        idleUntil(() -> ((ListView) results.getAdapter().getView(0, null, results).findViewById(R.id.comment_replys))
                .getAdapter().getCount() == 2);
        // The server copy is read as zhangsan, and the new reply must sit in the first result's
        // flowAnnexes.
        JSONObject stored = call("zhangsan", "/public/android/flow/modify", "flowId", "104").getJSONObject("result");
        assertTrue(stored.getJSONArray("workFlowResultList").getJSONObject(0).getJSONArray("flowAnnexes").toString().contains("请尽快传阅"));
    }
}
