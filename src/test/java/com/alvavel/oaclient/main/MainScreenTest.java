/*
 * Robolectric tests of the main screen, plus static helpers that MyTabTest, MainRulesTest and
 * PushTest import. started waits until the messages tab is shown and MyApplication holds the 20
 * application modules and 5 quick items the test server serves. waitTab polls the fragment stored
 * under the tag "fragment" until it has the wanted class and a view. layout and tap force a list
 * or grid through a measure and layout pass, so that its rows exist as child views before
 * performItemClick is called. The tests cover the tab bar and the tab remembered across starts,
 * module routing by type, the grid variant, the "+" popup, and the messages tab's badge and list.
 */
package com.alvavel.oaclient.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.flow.FlowWebviewActivity;
import com.alvavel.oaclient.activity.main.AddWindow;
import com.alvavel.oaclient.activity.module.LinkWebviewActivity;
import com.alvavel.oaclient.activity.module.ModuleWebviewActivity;
import com.alvavel.oaclient.activity.reglogin.RegisterApprovalActivity;
import com.alvavel.oaclient.activity.team.AddressListActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.fragment.ApplicationFragment;
import com.alvavel.oaclient.fragment.ApplicationGridFragment;
import com.alvavel.oaclient.fragment.LineGridView;
import com.alvavel.oaclient.fragment.XddFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import officeserver.Store;

/** The main screen: its tabs, the application modules and the "+" window, routed as their tables say. */
public class MainScreenTest extends AppTestBase {

