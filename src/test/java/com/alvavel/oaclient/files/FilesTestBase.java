package com.alvavel.oaclient.files;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.bean.IconModule;
import com.alvavel.oaclient.fragment.ApplicationFragment;
import com.alvavel.oaclient.fragment.XddFragment;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the documents, net disk and schedule tests: opening a module, list rows, dialogs. */
abstract class FilesTestBase extends AppTestBase {

    /** Logs in and taps the module with this menu id in the applications tab (list layout). */
    static Activity openModule(String account, int mId) throws Exception {
        MainXdbActivity main = login(account, "123456");
        // the main screen has loaded its messages tab and the module list
        idleUntil(() -> position(mId) >= 0 && main.getSupportFragmentManager().findFragmentByTag("fragment") instanceof XddFragment);
        main.findViewById(R.id.applicationBtn).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("fragment") instanceof ApplicationFragment
                && main.getSupportFragmentManager().findFragmentByTag("fragment").getView() != null);
        ListView list = ((ApplicationFragment) main.getSupportFragmentManager().findFragmentByTag("fragment")).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        int position = position(mId);
        list.performItemClick(list.getChildAt(position), position, position);
        return next(main);
    }

    private static int position(int mId) {
        List<IconModule> modules = MyApplication.getInstance().applicationModule;
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).getmId() == mId) return i;
        }
        return -1;
    }

    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The texts each data row shows, joined by "|" per row. */
    static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = rows(list);
        for (int i = 0; a != null && i < a.getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(a.getView(i, null, list), sb);
            out.add(sb.toString());
        }
        return out;
    }

    static String row(ListView list, int i) {
        return shown(list).get(i);
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && !(v instanceof android.widget.Button)) {
            sb.append(sb.length() == 0 ? "" : "|").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Taps data row {@code index} of a list; an XListView's first position is its header. */
    static void tapRow(ListView list, int index) {
        int headers = list.getAdapter() instanceof HeaderViewListAdapter ? list.getHeaderViewsCount() : 0;
        list.performItemClick(null, index + headers, 0);
    }

    /** Picks an entry of the item list dialog on show. */
    static void chooseItem(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no item dialog", d);
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Confirms the CustomDialog on show. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.positiveButton).performClick();
    }

    static void pressBack(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The result {@code from} set, handed to the activity that asked for it. */
    static void deliverResult(Activity asker, Intent request, Activity from) {
        shadowOf(asker).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
