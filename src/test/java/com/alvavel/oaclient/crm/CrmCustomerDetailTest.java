/*
 * Checks a customer's page against seeded data: the name, the kind, the counts of actions,
 * contacts, chances and orders, and the action list. The kind is changed through the option picker
 * and must be stored in sales_customer straight away. Each tile and each entry of the More popup
 * is then tapped to see which screen it starts and with which id. A second test makes the
 * customer-detail request fail and checks that tapping the kind before any customer has loaded
 * leaves the page open.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmChanceActivity;
import com.alvavel.oaclient.activity.crm.CrmContactActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmOrdProActivity;
import com.alvavel.oaclient.activity.crm.CrmOrderActivity;
import com.alvavel.oaclient.activity.crm.CrmSelectOptionActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import officeserver.FormApi;

/** A customer's page: name, kind (picked and saved at once), counts, actions and where its tiles go. */
public class CrmCustomerDetailTest extends CrmTestBase {

    @Test
    public void showsTheCustomerAndChangesItsKind() throws Exception {
        CrmCustomerDetailActivity detail = openCustomer(2, "华东机电设备公司");
        // The record id read from the server is the value the tiles must pass on.
        long id = idOf("sales_customer", "customer", "华东机电设备公司");
        idleUntil(() -> text(detail, R.id.cus_detail_name).equals("华东机电设备公司"));
        assertEquals("成交客户", text(detail, R.id.cus_state));
        // The counts come from the records seeded for this customer: two actions, two contacts,
        // one chance and one order.
        assertEquals("2", text(detail, R.id.action_count));
        assertEquals("2", text(detail, R.id.contact_count));
        assertEquals("1", text(detail, R.id.chance_count));
        assertEquals("1", text(detail, R.id.order_count));
        assertEquals(Arrays.asList("沟通一期回款事宜", "确认一期设备到货时间"),
                rows((ListView) detail.findViewById(R.id.crm_action_list), R.id.actionContent));

        // the kind: pick another, it is saved at once and shown
        detail.findViewById(R.id.cus_state).performClick();
        // peek keeps the picker request queued so next() can start it, and the intent is held for
        // answer() to deliver the picker's result against.
        Intent asked = shadowOf(detail).peekNextStartedActivityForResult().intent;
        CrmSelectOptionActivity pick = (CrmSelectOptionActivity) next(detail);
        ListView options = (ListView) pick.findViewById(R.id.select_option_list);
        // The kind picker for a customer offers three options, so the wait is for all three rows.
        idleUntil(() -> rows(options, R.id.crm_select_name).size() == 3);
        row(options, 1).findViewById(R.id.select_option_rel).performClick(); // 意向客户
        idleUntil(pick::isFinishing);
        answer(detail, asked, pick);
        assertEquals("意向客户", text(detail, R.id.cus_state));
        // customer_type changes on the server with no save step, which shows the pick is sent as
        // soon as it is made.
        assertEquals("2", FormApi.of(server).get("sales_customer", id).value("customer_type"));

        // the tiles
        int[] tiles = {R.id.cus_chance_linear, R.id.cus_order_linear, R.id.cus_contact_linear, R.id.cus_detail};
        // The two arrays are parallel: each tile is paired with the screen it must start.
        Class<?>[] screens = {CrmChanceActivity.class, CrmOrderActivity.class, CrmContactActivity.class,
                ModuleInitActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            detail.findViewById(tiles[i]).performClick();
            Intent opened = shadowOf(detail).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Tiles differ in the extra they use, cusId or id, and either one holding the record
            // id passes.
            assertTrue(opened.getLongExtra("cusId", 0) == id || opened.getLongExtra("id", 0) == id);
        }
        detail.findViewById(R.id.crm_more_linear).performClick();
        // The More tile opens a popup, and its product count of 2 is read from the popup's own
        // view tree, not from the activity's.
        android.view.View more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("2", text(more, R.id.cus_pro_count));
        more.findViewById(R.id.cus_pro_linear).performClick();
        // started() is compared with the class of the screen the tap launched, here the products
        // screen and then the attachments screen.
        assertEquals(CrmOrdProActivity.class.getName(), started(detail));
        more.findViewById(R.id.cus_att_linear).performClick();
        assertEquals(VisualAttachActivity.class.getName(), started(detail));
    }

    @Test
    public void theKindButtonWaitsForTheCustomer() throws Exception {
        AtomicBoolean asked = new AtomicBoolean();
        // This route replaces the detail endpoint with one that answers every request with res -1,
        // so the page never gets a customer; the flag records that the request arrived.
        server.route("/public/android/sales/customerDetail", req -> {
            asked.set(true);
            return Map.of("res", -1, "msg", "服务器忙");
        });
        CrmCustomerDetailActivity detail = openCustomer(2, "华东机电设备公司");
        // Waiting on the flag means the detail request has been made before the kind is tapped, so
        // the tap meets a page whose load failed.
        idleUntil(asked::get);
        detail.findViewById(R.id.cus_state).performClick(); // no customer yet: nothing to change
        assertFalse(detail.isFinishing());
    }
}
