/*
 * Edits customer record 41 field by field through the picker screens that ModuleInitActivity
 * starts for results. After each pick it checks both the value shown on the form and the value the
 * server's record holds. Each picker is run by starting the intent tap() captured and passing its
 * result back with answer(). The record object is fetched once, and idleUntil polls its value()
 * until a save shows up. The test covers a refused blank text, an option search, a user picked
 * from a department tree that also fills the department, and a final save from the bottom menu.
 */
package com.alvavel.oaclient.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerDetailActivity;
import com.alvavel.oaclient.activity.visual.ModuleEditActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.ModuleOptionActivity;
import com.alvavel.oaclient.activity.visual.ModuleUserSelectActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import officeserver.FormApi;

/** Job 2: editing a record through the field pickers; the stand-in stores what is saved. */
public class FormEditTest extends FormsTestBase {

    @Test
    public void fieldsEditThroughTheirPickersAndAreStored() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        // what the customer detail screen's "details" icon opens
        Intent open = new Intent(main, ModuleInitActivity.class);
        Bundle b = new Bundle();
        b.putLong("id", 41);
        b.putString("id_name", "cusId");
        b.putString("formCode", "sales_customer");
        b.putInt("operation", Constant.SAVE);
        b.putString("title", "客户详情");
        open.putExtras(b);
        ModuleInitActivity form = (ModuleInitActivity) start(open);
        waitForField(form, "remark");
        // rec is read again after each pick, and the checks expect its value() to show later saves
        // on this same object.
        FormApi.Record rec = forms().get("sales_customer", 41);

        // text: a required field left empty is refused, then a new name is saved at once
        ShadowActivity.IntentForResult pick = tap(form, "customer");
        ModuleEditActivity edit = (ModuleEditActivity) start(pick.intent);
        assertEquals("宏达贸易有限公司", ((EditText) edit.findViewById(R.id.field_edit)).getText().toString());
        ((EditText) edit.findViewById(R.id.field_edit)).setText(" ");
        topBar(edit, R.id.topbar_salesEdit).getRightBtn().performClick();
        // Passes the edit screen's result back to the form under the request that tap() captured.
        answer(form, pick.intent, edit);
        assertEquals("请将内容填写完整", ShadowToast.getTextOfLatestToast());
        assertEquals("宏达贸易有限公司", rec.value("customer"));

        pick = tap(form, "customer");
        edit = (ModuleEditActivity) start(pick.intent);
        ((EditText) edit.findViewById(R.id.field_edit)).setText("宏达贸易集团");
        topBar(edit, R.id.topbar_salesEdit).getRightBtn().performClick();
        answer(form, pick.intent, edit);
        // The new name is stored right after the pick, before the final save from the menu.
        idleUntil(() -> "宏达贸易集团".equals(rec.value("customer")));
        assertEquals("宏达贸易集团", shown(form, "customer"));

        // option with search: typing narrows the list, a tap picks and saves
        pick = tap(form, "customer_type");
        ModuleOptionActivity option = (ModuleOptionActivity) start(pick.intent);
        ((EditText) option.findViewById(R.id.pro_search_content)).setText("成交");
        ListView options = option.findViewById(R.id.select_option_list_module);
        // Typing the search text narrows the options to one.
        assertEquals(1, options.getAdapter().getCount());
        listRow(options, R.id.crm_select_name, "成交客户").performClick();
        answer(form, pick.intent, option);
        // The record stores the option's value "3", while the form shows its label.
        idleUntil(() -> "3".equals(rec.value("customer_type")));
        assertEquals("成交客户", shown(form, "customer_type"));

        // user from the department tree: 销售部 > 销售一组 > 王五, with the department alongside
        pick = tap(form, "sales_person");
        ModuleUserSelectActivity users = (ModuleUserSelectActivity) start(pick.intent);
        ListView tree = users.findViewById(R.id.lv_chooseuser_list);
        // The tree starts with three entries; opening 销售部 leaves two, and opening 销售一组 leaves one,
        // 王五.
        idleUntil(() -> tree.getAdapter() != null && tree.getAdapter().getCount() == 3);
        listRow(tree, R.id.select_user_name, "销售部").findViewById(R.id.select_user_rel).performClick();
        idleUntil(() -> tree.getAdapter().getCount() == 2);  // 销售一组, 李四
        listRow(tree, R.id.select_user_name, "销售一组").findViewById(R.id.select_user_rel).performClick();
        idleUntil(() -> tree.getAdapter().getCount() == 1);
        listRow(tree, R.id.select_user_name, "王五").findViewById(R.id.select_user_rel).performClick();
        answer(form, pick.intent, users);
        assertEquals("王五", shown(form, "sales_person"));
        // Picking the user also fills the department field, shown as 销售一组; the record stores it as
        // D0301.
        assertEquals("销售一组", shown(form, "dept_code"));

        // save all from the bottom menu, then back to the customer's detail screen
        menu(form, R.id.crm_edit_dialog);
        // Saving from the bottom menu stores the user as the account wangwu, not the name shown.
        idleUntil(() -> "wangwu".equals(rec.value("sales_person")));
        assertEquals("D0301", rec.value("dept_code"));
        assertEquals("宏达贸易集团", rec.value("customer"));
        idleUntil(form::isFinishing);
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(CrmCustomerDetailActivity.class.getName(), back.getComponent().getClassName());
        // The detail screen gets the record id under cusId, the key passed as id_name when the
        // form was opened.
        assertEquals(41L, back.getLongExtra("cusId", 0));
    }
}
