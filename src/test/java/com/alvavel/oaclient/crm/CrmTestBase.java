package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.SingletonId;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.crm.CusRealManagerActivity;
import com.alvavel.oaclient.activity.visual.ModuleEditActivity;
import com.alvavel.oaclient.bean.IconModule;

import java.util.ArrayList;
import java.util.List;

import officeserver.FormApi;

/** What the CRM tests share: opening the module, reading list rows, filling a form field. */
public abstract class CrmTestBase extends AppTestBase {

    /** Logs in and opens the CRM module (menu id 5) as the applications tab does. */
    static CusRealManagerActivity openCrm(String account) throws Exception {
        MainXdbActivity main = login(account, "123456");
        main.ModuleListItem(new IconModule(5, "客户关系管理", ""));
        return waitFor(main, CusRealManagerActivity.class);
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

    static TopBar bar(Activity a, int id) {
        return (TopBar) a.findViewById(id);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Hands the result {@code picker} set back to {@code from}, which started it with {@code asked}. */
    static void answer(Activity from, Intent asked, Activity picker) {
        shadowOf(from).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Types a value into a text field of a form (ModuleInitActivity): its row opens the editor. */
    static void fill(Activity form, String code, String value) throws Exception {
        form.findViewById(SingletonId.getInstance().getIdByRule("field_rel_" + code)).performClick();
        Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
        ModuleEditActivity edit = (ModuleEditActivity) next(form);
        ((EditText) edit.findViewById(R.id.field_edit)).setText(value);
        bar(edit, R.id.topbar_salesEdit).getRightBtn().performClick();
        answer(form, asked, edit);
    }

    /** Waits until a form (ModuleInitActivity) shows the row of a field. */
    static void formShows(Activity form, String code) {
        idleUntil(() -> form.findViewById(SingletonId.getInstance().getIdByRule("field_rel_" + code)) != null);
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
        form.findViewById(SingletonId.getInstance().getIdByRule("field_rel_" + code)).performClick();
        Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
        Activity picker = next(form);
        ListView list = (ListView) picker.findViewById(listId);
        idleUntil(() -> rows(list, nameId).contains(name));
        if (offered != null) {
            assertEquals(offered, rows(list, nameId));
        }
        row(list, rows(list, nameId).indexOf(name) + 1).findViewById(checkId).performClick();
        bar(picker, barId).getRightBtn().performClick();
        answer(form, asked, picker);
    }

    /** The text a form row shows for a field. */
    static String shown(Activity form, String code) {
        return ((TextView) form.findViewById(SingletonId.getInstance().getIdByRule("field_value_" + code)))
                .getText().toString();
    }
}
