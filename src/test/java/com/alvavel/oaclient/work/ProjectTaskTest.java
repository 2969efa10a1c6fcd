/*
 * Drives the project and task screens against the test server. Each test adds records through
 * FormApi, opens a screen as a user, waits for its list to fill and then checks two things: the
 * row text, whose fields are joined by '|', and the Intents that a row's buttons start. press is
 * shared by the button checks. Every press consumes the oldest started Intent recorded on the
 * screen's shadow, so each check sees only the start its own tap caused.
 */
package com.alvavel.oaclient.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.project_task.ProjectActivity;
import com.alvavel.oaclient.activity.project_task.TaskActivity;
import com.alvavel.oaclient.activity.project_task.TaskByPrjActivity;
import com.alvavel.oaclient.activity.visual.FormActivity;
import com.alvavel.oaclient.activity.work.PrjTaskWorkActivity;
import com.alvavel.oaclient.fragment.TaskFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import officeserver.FormApi;

/** The projects and the tasks lists and what their buttons open. */
public class ProjectTaskTest extends WorkTestBase {

    /** Taps a button of a row and returns what it started. */
    private static Intent press(Activity screen, ListView list, int row, int button) {
        // rowView gives the view of the row at that position, so the button is found inside that
        // row and not elsewhere on the screen.
        View v = rowView(list, row);
        v.findViewById(button).performClick();
        // Robolectric hands out started Intents one at a time in order, so calling press twice in
        // a row returns two different Intents.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void projectsArePagedSearchedAndOpenLogsDetailsAndTasks() throws Exception {
        // Together with the projects already on the server these nine make eleven rows: a first
        // page of ten, then one more after onLoadMore.
        for (int i = 1; i <= 9; i++) {
            FormApi.of(server).add("prj", Map.of("prj_name", "门店改造" + i, "prj_manager", "lisi", "prj_progress", "10"), 0, "admin");
        }
        ProjectActivity prj = (ProjectActivity) openModule("zhangsan", 13);
        ListView list = prj.findViewById(R.id.prj_mylist);
        idleUntil(() -> count(list) == 10);
        // Newest first, so 门店改造9 tops the page. The manager id lisi is shown as 李四, the empty 销售人员
        // field adds no cell, and progress 10 is shown as 10%.
        assertEquals("项目名称|门店改造9|项目经理|李四|销售人员|项目进度|10%", shown(list).get(0));
        prj.onLoadMore();
        // Advancing the clock by 2000 ms lets the load-more request run before the wait.
        advance(2000);
        idleUntil(() -> count(list) == 11);
        assertEquals("项目名称|OA系统升级|项目经理|张三|销售人员|李四|项目进度|40%", shown(list).get(10));

        ((EditText) prj.findViewById(R.id.pro_search_content)).setText("OA");
        // The search for "OA" leaves only OA系统升级, so row 0 below is that project, with id 1.
        prj.findViewById(R.id.product_search_btn).performClick();
        idleUntil(() -> count(list) == 1);

        Intent logs = press(prj, list, 0, R.id.linear_send_work_Log);
        assertEquals(PrjTaskWorkActivity.class.getName(), logs.getComponent().getClassName());
        // The default of -1 makes the check fail if the extra is missing. Type 1 marks a project,
        // whereas the task test below expects 0.
        assertEquals(1, logs.getIntExtra("prj_task_type", -1));
        assertEquals(1, logs.getIntExtra("pt_id", 0));
        Intent details = press(prj, list, 0, R.id.linear_query);
        assertEquals(FormActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("prj", details.getStringExtra("formCode"));
        assertEquals(1, details.getIntExtra("id", 0));
        Intent tasks = press(prj, list, 0, R.id.linear_task);
        assertEquals(TaskByPrjActivity.class.getName(), tasks.getComponent().getClassName());

        // the project's tasks
        TaskByPrjActivity byPrj = (TaskByPrjActivity) start(tasks);
        TaskFragment f = (TaskFragment) byPrj.getSupportFragmentManager().findFragmentByTag("fragment");
        ListView rows = f.getListView();
        // Only the one task of project 1 is listed.
        idleUntil(() -> count(rows) == 1);
        assertEquals("所属项目|OA系统升级|服务器迁移|责任人|李四|发布人|张三|任务进度|60%", shown(rows).get(0));
    }

    @Test
    public void projectsAreListedOnceWhenTheUserComesBack() throws Exception {
        for (int i = 1; i <= 9; i++) {
            FormApi.of(server).add("prj", Map.of("prj_name", "门店改造" + i, "prj_manager", "lisi", "prj_progress", "10"), 0, "admin");
        }
        ProjectActivity opened = (ProjectActivity) openModule("zhangsan", 13);
        // A second ProjectActivity is built from the same Intent under an ActivityController, so
        // the test can drive its lifecycle step by step.
        ActivityController<ProjectActivity> c = Robolectric.buildActivity(ProjectActivity.class, opened.getIntent()).setup();
        ListView list = c.get().findViewById(R.id.prj_mylist);
        idleUntil(() -> count(list) == 10);
        c.get().onLoadMore();
        advance(2000);
        idleUntil(() -> count(list) == 11);

        c.pause().stop().restart().start().resume();   // the user leaves the app and comes back
        // The wait accepts ten or more and the assertion then demands exactly ten. A reload that
        // appended rows instead of replacing them would give 20 or 21 and fail.
        idleUntil(() -> count(list) >= 10);
        assertEquals(10, count(list));
        assertEquals("项目名称|门店改造9|项目经理|李四|销售人员|项目进度|10%", shown(list).get(0));
    }

    /**
     * The fragment is looked up by its tag on every call, so after the radio switch the rows come
     * from whichever fragment holds that tag then.
     */
    private static ListView taskRows(FragmentActivity a) {
        TaskFragment f = (TaskFragment) a.getSupportFragmentManager().findFragmentByTag("fragment");
        return f.getListView();
    }

    @Test
    public void tasksReceivedAndReleasedSearchedAndOpenLogsAndForm() throws Exception {
        // Task 整理合同 goes under project 2 with zhangsan as the person responsible, so it appears in
        // zhangsan's received list.
        FormApi.of(server).add("prj_task", Map.of("task_name", "整理合同", "prj_id", "2", "zrr", "zhangsan",
                "manager", "管理员", "task_progress", "20"), 2, "admin");
        TaskActivity tasks = (TaskActivity) openModule("zhangsan", 14);
        ListView received = taskRows(tasks);
        idleUntil(() -> count(received) == 1);
        assertEquals("所属项目|仓库盘点|整理合同|责任人|张三|发布人|管理员|任务进度|20%", shown(received).get(0));

        ((RadioGroup) tasks.findViewById(R.id.task_radioGroup)).check(R.id.i_released_task);
        // Idling the main looper runs the work queued by the radio check before the fragment is
        // looked up again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView released = taskRows(tasks);
        idleUntil(() -> count(released) == 1);
        assertTrue(shown(released).get(0).contains("服务器迁移"));

        // search, then refresh
        View root = (View) released.getParent().getParent().getParent();
        ((EditText) root.findViewById(R.id.pro_search_content)).setText("合同");
        root.findViewById(R.id.product_search_btn).performClick();
        // 整理合同 is received, not released, so searching the released list for 合同 finds nothing.
        idleUntil(() -> count(released) == 0);
        ((EditText) root.findViewById(R.id.pro_search_content)).setText("迁移");
        root.findViewById(R.id.product_search_btn).performClick();
        idleUntil(() -> count(released) == 1);
        TaskFragment f = (TaskFragment) tasks.getSupportFragmentManager().findFragmentByTag("fragment");
        f.onRefresh();
        advance(2000);
        // After the refresh the list still holds one row, not two.
        idleUntil(() -> count(released) == 1);

        Intent logs = press(tasks, released, 0, R.id.linear_send_work);
        assertEquals(PrjTaskWorkActivity.class.getName(), logs.getComponent().getClassName());
        assertEquals(0, logs.getIntExtra("prj_task_type", -1));
        assertEquals(11, logs.getIntExtra("pt_id", 0));
        // The default here is 0, so only an extra that is present and equal to -1 passes.
        assertEquals(-1, logs.getIntExtra("task_type", 0));
        Intent form = press(tasks, released, 0, R.id.linear_task_query);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("prj_task", form.getStringExtra("formCode"));
        assertEquals(11, form.getIntExtra("id", 0));
        // The form carries the class to return to, TaskActivity.
        assertEquals(TaskActivity.class, form.getSerializableExtra("backClass"));
    }
}
