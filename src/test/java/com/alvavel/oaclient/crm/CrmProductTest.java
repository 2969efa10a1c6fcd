/*
 * Checks the product list opened from the CRM dashboard: the three seeded products, a search, and
 * a product's page with its attachment tile and its form. A second test seeds nine more products
 * so the list runs onto a second page. It then searches and expects only the match to be listed.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmProductActivity;
import com.alvavel.oaclient.activity.crm.CrmProductDetailActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

import officeserver.FormApi;

/** Products: the list, a search, a product with its form and attachments. */
public class CrmProductTest extends CrmTestBase {

    @Test
    public void searchesAndShowsAProduct() throws Exception {
        CrmProductActivity products = tile(openCrm("admin"), R.id.crm_product_linear, CrmProductActivity.class);
        ListView list = (ListView) products.findViewById(R.id.crm_product_list);
        idleUntil(() -> rows(list, R.id.crmProName).equals(Arrays.asList("办公软件许可", "伺服电机S20", "数控机床X100")));
        type(products, R.id.pro_search_content, "电机");
        products.findViewById(R.id.product_search_btn).performClick();
        // Searching 电机 narrows the three products to the one whose name contains it.
        idleUntil(() -> rows(list, R.id.crmProName).equals(Arrays.asList("伺服电机S20")));

        // Position 1 opens the only match, 伺服电机S20.
        list.performItemClick(null, 1, 0);
        CrmProductDetailActivity detail = waitFor(products, CrmProductDetailActivity.class);
        long id = idOf("sales_product_info", "proName", "伺服电机S20");
        idleUntil(() -> text(detail, R.id.product_name).equals("伺服电机S20"));
        // The product has no attachments, yet the tile still opens the attachments screen with the
        // product's id.
        assertEquals("0", text(detail, R.id.pro_att_count));
        detail.findViewById(R.id.pro_linear_att).performClick();
        Intent attach = shadowOf(detail).getNextStartedActivity();
        assertEquals(VisualAttachActivity.class.getName(), attach.getComponent().getClassName());
        assertEquals(id, attach.getLongExtra("id", 0));
        detail.findViewById(R.id.product_detail).performClick();
        ModuleInitActivity form = waitFor(detail, ModuleInitActivity.class);
        waitForField(form, "proName");
        // The form shows the stored standard price as 2500, without decimals.
        assertEquals("伺服电机S20", shown(form, "proName"));
        assertEquals("2500", shown(form, "standardPrice"));
    }

    @Test
    public void aSearchAfterASecondPageShowsTheFirstMatches() throws Exception {
        // Nine 配件 products plus the three seeded make 12, two more than the first page of 10.
        for (int i = 1; i <= 9; i++) {
            FormApi.of(server).add("sales_product_info", Map.of("proName", "配件" + i, "standardPrice", "10"), 0, "admin");
        }
        CrmProductActivity products = tile(openCrm("admin"), R.id.crm_product_linear, CrmProductActivity.class);
        ListView list = (ListView) products.findViewById(R.id.crm_product_list);
        idleUntil(() -> rows(list, R.id.crmProName).size() == 10);
        row(list, list.getAdapter().getCount() - 1).performClick(); // the "more" footer
        advance(2000);
        // The footer tap and 2000 ms on the clock load the last 2 rows.
        idleUntil(() -> rows(list, R.id.crmProName).size() == 12);
        type(products, R.id.pro_search_content, "电机");
        products.findViewById(R.id.product_search_btn).performClick();
        // Only the single match remains, so the search did not carry on from the page reached
        // before it.
        idleUntil(() -> rows(list, R.id.crmProName).equals(Arrays.asList("伺服电机S20")));
    }
}
