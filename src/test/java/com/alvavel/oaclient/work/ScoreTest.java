/*
 * Checks the month's score sheet and the lists it opens. It adds eleven plus records worth 1 each,
 * one minus record worth 2 and one exchange worth 10, all in the current month. It then checks the
 * sheet's counters, moves between months, pages the plus details, and follows a row into its form
 * and back. Last, it checks the minus details and the list of used points.
 */
package com.alvavel.oaclient.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.score.IntegrationExchanActivity;
import com.alvavel.oaclient.activity.score.MyScoreActivity;
import com.alvavel.oaclient.activity.score.ScorePlusOrMinusActivity;
import com.alvavel.oaclient.activity.visual.FormActivity;

import org.junit.Test;

import java.time.YearMonth;
import java.util.Map;

import officeserver.FormApi;

/** The month's score sheet, its plus/minus details and the used points. */
public class ScoreTest extends WorkTestBase {

    @Test
    public void monthSheetDetailsAndUsedPoints() throws Exception {
        // The records are dated in the current month because the sheet opens on that month.
        YearMonth now = YearMonth.now();
        FormApi forms = FormApi.of(server);
        for (int i = 1; i <= 11; i++) {
            // The times run from 10:11 to 10:21, since i goes from 1 to 11 and the minute is 10 +
            // i.
            forms.add("score_reported", Map.of("dept", "D02", "user_name", "zhangsan", "score_type", "plus", "score", "1",
                    "cur_time", now.atDay(1) + " 10:" + (10 + i), "target", "协助接待" + i, "job", "员工", "dept_manager", "管理员"), 0, "admin");
        }
        forms.add("score_reported", Map.of("dept", "D02", "user_name", "zhangsan", "score_type", "minus", "score", "2",
                "cur_time", now.atDay(2) + " 09:00", "target", "迟到"), 0, "admin");
        forms.add("integration_exchan", Map.of("dept", "D02", "user_name", "zhangsan", "cur_date", now.atDay(3).toString(),
                "exchange_goods", "雨伞", "score", "10", "score_residual", "25"), 0, "admin");

        MyScoreActivity sheet = (MyScoreActivity) openModule("zhangsan", 15);
        // The plus total is 11, eleven records of 1 each.
        idleUntil(() -> text(sheet, R.id.point_b_plus_tv).equals("11"));
        assertEquals(now.getYear() + "年" + now.getMonthValue() + "月", text(sheet, R.id.popupwindow_calendar_month));
        // The A points and the post shown here do not come from the records added above.
        assertEquals("60", text(sheet, R.id.a_point_tv));
        assertEquals("行政专员", text(sheet, R.id.post_name_tv));
        assertEquals("2", text(sheet, R.id.point_b_minus_tv));
        // 9 = 11 plus − 2 minus.
        assertEquals("9", text(sheet, R.id.point_b_tv));
        // The used points equal the one exchange of 10.
        assertEquals("10", text(sheet, R.id.used_point_tv));
        // The last term of the sum is the B total of 9 checked above.
        assertEquals("69", text(sheet, R.id.score_mon_tv));   // 30 + 10 + 8 + 12 + 9
        assertEquals("44", text(sheet, R.id.score_all_tv));   // 60 + (5 - 20 in the seed's May 2024) + (9 - 10)

        // next month has no sheet yet; the month before has one without this month's points
        sheet.findViewById(R.id.popupwindow_calendar_next_month).performClick();
        // The month after the current one has no records, so the no-data layout shows instead of
        // the sheet.
        idleUntil(() -> sheet.findViewById(R.id.myscore_nodate_linear).getVisibility() == View.VISIBLE);
        assertEquals("本月暂无积分数据", text(sheet, R.id.data_context_tv));
        // One step back returns to the current month and the sheet's scroll view shows again; a
        // second step reaches the month before, where the plus total is 0.
        sheet.findViewById(R.id.popupwindow_calendar_last_month).performClick();
        idleUntil(() -> sheet.findViewById(R.id.score_linear_scroll_view).getVisibility() == View.VISIBLE);
        sheet.findViewById(R.id.popupwindow_calendar_last_month).performClick();
        idleUntil(() -> text(sheet, R.id.point_b_plus_tv).equals("0"));
        // YearMonth.minusMonths handles the change of year, so in January the title shows December
        // of the year before.
        YearMonth before = now.minusMonths(1);
        assertEquals(before.getYear() + "年" + before.getMonthValue() + "月", text(sheet, R.id.popupwindow_calendar_month));
        sheet.findViewById(R.id.popupwindow_calendar_next_month).performClick();
        idleUntil(() -> text(sheet, R.id.point_b_plus_tv).equals("11"));

        // plus details of the month, paged; a row opens its form, whose back returns to the plus list
        sheet.findViewById(R.id.point_b_plus_detail_tv).performClick();
        ScorePlusOrMinusActivity plus = (ScorePlusOrMinusActivity) next(sheet);
        assertEquals(now.getYear() + "年" + now.getMonthValue() + "月加分详情", title(plus, R.id.topbar_plus_or_minus));
        ListView rows = plus.findViewById(R.id.score_plus_or_minus_mylist);
        idleUntil(() -> count(rows) == 10);
        // The 10:21 record (i = 11) is the newest, so it is row 0. The row text is passed as the
        // failure message so that a mismatch shows what was rendered.
        assertTrue(shown(rows).get(0), shown(rows).get(0).startsWith("姓名|张三|时间|" + now.atDay(1) + " 10:21|事由|协助接待11|"));
        plus.onLoadMore();
        advance(2000);
        idleUntil(() -> count(rows) == 11);
        tapRow(rows, 0);
        FormActivity form = (FormActivity) next(plus);
        assertEquals("score_reported", form.getIntent().getStringExtra("formCode"));
        // The top bar's left button starts a new plus list rather than only finishing the form.
        // That new list shows a first page of ten again.
        topBar(form, R.id.topbar_visual).getLeftBtn().performClick();
        ScorePlusOrMinusActivity again = (ScorePlusOrMinusActivity) next(form);
        assertEquals(now.getYear() + "年" + now.getMonthValue() + "月加分详情", title(again, R.id.topbar_plus_or_minus));
        ListView rows2 = again.findViewById(R.id.score_plus_or_minus_mylist);
        idleUntil(() -> count(rows2) == 10);

        // minus details
        MyScoreActivity sheet2 = (MyScoreActivity) start(new android.content.Intent(again, MyScoreActivity.class));
        sheet2.findViewById(R.id.point_b_minus_detail_tv).performClick();
        ScorePlusOrMinusActivity minus = (ScorePlusOrMinusActivity) next(sheet2);
        ListView minusRows = minus.findViewById(R.id.score_plus_or_minus_mylist);
        // The single minus record, 迟到, is the only row.
        idleUntil(() -> count(minusRows) == 1);
        assertTrue(shown(minusRows).get(0).contains("|迟到|"));

        // used points: the exchanges, newest first; one opens its form
        sheet2.findViewById(R.id.used_point_detail_tv).performClick();
        IntegrationExchanActivity used = (IntegrationExchanActivity) next(sheet2);
        ListView usedRows = used.findViewById(R.id.integration_exchan_mylist);
        // Two exchanges are listed: the 雨伞 added above comes first as the newest, followed by 保温杯,
        // which was already on the server.
        idleUntil(() -> count(usedRows) == 2);
        assertTrue(shown(usedRows).get(0), shown(usedRows).get(0).contains("兑换物品|雨伞|"));
        assertTrue(shown(usedRows).get(1).contains("兑换物品|保温杯|"));
        tapRow(usedRows, 1);
        FormActivity exchange = (FormActivity) next(used);
        assertEquals("integration_exchan", exchange.getIntent().getStringExtra("formCode"));
        // The exchange in row 1 has the id 31.
        assertEquals(31, exchange.getIntent().getIntExtra("id", 0));
    }
}
