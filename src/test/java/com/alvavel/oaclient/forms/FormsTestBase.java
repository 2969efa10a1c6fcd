package com.alvavel.oaclient.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.SingletonId;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import officeserver.FormApi;

/** Steps the form tests share: the field rows ModuleAction builds, pickers, the bottom menu. */
abstract class FormsTestBase extends AppTestBase {

    FormApi forms() {
        return FormApi.of(server);
    }

    /** The row ModuleAction built for a field (its id comes from the field code). */
    static View row(Activity form, String code) {
        View v = form.findViewById(SingletonId.getInstance().getIdByRule("field_rel_" + code));
        assertNotNull("no row for " + code, v);
        return v;
    }

    /** What the row of a field shows. */
    static String shown(Activity form, String code) {
        return ((TextView) row(form, code).findViewById(SingletonId.getInstance().getIdByRule("field_value_" + code)))
                .getText().toString();
    }

    /** Waits until the form's rows are built from the server's answer. */
    static void waitForRows(Activity form, String code) {
        idleUntil(() -> form.findViewById(SingletonId.getInstance().getIdByRule("field_rel_" + code)) != null);
    }

    /**
     * Taps a field row: the picker it starts for a result is brought up and returned; {@link #answer}
     * hands its result back.
     */
    static ShadowActivity.IntentForResult tap(Activity form, String code) {
        row(form, code).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertNotNull(code + " opened nothing", pick);
        return pick;
    }

    /** Gives the picker's result to the form, as the system does when the picker finishes. */
    static void answer(Activity form, ShadowActivity.IntentForResult pick, Activity picker) {
        assertEquals(true, picker.isFinishing());
        shadowOf(form).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static TopBar topBar(Activity a, int id) {
        return (TopBar) a.findViewById(id);
    }

    /** Clicks a button of the record's bottom menu (opened by the top-right button). */
    static void menu(Activity form, int buttonId) {
        topBar(form, R.id.topbar_visual).getRightBtn().performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(buttonId).performClick();
    }

    /** Whether a row of the list shows {@code text} in its text view {@code textId}. */
    static boolean hasRow(ListView list, int textId, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /** The list row whose text view {@code textId} shows {@code text}. */
    static View listRow(ListView list, int textId, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView t = child.findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
