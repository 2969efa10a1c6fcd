/*
 * Exercises self-registration from start to end. It covers RegisterActivity with its SMS code, the
 * waiting screen, the registration status check the app makes at start, and the administrator's
 * approval screen opened from a push. What other people do, such as approving or registering on
 * another phone, is done by posting straight to the server endpoints the app uses (post,
 * registerElsewhere, loginElsewhere). The app under test only sees the results. Where a restart
 * through launch() lands depends on the stored prefs and on the registration status the server
 * reports.
 */
package com.alvavel.oaclient.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alvavel.bpa.commonutils.security.Des3;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.reglogin.LoginOrRegisterActivity;
import com.alvavel.oaclient.activity.reglogin.RegisterActivity;
import com.alvavel.oaclient.activity.reglogin.RegisterApprovalActivity;
import com.alvavel.oaclient.activity.reglogin.WaitRegisterActivity;
import com.alvavel.oaclient.activity.user.ChooseUserDeptActivity;
import com.tencent.android.tpush.XGPushConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import officeserver.Store;

/** Self-registration, the start that follows its status, and its approval by an administrator. */
public class RegisterTest extends AppTestBase {

    @Test
    public void startWithNobodyStoredOffersRegistrationAndLaterStartsFollowItsStatus() throws Exception {
        // With the first-run flag off and no stored user, the splash screen leads to the choice
        // between login and registration.
        prefs().setIsFirstIn(false); // the app was used on this phone before; nobody is stored
        LoginOrRegisterActivity choose = waitForDelayed(launch(), LoginOrRegisterActivity.class);
        choose.findViewById(R.id.wantRegister).performClick();
        RegisterActivity reg = waitFor(choose, RegisterActivity.class);

        String code = fill(reg, "13900000009", "赵六", "abc123");
        // After a code is sent, the code button stays disabled while it counts down.
        assertFalse(reg.findViewById(R.id.get_verifiCode_btn).isEnabled()); // counting down
        // A code that always differs from the one sent, so the server refuses it.
        type(reg, R.id.sms_verification_code, code.equals("000000") ? "111111" : "000000");
        reg.findViewById(R.id.complete).performClick();
        idleUntil(() -> ShadowToast.showedToast("验证码错误!"));
        assertFalse(reg.isFinishing());

        type(reg, R.id.sms_verification_code, code);
        reg.findViewById(R.id.complete).performClick();
        waitFor(reg, WaitRegisterActivity.class);
        // A new registration is stored with status 0 until an administrator acts on it.
        assertEquals(0, server.store().user("赵六").status);

        // pending: the next start shows the waiting screen again
        waitForDelayed(launch(), WaitRegisterActivity.class);

        // approved on the administrator's phone: the next start logs in with the phone number
        assertEquals(1, post(Constant.EXAMINE_REGISTER_STATUS, "name", "赵六", "deptCode", "D02", "isPass", "1")
                .getJSONObject("result").getInt("returnCode"));
        // After approval, the restart reaches the main screen without a typed password, logged in
        // as the registered user.
        waitForDelayed(launch(), MainXdbActivity.class);
        assertEquals("赵六", server.store().session(prefs().getSkey()).userName);
    }

    @Test
    public void takenMobileIsRefusedAndARejectedRegistrationIsOfferedAgain() throws Exception {
        prefs().setIsFirstIn(false);
        LoginOrRegisterActivity choose = waitForDelayed(launch(), LoginOrRegisterActivity.class);
        choose.findViewById(R.id.wantRegister).performClick();
        RegisterActivity reg = waitFor(choose, RegisterActivity.class);
        type(reg, R.id.tel, "13900000013");
        type(reg, R.id.sms_verification_code, "123456");
        type(reg, R.id.realName, "周九");
        type(reg, R.id.pwd, "abc123");
        type(reg, R.id.confirmPwd, "abc123");
        // A code was typed, but none was requested from this screen, so completing is refused
        // before any request; the toast is read at once.
        reg.findViewById(R.id.complete).performClick(); // no code asked for yet
        assertEquals("请获取验证码信息!", ShadowToast.getTextOfLatestToast());

        // This number is already used by an existing user, so the server refuses the registration.
        fill(reg, "13800000001", "周九", "abc123"); // the administrator's number
        reg.findViewById(R.id.complete).performClick();
        idleUntil(() -> ShadowToast.showedToast("手机号已注册!"));

        fill(reg, "13900000013", "周九", "abc123");
        reg.findViewById(R.id.complete).performClick();
        waitFor(reg, WaitRegisterActivity.class);
        // isPass "2" rejects the registration. The next start shows the choice screen again, with
        // a toast about the rejection.
        post(Constant.EXAMINE_REGISTER_STATUS, "name", "周九", "deptCode", "D01", "isPass", "2");
        waitForDelayed(launch(), LoginOrRegisterActivity.class);
        assertTrue(ShadowToast.showedToast("审核不通过,重新注册!"));
    }

