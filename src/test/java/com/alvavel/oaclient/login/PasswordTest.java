/*
 * Covers the screens that use an SMS verification code. ForgetPwdActivity resets a forgotten
 * password and also changes the mobile when opened from the personal details screen.
 * ChangePwdActivity sets a new password. getCode requests a code and reads it from the server's
 * SMS outbox as a user would from the phone; RegisterTest reuses it. Each path ends by logging in
 * with the new password or by reading the server's user store, showing that the change took
 * effect.
 */
package com.alvavel.oaclient.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.alvavel.oaclient.AppTestBase;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.reglogin.ForgetPwdActivity;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.alvavel.oaclient.activity.user.ChangePwdActivity;
import com.alvavel.oaclient.activity.user.PersonalDeatilActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import officeserver.OfficeServer;
import officeserver.Store;

/** Forgotten password, change of mobile and change of password. */
public class PasswordTest extends AppTestBase {

    /**
     * Asks for a verification code on this screen and, once the screen has the reply, types the one
     * texted to {@code mobile}, as the user reads it off the phone; returns it.
     */
    static String getCode(OfficeServer server, Activity a, String mobile) {
        // Counting first means the wait below ends only on a newly sent message, not on an earlier
        // one to the same number.
        int sent = server.store().outbox(Store.Outgoing.SMS, mobile).size();
        a.findViewById(R.id.get_verifiCode_btn).performClick();
        idleUntil(() -> server.store().outbox(Store.Outgoing.SMS, mobile).size() > sent);
        idleUntilAnswered();
        // The field must still be empty when the code arrives, so callers clear it before calling.
        assertEquals("", text(a, R.id.sms_verification_code)); // the screen doesn't fill it in
        List<Store.Outgoing> sms = server.store().outbox(Store.Outgoing.SMS, mobile);
        // The latest message to the number is used; removing its fixed prefix leaves the code.
        String code = sms.get(sms.size() - 1).content.replace("您的验证码为", "");
        type(a, R.id.sms_verification_code, code);
        return code;
    }

    private static String wrong(String code) {
        // Always differs from the given code: "000000" gives "111111", anything else gives
        // "000000".
        return code.equals("000000") ? "111111" : "000000";
    }

    /** Opens a row of the My tab of the main screen. */
    private static void myRow(MainXdbActivity main, int row) {
        main.findViewById(R.id.myBtn).performClick();
        // The My tab's rows exist only after the tab is shown, so the row is looked up after
        // waiting.
        idleUntil(() -> main.findViewById(row) != null);
        main.findViewById(row).performClick();
    }

    @Test
    public void forgottenPasswordIsTextedAndMobileIsChangedOnTheSameScreen() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.forgetPwd).performClick();
        ForgetPwdActivity forget = waitFor(login, ForgetPwdActivity.class);
        type(forget, R.id.tel_or_account, "lisi");
        // Account "lisi" is typed, but the code is read from that user's mobile, where the server
        // sends it.
        String code = getCode(server, forget, "13800000003");
        type(forget, R.id.sms_verification_code, wrong(code));
        forget.findViewById(R.id.complete).performClick();
        idleUntil(() -> ShadowToast.showedToast("验证码错误!"));
        type(forget, R.id.sms_verification_code, code);
        forget.findViewById(R.id.complete).performClick();
        login = waitFor(forget, LoginActivity.class);

        List<Store.Outgoing> sms = server.store().outbox(Store.Outgoing.SMS, "13800000003");
        // The new password is texted to the same number; removing the prefix leaves the password.
        String newPwd = sms.get(sms.size() - 1).content.replace("您的新密码为", "");
        submitLogin(login, "lisi", newPwd);
        MainXdbActivity main = waitFor(login, MainXdbActivity.class);

        myRow(main, R.id.personal_details_rel);
        PersonalDeatilActivity details = waitFor(main, PersonalDeatilActivity.class);
        details.findViewById(R.id.mobile_rel).performClick();
        forget = waitFor(details, ForgetPwdActivity.class);
        // The number already belongs to another user, so completing is refused even with a valid
        // code.
        type(forget, R.id.tel_or_account, "13800000002"); // zhangsan's
        // Cleared because getCode requires an empty code field.
        type(forget, R.id.sms_verification_code, "");
        getCode(server, forget, "13800000002");
        forget.findViewById(R.id.complete).performClick();
        idleUntil(() -> ShadowToast.showedToast("手机号已经注册！"));
        type(forget, R.id.tel_or_account, "13900000044");
        type(forget, R.id.sms_verification_code, "");
        getCode(server, forget, "13900000044");
        forget.findViewById(R.id.complete).performClick();
        details = waitFor(forget, PersonalDeatilActivity.class);
        assertEquals("13900000044", text(details, R.id.mobileTv));
        // Both the screen and the server's user record hold the new number.
        assertEquals("13900000044", server.store().user("lisi").mobile);
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        MainXdbActivity main = login("zhangsan", "123456");
        myRow(main, R.id.bootom_my_changePwd);
        ChangePwdActivity change = waitFor(main, ChangePwdActivity.class);
        type(change, R.id.old_pwd, "111111");
        type(change, R.id.new_pwd, "abc789");
        type(change, R.id.confirm_pwd, "abc789");
        change.findViewById(R.id.complete).performClick();
        assertEquals("旧密码不正确!", ShadowToast.getTextOfLatestToast());
        // A wrong old password is refused, and the screen stays for another try.
        assertFalse(change.isFinishing());

        type(change, R.id.old_pwd, "123456");
        change.findViewById(R.id.complete).performClick();
        // A successful change leads to the login screen. The old password is then refused and the
        // new one accepted.
        LoginActivity login = waitFor(change, LoginActivity.class);
        submitLogin(login, "zhangsan", "123456");
        idleUntil(() -> ShadowToast.showedToast("帐号或密码错误"));
        submitLogin(login, "zhangsan", "abc789");
        waitFor(login, MainXdbActivity.class);
    }
}
