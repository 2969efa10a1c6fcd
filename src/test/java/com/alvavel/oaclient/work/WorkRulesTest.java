/*
 * Checks two rules the work and location screens depend on. In the first test, server sessions are
 * expired, first before a notes refresh and then before a sign-in upload, and each request must
 * still go through. In the second test, wangwu opens the work logs of a project run by someone
 * else: the logs can be read, but the top bar's add button stays hidden.
 */
package com.alvavel.oaclient.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.location.LocationAddActivity;
import com.alvavel.oaclient.activity.location.LocationListActivity;
import com.alvavel.oaclient.activity.project_task.ProjectActivity;
import com.alvavel.oaclient.activity.work.NotesActivity;
import com.alvavel.oaclient.activity.work.PrjTaskWorkActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Rules the work and location jobs rest on: an expired session, who may report on a project. */
public class WorkRulesTest extends WorkTestBase {

    @Test
    public void anExpiredSessionIsRenewedAndTheRequestRepeated() throws Exception {
        NotesActivity notes = (NotesActivity) openModule("zhangsan", 3);
        ListView rows = notes.findViewById(R.id.notes_mylist);
        idleUntil(() -> count(rows) == 2);
        server.store().expireAll();
        // The refresh runs on an expired session. The list ending with its two rows again shows
        // that the session was renewed and the request sent again.
        notes.onRefresh();
        advance(2000);
        idleUntil(() -> count(rows) == 2);

        // the sign-in screen reads the refusal as the string "-2", renews and sends again
        fix(31.2, 121.5);
        LocationAddActivity add = (LocationAddActivity) start(new android.content.Intent(notes, LocationAddActivity.class));
        ((EditText) add.findViewById(R.id.location_add_info)).setText("会后签到");
        // The address text begins with the latitude, so the wait ends once the fix has arrived.
        idleUntil(() -> text(add, R.id.location_address).startsWith("北纬31.2"));
        // The session is expired only after the fix, so it is the upload itself that meets the
        // refusal.
        server.store().expireAll();
        add.findViewById(R.id.location_add_btn).performClick();
        idleUntil(add::isFinishing);
        assertEquals("上传成功!", ShadowToast.getTextOfLatestToast());
        LocationListActivity list = (LocationListActivity) next(add);
        ListView signins = list.findViewById(R.id.location_mylist);
        // The new sign-in joins the one already stored and is listed first.
        idleUntil(() -> count(signins) == 2);
        assertTrue(shown(signins).get(0).startsWith("会后签到|"));
    }

    @Test
    public void onlyThoseInChargeOfAProjectMayReportOnIt() throws Exception {
        ProjectActivity prj = (ProjectActivity) openModule("wangwu", 13);
        ListView list = prj.findViewById(R.id.prj_mylist);
        // wangwu sees two projects.
        idleUntil(() -> count(list) == 2);
        rowView(list, 1).findViewById(R.id.linear_send_work_Log).performClick();   // OA系统升级, managed by 张三
        PrjTaskWorkActivity logs = (PrjTaskWorkActivity) next(prj);
        ListView reports = logs.findViewById(R.id.notes_mylist);
        idleUntil(() -> count(reports) == 1);
        assertEquals("项目（日报）", title(logs, R.id.topbar_task_prj_work));
        assertTrue(shown(reports).get(0).startsWith("张三|"));
        // The right button of the top bar stays hidden for wangwu, who does not manage this
        // project.
        assertEquals(View.GONE, topBar(logs, R.id.topbar_task_prj_work).getRightBtn().getVisibility());
    }
}
