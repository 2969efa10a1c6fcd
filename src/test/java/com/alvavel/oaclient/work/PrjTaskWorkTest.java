/*
 * Follows lisi's task module (module 14) from the received task list into that task's reports.
 * These include one daily report, a name search that empties the list, and a review link carrying
 * the task kind and id. Switching to weekly shows none, and the right button opens the task-report
 * editor at the task's current progress of 60. Sending at 80 stores that progress on the server's
 * prj_task record, and the report list shown afterwards holds the new weekly report.
 */
package com.alvavel.oaclient.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.project_task.TaskActivity;
import com.alvavel.oaclient.activity.work.PrjTaskWorkActivity;
import com.alvavel.oaclient.activity.work.ProjectTaskNoteAddActivty;
import com.alvavel.oaclient.fragment.TaskFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import officeserver.FormApi;

/** A task's reports by kind and name, and a weekly report with its progress. */
public class PrjTaskWorkTest extends WorkTestBase {

    @Test
    public void taskReportsAreListedAndAWeeklyReportIsSentAsATaskReport() throws Exception {
        TaskActivity tasks = (TaskActivity) openModule("lisi", 14);
        // The received list comes from the TaskFragment registered under the tag fragment, not
        // from the activity's own layout.
        ListView received = ((TaskFragment) tasks.getSupportFragmentManager().findFragmentByTag("fragment")).getListView();
        idleUntil(() -> count(received) == 1);
        rowView(received, 0).findViewById(R.id.linear_send_work).performClick();
        PrjTaskWorkActivity logs = (PrjTaskWorkActivity) next(tasks);
        TopBar bar = logs.findViewById(R.id.topbar_task_prj_work);
        ListView list = logs.findViewById(R.id.notes_mylist);
        idleUntil(() -> count(list) == 1);
        assertEquals("任务（日报）", bar.getTitle().getText().toString());
        assertTrue(shown(list).get(0), shown(list).get(0).startsWith("李四|"));
        assertTrue(shown(list).get(0).contains("服务器迁移：新机房网络已调通。"));
        assertEquals(View.VISIBLE, bar.getRightBtn().getVisibility());   // the responsible person may report

        // search by the author's name
        ((EditText) logs.findViewById(R.id.pro_search_content)).setText("张三");
        logs.findViewById(R.id.product_search_btn).performClick();
        // 张三 wrote none of this task's reports, so searching that name leaves zero rows; cancel
        // restores the one daily report.
        idleUntil(() -> count(list) == 0);
        logs.findViewById(R.id.cancel_search).performClick();
        idleUntil(() -> count(list) == 1);

        // a review link of a task's log keeps the task kind for the way back
        rowView(list, 0).findViewById(R.id.linear_review).performClick();
        Intent review = shadowOf(logs).getNextStartedActivity();
        // prj_task_type is 0 while the list shows daily reports, and pt_id 11 is the same task id
        // read back from prj_task below.
        assertEquals(0, review.getIntExtra("prj_task_type", -1));
        assertEquals(11, review.getIntExtra("pt_id", 0));

        // weekly: none yet; add one with more progress
        pickFromTitleMenu(logs, bar.getTitle(), 1);
        // The title and the empty list are awaited together, so the count is not read from the
        // daily list before the switch.
        idleUntil(() -> bar.getTitle().getText().toString().equals("任务（周报）") && count(list) == 0);
        bar.getRightBtn().performClick();
        ProjectTaskNoteAddActivty add = (ProjectTaskNoteAddActivty) next(logs);
        assertEquals("任务汇报", title(add, R.id.topbar_task_prj_work_add));
        // The editor starts at the task's stored progress, 60, shown as text beside the seek bar.
        assertEquals("60", ((TextView) add.findViewById(R.id.tv_task_prj_progress)).getText().toString());
        ((SeekBar) add.findViewById(R.id.seekbar_work_pro)).setProgress(80);
        ((EditText) add.findViewById(R.id.et_work_content)).setText("本周完成数据迁移。");
        topBar(add, R.id.topbar_task_prj_work_add).getRightBtn().performClick();
        idleUntil(add::isFinishing);
        assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
        // FormApi reads task 11's record from the server, so the 80 from the seek bar must have
        // been saved, not only shown.
        assertEquals("80", FormApi.of(server).get("prj_task", 11).value("task_progress"));

        // back on the task's reports, the weekly one is there
        PrjTaskWorkActivity back = (PrjTaskWorkActivity) next(add);
        TopBar bar2 = back.findViewById(R.id.topbar_task_prj_work);
        ListView list2 = back.findViewById(R.id.notes_mylist);
        idleUntil(() -> count(list2) == 1);
        pickFromTitleMenu(back, bar2.getTitle(), 1);
        idleUntil(() -> bar2.getTitle().getText().toString().equals("任务（周报）") && count(list2) == 1);
        assertTrue(shown(list2).get(0).contains("本周完成数据迁移。"));
        assertTrue(shown(list2).get(0).matches(".*第\\d+周.*"));
    }
}
