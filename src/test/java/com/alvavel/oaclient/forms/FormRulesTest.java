/*
 * Checks what the module form screen refuses: completing a new record whose required field is
 * empty, and deleting or reopening a record already removed on the server. It also checks that a
 * record still opens after the session key has expired. Each test logs in, starts
 * ModuleInitActivity with extras naming the form code, the operation and, for an existing record,
 * its id. It waits for the field row "remark" to be built, then acts through the top bar or the
 * bottom menu. It checks the latest toast, whether the screen finishes, and the server's record
 * store.
 */
package com.alvavel.oaclient.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Refusals the form jobs rest on. */
public class FormRulesTest extends FormsTestBase {

    @Test
    public void aNewRecordWithoutItsRequiredFieldIsNotSent() throws Exception {
        MainXdbActivity main = login("lisi", "123456");
        ModuleInitActivity form = (ModuleInitActivity) start(new Intent(main, ModuleInitActivity.class)
                .putExtra("operation", Constant.INSERT).putExtra("formCode", "sales_customer").putExtra("title", "新建客户"));
        waitForField(form, "remark");
        // The count is taken before the tap, so the comparison at the end shows that no record was
        // inserted.
        int before = forms().records("sales_customer").size();

        topBar(form, R.id.topbar_visual).getRightBtn().performClick();   // complete, name still empty

        assertEquals("请将内容填写完整", ShadowToast.getTextOfLatestToast());
        // The screen has to stay open so the user can fill in the field and try again.
        assertFalse(form.isFinishing());
        assertEquals(before, forms().records("sales_customer").size());
    }

    @Test
    public void aRecordDeletedElsewhereCannotBeDeletedAgainNorOpened() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        Intent detail = new Intent(main, ModuleInitActivity.class).putExtra("id", 41L).putExtra("id_name", "cusId")
                .putExtra("formCode", "sales_customer").putExtra("operation", Constant.SAVE).putExtra("title", "客户详情");
        ModuleInitActivity form = (ModuleInitActivity) start(detail);
        waitForField(form, "remark");
        // The record is removed only after the form has loaded it, so the screen still shows a
        // record the server no longer has.
        forms().delete("sales_customer", 41);      // another user deletes it meanwhile

        menu(form, R.id.crm_delete_dialog);
        confirm();
        // The delete request answers asynchronously, so the test waits for the toast rather than
        // reading it at once.
        idleUntil(() -> "记录不存在".equals(ShadowToast.getTextOfLatestToast()));   // the server's message
        assertFalse(form.isFinishing());

        // The same intent asks for record 41 again, which no longer exists on the server.
        ModuleInitActivity again = (ModuleInitActivity) start(detail);
        idleUntil(() -> "网络请求失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // No children in the field container means no field row was built from the failed load.
        assertEquals(0, ((android.widget.LinearLayout) again.findViewById(R.id.linear)).getChildCount());
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheRecordStillOpens() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        // The session key the client holds is expired on the server before the form loads. The
        // customer name showing afterwards means the load got through with a renewed session.
        server.store().expire(skey());
        ModuleInitActivity form = (ModuleInitActivity) start(new Intent(main, ModuleInitActivity.class).putExtra("id", 41L)
                .putExtra("id_name", "cusId").putExtra("formCode", "sales_customer")
                .putExtra("operation", Constant.SAVE).putExtra("title", "客户详情"));
        waitForField(form, "remark");
        assertEquals("宏达贸易有限公司", shown(form, "customer"));
    }
}
