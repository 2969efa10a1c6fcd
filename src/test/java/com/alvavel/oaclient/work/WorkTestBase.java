package com.alvavel.oaclient.work;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.bpa.ui.widget.PopMenu;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.bean.IconModule;
import com.alvavel.oaclient.fragment.ApplicationFragment;
import com.alvavel.oaclient.fragment.ApplicationGridFragment;
import com.alvavel.oaclient.fragment.XddFragment;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the work, location and score tests: opening a module, list rows, menus. */
abstract class WorkTestBase extends AppTestBase {

    /** A device with its storage mounted (photos, attachments). */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Logs in and opens the module with this menu id from the applications tab of the main screen,
     * as a tap on its row (or, for a grid user, its icon) does.
     */
    static Activity openModule(String account, int mId) throws Exception {
        MainXdbActivity main = login(account, "123456");
        List<IconModule> modules = MyApplication.getInstance().applicationModule;
        // the main screen first shows its messages tab and fetches the modules
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("fragment") instanceof XddFragment
                && modules.stream().anyMatch(m -> m.getmId() == mId));
        main.findViewById(R.id.applicationBtn).performClick();
        Fragment[] tab = new Fragment[1];
        idleUntil(() -> {
            tab[0] = main.getSupportFragmentManager().findFragmentByTag("fragment");
            return (tab[0] instanceof ApplicationFragment || tab[0] instanceof ApplicationGridFragment)
                    && tab[0].getView() != null;
        });
        AbsListView icons = tab[0] instanceof ApplicationFragment ? ((ApplicationFragment) tab[0]).getListView()
                : (AbsListView) tab[0].getView().findViewById(R.id.gview);
        int position = 0;
        while (modules.get(position).getmId() != mId) position++;
        icons.performItemClick(null, position, position);
        return next(main);
    }

    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static int count(ListView list) {
        ListAdapter a = rows(list);
        return a == null ? 0 : a.getCount();
    }

    /** The view of data row {@code i}. */
    static View rowView(ListView list, int i) {
        return rows(list).getView(i, null, list);
    }

    /** The texts each data row shows, joined by "|" per row. */
    static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            StringBuilder sb = new StringBuilder();
            texts(rowView(list, i), sb);
            out.add(sb.toString());
        }
        return out;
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

    private static int headers(ListView list) {
        return list.getAdapter() instanceof HeaderViewListAdapter ? list.getHeaderViewsCount() : 0;
    }

    /** Taps data row {@code index}; an XListView's first position is its header. */
    static void tapRow(ListView list, int index) {
        list.performItemClick(null, index + headers(list), 0);
    }

    /** Long-presses data row {@code index}. */
    static void longPressRow(ListView list, int index) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, index + headers(list), 0);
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

    /** Taps the title, then entry {@code position} of the drop-down it opens (the screen's PopMenu). */
    static void pickFromTitleMenu(Activity screen, TextView title, int position) {
        title.performClick();
        PopMenu menu = ReflectionHelpers.getField(screen, "popMenu");
        ListView items = ReflectionHelpers.getField(menu, "listView");
        items.performItemClick(null, position, position);
    }
}
