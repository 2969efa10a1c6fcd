package officeserver;

import com.alvavel.bpa.system.config.Constant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Office-server stand-in (see {@link OfficeServer}): the notices area — the calls of
 * activity/notice/*.
 * Seed data: {@code data/notice.json}: {@code publishers: [userName]} (who may add, edit and delete
 * notices) and {@code notices: [{title, content, sender, createdate, expirydate, isBold, isReply,
 * isForcedResponse, attachments:[{name, text}]}]}.
 * <ul>
 * <li>{@code NOTICE_LIST} skey, op ("search"), cond (title|content), what, pagesize, pagenum →
 * {@code {res, canAdd, total, result:{notices:[{id, title, sender, createdate}]}}} newest first.</li>
 * <li>{@code NOTICE_DELETE} skey, id → {@code {res, msg}} (publishers only).</li>
 * <li>{@code NOTICE_DETAIL} skey, id → flat {@code {res, msg, id, title, content, expirydate,
 * createdate, sender, files:[{url:"upfile/<id>/<name>?id=<id>", name}]}}.</li>
 * <li>multipart {@code /public/android/notice/add} and {@code /public/android/notice/edit} (+ id):
 * skey, title, content, beginDate, endDate, is_reply, is_forced_response, isBold, isDeptNotice,
 * isShow, kind, file parts → {@code {res, msg}}; an edit keeps the stored files and adds the new
 * ones.</li>
 * <li>GET {@code /weixin/notice/notice_add.jsp?skey=}: a form posting title and content to the add
 * call.</li>
 * <li>GET {@code /public/android/notice_detail.jsp?id=&skey=}: the notice as an HTML page (title,
 * publisher, dates, body, attachment links, how many have read it); opening it marks it read for
 * this user.</li>
 * </ul>
 */
public class NoticeApi {

    static final String ADD = "/public/android/notice/add";
    static final String EDIT = "/public/android/notice/edit";
    static final String DETAIL_PAGE = "/public/android/notice_detail.jsp";
    static final String ADD_PAGE = "/weixin/notice/notice_add.jsp";
    /** What the pages show without a valid session key. */
    private static final String EXPIRED_PAGE = "<html><head><meta charset=\"utf-8\"></head><body>登录已过期，请重新登录</body></html>";

    static class Att {
        String name;
        String text;
    }

    /** A notice (seed keys as the JSON of data/notice.json). */
    static class Notice {
        long id;
        String title;
        String content;
        /** login name of the publisher */
        String sender;
        /** the begin date; the list shows it */
        String createdate;
        String expirydate;
        boolean isBold;
        boolean isReply;
        boolean isForcedResponse;
        List<Att> attachments = new ArrayList<>();
        transient List<Long> files = new ArrayList<>();
        transient Set<String> readers = new LinkedHashSet<>();
    }

    private final Store store;
    private final List<String> publishers;
    private final List<Notice> notices;

    private NoticeApi(Store store) {
        this.store = store;
        this.publishers = store.seedList("notice", "publishers", String.class);
        this.notices = store.seedList("notice", "notices", Notice.class);
        for (Notice n : notices) {
            n.id = store.nextId();
            n.files = new ArrayList<>();
            n.readers = new LinkedHashSet<>();
            for (Att a : n.attachments) {
                byte[] bytes = (a.text == null ? "" : a.text).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                n.files.add(store.putFile(a.name, MailApi.contentType(a.name), bytes).id);
            }
            n.attachments = null;
        }
    }

    static void register(OfficeServer s) {
        NoticeApi api = new NoticeApi(s.store());
        s.route(Constant.NOTICE_LIST, api::list);
        s.route(Constant.NOTICE_DELETE, api::delete);
        s.route(Constant.NOTICE_DETAIL, api::detail);
        s.route(ADD, req -> api.save(req, false));
        s.route(EDIT, req -> api.save(req, true));
        s.route(DETAIL_PAGE, api::page);
        s.route(ADD_PAGE, api::addPage);
    }

    private boolean canAdd(Store.User u) {
        return publishers.contains(u.userName);
    }

    private Notice notice(long id) {
        return Req.first(notices, n -> n.id == id);
    }

