package com.alvavel.oaclient.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.project_task.ProjectActivity;
import com.alvavel.oaclient.activity.visual.FormActivity;

import org.junit.Test;

/** Job 1: a record of a module form shown as rows; back returns to the calling screen. */
public class FormViewTest extends FormsTestBase {

    @Test
    public void projectRecordShowsItsFieldsAndBackGoesToTheProjectList() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        // what ProjectActivity's "details" button of a project row opens
        Intent open = new Intent(main, FormActivity.class);
        Bundle b = new Bundle();
        b.putString("formCode", "prj");
        b.putInt("id", 1);
        b.putString("title", "项目管理");
        b.putSerializable("backClass", ProjectActivity.class);
        open.putExtras(b);
        FormActivity form = (FormActivity) start(open);
        waitForField(form, "prj_desc");

        assertEquals("项目管理", topBar(form, R.id.topbar_visual).getTitle().getText().toString());
        assertEquals("OA系统升级", shown(form, "prj_name"));
        assertEquals("项目名称（必填）", ((TextView) fieldRow(form, "prj_name").findViewById(R.id.field_title)).getText().toString());
        assertEquals("进行中", shown(form, "prj_status"));        // the option's name, not its value
        assertEquals("张三", shown(form, "prj_manager"));          // the user's real name
        assertEquals("行政部", shown(form, "prj_dept"));           // the manager's department
        assertEquals("2024-03-01", shown(form, "begin_date"));
        // viewing: rows do not open pickers, the record's attachment is listed
        assertTrue(!fieldRow(form, "prj_name").isClickable());
        ListView attachs = form.findViewById(R.id.my_visual_attach_list);
        listRow(attachs, R.id.filelist_item_filename, "需求说明.txt");

        topBar(form, R.id.topbar_visual).getLeftBtn().performClick();
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(form.isFinishing());
    }
}
