/*
 * Covers rules the flow screens depend on. A session key the server has expired is renewed and the
 * list still loads. Agree in fixed mode with no next user is stopped on the phone, while agree on
 * a flow handled elsewhere gets the server's message. A pull-to-refresh followed at once by
 * leaving the screen sends no request after its delay.
 */
package com.alvavel.oaclient.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.flow.WorkFlowDisActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowListActivity;
import com.alvavel.oaclient.activity.flow.WorkStartFlowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules and error paths the flow screens rest on. */
public class FlowRulesTest extends FlowTestBase {

    /** An expired session key is renewed (res -2) and the request repeated: the list still loads. */
    @Test
    public void expiredSessionIsRenewed() throws Exception {
        login("lisi", "123456");
        String old = skey();
        // The key is expired only on the server, so the next list request meets the renew path.
        server.store().expire(old);
        WorkFlowListActivity list = (WorkFlowListActivity) fromFlowScreen(R.id.requiredflow);
        ListView rows = list.findViewById(R.id.workflowList);
        // lisi's two pending flows load, and the stored key is no longer the old one.
        idleUntil(() -> count(rows) == 2);
        assertNotEquals(old, skey());
    }

    /** Fixed mode needs a next user; a flow handled meanwhile elsewhere is refused with the server's message. */
    @Test
    public void nextUserRequiredAndHandledFlowRefused() throws Exception {
        login("lisi", "123456");
        WorkFlowDisActivity dis = FlowDisposeTest.openPending("王五请假三天");
        LinearLayout form = dis.findViewById(R.id.linear);
        // No next user is ticked, so the next_step_user toast shows and nothing is sent: action
        // 202 stays in lisi's pending list at index 1.
        form.findViewById(R.id.agree_btn).performClick();
        assertEquals(dis.getString(R.string.next_step_user), ShadowToast.getTextOfLatestToast());
        assertEquals("202", pending("lisi").getJSONObject(1).getString("myActionId"));

        // A server call handles action 202 behind the open form, so the later agree is refused
        // with "该流程已处理".
        call("lisi", "/public/flow_dispose_do.jsp", "op", "finish", "myActionId", "202", "WorkflowAction_2", "admin");
        ((CheckBox) find(form, CheckBox.class, "张三")).setChecked(true);
        form.findViewById(R.id.agree_btn).performClick();
        idleUntil(() -> "该流程已处理".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A pull to refresh, then back within its 2 s: the closed screen loads nothing (its loading dialog would have no window). */
    @Test
    public void aRefreshPulledJustBeforeLeavingDoesNotRunOnTheClosedScreen() throws Exception {
        login("wangwu", "123456");
        Activity hub = start(new Intent(RuntimeEnvironment.getApplication(), WorkFlowActivity.class));
        hub.findViewById(R.id.startWorkflow).performClick();
        ActivityController<WorkStartFlowActivity> screen =
                Robolectric.buildActivity(WorkStartFlowActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        WorkStartFlowActivity types = screen.get();
        ListView typeList = types.findViewById(R.id.flow_mylist);
        idleUntil(() -> typeList.getAdapter().getCount() == 4 + 2);
        AtomicInteger asked = new AtomicInteger();
        // Each request to the start-flow icon endpoint is counted, so any load after leaving shows
        // up as a non-zero count.
        server.route(Constant.GET_START_FLOW_ICON, req -> {
            asked.incrementAndGet();
            return Map.of("res", -1, "msg", "");
        });
        // onRefresh is called directly, and the back key follows before its 2 s delay has passed.
        types.onRefresh();
        pressBack(types);
        screen.pause().stop().destroy(); // the system closes the finished screen
        // The clock passes the delay, and then 500 ms of real time gives any background request
        // time to arrive before the count is read.
        advance(2000);
        long settled = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(0, asked.get());
    }
}
