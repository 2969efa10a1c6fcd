/*
 * Covers the location sign-in module (module 11) for two users. For one user, the fine-location
 * permission is granted, a sign-in is refused until a position fix arrives, and a camera shot is
 * written to the path the screen asked for. That sign-in is then stored with its address and a
 * downloadable JPEG photo. For the other user, the list pages to 11 rows, a search narrows it to
 * one, and the detail loads a map page from the server. The sign-out list (flag 1) then shows its
 * empty state.
 */
package com.alvavel.oaclient.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.activity.location.LocationAddActivity;
import com.alvavel.oaclient.activity.location.LocationDetailActivity;
import com.alvavel.oaclient.activity.location.LocationListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Sign in at the device's position with a photo; the sign-in lists and one sign-in. */
public class LocationTest extends WorkTestBase {

    @Test
    public void signInNeedsAFixAndIsStoredWithItsPhoto() throws Exception {
        // The permission is granted on the application before any screen opens, so it is already
        // in place when the add screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationListActivity list = (LocationListActivity) openModule("zhangsan", 11);
        ListView rows = list.findViewById(R.id.location_mylist);
        idleUntil(() -> count(rows) == 1);
        topBar(list, R.id.topbar_loaction_list).getRightBtn().performClick();
        LocationAddActivity add = (LocationAddActivity) next(list);

        ((EditText) add.findViewById(R.id.location_add_info)).setText("到达客户现场");
        // With text but no position yet, sending is refused with a toast asking to wait.
        add.findViewById(R.id.location_add_btn).performClick();
        assertEquals("定位未成功，请等待！", ShadowToast.getTextOfLatestToast());

        // After the fix, the address shows both coordinates with six decimals, latitude as 北纬 and
        // longitude as 东经.
        fix(32.216562, 119.450667);
        idleUntil(() -> text(add, R.id.location_address).equals("北纬32.216562° 东经119.450667°"));

        // the camera writes its shot where the screen asked; the screen keeps a compressed copy
        add.findViewById(R.id.location_capture_btn).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // EXTRA_OUTPUT holds the file URI the screen chose; a 640x480 JPEG is written to its path
        // before the result is delivered.
        File out = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
        // RESULT_OK comes with no data intent, so the screen must read the shot from its own
        // output path before it lists one photo.
        shadowOf(add).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ListView photos = add.findViewById(R.id.att_list);
        assertEquals(1, count(photos));

        add.findViewById(R.id.location_add_btn).performClick();
        // Sending finishes the add screen; the toast and the list's second row are checked only
        // once it is finishing.
        idleUntil(add::isFinishing);
        assertEquals("上传成功!", ShadowToast.getTextOfLatestToast());
        LocationListActivity back = (LocationListActivity) next(add);
        ListView rows2 = back.findViewById(R.id.location_mylist);
        idleUntil(() -> count(rows2) == 2);
        // The new sign-in is row 0, so the list is newest first; the row text doubles as the
        // failure message.
        assertTrue(shown(rows2).get(0), shown(rows2).get(0).startsWith("到达客户现场|"));

        // the sign-in keeps the position and the photo
        tapRow(rows2, 0);
        LocationDetailActivity detail = (LocationDetailActivity) next(back);
        assertEquals("北纬32.216562° 东经119.450667°", text(detail, R.id.address));
        ListView attach = detail.findViewById(R.id.attach);
        // A row's fields are joined by '|', and the first field is the stored photo name:
        // location_, an eight-digit group, an underscore, a six-digit group and .jpg.
        String photoName = shown(attach).get(0).split("\\|")[0];
        assertTrue(photoName, photoName.matches("location_\\d{8}_\\d{6}\\.jpg"));
        // 1000 is a plain numeric view id inside the attachment row, not an R.id constant.
        rowView(attach, 0).findViewById(1000).performClick();   // download
        // The download ends in a FileOpenActivity whose fileName extra is the local path of the
        // received file.
        Intent open = waitFor(detail, FileOpenActivity.class).getIntent();
        File got = new File(open.getStringExtra("fileName"));
        assertTrue(got.getName().equals(photoName) && got.length() > 0);
        // ISO-8859-1 maps each byte to one char, so this compares the file's first two bytes with
        // the JPEG start marker.
        assertEquals("ÿØ", new String(Files.readAllBytes(got.toPath()), 0, 2, "ISO-8859-1"));   // a JPEG
    }

    @Test
    public void signInListsArePagedSearchedAndShowTheMapPage() throws Exception {
        LocationListActivity list = (LocationListActivity) openModule("wangwu", 11);
        ListView rows = list.findViewById(R.id.location_mylist);
        // wangwu has 11 sign-ins: ten on the first page, one more after onLoadMore and 2000 ms.
        idleUntil(() -> count(rows) == 10);
        assertEquals("定位签到", title(list, R.id.topbar_loaction_list));
        list.onLoadMore();
        advance(2000);
        idleUntil(() -> count(rows) == 11);
        ((EditText) list.findViewById(R.id.pro_search_content)).setText("第11天");
        list.findViewById(R.id.product_search_btn).performClick();
        // Searching 第11天 leaves a single row, which is the one opened below.
        idleUntil(() -> count(rows) == 1);

        tapRow(rows, 0);
        LocationDetailActivity detail = (LocationDetailActivity) next(list);
        // The detail's address shows the sign-in's own position, while the map page below carries
        // the pair 32.210000, 119.440000.
        assertEquals("北纬32.204000° 东经119.428000°", text(detail, R.id.address));
        WebView map = detail.findViewById(R.id.wv);
        String url = shadowOf(map).getLastLoadedUrl();
        // The URL the WebView was asked to load is read from its shadow and then fetched with get,
        // so the page is checked as the server returns it.
        assertTrue(url, url.startsWith(server.baseUrl() + "/public/android_do/location_map_bd.jsp?id="));
        String page = get(url);
        assertTrue(page, page.contains("32.210000, 119.440000") && page.contains("城南客户走访第11天"));
        assertEquals(0, count(detail.findViewById(R.id.attach)));   // no photo, no attachment row

        // the inspection sign-outs (menu 16) are another list
        LocationListActivity out = (LocationListActivity) start(new Intent(detail, LocationListActivity.class).putExtra("flag", 1));
        assertEquals("定位签退", title(out, R.id.topbar_loaction_list));
        idleUntil(() -> out.findViewById(R.id.location_nodate_linear).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.GONE, out.findViewById(R.id.location_list_linear).getVisibility());
    }
}