    static Fragment content(MainXdbActivity main) {
        // findFragmentByTag gives null until the main screen has shown a tab.
        return main.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    /** Waits for what the main screen fetches on start: the messages tab and the module lists. */
    static void started(MainXdbActivity main) {
        waitTab(main, XddFragment.class);
        // The sizes are what the test server returns; if a test changes those lists, this wait is
        // never satisfied.
        idleUntil(() -> MyApplication.getInstance().applicationModule.size() == 20
                && MyApplication.getInstance().addModule.size() == 5);
    }

    static <T extends Fragment> T waitTab(MainXdbActivity main, Class<T> cls) {
        // Both checks are needed, since the fragment can be attached before its view is created,
        // and callers read views straight away.
        idleUntil(() -> cls.isInstance(content(main)) && content(main).getView() != null);
        return cls.cast(content(main));
    }

    /** Lays a list or grid out tall enough for all its rows. */
    static void layout(AbsListView list) {
        // Without a measure and layout pass the list creates no child rows and getChildAt returns
        // null; a height of 4000 pixels is taken as enough to lay out row 19, the furthest one
        // tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
    }

    /** Taps row {@code position} of a list or grid as a finger does. */
    static void tap(AbsListView list, int position) {
        layout(list);
        // The row's view is passed along with its position, and the position again as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void fourTabsAndTheLastTabComesBackOnTheNextStart() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        started(main);
        RadioGroup tabs = main.findViewById(R.id.bottom_radioGroup);
        assertEquals(4, tabs.getChildCount());
        // Without a stored choice, admin's main screen opens on the messages tab.
        assertTrue(((RadioButton) main.findViewById(R.id.xddBtn)).isChecked());

        main.findViewById(R.id.applicationBtn).performClick();
        waitTab(main, ApplicationFragment.class);

        // The app is started again, and the tab chosen before, applications, must be the one
        // restored.
        MainXdbActivity again = waitForDelayed(launch(), MainXdbActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.applicationBtn)).isChecked());
        waitTab(again, ApplicationFragment.class);
    }

    @Test
    public void modulesShowAsTheServerSaysAndOpenTheirScreens() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        started(main);
        main.findViewById(R.id.applicationBtn).performClick();
        ListView list = waitTab(main, ApplicationFragment.class).getListView();
        // One row for each of the 20 modules the server returns for admin.
        assertEquals(20, list.getAdapter().getCount());

        tap(list, 19); // 我的流程: a link module opens its page with the session key
        // Each getNextStartedActivity call consumes one recorded start, so each later tap reads
        // only its own intent.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(LinkWebviewActivity.class.getName(), link.getComponent().getClassName());
        // The link activity is actually started so that its WebView loads the page.
        Activity page = start(link);
        WebView wv = (WebView) find(page.getWindow().getDecorView(), WebView.class, null);
        // The expected address is the server base, the module's page, and the skey of the current
        // stored session.
        assertEquals(server.baseUrl() + "/weixin/flow/flow_attend.jsp?skey=" + MethodUtil.readSkey(main),
                shadowOf(wv).getLastLoadedUrl());

        tap(list, 17); // 请假申请: a flow module
        Intent flow = shadowOf(main).getNextStartedActivity();
        assertEquals(FlowWebviewActivity.class.getName(), flow.getComponent().getClassName());
        // flowType 4 and the code "leave" come from this module's entry in the server's list.
        assertEquals(4, flow.getIntExtra("flowType", 0));
        assertEquals("leave", flow.getStringExtra("code"));

        tap(list, 3); // 通讯录: a built-in module, the main screen closes
        assertEquals(AddressListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A built-in module finishes the main screen as it opens its own screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void gridUserSeesTheModulesAsAGridWithTheirIcons() throws Exception {
        // lisi is the user whose applications tab is the grid fragment rather than the list.
        MainXdbActivity main = login("lisi", "123456");
        started(main);
        main.findViewById(R.id.applicationBtn).performClick();
        GridView grid = waitTab(main, ApplicationGridFragment.class).getView().findViewById(R.id.gview);
        assertTrue(grid instanceof LineGridView);
        // Lays the grid out so that child 0 exists and its icon can be loaded.
        layout(grid);
        ImageView icon = grid.getChildAt(0).findViewById(R.id.image);
        // A plain BitmapDrawable does not count, so the wait ends only on the drawable the
        // existing comment describes.
        idleUntil(() -> icon.getDrawable() != null && !(icon.getDrawable() instanceof BitmapDrawable)); // the served icon, rounded
        tap(grid, 18); // 项目: a form module
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(ModuleWebviewActivity.class.getName(), form.getComponent().getClassName());
        // The form module's code travels as the moduleCode extra.
        assertEquals("prj", form.getStringExtra("moduleCode"));
    }

    @Test
    public void plusWindowListsTheServersQuickItemsAndRoutesThem() throws Exception {
        MainXdbActivity main = login("admin", "123456");
        started(main);
        main.findViewById(R.id.addBtn).performClick();
        // Robolectric's application shadow records the most recently shown popup, here the "+"
        // window.
        AddWindow window = (AddWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        GridView grid = window.getContentView().findViewById(R.id.gv_main);
        // The five quick items match the addModule size that started waited for.
        assertEquals(5, grid.getAdapter().getCount());
        tap(grid, 1); // 发起流程
        Intent flow = shadowOf(main).getNextStartedActivity();
        assertEquals(FlowWebviewActivity.class.getName(), flow.getComponent().getClassName());
        // Launching a flow from the "+" window uses flowType 2, and tapping an item also dismisses
        // the window.
        assertEquals(2, flow.getIntExtra("flowType", 0));
        assertTrue(!window.isShowing());
    }


    @Test
    public void messagesTabCountsThePendingItemsListsThemAndRoutesATap() throws Exception {
        Store.User applicant = new Store.User(); // a registration waiting for the administrator
        applicant.userName = "zhaoliu";
        applicant.realName = "赵六";
        applicant.mobile = "13900000009";
        applicant.status = 0;
        // The applicant is added before login, so admin's first fetch of pending items already
        // includes it.
        server.store().addUser(applicant);

        MainXdbActivity main = login("admin", "123456");
        // Only the messages tab is needed here, so there is no wait for the module lists.
        XddFragment xdd = waitTab(main, XddFragment.class);
        TextView badge = main.findViewById(R.id.unread_xdd_tv);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge counts the two pending items: one flow and the registration added above.
        assertEquals("2", badge.getText().toString());
        WebView page = xdd.getView().findViewById(R.id.wv);
        // The tab's page is loaded with the session key and refer=new.
        assertEquals(server.baseUrl() + "/weixin/message/msg_new_list.jsp?skey=" + MethodUtil.readSkey(main) + "&refer=new",
                shadowOf(page).getLastLoadedUrl());

        ListView list = xdd.getListView();
        layout(list);
        // Rows come in the order the server lists them: the pending flow first, then the
        // registration.
        assertEquals("张三三月差旅报销", text(list.getChildAt(0), R.id.news_title));
        // A registration row's title is the applicant's real name followed by the
        // register_approval_title string.
        assertEquals("赵六" + main.getString(R.string.register_approval_title), text(list.getChildAt(1), R.id.news_title));
        tap(list, 1);
        Intent approval = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterApprovalActivity.class.getName(), approval.getComponent().getClassName());
        // The approval screen receives the applicant's user name and mobile from the tapped row.
        assertEquals("zhaoliu", approval.getStringExtra("userName"));
        assertEquals("13900000009", approval.getStringExtra("mobile"));
    }
}
