/*
 * Drives the sales-action feed against the office server, opened as admin from the CRM home. The
 * first test adds nine actions for one contact and checks that the feed pages: ten rows at first,
 * twelve after the footer is tapped. It then opens an action's form and reads its fields. The
 * second test opens a form whose location is stored and checks where the map's marker stands. It
 * then gives a form without a location a simulated GPS fix, picks it, hands it back and saves it,
 * then checks what the server stored.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CrmActionActivity;
import com.alvavel.oaclient.activity.crm.CrmActionLocationActivity;
import com.alvavel.oaclient.activity.crm.CrmActionLocationShowActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import officeserver.FormApi;

/** Sales actions: the feed (paged) opens an action's form; a form's location shown and picked. */
public class CrmActionTest extends CrmTestBase {

    private CrmActionActivity feed() throws Exception {
        CrmActionActivity feed = tile(openCrm("admin"), R.id.crm_info, CrmActionActivity.class);
        // At least three rows must be there, because the tests open row 2.
        idleUntil(() -> rows((ListView) feed.findViewById(R.id.action_list), R.id.actionContent).size() >= 3);
        return feed;
    }

    /** Opens the action of feed row {@code position} in its form. */
    private static ModuleInitActivity open(CrmActionActivity feed, int position) throws Exception {
        // The tap goes to the row's inner layout, not through the list's item click.
        row((ListView) feed.findViewById(R.id.action_list), position).findViewById(R.id.action_linear).performClick();
        ModuleInitActivity form = waitFor(feed, ModuleInitActivity.class);
        // The form's rows are built from a server answer, so this waits for the location row that
        // both tests read.
        waitForField(form, "location");
        return form;
    }

    @Test
    public void theFeedIsPagedAndOpensAnAction() throws Exception {
        long contact = idOf("sales_linkman", "linkmanName", "赵强");
        // With i between 1 and 9, the single "0" prefix always gives a two-digit day, for example
        // "2023-01-09" when i is 9.
        for (int i = 1; i <= 9; i++) {
            FormApi.of(server).add("day_lxr", Map.of("visitDate", "2023-01-0" + i, "contactResult", "回访" + i), contact, "lisi");
        }
        CrmActionActivity feed = feed();
        ListView list = (ListView) feed.findViewById(R.id.action_list);
        // The nine new actions plus the seeded ones exceed one page, so the first load stops at
        // ten rows.
        idleUntil(() -> rows(list, R.id.actionContent).size() == 10);
        assertEquals(Arrays.asList("沟通一期回款事宜", "确认一期设备到货时间"), rows(list, R.id.actionContent).subList(0, 2));
        assertEquals("管理员", rows(list, R.id.action_sales_name).get(0));
        assertEquals("关联客户:华东机电设备公司", rows(list, R.id.real_customer).get(0));
        assertEquals("镇江市润州区南徐大道8号", rows(list, R.id.detailAddress).get(1));
        // The footer is the adapter's last position, after the data rows.
        row(list, list.getAdapter().getCount() - 1).performClick(); // the "more" footer
        // The clock runs 2 s before the wait, so any delayed step of the next page's load can run.
        advance(2000);
        idleUntil(() -> rows(list, R.id.actionContent).size() == 12);
        assertEquals("发送网络改造方案", rows(list, R.id.actionContent).get(2));

        ModuleInitActivity form = open(feed, 2);
        assertEquals("确认一期设备到货时间", shown(form, "contactResult"));
        assertEquals("上门拜访", shown(form, "contactType"));
    }

    @Test
    public void aLocationIsShownWhereItIsAndPickedFromTheDevice() throws Exception {
        CrmActionActivity feed = feed();
        // a stored location: the map's marker and window stand at it
        ModuleInitActivity located = open(feed, 2);
        assertEquals("镇江市润州区南徐大道8号", shown(located, "location"));
        fieldRow(located, "location").performClick();
        CrmActionLocationShowActivity show = (CrmActionLocationShowActivity) next(located);
        Object map = ((MapView) show.findViewById(R.id.bmapView)).getMap();
        // The map's overlays are read by reflection; the first one is the marker.
        List<?> markers = ReflectionHelpers.getField(map, "overlays");
        LatLng marker = ReflectionHelpers.getField(markers.get(0), "position");
        assertEquals(32.188, marker.latitude, 1e-9);
        assertEquals(119.423, marker.longitude, 1e-9);
        assertEquals("[我的位置]\n镇江市润州区南徐大道8号", text(show, R.id.location_tips));

        // no location yet: the device's fix and address go back to the form and are saved
        fix(32.2, 119.45);
        ModuleInitActivity form = open(feed, 1);
        fieldRow(form, "location").performClick();
        // The request is read before next() takes it, so answer() can return the result under that
        // same request.
        Intent asked = shadowOf(form).peekNextStartedActivityForResult().intent;
        CrmActionLocationActivity pick = (CrmActionLocationActivity) next(form);
        // The tips show the fix with six decimals once the location is received.
        idleUntil(() -> text(pick, R.id.location_tips).contains("北纬32.200000°"));
        topBar(pick, R.id.location_map_topbar).getRightBtn().performClick();
        answer(form, asked, pick);
        assertEquals("北纬32.200000° 东经119.450000°", shown(form, "location"));
        topBar(form, R.id.topbar_visual).getRightBtn().performClick(); // the record's menu: save
        ShadowDialog.getLatestDialog().findViewById(R.id.crm_edit_dialog).performClick();
        // Saving returns to the feed.
        waitFor(form, CrmActionActivity.class);
        String saved = FormApi.of(server).get("day_lxr", idOf("day_lxr", "contactResult", "沟通一期回款事宜")).value("location");
        // The stored value is longitude, then latitude, then the address text: fix(32.2, 119.45)
        // is stored as 119.45,32.2.
        assertEquals("119.45,32.2,北纬32.200000° 东经119.450000°", saved); // the device's fix as it is
    }
}
