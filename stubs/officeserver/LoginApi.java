package officeserver;

import com.alvavel.bpa.system.config.Constant;

import java.util.List;

/**
 * Office-server stand-in (see {@link OfficeServer}): login, registration status, push tokens,
 * licence type and skins — the calls of reglogin/LoginActivity, reglogin/SplashActivity and
 * action/LoginAction.
 * Seed data: users and settings from {@code data/users.json} (via {@link Store}); skins from
 * {@code data/login.json} ({@code skins: [{code, version, name, is_used, disk_name}]}).
 *
 * <p>PASS_AND_LOGIN returnCodes (read by LoginAction.getLoginInfo and SplashActivity):
 * 0 ok (skey, enterpriseNum, liscenseType, hasMobile, photoMaxSize, photoQuality),
 * 1 wrong password, 3 no such account, 4 registration rejected, 5 registration pending.</p>
 *
 * <p>The licence never reports a charged type: {@link #licenceType} gives the seeded type unless it
 * is {@code Constant.TYPE_BIZ} or {@code TYPE_OEM}, in which case it is "FREE".</p>
 */
public class LoginApi {

    private final Store store;
    private final List<Skin> skins;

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
    }

    static void register(OfficeServer s) {
        LoginApi api = new LoginApi(s.store());
        s.route(Constant.PASS_AND_LOGIN, api::login);
        s.route(Constant.CHECK_REGIST_STATUS, api::registStatus);
        s.route(Constant.SET_CLIENT_AND_TOKEN, api::setClientAndToken);
        s.route(Constant.CLEAR_TOKEN, api::clearToken);
        s.route(Constant.LISCENSE_BY_TYPE, req -> req.okResult("data", licenceType(s.store())));
        s.route(Constant.SKIN_DETAIL, api::skinDetail);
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
}
