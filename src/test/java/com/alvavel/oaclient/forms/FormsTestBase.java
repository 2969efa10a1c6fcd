package com.alvavel.oaclient.forms;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import officeserver.FormApi;

/** Steps the form tests share: the pickers a field row opens, the bottom menu, list rows by their text. */
abstract class FormsTestBase extends AppTestBase {

    FormApi forms() {
        return FormApi.of(server);
    }

    /**
     * Taps a field row: the picker it starts for a result is returned; {@link #answer} hands the
     * picker's result back.
     */
    static ShadowActivity.IntentForResult tap(Activity form, String code) {
        fieldRow(form, code).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertNotNull(code + " opened nothing", pick);
        return pick;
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
