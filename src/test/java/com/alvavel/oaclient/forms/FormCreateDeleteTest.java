/*
 * Drives ModuleInitActivity to insert a customer record with a text field and a file picked from
 * the file browser. It checks what the server stored, then reopens the record with Constant.SAVE
 * and an id and deletes it. The file browser is never run: the intent the form started is answered
 * with receiveResult carrying a "filepath" extra. After each completion the form finishes and
 * starts CrmCustomerActivity, and the test starts that intent itself to inspect the list. The
 * second test checks that taking a picked file off the list leaves the file on disk.
 */
package com.alvavel.oaclient.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerActivity;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import officeserver.FormApi;

/** Job 3: creating a record with a field and an attached file, then deleting it. */
public class FormCreateDeleteTest extends FormsTestBase {

    @Test
    public void newCustomerWithAFileIsStoredAndThenDeleted() throws Exception {
        MainXdbActivity main = login("lisi", "123456");
        // what the customer list's "add" button opens
        Intent open = new Intent(main, ModuleInitActivity.class);
        Bundle b = new Bundle();
        // Constant.INSERT with no id opens an empty form for a new record of the form code.
        b.putInt("operation", Constant.INSERT);
        b.putString("formCode", "sales_customer");
        b.putString("title", "新建客户");
        open.putExtras(b);
        ModuleInitActivity form = (ModuleInitActivity) start(open);
        // Waits for the remark field, used as a sign that the form has built its fields before one
        // is filled.
        waitForField(form, "remark");

        fill(form, "customer", "远景科技");

        // a file picked in the file browser joins the attachment list
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "合同草案.txt");
        // The file is written before the pick so that it exists when the form receives its path.
        Files.write(picked.toPath(), "草案第一版".getBytes(StandardCharsets.UTF_8));
        form.findViewById(R.id.module_att_file_linear).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(FileBrowserListActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Answers with the browser's own intent, so the result is matched to that request; the
        // form reads the file path from "filepath".
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("filepath", picked.getPath()));
        // The picked file's name must appear in the form's attachment list before the form is
        // completed.
        listRow((ListView) form.findViewById(R.id.my_visual_attach_list), R.id.filelist_item_filename, "合同草案.txt");

        topBar(form, R.id.topbar_visual).getRightBtn().performClick();   // complete
        idleUntil(form::isFinishing);
        // back to the customer list, which now holds the new customer
        Intent toList = shadowOf(form).getNextStartedActivity();
        assertEquals(CrmCustomerActivity.class.getName(), toList.getComponent().getClassName());
        ListView customers = start(toList).findViewById(R.id.crm_customer_list);
        idleUntil(() -> customers.getAdapter() != null && hasRow(customers, R.id.crm_cus_name, "远景科技"));
        List<FormApi.Record> all = forms().records("sales_customer");
        // The new customer is taken to be the last record the server lists for sales_customer.
        FormApi.Record created = all.get(all.size() - 1);
        assertEquals("远景科技", created.value("customer"));
        assertEquals("lisi", created.creator);
        assertEquals("合同草案.txt", created.files.get(0).name);
        // The uploaded bytes must equal the file's content, so the file itself was sent and not
        // only its name.
        assertEquals("草案第一版", new String(created.files.get(0).bytes, StandardCharsets.UTF_8));

        // delete it from its form (as the detail screen opens it), confirming the prompt
        Intent edit2 = new Intent(main, ModuleInitActivity.class);
        // Opens the record the way the detail screen does, with the key named by id_name, and uses
        // SAVE in place of INSERT.
        edit2.putExtra("id", created.id).putExtra("id_name", "cusId").putExtra("formCode", "sales_customer")
                .putExtra("operation", Constant.SAVE).putExtra("title", "客户详情");
        ModuleInitActivity again = (ModuleInitActivity) start(edit2);
        waitForField(again, "remark");
        assertEquals("远景科技", shown(again, "customer"));
        // Opens the bottom menu and picks the delete entry; confirm() then accepts the prompt.
        menu(again, R.id.crm_delete_dialog);
        confirm();
        idleUntil(again::isFinishing);
        // Once the record is deleted, the server returns null for its id.
        assertNull(forms().get("sales_customer", created.id));
        toList = shadowOf(again).getNextStartedActivity();
        assertEquals(CrmCustomerActivity.class.getName(), toList.getComponent().getClassName());
        ListView after = start(toList).findViewById(R.id.crm_customer_list);
        // Waits for a customer that still exists, so the list has loaded before the new name is
        // checked as absent. An empty list would otherwise pass the check.
        idleUntil(() -> after.getAdapter() != null && hasRow(after, R.id.crm_cus_name, "宏达贸易有限公司"));
        assertFalse(hasRow(after, R.id.crm_cus_name, "远景科技"));
    }

    @Test
    public void aPickedFileTakenOffTheListStaysOnThePhone() throws Exception {
        // The same storage and FileUtils reset as FormAttachTest's @Before, done here because this
        // class has no such setup.
        mountStorage();
        ReflectionHelpers.setStaticField(FileUtils.class, "sdCardFileUtil", null);
        MainXdbActivity main = login("lisi", "123456");
        ModuleInitActivity form = (ModuleInitActivity) start(new Intent(main, ModuleInitActivity.class)
                .putExtra("operation", Constant.INSERT).putExtra("formCode", "sales_customer").putExtra("title", "新建客户"));
        waitForField(form, "remark");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "会议记录");   // a name without a suffix
        Files.write(picked.toPath(), "周一例会".getBytes(StandardCharsets.UTF_8));
        form.findViewById(R.id.module_att_file_linear).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("filepath", picked.getPath()));
        ListView files = form.findViewById(R.id.my_visual_attach_list);

        // Reuses FormAttachTest's helper to long-press the row and choose the delete entry.
        FormAttachTest.contextMenu(listRow(files, R.id.filelist_item_filename, "会议记录"), "删除");
        confirm();
        assertFalse(hasRow(files, R.id.filelist_item_filename, "会议记录"));
        // Removing the row only takes the file off the list; the file at its picked path still
        // exists.
        assertTrue(picked.exists());
    }
}