    private Object list(Req req) {
        Store.User u = req.requireUser();
        boolean search = "search".equals(req.param("op"));
        String cond = req.param("cond", "title");
        String what = req.param("what", "").trim();
        List<Notice> found = new ArrayList<>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice n = notices.get(i);
            if (!search || what.isEmpty()
                    || MailApi.contains("content".equals(cond) ? n.content : n.title, what)) {
                found.add(n);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (Notice n : Req.page(found, req.intParam("pagenum", 1), req.intParam("pagesize", 10))) {
            rows.add(Req.map("id", n.id, "title", n.title, "sender", store.shownName(n.sender), "createdate", n.createdate));
        }
        return req.reply(0, "", "canAdd", canAdd(u), "total", found.size(), "result", Req.map("notices", rows));
    }

    private Object delete(Req req) {
        Store.User u = req.requireUser();
        Notice n = notice(req.longParam("id", -1));
        if (n == null) {
            return req.fail("通知不存在");
        }
        if (!canAdd(u)) {
            return req.fail("您没有删除通知的权限");
        }
        notices.remove(n);
        for (long f : n.files) {
            store.deleteFile(f);
        }
        return req.reply(0, "删除成功");
    }

    private List<Object> files(Notice n) {
        List<Object> out = new ArrayList<>();
        for (long f : n.files) {
            Store.Blob b = store.file(f);
            if (b != null) {
                out.add(Req.map("url", b.url + "?id=" + b.id, "name", b.name));
            }
        }
        return out;
    }

    private Object detail(Req req) {
        req.requireUser();
        Notice n = notice(req.longParam("id", -1));
        if (n == null) {
            return req.fail("通知不存在");
        }
        return req.reply(0, "", "id", n.id, "title", n.title, "content", n.content,
                "expirydate", n.expirydate == null ? "" : n.expirydate, "createdate", n.createdate,
                "sender", store.shownName(n.sender), "files", files(n));
    }

    /** add / edit (multipart). */
    private Object save(Req req, boolean edit) {
        Store.User u = req.requireUser();
        if (!canAdd(u)) {
            return req.fail("您没有发布通知的权限");
        }
        String title = req.param("title", "").trim();
        String content = req.param("content", "").trim();
        if (title.isEmpty() || content.isEmpty()) {
            return req.fail("标题和正文不能为空");
        }
        Notice n;
        if (edit) {
            n = notice(req.longParam("id", -1));
            if (n == null) {
                return req.fail("通知不存在");
            }
        } else {
            n = new Notice();
            n.id = store.nextId();
            n.sender = u.userName;
        }
        n.title = title;
        n.content = content;
        String begin = req.param("beginDate", "").trim();
        n.createdate = begin.isEmpty()
                ? (n.createdate != null ? n.createdate : new SimpleDateFormat("yyyy-M-d").format(new Date()))
                : begin;
        n.expirydate = req.param("endDate", "").trim();
        n.isBold = "true".equals(req.param("isBold"));
        n.isReply = "1".equals(req.param("is_reply"));
        n.isForcedResponse = n.isReply && "1".equals(req.param("is_forced_response"));
        for (Req.Part p : req.files()) {
            String name = p.filename == null || p.filename.isEmpty() ? p.name : p.filename;
            n.files.add(store.putFile(name, p.contentType, p.bytes).id);
        }
        if (!edit) {
            notices.add(n);
        }
        return req.reply(0, edit ? "修改成功" : "发布成功");
    }

    /** notice_add.jsp (the "+" window's 发公告): a form posting a title and a body to the add call. */
    private Object addPage(Req req) {
        if (req.user() == null) {
            return Raw.html(EXPIRED_PAGE);
        }
        return Raw.html("<html><head><meta charset=\"utf-8\"><title>发公告</title></head><body>\n"
                + "<form method=\"post\" action=\"../../public/android/notice/add\">\n"
                + "<input type=\"hidden\" name=\"skey\" value=\"" + Raw.escape(req.skey()) + "\">\n"
                + "<p>标题：<input name=\"title\" required></p>\n"
                + "<p>正文：<textarea name=\"content\" required></textarea></p>\n"
                + "<button type=\"submit\">发布</button>\n</form></body></html>");
    }

    /** notice_detail.jsp: the page of the notice; marks it read for this user. */
    private Object page(Req req) {
        Store.User u = req.user();
        if (u == null) {
            return Raw.html(EXPIRED_PAGE);
        }
        Notice n = notice(req.longParam("id", -1));
        if (n == null) {
            return Raw.html("<html><head><meta charset=\"utf-8\"></head><body>通知不存在</body></html>");
        }
        n.readers.add(u.userName);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(Raw.escape(n.title)).append("</title></head><body>");
        html.append(n.isBold ? "<h2><b>" : "<h2>").append(Raw.escape(n.title)).append(n.isBold ? "</b></h2>" : "</h2>");
        html.append("<p class=\"info\">").append(Raw.escape(store.shownName(n.sender))).append(" ")
                .append(Raw.escape(n.createdate));
        if (n.expirydate != null && !n.expirydate.isEmpty()) {
            html.append(" 至 ").append(Raw.escape(n.expirydate));
        }
        html.append("</p><div class=\"content\">").append(Raw.escape(n.content).replace("\n", "<br/>")).append("</div>");
        for (long f : n.files) {
            Store.Blob b = store.file(f);
            if (b != null) {
                html.append("<p><a href=\"../../").append(b.url).append("?id=").append(b.id).append("&skey=")
                        .append(Raw.escape(req.skey())).append("\">").append(Raw.escape(b.name)).append("</a></p>");
            }
        }
        html.append("<p class=\"readers\">已读 ").append(n.readers.size()).append(" 人</p></body></html>");
        return Raw.html(html.toString());
    }
}
