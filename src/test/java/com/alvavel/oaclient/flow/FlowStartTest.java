/*
 * Starts an expense flow and checks the form built from the server's fields. The checks cover a
 * hidden row, a preselected spinner entry, a location fix, a computed total, a customer picked on
 * a second screen, the nested table page, a required-field check and the amount in Chinese capital
 * numerals. The test then submits and reads the stored values. Form views are reached by ids that
 * SingletonId derives from field codes through id and row, and type changes a field as a user
 * would. field finds a field by code in the server's JSON and is used by the other flow tests too.
 */
package com.alvavel.oaclient.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.SingletonId;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.flow.NestViewActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowDisActivity;
import com.alvavel.oaclient.activity.flow.WorkStartFlowActivity;
import com.alvavel.oaclient.adapter.flow.FlowCustomersChooseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 3: start a flow — the types the user may start, the form built from the server's fields, submit. */
public class FlowStartTest extends FlowTestBase {

    @Test
    public void startAnExpenseFlow() throws Exception {
        // The location fix set here later appears on the server's dispose page as "（位置：32.2".
        fix(32.2, 119.45);
        login("wangwu", "123456");
        WorkStartFlowActivity types = (WorkStartFlowActivity) fromFlowScreen(R.id.startWorkflow);
        ListView typeList = types.findViewById(R.id.flow_mylist);
        idleUntil(() -> typeList.getAdapter().getCount() == 4 + 2);
        assertEquals("费用报销", text(typeList.getAdapter().getView(2, null, typeList), R.id.flow_name));
        tapRow(typeList, 1);
        WorkFlowDisActivity dis = (WorkFlowDisActivity) next(types);
        // The "do" extra "init" marks a new flow that is created on the server when the form
        // opens.
        assertEquals("init", dis.getIntent().getStringExtra("do"));
        LinearLayout form = dis.findViewById(R.id.linear);
        idleUntil(() -> form.findViewById(row("amount")) != null);
        // The costCenter row exists but is hidden.
        assertEquals(View.GONE, form.findViewById(row("costCenter")).getVisibility());
        // The dept spinner opens at position 2, which the server later stores as D03.
        assertEquals(2, ((Spinner) form.findViewById(id("dept"))).getSelectedItemPosition());
        idleUntil(() -> textOf(form, "定位成功").length() > 0);

        ((EditText) dis.findViewById(R.id.name)).setText("四月差旅");
        type(form, id("price"), "12.5");
        type(form, id("qty"), "4");
        // The total is computed on the phone: price 12.5 × qty 4 = 50.0, set once focus leaves the
        // fields.
        assertEquals("50.0", ((TextView) form.findViewById(id("total"))).getText().toString());

        // the customer picker: a tap on a customer comes back into the field
        ((LinearLayout) form.findViewById(row("customer"))).getChildAt(2).performClick();
        // The picker button is child 2 of the customer row and starts the chooser for a result.
        Intent pick = shadowOf(dis).getNextStartedActivityForResult().intent;
        FlowCustomersChooseActivity chooser = (FlowCustomersChooseActivity) start(pick);
        ListView customers = chooser.findViewById(R.id.lv_chooseuser_list);
        idleUntil(() -> customers.getAdapter() != null && customers.getAdapter().getCount() == 3);
        // Item 1 is the customer stored as C002, which shows in the field as "南方电子科技".
        customers.performItemClick(null, 1, 0);
        // answer passes the chooser's result back to the dispose screen.
        answer(dis, pick, chooser);
        assertEquals("南方电子科技", customerText(form));

        // the nested table's "view" button opens its page for this flow
        ((LinearLayout) form.findViewById(row("detail"))).getChildAt(1).performClick();
        NestViewActivity nest = (NestViewActivity) next(dis);
        String flowId = nest.getIntent().getStringExtra("flowId");
        String nestUrl = shadowOf((WebView) nest.findViewById(R.id.wv)).getLastLoadedUrl();
        // The nest URL carries the session key, the code "detail", this flow's id, both form codes
        // and isEditable=true.
        assertTrue(nestUrl, nestUrl.contains("/weixin/macro/nest_sheet_select.jsp?skey=" + skey() + "&code=detail&flowId=")
                && nestUrl.contains("&dFormCode=expense_detail&sFormCode=expense&isEditable=true"));
        assertTrue(get(nestUrl).contains("合计"));

        // a required field left empty is refused on the phone
        Button submit = form.findViewById(R.id.dispose_submit_btn);
        // amount is still empty, so submit stops with the reminder toast and the server keeps the
        // flow as "未提交".
        submit.performClick();
        assertEquals(dis.getString(R.string.reminder_content_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("未提交", call("wangwu", "/public/android/flow/modify", "flowId", flowId)
                .getJSONObject("result").getString("status"));

        type(form, id("amount"), "1200");
        // Typing 1200 fills amountUpper with the capital-numeral form.
        assertEquals("壹仟贰佰元整", ((TextView) form.findViewById(id("amountUpper"))).getText().toString());
        submit.performClick();
        idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful submit the app goes back to the start-flow screen.
        assertEquals(WorkStartFlowActivity.class.getName(), shadowOf(dis).getNextStartedActivity().getComponent().getClassName());

        // stored by the server and pending at the receiver chosen on the form (the finance step proposes admin)
        JSONArray adminPending = pending("admin");
        assertEquals("四月差旅", adminPending.getJSONObject(0).getString("name"));
        JSONObject stored = call("admin", "/public/android/flow/modify", "flowId", flowId).getJSONObject("result");
        assertEquals("处理中", stored.getString("status"));
        assertEquals("C002", field(stored, "customer").getString("value"));
        // ".0" is removed so that the check passes whether the total is stored as "50" or "50.0".
        assertEquals("50", field(stored, "total").getString("value").replace(".0", ""));
        assertEquals("壹仟贰佰元整", field(stored, "amountUpper").getString("value"));
        assertEquals("D03", field(stored, "dept").getString("value"));
        String page = get(server.baseUrl() + "/weixin/flow/flow_dispose.jsp?skey=" + skey() + "&flowId=" + flowId);
        assertTrue(page, page.contains("（位置：32.2"));
    }

    static int id(String code) {
        // SingletonId maps a field code to the view id of its input.
        return SingletonId.getInstance().getIdByRule(code);
    }

    static int row(String code) {
        // The whole row layout of a field is looked up under "layout_" plus its code.
        return SingletonId.getInstance().getIdByRule("layout_" + code);
    }

    /** Types into a field as a user does: the box takes the focus, gets the text and loses the focus. */
    static void type(View form, int id, String value) {
        EditText e = form.findViewById(id);
        e.requestFocus();
        e.setText(value);
        e.clearFocus();
    }

    static String customerText(View form) {
        LinearLayout row = form.findViewById(row("customer"));
        // Child 1 of the customer row is the text box that shows the chosen customer; child 2 is
        // the picker button.
        return ((EditText) row.getChildAt(1)).getText().toString();
    }

    static JSONObject field(JSONObject flow, String code) throws Exception {
        // Fields in fieldList are matched by their code, and an AssertionError is thrown when no
        // field has that code.
        JSONArray fields = flow.getJSONArray("fieldList");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("code").equals(code)) {
                return fields.getJSONObject(i);
            }
        }
        throw new AssertionError("no field " + code);
    }
}