    @Test
    public void aStatusRequestTheServerCannotAnswerLeavesTheSplashScreen() throws Exception {
        prefs().setIsFirstIn(false);
        // A stored phone number without an account makes the start ask the server for the
        // registration status.
        prefs().setTel("13900000009"); // registered on this phone, no account yet
        // The status endpoint is rerouted to answer res -1 with a message. The app moves to the
        // waiting screen and shows that message.
        server.route(Constant.CHECK_REGIST_STATUS, req -> Map.of("res", -1, "msg", "服务器忙"));
        waitForDelayed(launch(), WaitRegisterActivity.class);
        assertTrue(ShadowToast.showedToast("服务器忙"));
    }

    /** Types the registration form, the code included as the phone gets it; returns the code. */
    private String fill(RegisterActivity reg, String tel, String realName, String pwd) {
        type(reg, R.id.tel, tel);
        // Cleared because getCode requires an empty code field.
        type(reg, R.id.sms_verification_code, "");
        String code = PasswordTest.getCode(server, reg, tel);
        type(reg, R.id.realName, realName);
        type(reg, R.id.pwd, pwd);
        type(reg, R.id.confirmPwd, pwd);
        return code;
    }

    @Test
    public void adminPassesOrRejectsRegistrationsPushedToThePhone() throws Exception {
        login("admin", "123456");
        Context app = RuntimeEnvironment.getApplication();
        String token = XGPushConfig.getToken(app);
        // Pushes are addressed by device token, so the test waits until the server holds the
        // administrator's token from this login.
        idleUntil(() -> token.equals(server.store().user("admin").token));

        // two people register on their own phones; the server pushes each to the administrator
        registerElsewhere("13900000011", "钱七", "pw1111");
        registerElsewhere("13900000012", "孙八", "pw2222");
        List<Store.Outgoing> pushes = server.store().outbox(Store.Outgoing.PUSH, token);
        // Each registration produces one push to the administrator's token, so there are exactly
        // two.
        assertEquals(2, pushes.size());

        inBackground(); // when the pushes arrive
        RegisterApprovalActivity approval = (RegisterApprovalActivity) start(openedNotification(pushes.get(0)));
        assertEquals("钱七的注册审批申请!", text(approval, R.id.register_info_tv));
        approval.findViewById(R.id.passBtn).performClick();
        // Passing is refused until a department is chosen, and the toast is read right after the
        // click.
        assertEquals("请先为注册用户分配部门!", ShadowToast.getTextOfLatestToast());
        chooseDept(approval, "行政部");
        approval.findViewById(R.id.passBtn).performClick();
        idleUntil(() -> ShadowToast.showedToast("审核通过!"));
        waitFor(approval, MainXdbActivity.class);

        approval = (RegisterApprovalActivity) start(openedNotification(pushes.get(1)));
        chooseDept(approval, "销售部");
        approval.findViewById(R.id.noPassBtn).performClick();
        idleUntil(() -> ShadowToast.showedToast("审核不通过!"));

        // The approved person's login returns 0 and the rejected one's returns 4. The department
        // picked by name reached the server as code D02.
        assertEquals(0, loginElsewhere("13900000011", "pw1111"));
        assertEquals("D02", server.store().user("钱七").deptCode);
        assertEquals(4, loginElsewhere("13900000012", "pw2222"));
    }

    /** Picks a department in the chooser that the department button opens. */
    private static void chooseDept(RegisterApprovalActivity approval, String name) throws Exception {
        approval.findViewById(R.id.choose_dept_btn).performClick();
        // The approval screen starts the chooser for a result. The same intent is used to start it
        // and to answer it.
        Intent choose = shadowOf(approval).getNextStartedActivityForResult().intent;
        ChooseUserDeptActivity chooser = (ChooseUserDeptActivity) start(choose);
        ListView list = chooser.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter for each position, so no layout pass is needed.
            // The checkbox is clicked on the row whose name matches.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.dpet_name_tv))) {
                row.findViewById(R.id.choose_dept_ck).performClick();
            }
        }
        // The top-right button confirms the choice, and answer hands the chooser's result back to
        // the approval screen.
        topBar(chooser, R.id.choose_user_dept_topbar).getRightBtn().performClick();
        answer(approval, choose, chooser);
        // The department button then shows the chosen name.
        assertEquals(name, text(approval, R.id.choose_dept_btn));
    }

    /** Registration from another phone, through the same two calls the register screen makes. */
    private void registerElsewhere(String mobile, String realName, String pwd) throws Exception {
        // The first call sends the code by SMS. Its reply's "type" is passed on to the second
        // call, along with the code read from the outbox.
        JSONObject got = post(Constant.GET_VERIFICODE, "name", mobile).getJSONObject("result");
        List<Store.Outgoing> sms = server.store().outbox(Store.Outgoing.SMS, mobile);
        // The password is Des3-encoded, as the register screen sends it.
        post(Constant.CHECK_VERIFICODE, "mobile", mobile, "realname", realName, "type", got.getString("type"),
                "password", Des3.encode(pwd), "verificationCode", sms.get(sms.size() - 1).content.replace("您的验证码为", ""));
    }

    /** A login from another phone: the reply's returnCode. */
    private int loginElsewhere(String name, String pwd) throws Exception {
        // Only the returnCode of the login reply is returned, for the caller to compare.
        return post(Constant.PASS_AND_LOGIN, "name", name, "password", Des3.encode(pwd), "client", "Android")
                .getJSONObject("result").getInt("returnCode");
    }
}
