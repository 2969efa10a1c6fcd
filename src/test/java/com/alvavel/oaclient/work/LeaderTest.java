/*
 * Drives admin's supervision module (module 12) through the department tree. Tapping a department
 * replaces the list with its children and renames the top bar. The back key and the top bar's left
 * button each go up one level, and at the top level the left button starts the main screen. A
 * second pass taps down to a person, whose logs open in a leader view that pages, searches and
 * switches kind from the title menu. A tapped log carries isLeader, and its back button returns to
 * that person's weekly list.
 */
package com.alvavel.oaclient.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.work.LeaderWorkActivity;
import com.alvavel.oaclient.activity.work.LeaderWorkDetailActivity;
import com.alvavel.oaclient.activity.work.OrgSupActivity;

import org.junit.Test;

import java.util.Arrays;

/** The department tree down and up, a person's logs, one opened as a leader. */
public class LeaderTest extends WorkTestBase {

    /**
     * Position of the first displayed row equal to text, or -1 when no row matches.
     */
    private static int rowOf(ListView list, String text) {
        return shown(list).indexOf(text);
    }

    @Test
    public void treeDrillsDownAndUpAndAPersonsLogsOpenAsLeader() throws Exception {
        OrgSupActivity org = (OrgSupActivity) openModule("admin", 12);
        ListView tree = org.findViewById(R.id.org_sup_mylist);
        idleUntil(() -> count(tree) == 3);
        assertEquals(Arrays.asList("总经办", "行政部", "销售部"), shown(tree));
        assertEquals("督办(全部)", title(org, R.id.topbar_org_sup));

        // Drilling into 销售部 lists a subgroup before a person, and the title names the department
        // in brackets.
        tapRow(tree, rowOf(tree, "销售部"));
        idleUntil(() -> shown(tree).equals(Arrays.asList("销售一组", "李四")));
        assertEquals("督办(销售部)", title(org, R.id.topbar_org_sup));
        tapRow(tree, 0);
        idleUntil(() -> shown(tree).equals(Arrays.asList("王五")));
        // A full press, down then up, is dispatched. The list must rise one level and the activity
        // must not finish, so back here means up a level, not closing the screen.
        org.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // the back key, too
        org.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> shown(tree).equals(Arrays.asList("销售一组", "李四")));
        assertFalse(org.isFinishing());
        tapRow(tree, 0);
        idleUntil(() -> shown(tree).equals(Arrays.asList("王五")));
        topBar(org, R.id.topbar_org_sup).getLeftBtn().performClick();
        idleUntil(() -> shown(tree).equals(Arrays.asList("销售一组", "李四")));
        topBar(org, R.id.topbar_org_sup).getLeftBtn().performClick();
        idleUntil(() -> count(tree) == 3);
        topBar(org, R.id.topbar_org_sup).getLeftBtn().performClick();   // at the top: main screen
        // getNextStartedActivity only returns the recorded intent, so the main screen is checked
        // by its class name without being created.
        assertEquals(MainXdbActivity.class.getName(), shadowOf(org).getNextStartedActivity().getComponent().getClassName());

        // a person opens their logs by kind, paged and searched
        org = (OrgSupActivity) start(new Intent(org, OrgSupActivity.class));
        ListView tree2 = org.findViewById(R.id.org_sup_mylist);
        // A fresh screen loads the top level again: three departments, then two rows under 销售部,
        // then one person under the first of those.
        idleUntil(() -> count(tree2) == 3);
        tapRow(tree2, rowOf(tree2, "销售部"));
        idleUntil(() -> count(tree2) == 2);
        tapRow(tree2, 0);
        idleUntil(() -> count(tree2) == 1);
        tapRow(tree2, 0);
        // Tapping the person, not a group, leaves the tree and starts the leader log list for that
        // person.
        LeaderWorkActivity logs = (LeaderWorkActivity) next(org);
        ListView list = logs.findViewById(R.id.notes_mylist);
        // The first page holds ten logs; the eleventh arrives only after onLoadMore plus 2000 ms
        // of advanced time.
        idleUntil(() -> count(list) == 10);
        assertEquals("领导督办(日报)", title(logs, R.id.topbar_leader_work));
        assertTrue(shown(list).get(0).startsWith("王五|"));
        logs.onLoadMore();
        advance(2000);
        idleUntil(() -> count(list) == 11);
        ((EditText) logs.findViewById(R.id.pro_search_content)).setText("培训");
        logs.findViewById(R.id.product_search_btn).performClick();
        idleUntil(() -> count(list) == 1);
        assertTrue(shown(list).get(0).contains("参加产品培训。"));
        TextView t = topBar(logs, R.id.topbar_leader_work).getTitle();
        // Item 1 of the title's drop-down switches to weekly logs. The title view is the same
        // object, so its text is read again afterwards.
        pickFromTitleMenu(logs, t, 1);
        idleUntil(() -> count(list) == 1 && shown(list).get(0).contains("本周新增意向客户四家。"));
        assertEquals("领导督办(周报)", t.getText().toString());

        // opened as a leader; back returns to the same person's logs
        tapRow(list, 0);
        // The tap's intent is taken and started by hand, so its extras can be checked before the
        // detail screen exists.
        Intent open = shadowOf(logs).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("isLeader", false));
        LeaderWorkDetailActivity log = (LeaderWorkDetailActivity) start(open);
        idleUntil(() -> title(log, R.id.topbar_leader_work).equals("王五的周报详情"));
        topBar(log, R.id.topbar_leader_work).getLeftBtn().performClick();
        // The left button leads to a new leader list that must again show the weekly kind and the
        // same single log.
        LeaderWorkActivity back = (LeaderWorkActivity) next(log);
        ListView list2 = back.findViewById(R.id.notes_mylist);
        idleUntil(() -> count(list2) == 1);
        assertEquals("领导督办(周报)", title(back, R.id.topbar_leader_work));
        assertTrue(shown(list2).get(0).contains("本周新增意向客户四家。"));
    }
}
