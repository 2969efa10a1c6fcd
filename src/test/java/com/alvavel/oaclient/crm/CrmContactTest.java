/*
 * Walks the contacts screen reached from the CRM dashboard. The steps cover all contacts sorted by
 * name initial, the letter side bar, and the phone sheet for one contact. They then switch to
 * contacts of the user's own customers, run a name search, and open a contact's page, where a new
 * action is added through the form. Each step drives real views and reads back list rows, dialogs,
 * popups and started intents, so each depends on the list state the one before left.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alvavel.bpa.ui.widget.SideBar;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmContactActivity;
import com.alvavel.oaclient.activity.crm.CrmContactDetailActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Contacts: all by pinyin with the letter bar, managed ones, search, phone, a contact and a new action. */
public class CrmContactTest extends CrmTestBase {

    /**
     * Looked up on each call rather than held in a field, so every check reads the list the
     * activity shows at that moment.
     */
    private static ListView list(CrmContactActivity a) {
        return (ListView) a.findViewById(R.id.crm_contact_list);
    }

    @Test
    public void listsCallsAndAddsAnAction() throws Exception {
        CrmContactActivity contacts = tile(openCrm("admin"), R.id.crm_contact_linear, CrmContactActivity.class);
        idleUntil(() -> rows(list(contacts), R.id.contact_name).size() == 4);
        // Contacts come ordered by the pinyin of their names, and the row at position 3 starts the
        // W section, so its catalog label shows the letter.
        assertEquals(Arrays.asList("陈静", "李娜", "王明", "赵强"), rows(list(contacts), R.id.contact_name));
        assertEquals("W", text(row(list(contacts), 3), R.id.catalog));

        // the letter bar jumps to the first contact under the letter
        SideBar bar = (SideBar) contacts.findViewById(R.id.sidebar);
        // The touch lands at 22.5/27 of the bar's height, the point the test expects to hit W; for
        // a bar 270 px high that is y = 225.
        float y = bar.getHeight() * (22.5f / 27); // "W"
        bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 5, y, 0));
        // The pressed letter is echoed in the overlay view, and the list's selected position moves
        // to the first contact under W.
        assertEquals("W", text(contacts, R.id.dialog));
        assertEquals("王明", text(list(contacts).getAdapter().getView(list(contacts).getSelectedItemPosition(), null,
                list(contacts)), R.id.contact_name));

        // the phone sheet: dial, text, save to the phone's contacts
        row(list(contacts), 3).findViewById(R.id.contact_phone).performClick();
        // The sheet is the most recently shown dialog, opened by the phone icon of that row.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.callTelPhone).performClick();
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        // ACTION_DIAL with the mobile number opens the dialer with the number filled in, without
        // placing the call.
        assertEquals(Intent.ACTION_DIAL + " tel:13800000001", dial.getAction() + " " + dial.getData());
        sheet.findViewById(R.id.callWorkPhone).performClick();
        // The work-phone button dials the contact's second number with the same tel: form.
        assertEquals("tel:0511-80000001", shadowOf(contacts).getNextStartedActivity().getData().toString());
        sheet.findViewById(R.id.sendMsgTelPhone).performClick();
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:13800000001", sms.getAction() + " " + sms.getData());
        sheet.findViewById(R.id.crm_contact_save).performClick();
        Intent save = shadowOf(contacts).getNextStartedActivity();
        // Saving hands the mobile number to the system's insert-contact screen through the
        // Insert.PHONE extra.
        assertEquals("13800000001", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // the contacts of my customers, then a search
        contacts.findViewById(R.id.top_title).performClick();
        // The title opens a popup menu, and item 1 of its list narrows the list to contacts of the
        // user's own customers, which drops 陈静.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) menu.getContentView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        idleUntil(() -> rows(list(contacts), R.id.contact_name).equals(Arrays.asList("李娜", "王明", "赵强")));
        type(contacts, R.id.pro_search_content, "王");
        contacts.findViewById(R.id.product_search_btn).performClick();
        idleUntil(() -> rows(list(contacts), R.id.contact_name).equals(Arrays.asList("王明")));

        // the contact, its actions, a new action
        row(list(contacts), 1).findViewById(R.id.contact_detail_real).performClick();
        // After the search, position 1 is the only match, so tapping that row's detail area opens
        // 王明's page.
        CrmContactDetailActivity detail = waitFor(contacts, CrmContactDetailActivity.class);
        idleUntil(() -> text(detail, R.id.contact_detail_name).equals("王明"));
        // 王明 starts with one action; the count reaching 2 on the page the form returns to shows
        // the new action was stored and listed, with the new one first.
        assertEquals("1", text(detail, R.id.contact_action_count));
        ModuleInitActivity form = addForm(detail, R.id.topbar_contact_detail, "contactResult");
        fill(form, "contactResult", "约定下周验收");
        CrmContactDetailActivity back = save(form, CrmContactDetailActivity.class);
        idleUntil(() -> text(back, R.id.contact_action_count).equals("2"));
        assertEquals("约定下周验收", rows((ListView) back.findViewById(R.id.crm_contact_action_list), R.id.actionContent).get(0));
    }
}
