/*
 * Covers an order's page, opened from the CRM dashboard. It checks the order's state, its
 * paid-against-total figure, its payment and product counts, and the attachments and products
 * screens. It then works through the pay plan and pay record lists. Plans and records are changed
 * through the action sheet each row opens, and the results are read both from the lists and from
 * the server's sales_ord_pay_plan and sales_ord_huikuan records. open() and sheet() hold the steps
 * that repeat.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmOrdProActivity;
import com.alvavel.oaclient.activity.crm.CrmOrderActivity;
import com.alvavel.oaclient.activity.crm.CrmOrderDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmPayPlanActivity;
import com.alvavel.oaclient.activity.crm.CrmPayRecordActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;
import com.alvavel.bpa.system.config.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import officeserver.FormApi;

/** An order: its figures, products, pay plans (paid, delete, add), pay records (invoiced, edit), attachments. */
public class CrmOrderTest extends CrmTestBase {

    /**
     * Waits for the two seeded orders, then taps list position 2, which opens 机电设备一期, the second
     * row, as the test's name check confirms.
     */
    private static CrmOrderDetailActivity open(CrmOrderActivity orders) throws Exception {
        ListView list = (ListView) orders.findViewById(R.id.crm_order_list);
        idleUntil(() -> rows(list, R.id.OrderTitle).equals(Arrays.asList("明远软件许可", "机电设备一期")));
        list.performItemClick(null, 2, 0);
        return waitFor(orders, CrmOrderDetailActivity.class);
    }

    /** Taps a row of a pay plan / pay record list and then a button of its sheet. */
    private static void sheet(ListView list, int position, int button) {
        // The tap opens the row's sheet as a dialog, and the button is then found on the dialog
        // shown most recently.
        list.performItemClick(null, position, 0);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void showsAnOrderAndKeepsItsPayments() throws Exception {
        CrmOrderDetailActivity detail = open(tile(openCrm("admin"), R.id.crm_order_linear, CrmOrderActivity.class));
        long id = idOf("sales_order", "orderTitle", "机电设备一期");
        idleUntil(() -> text(detail, R.id.order_name).equals("机电设备一期"));
        assertEquals("执行中", text(detail, R.id.order_state));
        // Paid amount over order total: 40000 of the 80000 has been received.
        assertEquals("40000.0/80000.0", text(detail, R.id.pay_price_detail));
        assertEquals("已回款1笔", text(detail, R.id.pay_record_count));
        assertEquals("2", text(detail, R.id.ord_pro_count));
        detail.findViewById(R.id.order_attach_linear).performClick();
        Intent attach = shadowOf(detail).getNextStartedActivity();
        assertEquals(VisualAttachActivity.class.getName(), attach.getComponent().getClassName());
        assertEquals(id, attach.getLongExtra("id", 0));
        // The attachments screen gets both the record id and sales_order as formCode.
        assertEquals("sales_order", attach.getStringExtra("formCode"));
        detail.findViewById(R.id.order_product_linear).performClick();
        CrmOrdProActivity products = waitFor(detail, CrmOrdProActivity.class);
        ListView pl = (ListView) products.findViewById(R.id.crm_pro_ord_list);
        idleUntil(() -> rows(pl, R.id.crmProName).equals(Arrays.asList("伺服电机S20", "数控机床X100")));

        // pay plans: mark one paid, delete the other, add one
        detail.findViewById(R.id.pay_plan_linear).performClick();
        CrmPayPlanActivity plans = waitFor(detail, CrmPayPlanActivity.class);
        ListView ppl = (ListView) plans.findViewById(R.id.pay_plan_listview);
        idleUntil(() -> rows(ppl, R.id.whetherPaid).equals(Arrays.asList("未回款", "已回款")));
        // Position 1 is the unpaid plan; the sheet's setup button marks it paid, so both rows read
        // 已回款.
        sheet(ppl, 1, R.id.crm_setup_dialog);
        idleUntil(() -> rows(ppl, R.id.whetherPaid).equals(Arrays.asList("已回款", "已回款")));
        // Position 2 is the other plan, and deleting it asks for confirmation first.
        sheet(ppl, 2, R.id.crm_delete_dialog);
        confirm();
        // A second row is tapped and its sheet dismissed while the delete is still pending;
        // afterwards exactly one plan must remain, both in the list and on the server.
        ppl.performItemClick(null, 1, 0); // another row tapped before the server answers
        ShadowDialog.getLatestDialog().dismiss();
        idleUntil(() -> rows(ppl, R.id.qici).size() == 1);
        assertEquals(Arrays.asList("(2期)"), rows(ppl, R.id.qici));
        assertEquals(1, FormApi.of(server).records("sales_ord_pay_plan").size());
        ModuleInitActivity form = addForm(plans, R.id.crm_pay_plan_topbar, "receivePrice");
        fill(form, "receivePrice", "20000");
        CrmPayPlanActivity after = save(form, CrmPayPlanActivity.class);
        ListView ppl2 = (ListView) after.findViewById(R.id.pay_plan_listview);
        idleUntil(() -> rows(ppl2, R.id.receivePrice).size() == 2);
        // The added plan is listed first and starts out unpaid.
        assertEquals("未回款", rows(ppl2, R.id.whetherPaid).get(0));

        // pay records: mark not invoiced, open one to edit
        detail.findViewById(R.id.pay_record_linear).performClick();
        CrmPayRecordActivity records = waitFor(detail, CrmPayRecordActivity.class);
        ListView prl = (ListView) records.findViewById(R.id.pay_record_listview);
        idleUntil(() -> rows(prl, R.id.isInvoice).equals(Arrays.asList("已开票")));
        // The single record starts invoiced, and the setup button turns it to 未开票, with is_fp on
        // the server becoming 否.
        sheet(prl, 1, R.id.crm_setup_dialog);
        idleUntil(() -> rows(prl, R.id.isInvoice).equals(Arrays.asList("未开票")));
        // There is only one pay record, so the first one on the server is the row that was tapped.
        long recordId = FormApi.of(server).records("sales_ord_huikuan").get(0).id;
        assertEquals("否", FormApi.of(server).get("sales_ord_huikuan", recordId).value("is_fp"));
        sheet(prl, 1, R.id.crm_edit_dialog);
        Intent edit = shadowOf(records).getNextStartedActivity();
        assertEquals(ModuleInitActivity.class.getName(), edit.getComponent().getClassName());
        // The edit button starts the form straight from the records screen, with operation and id
        // extras that point it at the existing record.
        assertEquals(Constant.SAVE, edit.getIntExtra("operation", 0));
        assertEquals(recordId, edit.getLongExtra("id", 0));
    }
}
