package officeserver;

import com.alvavel.bpa.system.config.Constant;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Office-server stand-in (see {@link OfficeServer}): login, registration status, push tokens,
 * licence type and skins — the calls of reglogin/LoginActivity, reglogin/SplashActivity and
 * action/LoginAction.
 * Also registration (verification codes, self-registration, its approval), forgotten password,
 * change of mobile and change of password.
 * Seed data: users and settings from {@code data/users.json} (via {@link Store}); skins from
 * {@code data/login.json} ({@code skins: [{code, version, name, is_used, disk_name}]}), which also
 * holds {@code smsQuota} (verification codes the enterprise may still send) and
 * {@code codeMinutes} (how long a code is valid).
 *
 * <p>Verification codes: GET_VERIFICODE makes a 6-digit code for the name sent (a mobile, or an
 * account for a forgotten password), texts it (SMS outbox of the Store, to the user's mobile or the
 * number itself) and keeps it under that name; the reply carries it too ({@code Constant.DEBUG}
 * fills it in). {@code type}: 1 when the name is a user's, 0 for a new number. A code is used up by
 * the call it checks.</p>
 *
 * <p>Registration: CHECK_VERIFICODE adds a user with status 0 (pending) and pushes type 3 to the
 * devices of the administrators (role "管理员"); EXAMINE_REGISTER_STATUS passes it (status 1, with
 * its department) or rejects it (status 2), pushing type 4 or 5 to the applicant's device.</p>
 *
 * <p>PASS_AND_LOGIN returnCodes (read by LoginAction.getLoginInfo and SplashActivity):
 * 0 ok (skey, enterpriseNum, liscenseType, hasMobile, photoMaxSize, photoQuality),
 * 1 wrong password, 3 no such account, 4 registration rejected, 5 registration pending.</p>
 *
 * <p>The licence never reports a charged type: {@link #licenceType} gives the seeded type unless it
 * is {@code Constant.TYPE_BIZ} or {@code TYPE_OEM}, in which case it is "FREE".</p>
 */
public class LoginApi {

    /** The role of the users who approve registrations. */
    static final String ADMIN_ROLE = "管理员";

    private final Store store;
    private final List<Skin> skins;
    private final Map<String, Code> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long codeMillis;
    private int smsQuota;

    /** A verification code sent for a name. */
    static class Code {
        final String code;
        final long expires;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    /** A login skin (JSON keys as the app's Skins bean). */
    static class Skin {
        String code;
        int version;
        String name;
        int is_used;
        String disk_name;
    }

    private LoginApi(Store store) {
        this.store = store;
        this.skins = store.seedList("login", "skins", Skin.class);
        com.google.gson.JsonObject seed = store.seed("login");
        this.smsQuota = seed.has("smsQuota") ? seed.get("smsQuota").getAsInt() : 50;
        this.codeMillis = (seed.has("codeMinutes") ? seed.get("codeMinutes").getAsLong() : 5) * 60000L;
    }

    static void register(OfficeServer s) {
        LoginApi api = new LoginApi(s.store());
        s.route(Constant.PASS_AND_LOGIN, api::login);
        s.route(Constant.CHECK_REGIST_STATUS, api::registStatus);
        s.route(Constant.SET_CLIENT_AND_TOKEN, api::setClientAndToken);
        s.route(Constant.CLEAR_TOKEN, api::clearToken);
        s.route(Constant.LISCENSE_BY_TYPE, req -> req.okResult("data", licenceType(s.store())));
        s.route(Constant.SKIN_DETAIL, api::skinDetail);
        s.route(Constant.GET_VERIFICODE, api::getVerifiCode);
        s.route(Constant.CHECK_VERIFICODE, api::checkVerifiCode);
        s.route(Constant.EXAMINE_REGISTER_STATUS, api::examineRegisterStatus);
        s.route(Constant.FORGET_PWD, api::forgetPwd);
        s.route(Constant.CHANGEMOBILE, api::changeMobile);
        s.route(Constant.RESET_PWD, api::resetPwd);
    }

    /** The licence type this server reports: never a charged (BIZ/OEM) one. */
    public static String licenceType(Store store) {
        String type = store.settingString("liscenseType", "FREE");
        if (type.equalsIgnoreCase(Constant.TYPE_BIZ) || type.equalsIgnoreCase(Constant.TYPE_OEM)) {
            return "FREE";
        }
        return type;
    }

    /** PASS_AND_LOGIN: name (account or mobile), password (Des3 hex), deviceId, client. */
    private Object login(Req req) {
        String name = req.param("name", "").trim();
        Store.User u = name.isEmpty() ? null : store.userByLogin(name);
        if (u == null) {
            return req.refuse(3, "帐号不存在");
        }
        if (u.status == 0) {
            return req.refuse(5, "注册正在审核中，请耐心等待");
        }
        if (u.status == 2) {
            return req.refuse(4, "注册审核未通过，请重新注册");
        }
        if (!Store.checkPassword(u, req.param("password"))) {
            return req.refuse(1, "帐号或密码错误");
        }
        String skey = store.login(u, req.param("deviceId"));
        boolean hasMobile = u.mobile != null && !u.mobile.trim().isEmpty();
        return req.okResult(
                "skey", skey,
                "userName", u.userName,
                "realName", u.realName,
                "enterpriseNum", store.settingString("enterpriseNum", ""),
                "liscenseType", licenceType(store),
                "hasMobile", hasMobile ? 1 : 0,
                "photoMaxSize", store.settingInt("photoMaxSize", 1280),
                "photoQuality", store.settingInt("photoQuality", 80));
    }

    /** CHECK_REGIST_STATUS: name = the mobile a user registered with. returnCode = the user's status. */
    private Object registStatus(Req req) {
        String name = req.param("name", "").trim();
        Store.User u = store.userByMobile(name);
        if (u == null) {
            u = store.user(name);
        }
        if (u == null) {
            return req.refuse(3, "该手机号尚未注册");
        }
        String msg = u.status == 0 ? "注册正在审核中" : u.status == 1 ? "注册审核通过" : "注册审核未通过";
        return req.refuse(u.status, msg);
    }

    /** SET_CLIENT_AND_TOKEN: name, client, token — the device token now belongs to this user only. */
    private Object setClientAndToken(Req req) {
        Store.User u = store.userByLogin(req.param("name", ""));
        if (u == null) {
            return req.refuse(1, "用户不存在");
        }
        String token = req.param("token", "");
        if (!token.isEmpty()) {
            for (Store.User other : store.users()) {
                if (token.equals(other.token)) {
                    other.token = null;
                }
            }
        }
        u.client = req.param("client");
        u.token = token.isEmpty() ? null : token;
        return req.okResult();
    }

    /** CLEAR_TOKEN: token — no user keeps it any more (logout). */
    private Object clearToken(Req req) {
        String token = req.param("token", "");
        int cleared = 0;
        for (Store.User u : store.users()) {
            if (!token.isEmpty() && token.equals(u.token)) {
                u.token = null;
                u.client = null;
                cleared++;
            }
        }
        return req.okResult("count", cleared);
    }

    /** SKIN_DETAIL: top-level {res, msg, skins:{code, version, name, is_used, disk_name}} of the skin in use. */
    private Object skinDetail(Req req) {
        for (Skin skin : skins) {
            if (skin.is_used == 1) {
                return req.reply(0, "", "skins", skin);
            }
        }
        return req.fail("没有可用的皮肤");
    }

    // ------------------------------------------------------------------ verification codes

    /**
     * GET_VERIFICODE: name (a mobile, or an account or mobile of a user). returnCode 0 with type
     * (the code goes by SMS only); 2 when the server has no enterprise number; 1 when the SMS quota
     * is used up. res -1 when the name is nobody's and no mobile number.
     */
    private Object getVerifiCode(Req req) {
        String name = req.param("name", "").trim();
        Store.User u = store.userByLogin(name);
        String mobile = u != null ? u.mobile : name;
        if (name.isEmpty() || mobile == null || !mobile.trim().matches("1\\d{10}")) {
            return req.fail("帐号不存在或未绑定手机");
        }
        if (store.settingString("enterpriseNum", "").trim().isEmpty()) {
            return req.refuse(2, "暂无企业号");
        }
        if (smsQuota <= 0) {
            return req.refuse(1, "短信条数已用完");
        }
        smsQuota--;
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(name, new Code(code, System.currentTimeMillis() + codeMillis));
        store.send(Store.Outgoing.SMS, mobile.trim(), "验证码", "您的验证码为" + code, null);
        return req.okResult("type", u != null ? 1 : 0);
    }

    /** Checks (and on a match uses up) the code sent for a name: 0 right, 1 expired, 2 wrong or none. */
    private int useCode(String name, String sent) {
        Code c = codes.get(name);
        if (c == null || sent == null || !c.code.equals(sent.trim())) {
            return 2;
        }
        codes.remove(name);
        return System.currentTimeMillis() > c.expires ? 1 : 0;
    }

    // ------------------------------------------------------------------ registration

    /**
     * CHECK_VERIFICODE: mobile, realname, type, password (Des3 hex), verificationCode. Adds a
     * pending user. returnCode 0; 1 when the real name is an account already (returnName: the
     * account given instead); 2 mobile taken; 3 code expired; 4 wrong code.
     */
    private Object checkVerifiCode(Req req) {
        String mobile = req.param("mobile", "").trim();
        String realName = req.param("realname", "").trim();
        String password = Store.plainPassword(req.param("password"));
        if (mobile.isEmpty() || realName.isEmpty() || password == null || password.isEmpty()) {
            return req.fail("手机号、姓名、密码不能为空");
        }
        Store.User taken = store.userByMobile(mobile);
        if (taken != null && taken.status != 2) {
            return req.refuse(2, "该手机号已注册");
        }
        int check = useCode(mobile, req.param("verificationCode"));
        if (check != 0) {
            return check == 1 ? req.refuse(3, "验证码已过期") : req.refuse(4, "验证码错误");
        }
        if (taken != null) {
            store.users().remove(taken); // a rejected registration gives way to the new one
        }
        String userName = realName;
        for (int n = 2; store.user(userName) != null; n++) {
            userName = realName + n;
        }
        Store.User u = new Store.User();
        u.userName = userName;
        u.realName = realName;
        u.mobile = mobile;
        u.password = password;
        u.status = 0;
        store.addUser(u);
        String custom = OfficeServer.GSON.toJson(Req.map("type", 3, "id", userName,
                "realName", realName, "mobile", mobile));
        for (Store.User admin : store.users()) {
            if (ADMIN_ROLE.equals(admin.role) && admin.status == 1 && admin.token != null) {
                store.send(Store.Outgoing.PUSH, admin.token, "新用户注册", realName + "申请注册", custom);
            }
        }
        if (!userName.equals(realName)) {
            return req.refuse(1, "姓名重复", "returnName", userName);
        }
        return req.okResult();
    }

    /**
     * EXAMINE_REGISTER_STATUS: name (the applicant's account), deptCode, isPass (1 pass, 2 reject).
     * returnCode 1 passed, 2 rejected; res -1 for an unknown or already examined applicant or an
     * unknown department.
     */
    private Object examineRegisterStatus(Req req) {
        Store.User u = store.user(req.param("name", "").trim());
        if (u == null || u.status != 0) {
            return req.fail("没有待审核的注册申请");
        }
        int isPass = req.intParam("isPass", 0);
        if (isPass == 1) {
            Store.Dept d = store.dept(req.param("deptCode", "").trim());
            if (d == null) {
                return req.fail("部门不存在");
            }
            u.deptCode = d.deptcode;
            u.deptName = d.deptName;
            u.status = 1;
        } else if (isPass == 2) {
            u.status = 2;
        } else {
            return req.fail("审核结果不明");
        }
        if (u.token != null) {
            store.send(Store.Outgoing.PUSH, u.token, "注册审批", isPass == 1 ? "审批通过" : "审批不通过",
                    OfficeServer.GSON.toJson(Req.map("type", isPass == 1 ? 4 : 5, "id", u.userName)));
        }
        return req.refuse(isPass, isPass == 1 ? "审核通过" : "审核不通过");
    }

    // ------------------------------------------------------------------ passwords and mobile

    /**
     * FORGET_PWD: type, name (account or mobile), verificationCode. A new password is texted to the
     * user's mobile. returnCode 0 sent; 1 no such account; 2 not an approved user; 3 no mobile to
     * text; 5 code expired; 6 wrong code.
     */
    private Object forgetPwd(Req req) {
        String name = req.param("name", "").trim();
        Store.User u = store.userByLogin(name);
        if (u == null) {
            return req.refuse(1, "账号不存在");
        }
        if (u.status != 1) {
            return req.refuse(2, "非法用户");
        }
        if (u.mobile == null || u.mobile.trim().isEmpty()) {
            return req.refuse(3, "短信发送失败");
        }
        int check = useCode(name, req.param("verificationCode"));
        if (check != 0) {
            return check == 1 ? req.refuse(5, "验证码已过期") : req.refuse(6, "验证码错误");
        }
        u.password = String.format("%06d", random.nextInt(1000000));
        store.send(Store.Outgoing.SMS, u.mobile.trim(), "新密码", "您的新密码为" + u.password, null);
        return req.okResult();
    }

    /**
     * CHANGEMOBILE: type, skey, mobile (the new number, which got the code), verificationCode.
     * returnCode 0 changed; 2 mobile taken; 3 code expired; 4 wrong code.
     */
    private Object changeMobile(Req req) {
        Store.User u = req.requireUser();
        String mobile = req.param("mobile", "").trim();
        Store.User taken = store.userByMobile(mobile);
        if (taken != null && taken != u) {
            return req.refuse(2, "手机号已经注册");
        }
        int check = useCode(mobile, req.param("verificationCode"));
        if (check != 0) {
            return check == 1 ? req.refuse(3, "验证码已过期") : req.refuse(4, "验证码错误");
        }
        u.mobile = mobile;
        return req.okResult();
    }

    /** RESET_PWD: skey, password (new, Des3 hex), oldPassword (Des3 hex). returnCode 0; 1 wrong old password. */
    private Object resetPwd(Req req) {
        Store.User u = req.requireUser();
        if (!Store.checkPassword(u, req.param("oldPassword"))) {
            return req.refuse(1, "旧密码不正确");
        }
        String password = Store.plainPassword(req.param("password"));
        if (password == null || password.isEmpty()) {
            return req.fail("新密码不能为空");
        }
        u.password = password;
        return req.okResult();
    }
}
