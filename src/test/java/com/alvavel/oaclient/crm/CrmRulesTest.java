/*
 * Checks two CRM branches against the test server. A customer saved with no state opens the option
 * picker with none of its three options ticked. The customer list keeps its two rows when asked
 * past its last page, and a search still answers after every session has been expired.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmCustomerActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmSelectOptionActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

import officeserver.FormApi;

/** Branches the CRM screens rest on: a record without a value, an expired session, the end of a list. */
public class CrmRulesTest extends CrmTestBase {

    /**
     * Looked up again on each call, so a polled condition reads the current row views of the
     * activity passed.
     */
    private static ListView customers(CrmCustomerActivity a) {
        return (ListView) a.findViewById(R.id.crm_customer_list);
    }

    @Test
    public void theOptionListOpensForARecordWithoutAValue() throws Exception {
        // Saves a customer with only a name and a sales person, leaving its state empty; with the
        // two customers the list test sees, the list now holds three, which openCustomer waits
        // for.
        FormApi.of(server).add("sales_customer", Map.of("customer", "未分类客户", "sales_person", "admin"), 0, "admin");
        CrmCustomerDetailActivity detail = openCustomer(3, "未分类客户");
        idleUntil(() -> text(detail, R.id.cus_detail_name).equals("未分类客户"));
        // The state view shows empty text because the record holds no value for it, the case under
        // test.
        assertEquals("", text(detail, R.id.cus_state));
        detail.findViewById(R.id.cus_state).performClick();
        CrmSelectOptionActivity pick = (CrmSelectOptionActivity) next(detail);
        ListView options = (ListView) pick.findViewById(R.id.select_option_list);
        // Three options come from the server; the loop then checks that none is ticked, as an
        // empty state matches no option.
        idleUntil(() -> rows(options, R.id.crm_select_name).size() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(false, ((CheckBox) row(options, i).findViewById(R.id.selected_check)).isChecked());
        }
    }

    @Test
    public void customersSurviveAnExpiredSessionAndTheEndOfTheList() throws Exception {
        CrmCustomerActivity list = tile(openCrm("admin"), R.id.crm_customer_linear, CrmCustomerActivity.class);
        idleUntil(() -> rows(customers(list), R.id.crm_cus_name).size() == 2);
        // asking past the last page adds nothing
        ListView lv = customers(list);
        // Position getCount() - 1 is the last row the adapter draws; clicking it asks for the next
        // page, and two seconds are advanced before the list is read.
        row(lv, lv.getAdapter().getCount() - 1).performClick();
        advance(2000);
        idleUntil(() -> !lv.getAdapter().isEmpty());
        // The same two names in the same order: no rows were appended or repeated by the request
        // past the end.
        assertEquals(Arrays.asList("明远科技有限公司", "华东机电设备公司"), rows(lv, R.id.crm_cus_name));

        // the session runs out: the search gets a new key and is asked again
        server.store().expireAll();
        // Opens the search bar, types a partial name and submits after the expiry, so the search
        // must succeed with a renewed key.
        list.findViewById(R.id.search_click_linear).performClick();
        type(list, R.id.pro_search_content, "华东");
        list.findViewById(R.id.product_search_btn).performClick();
        // Only the one customer whose name contains the typed text may remain.
        idleUntil(() -> rows(customers(list), R.id.crm_cus_name).equals(Arrays.asList("华东机电设备公司")));
    }
}
