/*
 * Checks the address book opened as module 4 and the ChooseUserDeptActivity chooser for colleagues
 * and departments. Each level is loaded from the server, so most checks wait with idleUntil until
 * the adapter holds an expected list. names() reads adapter items, not laid-out rows. The chooser
 * tests start the chooser from the intent that the compose screen or the test requests. They tap
 * rows through the adapter, confirm with the top bar and, where a caller exists, hand the result
 * back with answer. They then check the result code, the extras or the text the calling screen
 * shows.
 */
package com.alvavel.oaclient.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.message.NewMailActivity;
import com.alvavel.oaclient.activity.team.AddressListActivity;
import com.alvavel.oaclient.activity.user.ChooseUserDeptActivity;
import com.alvavel.oaclient.bean.AddressUserInfo;
import com.alvavel.oaclient.bean.UserSortModel;
import com.alvavel.oaclient.bean.XddDept;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The address book (menu id 4) and the colleague / department chooser. */
public class ContactsTest extends AppTestBase {

    /**
     * Departments and people are both read as AddressUserInfo. A fresh list is built on each call,
     * so it can be compared inside idleUntil.
     */
    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(list).getCount(); i++) {
            out.add(((AddressUserInfo) rows(list).getItem(i)).getName());
        }
        return out;
    }

    @Test
    public void addressBookDrillsIntoDepartmentsCallsTextsAndSearches() throws Exception {
        AddressListActivity book = (AddressListActivity) openModule("admin", 4);
        ListView list = book.findViewById(R.id.addressgroup_mylist);
        // The root level lists the three top departments.
        idleUntil(() -> names(list).equals(List.of("总经办", "行政部", "销售部")));
        // Position 2 is the last department. Its level lists a sub-department first, then a
        // person.
        tapRow(list, 2);
        idleUntil(() -> names(list).equals(List.of("销售一组", "李四")));
        assertEquals("销售部", topBar(book, R.id.topbar_addressgroup).title.getText());

        // Position 1 is the person row, built by the adapter with no view to reuse.
        View li = rows(list).getView(1, null, list);
        assertEquals("13800000003", text(li, R.id.item_addresser_mobile));
        assertEquals("6003", text(li, R.id.item_addresser_shortmobile));
        // The call button starts a dial intent with a tel: URI, and the SMS button starts a sendto
        // intent with smsto: and the short number.
        li.findViewById(R.id.item_addresser_mobile_call).performClick();
        Intent dial = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000003", dial.getDataString());
        li.findViewById(R.id.item_addresser_shortmobile_sms).performClick();
        Intent sms = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:6003", sms.getDataString());

        // Back climbs one level to the root instead of leaving the screen.
        pressBack(book);
        idleUntil(() -> names(list).equals(List.of("总经办", "行政部", "销售部")));
        ((Spinner) book.findViewById(R.id.spinner)).setSelection(2); // 短号
        // Running queued tasks lets the spinner's selection take effect before the search.
        advance(0);
        ((EditText) book.findViewById(R.id.edit_input)).setText("9999");
        book.findViewById(R.id.btn_commit).performClick();
        // A search with no match shows the empty view.
        idleUntil(() -> book.findViewById(R.id.team_nodate_linear).getVisibility() == View.VISIBLE);
        // a search that finds someone shows the list again
        ((EditText) book.findViewById(R.id.edit_input)).setText("6002");
        book.findViewById(R.id.btn_commit).performClick();
        idleUntil(() -> names(list).equals(List.of("张三")));
        // A search with a match makes the list container visible again.
        assertEquals(View.VISIBLE, book.findViewById(R.id.team_list_linear).getVisibility());
        pressBack(book);
        // Back at the root leaves the address book for the main screen.
        assertTrue(next(book) instanceof MainXdbActivity);
    }

    @Test
    public void backLeavesTheSubDepartmentOfADepartmentWithACommaInItsName() throws Exception {
        // A comma in the department name tests whether back returns to the right level. The title
        // after back must keep the whole name.
        server.store().dept("D03").deptName = "销售部,市场部";
        AddressListActivity book = (AddressListActivity) openModule("admin", 4);
        ListView list = book.findViewById(R.id.addressgroup_mylist);
        idleUntil(() -> names(list).equals(List.of("总经办", "行政部", "销售部,市场部")));
        tapRow(list, 2);
        idleUntil(() -> names(list).equals(List.of("销售一组", "李四")));
        tapRow(list, 0);
        idleUntil(() -> names(list).equals(List.of("王五")));
        pressBack(book);
        idleUntil(() -> names(list).equals(List.of("销售一组", "李四")));
        assertEquals("销售部,市场部", topBar(book, R.id.topbar_addressgroup).title.getText());
    }

    static ListView people(Activity chooser) {
        return chooser.findViewById(android.R.id.list);
    }

    static void waitForList(Activity chooser, int n) {
        // The list and its adapter appear only after loading, hence the null checks before
        // counting.
        idleUntil(() -> people(chooser) != null && people(chooser).getAdapter() != null
                && people(chooser).getAdapter().getCount() == n);
    }

    static void tap(ListView list, int i) {
        // The row view is built by the adapter, and position and id are both i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void colleaguesAreSortedFilteredSelectedAllAndComeBackWithTheRecentOnes() throws Exception {
        Activity menu = openModule("admin", 6);
        menu.findViewById(R.id.newmail_rel).performClick();
        NewMailActivity compose = (NewMailActivity) next(menu);
        compose.findViewById(R.id.ib_newmail_addcontacter).performClick();
        // The compose screen starts the chooser for a result. The intent is kept, to start the
        // chooser and to answer the compose screen.
        Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        ChooseUserDeptActivity chooser = (ChooseUserDeptActivity) start(request);

        waitForList(chooser, 4);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            UserSortModel m = (UserSortModel) people(chooser).getAdapter().getItem(i);
            order.add(m.getSortLetters() + m.getUsers().getRealName());
        }
        // Colleagues are ordered by sort letter, and each shows its letter before the real name.
        assertEquals(List.of("A管理员", "L李四", "W王五", "Z张三"), order);
        ((EditText) chooser.findViewById(R.id.search_edittext)).setText("1380000000");
        // A number prefix shared by all four matches all of them, while a name character matches
        // one.
        assertEquals(4, people(chooser).getAdapter().getCount());
        ((EditText) chooser.findViewById(R.id.search_edittext)).setText("李");
        assertEquals(1, people(chooser).getAdapter().getCount());
        ((CheckBox) chooser.findViewById(R.id.chooseuser_all_ck)).setChecked(true);

        ListView colleagues = people(chooser);
        chooser.findViewById(R.id.recentBtn).performClick();
        // The recent button puts a different ListView in place, so the wait is for people() to
        // return a new view.
        idleUntil(() -> people(chooser) != colleagues);
        waitForList(chooser, 1); // admin last wrote to 张三
        tap(people(chooser), 0);
        topBar(chooser, R.id.choose_user_dept_topbar).getRightBtn().performClick();
        // A people result uses code 1001; the department result later uses 1000.
        assertEquals(1001, shadowOf(chooser).getResultCode());
        answer(compose, request, chooser);
        // The receiver field joins both picks with a comma: the one from select-all on the
        // filtered list and the one from the recent list.
        assertEquals("李四,张三", text(compose, R.id.et_newmail_receiver));
    }

    @Test
    public void selectAllOnASearchThatFindsNobodyPicksNobody() throws Exception {
        Activity menu = openModule("admin", 6);
        menu.findViewById(R.id.newmail_rel).performClick();
        NewMailActivity compose = (NewMailActivity) next(menu);
        compose.findViewById(R.id.ib_newmail_addcontacter).performClick();
        Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        ChooseUserDeptActivity chooser = (ChooseUserDeptActivity) start(request);
        waitForList(chooser, 4);
        ((EditText) chooser.findViewById(R.id.search_edittext)).setText("赵六");
        // The search matches nobody, so select-all has no rows to pick.
        assertEquals(0, people(chooser).getAdapter().getCount());
        ((CheckBox) chooser.findViewById(R.id.chooseuser_all_ck)).setChecked(true);
        topBar(chooser, R.id.choose_user_dept_topbar).getRightBtn().performClick();
        answer(compose, request, chooser);
        // No one was picked, so the receiver field stays empty.
        assertEquals("", text(compose, R.id.et_newmail_receiver));
    }

    @Test
    public void departmentChooserClimbsTheTreeOnBackAndReturnsOneDepartment() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        ChooseUserDeptActivity chooser = (ChooseUserDeptActivity) start(new Intent(main, ChooseUserDeptActivity.class)
                .putExtra("choose_kind", Constant.CHOOSE_DEPT));
        waitForList(chooser, 3);
        topBar(chooser, R.id.choose_user_dept_topbar).getRightBtn().performClick();
        // Confirming with no department chosen is refused with a toast.
        assertEquals("请选择部门!", ShadowToast.getTextOfLatestToast());

        // Tapping a row that has a child opens its level rather than choosing it.
        tap(people(chooser), 2); // 销售部 has a child
        idleUntil(() -> people(chooser).getAdapter().getCount() == 1
                && ((XddDept) people(chooser).getAdapter().getItem(0)).getDeptName().equals("销售一组"));
        // Back climbs to the parent level and keeps the chooser open.
        chooser.onBackPressed();
        idleUntil(() -> people(chooser).getAdapter().getCount() == 3);
        assertTrue(!chooser.isFinishing());

        ListView list = people(chooser);
        // Clicking the row's checkbox chooses the department without opening it.
        list.getAdapter().getView(2, null, list).findViewById(R.id.choose_dept_ck).performClick();
        topBar(chooser, R.id.choose_user_dept_topbar).getRightBtn().performClick();
        assertEquals(1000, shadowOf(chooser).getResultCode());
        // The result carries the department's code and name as extras.
        assertEquals("D03", shadowOf(chooser).getResultIntent().getStringExtra("deptCode"));
        assertEquals("销售部", shadowOf(chooser).getResultIntent().getStringExtra("deptName"));
    }

    @Test
    public void aDepartmentTappedInASearchIsTheOneOpened() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        ChooseUserDeptActivity chooser = (ChooseUserDeptActivity) start(new Intent(main, ChooseUserDeptActivity.class)
                .putExtra("choose_kind", Constant.CHOOSE_DEPT));
        waitForList(chooser, 3);
        ((EditText) chooser.findViewById(R.id.search_edittext)).setText("销售");
        // The search leaves one row at position 0, the matched department.
        waitForList(chooser, 1);
        tap(people(chooser), 0);
        // The opened level is the matched department's child, not the child of whatever sits at
        // position 0 of the unfiltered list.
        idleUntil(() -> people(chooser).getAdapter().getCount() == 1
                && ((XddDept) people(chooser).getAdapter().getItem(0)).getDeptName().equals("销售一组"));
    }
}
