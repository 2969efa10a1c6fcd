package officeserver;

import com.alvavel.bpa.system.config.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Office-server stand-in (see {@link OfficeServer}): the main screen and the user screens — what
 * activity/MainXdbActivity, action/ApplicationAction, fragment/XddFragment, MyFragment and
 * user/PersonalDeatilActivity call.
 *
 * <h3>Data ({@code data/main.json})</h3>
 * <ul>
 * <li>{@code modules}: the application modules ({@link Module}, JSON keys of the app's IconModule:
 * mId, mName, code, type, imgUrl, link, isAdd) listed by GET_MOBILE_ICON; {@code gridUsers}: the
 * accounts whose module list is shown as a grid (top-level {@code isGrid} of the reply).</li>
 * <li>{@code addModules}: the quick "new" items of the "+" window (GET_APP_ICON_START).</li>
 * <li>{@code approvals}: pending items ({@link Approval}, JSON keys of the app's ApprovalNews) of the
 * account {@code to}. APPROAVAL_INFO_LIST adds, for a user of the administrator role, every
 * registration waiting for approval (type 3, id = the applicant's account) as the store holds it.
 * The unread count is the number of pending items.</li>
 * <li>{@code upgrade}: {version, url} of the newest Android package; {@code url} is relative to the
 * server address; the package served there is a zip that names its version (assets/version.txt).</li>
 * <li>{@code shares}: the share content per enterprise ({@link Share}, JSON keys of the app's
 * ShareContent plus enterpriseNum), answered on the share server's path.</li>
 * </ul>
 * Module icons ({@code images/module/*}) are served from {@code data/module_icon.png}.
 */
public class MainApi {

    /** The share server's path (the app's default share address ends in it). */
    public static final String SHARE_CONTENT = "/httpClientServer/httpclient_server_get_share_content.jsp";
    /** The version check of MainXdbActivity. */
    public static final String UPGRADE = "/public/android/system/upgrade";

    /** An application module (JSON keys of IconModule). */
    static class Module {
        int mId;
        String mName;
        String code;
        int type;
        String imgUrl;
        String link;
        int isAdd;
    }

    /** A pending item (JSON keys of ApprovalNews); {@code to} is the account it waits for. */
    static class Approval {
        transient String to;
        String id;
        int type;
        String realName;
        String mobile;
        String flowName;
        String title;
        String createdate;
    }

    /** A share (JSON keys of ShareContent) of one enterprise. */
    static class Share {
        transient String enterpriseNum;
        long id;
        String title;
        String content;
        String url;
        String imgUrl;
    }

    static class Upgrade {
        String version;
        String url;
    }

    private final Store store;
    private final List<Module> modules;
    private final List<Module> addModules;
    private final List<Approval> approvals;
    private final List<String> gridUsers;
    private final List<Share> shares;
    private final Upgrade upgrade;

    private MainApi(Store store) {
        this.store = store;
        modules = store.seedList("main", "modules", Module.class);
        addModules = store.seedList("main", "addModules", Module.class);
        approvals = store.seedList("main", "approvals", Approval.class);
        gridUsers = store.seedList("main", "gridUsers", String.class);
        shares = store.seedList("main", "shares", Share.class);
        com.google.gson.JsonObject seed = store.seed("main");
        upgrade = seed.has("upgrade") ? Store.SEED_GSON.fromJson(seed.get("upgrade"), Upgrade.class) : null;
    }

    static void register(OfficeServer s) {
        MainApi api = new MainApi(s.store());
        s.route(Constant.GET_PERSON_INFO, req -> req.okResult("datas", List.of(req.requireUser())));
        s.route(Constant.MODIFY_PERSON_INFOR, api::modifyPersonInfo);
        s.route(Constant.UPLOAD_HEAD_IMAGE, api::uploadHeadImage);
        s.route(Constant.APPROAVAL_INFO_LIST, api::approvalList);
        s.route(Constant.GET_MOBILE_ICON, api::mobileIcons);
        s.route(Constant.GET_APP_ICON_START, req -> {
            req.requireUser();
            return req.okResult("datas", api.addModules);
        });
        s.route(UPGRADE, api::upgrade);
        s.route("/public/android/system/download/*", api::download);
        s.route("/images/module/*", req -> Raw.file(Store.dataBytes("module_icon.png"), "image/png", null));
        s.route("/weixin/message/msg_new_list.jsp", api::messagePage);
        s.route(SHARE_CONTENT, api::shareContent);
    }

    /** MODIFY_PERSON_INFOR: skey, realName, birthday (absent = unchanged), qq, address, gender (0/1). */
    private Object modifyPersonInfo(Req req) {
        Store.User u = req.requireUser();
        String realName = req.param("realName", "").trim();
        if (realName.isEmpty()) {
            return req.refuse(1, "姓名不能为空");
        }
        u.realName = realName;
        if (req.param("birthday") != null) {
            u.birthday = req.param("birthday").trim();
        }
        u.qq = req.param("qq", "").trim();
        u.address = req.param("address", "").trim();
        u.gender = req.intParam("gender", u.gender) == 1 ? 1 : 0;
        return req.okResult();
    }

    /** UPLOAD_HEAD_IMAGE (multipart): skey, image. The stored file becomes the user's headUrl. */
    private Object uploadHeadImage(Req req) {
        Store.User u = req.requireUser();
        Req.Part image = req.file("image");
        if (image == null || image.bytes.length == 0) {
            return req.refuse(1, "没有收到头像图片");
        }
        Store.Blob b = store.putFile(image.filename, image.contentType == null ? "image/jpeg" : image.contentType,
                image.bytes);
        u.headUrl = b.url;
        return req.okResult("imageUrl", b.url);
    }

    /** The items waiting for this user: the seeded ones and, for an administrator, the registrations. */
    private List<Approval> pending(Store.User u) {
        List<Approval> out = new ArrayList<>();
        for (Approval a : approvals) {
            if (u.userName.equals(a.to)) {
                out.add(a);
            }
        }
        if (LoginApi.ADMIN_ROLE.equals(u.role)) {
            for (Store.User applicant : store.users()) {
                if (applicant.status == 0) {
                    Approval a = new Approval();
                    a.id = applicant.userName;
                    a.type = 3;
                    a.realName = applicant.realName;
                    a.mobile = applicant.mobile;
                    out.add(a);
                }
            }
        }
        return out;
    }

    /** APPROAVAL_INFO_LIST: skey. result.datas = the pending items, result.unReadCount = their number. */
    private Object approvalList(Req req) {
        List<Approval> items = pending(req.requireUser());
        return req.okResult("datas", items, "unReadCount", items.size());
    }

    /** GET_MOBILE_ICON: skey. Top-level isGrid (per account), result.datas = the modules. */
    private Object mobileIcons(Req req) {
        Store.User u = req.requireUser();
        Map<String, Object> result = Req.map("returnCode", 0, "datas", modules);
        return req.reply(0, "", "isGrid", gridUsers.contains(u.userName), "result", result);
    }

    /** The upgrade check: version (the app's versionName), client. res 0 = a newer version (version, url). */
    private Object upgrade(Req req) {
        if (upgrade == null || compareVersions(upgrade.version, req.param("version", "0")) <= 0) {
            return req.reply(1, "当前版本为最新版本");
        }
        return req.reply(0, "", "version", upgrade.version, "url", upgrade.url);
    }

    /** The package of the newest version. */
    private Object download(Req req) throws IOException {
        if (upgrade == null) {
            return Raw.status(404, "no package");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/version.txt"));
            zip.write(upgrade.version.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return Raw.file(bytes.toByteArray(), "application/vnd.android.package-archive", "yimioa.apk");
    }

    /** Compares dotted version numbers part by part ("4.10" is after "4.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The message page of the messages tab: the user's pending items as links. */
    private Object messagePage(Req req) {
        Store.User u = req.user();
        if (u == null) {
            return Raw.html("<html><body><p>登录已过期，请重新登录</p></body></html>");
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>消息</title></head><body><h3>待办消息</h3><ul>");
        for (Approval a : pending(u)) {
            String text = a.type == 3 ? a.realName + "申请注册" : a.type == 1 ? a.flowName : a.title;
            String href = a.type == 1 ? "../flow/flow_dispose.jsp?myActionId=" + a.id + "&skey=" + req.skey() : "#";
            html.append("<li><a href=\"").append(href).append("\">").append(esc(text)).append("</a></li>");
        }
        return Raw.html(html.append("</ul></body></html>").toString());
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The share server: skey, enterpriseNum, deviceId. result.data = the enterprise's share content. */
    private Object shareContent(Req req) {
        String enterpriseNum = req.param("enterpriseNum", "");
        for (Share sh : shares) {
            if (enterpriseNum.equals(sh.enterpriseNum)) {
                return req.okResult("data", sh);
            }
        }
        return req.refuse(1, "没有分享内容");
    }
}
