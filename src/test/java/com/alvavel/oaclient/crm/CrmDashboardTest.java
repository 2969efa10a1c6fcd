/*
 * Opens the CRM dashboard as admin and checks this month's deal and payment figures from the
 * server. It also checks the percentage drawn inside the ring view, the screen each of the six
 * tiles starts, and where the top bar's back button leads. The ring is checked by drawing it onto
 * a canvas that records text instead of painting it.
 */
package com.alvavel.oaclient.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.crm.CrmActionActivity;
import com.alvavel.oaclient.activity.crm.CrmChanceActivity;
import com.alvavel.oaclient.activity.crm.CrmContactActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerActivity;
import com.alvavel.oaclient.activity.crm.CrmOrderActivity;
import com.alvavel.oaclient.activity.crm.CrmProductActivity;
import com.alvavel.oaclient.activity.crm.CusRealManagerActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The CRM dashboard: this month's figures from the server, the ring, the tiles and back. */
public class CrmDashboardTest extends CrmTestBase {

    @Test
    public void showsTheMonthAndOpensTheLists() throws Exception {
        CusRealManagerActivity crm = openCrm("admin");
        View root = crm.getWindow().getDecorView();
        // The figures read 0.0 until the server answers, so the wait is for any other value.
        idleUntil(() -> !text(root, R.id.month_deal).equals("0.0"));
        // admin's customers: one order of 80000 signed this month, 40000 paid back; target 200000
        assertEquals("80000.0", text(root, R.id.month_deal));
        assertEquals("40000.0", text(root, R.id.month_back));
        View ring = root.findViewById(R.id.circle_view);
        List<String> drawn = new ArrayList<>();
        // The anonymous Canvas is backed by a bitmap the size of the ring and collects each string
        // passed to drawText(String, float, float, Paint) instead of drawing it.
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // 40.0% is the 80000 signed this month over the 200000 target; if it is missing, the
        // failure message lists everything that was drawn.
        assertTrue(drawn.toString(), drawn.contains("40.0%"));

        // The two arrays are parallel: each tile is paired with the screen it must start.
        int[] tiles = {R.id.crm_customer_linear, R.id.crm_contact_linear, R.id.crm_chance_linear,
                R.id.crm_order_linear, R.id.crm_product_linear, R.id.crm_info};
        Class<?>[] screens = {CrmCustomerActivity.class, CrmContactActivity.class, CrmChanceActivity.class,
                CrmOrderActivity.class, CrmProductActivity.class, CrmActionActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            root.findViewById(tiles[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each tile's check sees only
            // the screen that tile started.
            assertEquals(screens[i].getName(), shadowOf(crm).getNextStartedActivity().getComponent().getClassName());
        }
        topBar(crm, R.id.topbar_crm).getLeftBtn().performClick();
        // The top bar's left button goes back by starting MainXdbActivity.
        assertEquals(MainXdbActivity.class.getName(), shadowOf(crm).getNextStartedActivity().getComponent().getClassName());
    }
}
