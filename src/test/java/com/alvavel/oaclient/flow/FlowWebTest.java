/*
 * Checks that the web flow screens load the server's pages with the session key and act like a
 * browser under Robolectric. Each test opens a screen from the main screen's module grid or "+"
 * items and reads the URL its WebView was told to load. It then hands the WebView to show() and
 * follow(), which fetch the page from the test server, add it to the history and answer any
 * pending getJsValue() script. The first test walks hub, pending list and form, opens the page's
 * file chooser and presses back. The second covers starting a flow, flow-type modules, list and
 * add modules and link modules.
 */
package com.alvavel.oaclient.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.flow.FlowWebviewActivity;
import com.alvavel.oaclient.activity.module.LinkWebviewActivity;
import com.alvavel.oaclient.activity.module.ModuleWebviewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the web flow screens load the server's pages with the session key. */
public class FlowWebTest extends FlowTestBase {

    @Test
    public void flowHubPagesFileChoiceAndBack() throws Exception {
        // The cast fails the test if module 2 opens any screen other than FlowWebviewActivity.
        FlowWebviewActivity web = (FlowWebviewActivity) openModule("lisi", 2); // lisi sees the modules as a grid
        WebView wv = web.findViewById(R.id.wv);
        // An exact match, so the session key must be the only query parameter on the hub URL.
        assertEquals(server.baseUrl() + "/weixin/flow/flow_main.jsp?skey=" + skey(), shadowOf(wv).getLastLoadedUrl());
        assertEquals("工作流程", web.titleTv.getText().toString());

        // show() must run before follow(): follow() resolves the link against getLastLoadedUrl()
        // and expects the page to be in the history. Each show() adds one history entry, so after
        // the form there are three.
        String hub = show(wv);
        assertTrue(hub, hub.contains("待办流程 (2)") && hub.contains("王五请假三天"));
        String pending = follow(wv, hub, "待办流程");
        assertTrue(pending.contains("三月安全生产通知传阅"));
        String form = follow(wv, pending, "王五请假三天");
        assertTrue(form.contains("家中有事") && form.contains("<input type=\"file\""));

        // the page's file input: the leave form takes photos from the camera only
        Uri[][] chosen = {new Uri[0]};
        // The callback writes into a one-element array because a lambda can only change an
        // effectively final holder. The array starts as an empty Uri[], so the later assertNull
        // proves that cancel delivered null and did not leave the value untouched.
        shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, uris -> chosen[0] = uris, null);
        // Answers the script the web client evaluated when the chooser opened, using the form's
        // getJsValue(). The dialog's buttons are checked only after this answer.
        answerScript(wv, form);
        Dialog choose = ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        assertEquals(View.VISIBLE, choose.findViewById(R.id.take_photo).getVisibility());
        assertEquals(View.GONE, choose.findViewById(R.id.choose_album).getVisibility());
        choose.findViewById(R.id.cancelBtn).performClick();
        assertNull(chosen[0]);

        // back steps through the pages, then leaves for the main screen
        pressBack(web);
        pressBack(web);
        // Three pages were shown, so the first two back presses go back in the WebView (two goBack
        // calls) and the activity stays open. The third press, with the history at its start,
        // finishes it.
        assertEquals(2, shadowOf(wv).getGoBackInvocations());
        assertFalse(web.isFinishing());
        pressBack(web);
        assertTrue(web.isFinishing());
    }

    @Test
    public void startPagesAndModulePages() throws Exception {
        MainXdbActivity main = login("wangwu", "123456");
        // "+" → start a flow
        FlowWebviewActivity start = (FlowWebviewActivity) tapAddItem(main, 2);
        WebView wv = start.findViewById(R.id.wv);
        // endsWith checks the page path and the session key without depending on the server's base
        // URL.
        assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("/weixin/flow/flow_initiate.jsp?skey=" + skey()));
        String types = show(wv);
        // The list of flow types offered to wangwu must include 请假申请 and must not include 文件传阅.
        assertTrue(types.contains("请假申请") && !types.contains("文件传阅"));

        // a flow-type module opens the start form of that type
        FlowWebviewActivity leave = (FlowWebviewActivity) tapModule(main, 60);
        WebView lv = leave.findViewById(R.id.wv);
        // The start form for module 60 carries the flow type code and type=2 as its last
        // parameters.
        assertTrue(shadowOf(lv).getLastLoadedUrl().endsWith("flowTypeCode=leave&type=2"));
        assertTrue(show(lv).contains("请假事由"));

        // a module of type 3 opens its list: the records the server holds
        ModuleWebviewActivity module = (ModuleWebviewActivity) tapModule(main, 70);
        WebView mv = module.findViewById(R.id.wv);
        assertTrue(shadowOf(mv).getLastLoadedUrl().endsWith("/weixin/visual/module_list.jsp?skey=" + skey() + "&moduleCode=prj"));
        TopBar bar = module.findViewById(R.id.topbar_workflow);
        String list = show(mv);
        assertTrue(list.contains("OA系统升级"));
        // The top bar's right button is INVISIBLE on the list page, while on the add page it is
        // VISIBLE.
        assertEquals(View.INVISIBLE, bar.getRightBtn().getVisibility());

        // "+" on a module: its add page, whose list button opens the list again
        ModuleWebviewActivity add = (ModuleWebviewActivity) tapAddItem(main, 70);
        WebView av = add.findViewById(R.id.wv);
        assertTrue(shadowOf(av).getLastLoadedUrl().endsWith("/weixin/visual/module_add_edit.jsp?skey=" + skey() + "&moduleCode=prj"));
        assertTrue(show(av).contains("name=\"prj_name\""));
        TopBar addBar = add.findViewById(R.id.topbar_workflow);
        assertEquals(View.VISIBLE, addBar.getRightBtn().getVisibility());
        // The add page's right button starts a new ModuleWebviewActivity on module_list.jsp and
        // finishes the add page, which replaces it and is not stacked under the list.
        addBar.getRightBtn().performClick();
        ModuleWebviewActivity again = (ModuleWebviewActivity) next(add);
        assertTrue(shadowOf((WebView) again.findViewById(R.id.wv)).getLastLoadedUrl().contains("module_list.jsp"));
        assertTrue(add.isFinishing());

        // a link module opens its link; the page's add button leads to its add page
        LinkWebviewActivity link = (LinkWebviewActivity) tapModule(main, 80);
        WebView kv = link.findViewById(R.id.wv);
        assertEquals(server.baseUrl() + "/weixin/flow/flow_attend.jsp?skey=" + skey(), shadowOf(kv).getLastLoadedUrl());
        assertTrue(show(kv).contains("王五请假三天"));
        Button plus = topBar(link, R.id.topbar_workflow).getRightBtn();
        assertEquals(View.VISIBLE, plus.getVisibility());
        plus.performClick();
        // next(link) returns the activity that the plus tap started, a LinkWebviewActivity on the
        // flow start page.
        LinkWebviewActivity initiate = (LinkWebviewActivity) next(link);
        assertTrue(shadowOf((WebView) initiate.findViewById(R.id.wv)).getLastLoadedUrl().contains("/weixin/flow/flow_initiate.jsp?skey="));
    }
}
