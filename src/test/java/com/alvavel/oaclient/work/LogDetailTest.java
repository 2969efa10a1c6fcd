/*
 * Opens zhangsan's newest daily log from the work-log list (module 3) and checks each part of its
 * detail: title, yesterday's date, content, one attachment, the praiser and one review. It then
 * toggles praise twice and replies to the review with its quoted text. Finally it reopens the same
 * intent to see the reply stored first, with the review count at two.
 */
package com.alvavel.oaclient.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.visual.CommonAttachActivity;
import com.alvavel.oaclient.activity.work.LeaderWorkDetailActivity;
import com.alvavel.oaclient.activity.work.NotesActivity;
import com.alvavel.oaclient.bean.visual.Attachment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.List;

/** A log with its attachments, praisers and reviews; praise, review, reply. */
public class LogDetailTest extends WorkTestBase {

    @Test
    public void logShowsItsPartsAndTakesPraiseReviewAndReply() throws Exception {
        NotesActivity notes = (NotesActivity) openModule("zhangsan", 3);
        ListView rows = notes.findViewById(R.id.notes_mylist);
        idleUntil(() -> count(rows) == 2);
        tapRow(rows, 0);
        LeaderWorkDetailActivity log = (LeaderWorkDetailActivity) next(notes);
        // The detail fills in only after its load returns, so the content is awaited before any
        // field is read.
        idleUntil(() -> text(log, R.id.logContentTv).length() > 0);

        assertEquals("张三的日报详情", title(log, R.id.topbar_leader_work));
        // The log is dated one day before the test runs, compared in the yyyy-MM-dd form that
        // LocalDate.toString gives.
        assertEquals(LocalDate.now().minusDays(1).toString(), text(log, R.id.logDateTv));
        assertEquals("整理了行政部的月度采购清单，完成办公用品入库登记。", text(log, R.id.logContentTv));
        assertEquals("附件(1)", text(log, R.id.tv_work_att_count));
        assertEquals("管理员", text(log, R.id.tv_praise_person));
        assertEquals("评(1)", text(log, R.id.reviewTv));
        ListView reviews = log.findViewById(R.id.replyLists);
        assertTrue(shown(reviews).get(0), shown(reviews).get(0).startsWith("管理员|"));
        assertTrue(shown(reviews).get(0).endsWith("|清单请抄送财务。"));

        // the attachment row opens the attachment screen with the log's files
        log.findViewById(R.id.rel_works_att_statis).performClick();
        // The attachment screen is started for a result, and the log's files travel in the intent
        // as a serializable list under intent_attachs_key.
        ShadowActivity.IntentForResult attach = shadowOf(log).getNextStartedActivityForResult();
        assertEquals(CommonAttachActivity.class.getName(), attach.intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<Attachment> files = (List<Attachment>) attach.intent.getSerializableExtra("intent_attachs_key");
        assertEquals("采购清单.txt", files.get(0).getName());

        // praise on, then off: the praisers come from the server
        View praise = log.findViewById(R.id.praise_view2);
        // The first click adds 张三 after the existing praiser, separated by a comma; the second
        // click removes it again.
        praise.performClick();
        idleUntil(() -> text(log, R.id.tv_praise_person).equals("管理员,张三"));
        praise.performClick();
        idleUntil(() -> text(log, R.id.tv_praise_person).equals("管理员"));

        // reply to the review: its text is quoted into the box, and sending adds a review on top
        rowView(reviews, 0).findViewById(R.id.reply_btn).performClick();
        EditText box = log.findViewById(R.id.reply_content_et);
        // The box is prefilled as //@, the reviewer's name, a colon and the review text, so the
        // new words are put in front of the quote.
        assertEquals("//@管理员:清单请抄送财务。", box.getText().toString());
        box.setText("已抄送。" + box.getText());
        log.findViewById(R.id.send_reply_btn).performClick();
        idleUntil(() -> count(reviews) == 2);
        assertEquals("评(2)", text(log, R.id.reviewTv));
        // The sent reply is on top with the relative time 刚刚, and the box is emptied after a
        // successful send.
        assertTrue(shown(reviews).get(0).startsWith("张三|刚刚|"));
        assertEquals("", box.getText().toString());

        // the server keeps it: the log opened again lists it first
        LeaderWorkDetailActivity again = (LeaderWorkDetailActivity) start(log.getIntent());
        ListView reviews2 = again.findViewById(R.id.replyLists);
        idleUntil(() -> count(reviews2) == 2);
        assertTrue(shown(reviews2).get(0), shown(reviews2).get(0).endsWith("|已抄送。//@管理员:清单请抄送财务。"));
        assertEquals("评(2)", text(again, R.id.reviewTv));
    }
}
