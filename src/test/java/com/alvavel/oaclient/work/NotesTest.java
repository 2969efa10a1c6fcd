/*
 * Checks wangwu's work-log list (module 3): eleven daily logs shown ten to a page, newest first.
 * It also covers a praise from the list, weekly logs via the title's drop-down, a search, a
 * confirmed delete, and a tap that opens the detail as the author and finishes the list. A second
 * test sends the list screen to the background and back, then requires the refetched list to hold
 * ten distinct rows.
 */
package com.alvavel.oaclient.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.bpa.ui.widget.PraiseView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.work.LeaderWorkDetailActivity;
import com.alvavel.oaclient.activity.work.NotesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** My work logs by kind, paged, searched; praise, delete and open one. */
public class NotesTest extends WorkTestBase {

    @Test
    public void myLogsByKindPagedSearchedPraisedDeletedAndOpened() throws Exception {
        NotesActivity notes = (NotesActivity) openModule("wangwu", 3);
        ListView list = notes.findViewById(R.id.notes_mylist);
        TextView title = topBar(notes, R.id.topbar_notes).getTitle();
        idleUntil(() -> count(list) == 10);
        assertEquals("工作日报", title.getText().toString());
        assertTrue(shown(list).get(0), shown(list).get(0).startsWith("王五|"));
        assertTrue(shown(list).get(0).contains("跟进销售一组新客户三家"));   // newest first

        // pulling up loads the next page, and nothing once all 11 are there
        notes.onLoadMore();
        advance(2000);
        idleUntil(() -> count(list) == 11);
        // The same 2000 ms are advanced again, so any extra page would have arrived before the
        // count is checked.
        notes.onLoadMore();
        advance(2000);
        assertEquals(11, count(list));

        // praise a log from the list: the count comes back from the server
        PraiseView praise = rowView(list, 1).findViewById(R.id.praise_view);
        praise.performClick();
        idleUntil(() -> ((TextView) rowView(list, 1).findViewById(R.id.tv_praise_count)).getText().toString().equals("1"));

        // weekly logs through the title's drop-down
        pickFromTitleMenu(notes, title, 1);
        idleUntil(() -> count(list) == 1);
        assertEquals("工作周报", title.getText().toString());
        assertTrue(shown(list).get(0).contains("本周新增意向客户四家"));
        // The weekly row carries a week number and a range of two ISO dates joined by ~ in
        // brackets.
        assertTrue(shown(list).get(0).matches(".*第\\d+周\\(\\d{4}-\\d\\d-\\d\\d~\\d{4}-\\d\\d-\\d\\d\\).*"));

        // daily again, searched
        pickFromTitleMenu(notes, title, 0);
        idleUntil(() -> count(list) == 10);
        ((EditText) notes.findViewById(R.id.pro_search_content)).setText("报表");
        notes.findViewById(R.id.product_search_btn).performClick();
        idleUntil(() -> count(list) == 1);
        assertTrue(shown(list).get(0).contains("准备季度销售报表"));

        // delete it after confirming
        longPressRow(list, 0);
        chooseItem("删除");
        confirm();
        idleUntil(() -> count(list) == 0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Clearing the search lists the remaining ten of eleven logs, all on the first page and
        // none containing 报表.
        notes.findViewById(R.id.cancel_search).performClick();
        idleUntil(() -> count(list) == 10);
        assertTrue(shown(list).stream().noneMatch(r -> r.contains("报表")));

        // a tap opens the log as its author (not as a leader)
        tapRow(list, 0);
        Intent open = shadowOf(notes).getNextStartedActivity();
        assertEquals(LeaderWorkDetailActivity.class.getName(), open.getComponent().getClassName());
        // 7 is the id of row 0 after the delete. The defaults 0 for id and true for isLeader make
        // both asserts fail if the extras are missing.
        assertEquals(7, open.getIntExtra("id", 0));
        assertEquals(false, open.getBooleanExtra("isLeader", true));
        // Opening the detail also finishes the list screen.
        assertTrue(notes.isFinishing());
    }

    @Test
    public void comingBackToTheScreenShowsEachLogOnce() throws Exception {
        MainXdbActivity main = login("wangwu", "123456");
        ActivityController<NotesActivity> c = Robolectric.buildActivity(NotesActivity.class, new Intent(main, NotesActivity.class)).setup();
        ListView list = c.get().findViewById(R.id.notes_mylist);
        idleUntil(() -> count(list) == 10);
        // The item object is kept so a refetch can be told from the old data by identity.
        Object first = rows(list).getItem(0);
        c.pause().stop().restart().start().resume();   // home, then back to the app
        // != compares references, so a newly fetched but equal item still counts as fetched again.
        idleUntil(() -> count(list) > 0 && rows(list).getItem(0) != first);   // fetched again
        idleUntilAnswered();
        // Ten rows with ten distinct texts show the refetch replaced the list instead of appending
        // to it.
        assertEquals(10, count(list));
        assertEquals(10, shown(list).stream().distinct().count());
    }
}
