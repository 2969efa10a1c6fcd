/*
 * Writes zhangsan's daily log through the add screen, starting with an empty submit that is
 * refused. A text file then arrives as the file browser's result, and an album photo is placed in
 * Bimp.drr before the screen is cycled back to the front. A camera shot is returned as an activity
 * result. Sending stores the log with all three attachments, each photo as a .JPEG copy under
 * formats that is deleted after sending. A second daily log the same day is refused and its screen
 * closes; editing the existing log loads its text, and the list shows the new text.
 */
package com.alvavel.oaclient.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavel.bpa.ui.widget.choose_pic.Bimp;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.work.LeaderWorkDetailActivity;
import com.alvavel.oaclient.activity.work.NotesActivity;
import com.alvavel.oaclient.activity.work.ProjectTaskNoteAddActivty;
import com.alvavel.oaclient.bean.visual.Attachment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Write a daily log with a photo and a file, again the same day, then edit it. */
public class NoteWriteTest extends WorkTestBase {

    @Test
    public void logWithPhotoAndFileIsStoredOncePerDayAndEdited() throws Exception {
        NotesActivity notes = (NotesActivity) openModule("zhangsan", 3);
        topBar(notes, R.id.topbar_notes).getRightBtn().performClick();
        // Built with its own controller from the intent the add button started, so the screen's
        // lifecycle can be stepped by hand for the album return.
        ActivityController<ProjectTaskNoteAddActivty> c =
                Robolectric.buildActivity(ProjectTaskNoteAddActivty.class, shadowOf(notes).getNextStartedActivity()).setup();
        ProjectTaskNoteAddActivty add = c.get();
        TopBar bar = add.findViewById(R.id.topbar_task_prj_work_add);
        assertEquals("新增日报", bar.getTitle().getText().toString());

        // Sending with the content field empty shows a toast and leaves the screen open.
        bar.getRightBtn().performClick();   // nothing written yet
        assertEquals("请填写日志内容", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_work_content)).setText("今天完成了会议纪要。");

        // a file from the file browser
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Written under the app's external files dir, which is also where the formats copies
        // appear later.
        File doc = new File(dir, "纪要.txt");
        Files.write(doc.toPath(), "会议纪要正文".getBytes("UTF-8"));
        add.findViewById(R.id.ib_file).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(FileBrowserListActivity.class.getName(), browse.intent.getComponent().getClassName());
        // Result code 0 is passed with the filepath extra, and the attachment counter must still
        // go to one.
        shadowOf(add).receiveResult(browse.intent, 0, new Intent().putExtra("filepath", doc.getPath()));
        assertEquals("附件(1)", text(add, R.id.tv_work_att_count));

        // a photo from the album: the picker adds its path and closes, the screen comes back
        File photo = new File(dir, "DCIM/IMG_01.png");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        add.findViewById(R.id.ib_image).performClick();
        // Only the picker's class name is checked; the picker never runs, and its step of adding a
        // path is done by hand on the next line.
        assertEquals("com.alvavel.bpa.ui.widget.choose_pic.TestPicActivity",
                shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // Bimp.drr is a static list, so a path added here is what the add screen sees when it
        // returns to the front.
        Bimp.drr.add(photo.getPath());
        // Stepping from pause through resume stands for the picker closing. Only after this do
        // Bimp.bmp hold one image and formats/IMG_01.JPEG exist, converted from the png.
        c.pause().stop().restart().start().resume();
        File copy = new File(dir, "formats/IMG_01.JPEG");
        idleUntil(() -> Bimp.bmp.size() == 1 && copy.length() > 0);

        // a photo from the camera: the shot comes back to the screen as its result
        add.findViewById(R.id.ib_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
        // The screen chooses the camera's output file; its parent dir may not exist yet, hence
        // mkdirs before writing.
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shot.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The copy keeps the shot's base name with .jpg turned into .JPEG, so x.jpg becomes
        // formats/x.JPEG.
        File shotCopy = new File(dir, "formats/" + shot.getName().replace(".jpg", ".JPEG"));
        idleUntil(() -> Bimp.bmp.size() == 2 && shotCopy.length() > 0);

        bar.getRightBtn().performClick();
        idleUntil(() -> add.isFinishing());
        assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
        assertTrue("the compressed copies are cleared after sending", !copy.exists());
        NotesActivity list = (NotesActivity) next(add);
        ListView rows = list.findViewById(R.id.notes_mylist);
        // zhangsan had two logs, so the new one makes three and lists first with the 今天 marker.
        idleUntil(() -> count(rows) == 3);
        assertTrue(shown(rows).get(0), shown(rows).get(0).contains("今天|今天完成了会议纪要。"));

        // the server keeps both files with the log
        tapRow(rows, 0);
        LeaderWorkDetailActivity log = (LeaderWorkDetailActivity) next(list);
        // Three attachments are the two .JPEG copies and the text file; their names come from the
        // list handed to the attachment screen.
        idleUntil(() -> text(log, R.id.tv_work_att_count).equals("附件(3)"));
        log.findViewById(R.id.rel_works_att_statis).performClick();
        @SuppressWarnings("unchecked")
        List<Attachment> files = (List<Attachment>) shadowOf(log).getNextStartedActivityForResult()
                .intent.getSerializableExtra("intent_attachs_key");
        List<String> names = new ArrayList<>();
        for (Attachment a : files) names.add(a.getName());
        assertTrue(names.toString(), names.contains("IMG_01.JPEG") && names.contains(shotCopy.getName())
                && names.contains("纪要.txt"));

        // a second daily log the same day is refused
        list = (NotesActivity) start(new Intent(log, NotesActivity.class));
        topBar(list, R.id.topbar_notes).getRightBtn().performClick();
        ProjectTaskNoteAddActivty again = (ProjectTaskNoteAddActivty) next(list);
        ((EditText) again.findViewById(R.id.et_work_content)).setText("再写一篇");
        topBar(again, R.id.topbar_task_prj_work_add).getRightBtn().performClick();
        idleUntil(() -> again.isFinishing());
        // The second daily log for the same date is refused, yet the screen still finishes and
        // shows the refusal text.
        assertEquals("该日期的日志已存在", ShadowToast.getTextOfLatestToast());

        // edit today's log: the editor loads it, the list shows the change
        NotesActivity list2 = (NotesActivity) next(again);
        ListView rows2 = list2.findViewById(R.id.notes_mylist);
        idleUntil(() -> count(rows2) == 3);
        // Long-pressing row 0, today's log, and choosing 修改 opens the add screen in edit mode.
        longPressRow(rows2, 0);
        chooseItem("修改");
        ProjectTaskNoteAddActivty edit = (ProjectTaskNoteAddActivty) next(list2);
        assertEquals("修改日报", title(edit, R.id.topbar_task_prj_work_add));
        EditText content = edit.findViewById(R.id.et_work_content);
        // The content arrives after a load, so it is awaited rather than read at once.
        idleUntil(() -> content.getText().toString().equals("今天完成了会议纪要。"));
        content.setText("今天完成了会议纪要并已分发。");
        topBar(edit, R.id.topbar_task_prj_work_add).getRightBtn().performClick();
        idleUntil(() -> edit.isFinishing());
        NotesActivity list3 = (NotesActivity) next(edit);
        ListView rows3 = list3.findViewById(R.id.notes_mylist);
        // Editing keeps the count at three, and the same first row now shows the new text.
        idleUntil(() -> count(rows3) == 3);
        assertTrue(shown(rows3).get(0).contains("今天完成了会议纪要并已分发。"));
    }
}
