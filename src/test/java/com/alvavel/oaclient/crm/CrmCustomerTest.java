/*
 * Runs the customer list, opened from the CRM dashboard as admin, through its modes. The modes are
 * the admin's own customers, the customers they manage (paged through the list footer), the filter
 * panel after an extra onResume, a name search, and adding a customer through the form. Ten extra
 * customers of lisi are seeded first so the managed list runs past one page. Each step works on
 * the list the step before left behind.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.alvavel.bpa.ui.widget.expandtableview.ExpandTabView;
import com.alvavel.bpa.ui.widget.expandtableview.ViewMiddle;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmCustomerActivity;
import com.alvavel.oaclient.activity.crm.CusRealManagerActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import officeserver.FormApi;

/** Customers: mine and managed, paging, name search, the filter panel, adding one. */
public class CrmCustomerTest extends CrmTestBase {

    private static ListView list(CrmCustomerActivity a) {
        return (ListView) a.findViewById(R.id.crm_customer_list);
    }

    /**
     * Popups are found through the application's shadow, so this returns whichever popup was shown
     * last: the title menu or the filter panel.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void listsSearchesFiltersAndAdds() throws Exception {
        FormApi forms = FormApi.of(server);
        for (int i = 1; i <= 10; i++) { // ten more of lisi's: the managed list takes two pages
            forms.add("sales_customer", Map.of("customer", "客户" + i, "sales_person", "lisi"), 0, "lisi");
        }
        CusRealManagerActivity crm = openCrm("admin");
        CrmCustomerActivity cus = tile(crm, R.id.crm_customer_linear, CrmCustomerActivity.class);
        // At first only the admin's two own customers are listed, with none of lisi's ten.
        idleUntil(() -> rows(list(cus), R.id.crm_cus_name).size() == 2);
        assertEquals(Arrays.asList("明远科技有限公司", "华东机电设备公司"), rows(list(cus), R.id.crm_cus_name));

        // the title menu: customers I manage, paged
        cus.findViewById(R.id.top_title).performClick();
        ((ListView) latestPopup().getContentView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // The first page of the managed list holds 10 of its 14 customers.
        idleUntil(() -> rows(list(cus), R.id.crm_cus_name).size() == 10);
        ListView lv = list(cus);
        row(lv, lv.getAdapter().getCount() - 1).performClick(); // the "more" footer
        advance(2000);
        // The footer tap plus 2000 ms on the clock lets the remaining 4 load, bringing the list to
        // 14.
        idleUntil(() -> rows(list(cus), R.id.crm_cus_name).size() == 14);

        // the filter panel holds each group once, however often the screen resumes
        ReflectionHelpers.callInstanceMethod(cus, "onResume"); // as after a picker or the screen going off
        ExpandTabView tabs = (ExpandTabView) cus.findViewById(R.id.expandTabView);
        // The tab bar is checked for at least one tab before the first one is tapped.
        idleUntil(() -> tabs.getChildCount() > 0);
        tabs.getChildAt(0).performClick();
        ViewMiddle filter = (ViewMiddle) ((RelativeLayout) latestPopup().getContentView()).getChildAt(0);
        ListView groups = (ListView) filter.findViewById(R.id.listView);
        // The exact list of three groups fails if the extra onResume added any group a second
        // time.
        assertEquals(Arrays.asList("客户种类", "客户状态", "客户分类"), rows(groups, 0));
        row(groups, 2).performClick(); // 客户分类
        ListView choices = (ListView) filter.findViewById(R.id.listView2);
        ((CheckBox) row(choices, 1).findViewById(R.id.direcotry_select)).setChecked(true); // 意向客户
        filter.findViewById(R.id.expand_confirm).performClick();
        // Checking 意向客户 in the 客户分类 group and confirming leaves the two customers of that class.
        idleUntil(() -> rows(list(cus), R.id.crm_cus_name).equals(Arrays.asList("明远科技有限公司", "宏达贸易有限公司")));

        // search by name
        cus.findViewById(R.id.search_click_linear).performClick();
        type(cus, R.id.pro_search_content, "宏达");
        cus.findViewById(R.id.product_search_btn).performClick();
        idleUntil(() -> rows(list(cus), R.id.crm_cus_name).equals(Arrays.asList("宏达贸易有限公司")));

        // add one: it is the user's own customer, first in "my customers"
        ModuleInitActivity form = addForm(cus, R.id.crm_customer_topbar, "customer");
        fill(form, "customer", "新华书店");
        CrmCustomerActivity after = save(form, CrmCustomerActivity.class);
        // After the save the list shows the user's own customers again: the two from before plus
        // the new one.
        idleUntil(() -> rows(list(after), R.id.crm_cus_name).size() == 3);
        assertEquals("新华书店", rows(list(after), R.id.crm_cus_name).get(0));
        // The new customer is listed first, with the admin's display name 管理员 as its salesperson.
        assertEquals("管理员", rows(list(after), R.id.crm_cus_sales).get(0));
    }
}
