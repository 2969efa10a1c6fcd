/*
 * Drives the chance screens against the test server from start to finish. It opens a customer and
 * follows its chance tile to that customer's chances. It adds a chance through the form, with its
 * customer chosen in the picker, and then opens the new chance's page. The stage is changed from
 * that page through the option picker and checked both on screen and in the stored sales_chance
 * record. Each of the page's three tiles is checked for the screen it starts and the chance id it
 * passes.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmChanceActivity;
import com.alvavel.oaclient.activity.crm.CrmChanceDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmOrdProActivity;
import com.alvavel.oaclient.activity.crm.CrmOrderActivity;
import com.alvavel.oaclient.activity.crm.CrmSelectOptionActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;

import org.junit.Test;

import java.util.Arrays;

import officeserver.FormApi;

/** Chances: a customer's chances, adding one (its customer picked in the form), the chance page. */
public class CrmChanceTest extends CrmTestBase {

    @Test
    public void addsAChanceAndShowsIt() throws Exception {
        CrmCustomerDetailActivity customer = openCustomer(2, "明远科技有限公司");
        customer.findViewById(R.id.cus_chance_linear).performClick();
        CrmChanceActivity chances = waitFor(customer, CrmChanceActivity.class);
        ListView list = (ListView) chances.findViewById(R.id.crm_chance_list);
        // The customer starts with one chance, and the list must show it before the form opens, so
        // the later two-row check reflects the added record.
        idleUntil(() -> rows(list, R.id.chanceName).equals(Arrays.asList("研发中心网络改造")));

        ModuleInitActivity form = addForm(chances, R.id.crm_chance_topbar, "chanceName");
        fill(form, "chanceName", "机房扩容");
        fill(form, "expectPrice", "30000");
        pick(form, "customer", R.id.crm_customer_list, R.id.crm_cus_name, R.id.crm_customer_ck,
                R.id.crm_customer_topbar, "明远科技有限公司");
        assertEquals("明远科技有限公司", shown(form, "customer"));
        CrmChanceActivity after = save(form, CrmChanceActivity.class);
        ListView l2 = (ListView) after.findViewById(R.id.crm_chance_list);
        // The new chance is listed ahead of the existing one, and its row carries the customer
        // that was picked in the form.
        idleUntil(() -> rows(l2, R.id.chanceName).equals(Arrays.asList("机房扩容", "研发中心网络改造")));
        assertEquals("明远科技有限公司", rows(l2, R.id.cusName).get(0));

        // the chance page: customer, price, stage (changed at once), its orders, products, attachments
        l2.performItemClick(null, 1, 0);
        // Position 1 of the list opens 机房扩容, the first row listed above, as the name check on the
        // page confirms.
        CrmChanceDetailActivity detail = waitFor(after, CrmChanceDetailActivity.class);
        idleUntil(() -> text(detail, R.id.chance_name).equals("机房扩容"));
        assertEquals("明远科技有限公司", text(detail, R.id.chance_cus_detail));
        // The 30000 typed into the form comes back as a decimal, so the label shows 30000.0.
        assertEquals("预计成交金额:30000.0", text(detail, R.id.chanceExpectPrice));
        assertEquals("初步接洽", text(detail, R.id.chance_state));
        detail.findViewById(R.id.chance_state).performClick();
        // peek leaves the started request queued for next() to start the picker, and its intent is
        // kept so answer() gets the request that the picker's result belongs to.
        Intent asked = shadowOf(detail).peekNextStartedActivityForResult().intent;
        CrmSelectOptionActivity stage = (CrmSelectOptionActivity) next(detail);
        ListView options = (ListView) stage.findViewById(R.id.select_option_list);
        idleUntil(() -> rows(options, R.id.crm_select_name).size() == 6);
        row(options, 4).findViewById(R.id.select_option_rel).performClick(); // 赢单
        idleUntil(stage::isFinishing);
        answer(detail, asked, stage);
        assertEquals("赢单", text(detail, R.id.chance_state));
        long id = idOf("sales_chance", "chanceName", "机房扩容");
        // The stored state is checked right after the pick with no save step, so the stage is
        // written to the server as soon as it is chosen.
        assertEquals("5", FormApi.of(server).get("sales_chance", id).value("state"));

        // The two arrays are parallel: each tile is paired with the screen it must start.
        int[] tiles = {R.id.chance_order_linear, R.id.chance_pro_linear, R.id.chance_attach_linear};
        Class<?>[] screens = {CrmOrderActivity.class, CrmOrdProActivity.class, VisualAttachActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            detail.findViewById(tiles[i]).performClick();
            Intent opened = shadowOf(detail).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Screens carry the chance under different extras, and the one that is not set reads
            // as 0, so the larger of the two is the id that was passed.
            assertEquals(id, Math.max(opened.getLongExtra("chanceId", 0), opened.getLongExtra("id", 0)));
        }
    }
}
