package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmCustomerActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerDetailActivity;
import com.alvavel.oaclient.activity.crm.CusRealManagerActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;

import java.util.ArrayList;
import java.util.List;

import officeserver.FormApi;

/** What the CRM tests share: opening the module, reading list rows, picking a record for a form field. */
public abstract class CrmTestBase extends AppTestBase {

    /** Logs in and taps the CRM module (menu id 5) in the applications tab. */
    static CusRealManagerActivity openCrm(String account) throws Exception {
        return (CusRealManagerActivity) openModule(account, 5);
    }

    /**
     * Logs in as admin and opens the customer list from the dashboard; once it lists {@code listed}
     * customers, taps the row of the named one and returns its page.
     */
    static CrmCustomerDetailActivity openCustomer(int listed, String name) throws Exception {
        CrmCustomerActivity customers = tile(openCrm("admin"), R.id.crm_customer_linear, CrmCustomerActivity.class);
        ListView list = (ListView) customers.findViewById(R.id.crm_customer_list);
        idleUntil(() -> rows(list, R.id.crm_cus_name).size() == listed);
        int row = rows(list, R.id.crm_cus_name).indexOf(name);
        assertTrue("no customer " + name, row >= 0);
        list.performItemClick(null, row + 1, 0); // after the list's header
        return waitFor(customers, CrmCustomerDetailActivity.class);
    }

    /** The add (top right) button of a screen: the new record's form, once it shows the row of {@code field}. */
    static ModuleInitActivity addForm(Activity screen, int topBarId, String field) throws Exception {
        topBar(screen, topBarId).getRightBtn().performClick();
        ModuleInitActivity form = waitFor(screen, ModuleInitActivity.class);
        waitForField(form, field);
        return form;
    }

    /** The form's done (top right) button: it saves the record and goes back to the screen of that class. */
    static <T extends Activity> T save(Activity form, Class<T> back) throws Exception {
        topBar(form, R.id.topbar_visual).getRightBtn().performClick();
        return waitFor(form, back);
    }

    /** The id of the record of a form whose field holds the value. */
    long idOf(String formCode, String field, String value) {
        for (FormApi.Record r : FormApi.of(server).records(formCode)) {
            if (r.value(field).equals(value)) {
                return r.id;
            }
        }
        throw new AssertionError("no " + formCode + " with " + field + "=" + value);
    }

    /** The class of the activity {@code from} started last (not brought up). */
    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens a dashboard tile's screen. */
    static <T extends Activity> T tile(CusRealManagerActivity crm, int tileId, Class<T> screen) throws Exception {
        crm.findViewById(tileId).performClick();
        return waitFor(crm, screen);
    }

    /**
     * The text of view {@code textId} in each row the list's adapter draws (header and footer rows
     * have none); with 0, the text of rows that are a TextView themselves.
     */
    static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView t = row == null ? null
                    : textId == 0 ? (row instanceof TextView ? (TextView) row : null) : (TextView) row.findViewById(textId);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /** The row view the list's adapter draws at {@code position} (counting the header row). */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Picks a record for a picker field of a form (customer, contact or chance): its row opens the
     * list in picker mode, the row whose {@code nameId} text is {@code name} is checked with
     * {@code checkId} and the list's confirm button returns it to the form.
     */
    static void pick(Activity form, String code, int listId, int nameId, int checkId, int barId, String name)
            throws Exception {
        pick(form, code, listId, nameId, checkId, barId, name, null);
    }

    /** As above; the picker first lists exactly {@code offered} (when not null). */
    static void pick(Activity form, String code, int listId, int nameId, int checkId, int barId, String name,
            List<String> offered) throws Exception {
        fieldRow(form, code).performClick();
        Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
        Activity picker = next(form);
        ListView list = (ListView) picker.findViewById(listId);
        idleUntil(() -> rows(list, nameId).contains(name));
        if (offered != null) {
            assertEquals(offered, rows(list, nameId));
        }
        row(list, rows(list, nameId).indexOf(name) + 1).findViewById(checkId).performClick();
        topBar(picker, barId).getRightBtn().performClick();
        answer(form, asked, picker);
    }
}
