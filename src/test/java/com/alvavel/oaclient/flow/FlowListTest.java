/*
 * Checks the pending and my-flows lists. wangwu sends zhangsan eleven free flows and lisi sends
 * one fixed flow; the newest push opens the dispose screen. From there the back key leads to the
 * pending list, then the flow hub, then the main screen on its application tab. Along the way the
 * list pages ten rows at a time, reloads from page 1 on a pull, filters by title, and starts
 * intents that carry the row's ids. flow is also used by the other flow tests to read list rows.
 */
package com.alvavel.oaclient.flow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowDetail;
import com.alvavel.oaclient.activity.flow.WorkFlowDisActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowListActivity;
import com.alvavel.oaclient.bean.Flows;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import officeserver.Store;

/** Job 2: pending flows and my flows, reached from a flow push and the back keys. */
public class FlowListTest extends FlowTestBase {

    @Test
    public void pendingAndMyFlowsFromAPush() throws Exception {
        MainXdbActivity main = login("zhangsan", "123456");
        // %02d gives the titles 联系单01 to 联系单11, so a search for "联系单03" matches exactly one of
        // them.
        for (int i = 1; i <= 11; i++) { // wangwu hands eleven free flows to zhangsan on his phone
            JSONObject draft = call("wangwu", "/public/android/flow/init", "code", "at", "type", "1", "title", "");
            call("wangwu", "/public/flow_dispose_free_do.jsp", "op", "finish", "cwsWorkflowTitle", String.format("联系单%02d", i),
                    "myActionId", draft.getJSONObject("result").getString("myActionId"), "content", "请协助", "nextUsers", "zhangsan");
        }
        // lisi finishes action 202 and names zhangsan, which is the twelfth push to him.
        call("lisi", "/public/flow_dispose_do.jsp", "op", "finish", "myActionId", "202", "WorkflowAction_2", "zhangsan");

        // the push of the last one, with the app in the background, opens that flow for handling
        inBackground();
        List<Store.Outgoing> pushes = server.store().outbox(Store.Outgoing.PUSH, server.store().user("zhangsan").token);
        assertEquals(12, pushes.size());
        // Index 11 is that last push, and it opens the leave request for handling.
        WorkFlowDisActivity dis = (WorkFlowDisActivity) start(openedNotification(pushes.get(11)));
        LinearLayout form = dis.findViewById(R.id.linear);
        idleUntil(() -> form.getChildCount() > 0);
        assertEquals("请假申请：", text(dis, R.id.flowname));

        pressBack(dis);
        WorkFlowListActivity pending = waitFor(dis, WorkFlowListActivity.class);
        assertEquals("待办流程", title(pending, R.id.topbar_workflow_list));
        ListView list = pending.findViewById(R.id.workflowList);
        // A page holds 10 rows; tapping the footer loads the remaining 2, for 12.
        idleUntil(() -> count(list) == 10);
        assertEquals("王五请假三天", flow(list, 0).getName());
        footer(list).performClick(); // load more
        // The list's load is delayed by 2 s, so the clock is moved past it before waiting.
        advance(2000);
        idleUntil(() -> count(list) == 12);

        // pulled down: the list starts again from page 1
        pullDown(list);
        advance(2000);
        // After the pull only page 1 is loaded, so the count falls back from 12 to 10.
        idleUntil(() -> count(list) == 10);

        ((EditText) pending.findViewById(R.id.edit_input)).setText("联系单03");
        pending.findViewById(R.id.btn_commit).performClick();
        idleUntil(() -> count(list) == 1);
        assertEquals("联系单03", flow(list, 0).getName());
        tapRow(list, 0);
        Intent open = shadowOf(pending).getNextStartedActivity();
        assertEquals(WorkFlowDisActivity.class.getName(), open.getComponent().getClassName());
        // The tap on a pending row starts the dispose screen with that row's myActionId and type
        // "1".
        assertEquals(flow(list, 0).getMyActionId(), open.getStringExtra("myActionId"));
        assertEquals("1", open.getStringExtra("type"));

        pressBack(pending);
        WorkFlowActivity hub = waitFor(pending, WorkFlowActivity.class);
        hub.findViewById(R.id.myworkflow).performClick();
        WorkFlowListActivity mine = (WorkFlowListActivity) next(hub);
        ListView myList = mine.findViewById(R.id.workflowList);
        idleUntil(() -> count(myList) == 10);
        // In my flows, the last free flow sent heads the list.
        assertEquals("联系单11", flow(myList, 0).getName());
        ((EditText) mine.findViewById(R.id.edit_input)).setText("年假");
        mine.findViewById(R.id.btn_commit).performClick();
        idleUntil(() -> count(myList) == 1);
        // The search for "年假" leaves one flow, which has ended with agreement.
        assertEquals("已结束(同意)", flow(myList, 0).getStatus());
        tapRow(myList, 0);
        Intent detail = shadowOf(mine).getNextStartedActivity();
        assertEquals(WorkFlowDetail.class.getName(), detail.getComponent().getClassName());
        // A tap on a my-flows row starts the detail screen with the flow's id, here 103.
        assertEquals("103", detail.getStringExtra("flowId"));

        pressBack(mine);
        WorkFlowActivity hub2 = waitFor(mine, WorkFlowActivity.class);
        // Back from the hub starts the main screen with bottom_id set to the application tab.
        pressBack(hub2);
        Intent back = shadowOf(hub2).getNextStartedActivity();
        assertEquals(MainXdbActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Constant.BOTTOM_APPLICATION, back.getIntExtra("bottom_id", 0));
    }

    /** A finger drags the list down from its top and lets go. */
    static void pullDown(ListView list) {
        // All event times count from t, so the list sees a drag lasting 700 ms.
        long t = android.os.SystemClock.uptimeMillis();
        // The drag starts at y 10, moves in 50-pixel steps from 60 to 610 (12 moves, each y ms
        // after t), and lifts at 610, a 600-pixel pull.
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 60; y <= 610; y += 50) {
            list.onTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t + 700, android.view.MotionEvent.ACTION_UP, 10, 610, 0));
    }

    static Flows flow(ListView list, int index) {
        // rows gives the list's data adapter, whose items are Flows beans.
        return (Flows) rows(list).getItem(index);
    }

    /** The "more" row under an XListView. */
    static android.view.View footer(ListView list) {
        ListAdapter a = list.getAdapter();
        // The footer is the adapter's last position; getView builds it fresh so that the test can
        // click it.
        return a.getView(a.getCount() - 1, null, list);
    }
}
