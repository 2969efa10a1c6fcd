package com.alvavel.oaclient.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.flow.WorkFlowDisActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths the flow screens rest on. */
public class FlowRulesTest extends FlowTestBase {

    /** An expired session key is renewed (res -2) and the request repeated: the list still loads. */
    @Test
    public void expiredSessionIsRenewed() throws Exception {
        login("lisi", "123456");
        String old = skey();
        server.store().expire(old);
        WorkFlowListActivity list = (WorkFlowListActivity) fromFlowScreen(R.id.requiredflow);
        ListView rows = list.findViewById(R.id.workflowList);
        idleUntil(() -> count(rows) == 2);
        assertNotEquals(old, skey());
    }

    /** Fixed mode needs a next user; a flow handled meanwhile elsewhere is refused with the server's message. */
    @Test
    public void nextUserRequiredAndHandledFlowRefused() throws Exception {
        login("lisi", "123456");
        WorkFlowDisActivity dis = FlowDisposeTest.openPending("王五请假三天");
        LinearLayout form = dis.findViewById(R.id.linear);
        form.findViewById(R.id.agree_btn).performClick();
        assertEquals(dis.getString(R.string.next_step_user), ShadowToast.getTextOfLatestToast());
        assertEquals("202", pending("lisi").getJSONObject(1).getString("myActionId"));

        call("lisi", "/public/flow_dispose_do.jsp", "op", "finish", "myActionId", "202", "WorkflowAction_2", "admin");
        ((CheckBox) find(form, CheckBox.class, "张三")).setChecked(true);
        form.findViewById(R.id.agree_btn).performClick();
        idleUntil(() -> "该流程已处理".equals(ShadowToast.getTextOfLatestToast()));
    }
}
