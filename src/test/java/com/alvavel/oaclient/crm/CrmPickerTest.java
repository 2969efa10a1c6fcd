/*
 * Adds an order from a customer's order list and fills its customer, chance and contact through
 * pick(), which opens each list in picker mode and chooses the named row. The contact picker is
 * also given the exact rows it must offer. The saved sales_order record must hold the ids of the
 * three picked records, and its cwsId must be the customer's id.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmCustomerDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmOrderActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import officeserver.FormApi;

/** A new order's customer, chance and contact are picked from their lists in picker mode. */
public class CrmPickerTest extends CrmTestBase {

    @Test
    public void anOrderGetsItsCustomerChanceAndContactFromThePickers() throws Exception {
        CrmCustomerDetailActivity customer = openCustomer(2, "明远科技有限公司");
        customer.findViewById(R.id.cus_order_linear).performClick();
        CrmOrderActivity orders = waitFor(customer, CrmOrderActivity.class);
        ListView ol = (ListView) orders.findViewById(R.id.crm_order_list);
        // The customer has one order before the add, so the two-row check after saving reflects
        // the new order.
        idleUntil(() -> rows(ol, R.id.OrderTitle).equals(Arrays.asList("明远软件许可")));

        ModuleInitActivity form = addForm(orders, R.id.crm_order_topbar, "orderTitle");
        fill(form, "orderTitle", "网络设备");
        pick(form, "customer", R.id.crm_customer_list, R.id.crm_cus_name, R.id.crm_customer_ck,
                R.id.crm_customer_topbar, "明远科技有限公司");
        pick(form, "chance", R.id.crm_chance_list, R.id.chanceName, R.id.crm_chance_ck,
                R.id.crm_chance_topbar, "研发中心网络改造");
        // the contacts offered are those of the user's own customers (the "managed" ones)
        pick(form, "linkman", R.id.crm_contact_list, R.id.contact_name, R.id.crm_contact_ck,
                R.id.crm_contact_topbar, "赵强", Arrays.asList("李娜", "王明", "赵强"));
        // The form shows names, while the stored values are ids, which are checked below against
        // each record's id.
        assertEquals("明远科技有限公司", shown(form, "customer"));
        assertEquals("研发中心网络改造", shown(form, "chance"));
        assertEquals("赵强", shown(form, "linkman"));
        CrmOrderActivity after = save(form, CrmOrderActivity.class);
        ListView ol2 = (ListView) after.findViewById(R.id.crm_order_list);
        // The new order is listed ahead of the existing one.
        idleUntil(() -> rows(ol2, R.id.OrderTitle).equals(Arrays.asList("网络设备", "明远软件许可")));
        FormApi.Record order = FormApi.of(server).get("sales_order", idOf("sales_order", "orderTitle", "网络设备"));
        assertEquals(String.valueOf(idOf("sales_customer", "customer", "明远科技有限公司")), order.value("customer"));
        assertEquals(String.valueOf(idOf("sales_chance", "chanceName", "研发中心网络改造")), order.value("chance"));
        assertEquals(String.valueOf(idOf("sales_linkman", "linkmanName", "赵强")), order.value("linkman"));
        // The order's cwsId equals the id of the picked customer, parsed from its stored customer
        // value.
        assertEquals(Long.parseLong(order.value("customer")), order.cwsId);
        assertFalse(ShadowToast.showedToast("修改失败")); // a new record isn't patched field by field
    }
}
