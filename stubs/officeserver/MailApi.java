package officeserver;

import com.alvavel.bpa.system.config.Constant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Office-server stand-in (see {@link OfficeServer}): the internal mail, address book and
 * people/department pickers area — the calls of activity/message/*, activity/team/AddressListActivity
 * and the chooser fragments of activity/user/ChooseUserDeptActivity.
 * Seed data: {@code data/mail.json}: {@code mails: [{sender, receivers:[userName], title, content,
 * createdate, sys, flow:{flowId, myActionId, status}, attachments:[{name, text}]}]} (sender "" = the
 * system) and {@code shortMobiles: {userName: number}}; users and departments come from {@link Store}.
 *
 * <h3>Mail</h3>
 * A sent mail is one {@link Msg}; every receiver gets an inbox {@link Entry} (unread) and the sender an
 * outbox entry. The id the app sees (list rows, detail, delete, forward) is the entry id, so read
 * state and deletion are per user. A system message ({@code sys}) lists only under {@code type=true}.
 * <ul>
 * <li>{@code MAIL_LIST_INBOX_DUSBIN} skey, pagenum, pagesize, type ("true" system / "false" internal),
 * op ("search"), cond (title|content|sender), what, dustbin ("true" = the dustbin) →
 * {@code {res, total, result:{messages:[{id, title, createdate, haveread, flow}]}}} newest first.</li>
 * <li>{@code MAIL_OUTBOX_LIST} skey, pagenum, pagesize, op, cond (title|content), what → same shape.</li>
 * <li>{@code MAIL_DELETE} skey, ids ("5,9"), restore, dustbin: an inbox mail goes to the dustbin; in the
 * dustbin it is removed, or with restore=true goes back to the inbox; an outbox mail is removed.</li>
 * <li>{@code /public/android/messages/changeReadStatus} skey, id: marks the mail read.</li>
 * <li>{@code MAIL_DETAIL} skey, id → {@code {res, msg, result:{id, title, content, sender, receiver,
 * createdate, mailAttachment:[{name, url, preview}]}}} (real names); marks the mail read. An
 * attachment's url is {@code upfile/<id>/<name>?id=<id>} (the app appends "&skey="); html and image
 * files also get a preview page {@code public/android/messages/preview?id=<id>}.</li>
 * <li>{@code MAIL_SNED} multipart skey, title, receiver (comma-joined login names), content, file parts →
 * {@code {res, msg}}; {@code MAIL_TRANSMIT} the same plus id (the mail forwarded), whose attachments
 * go along.</li>
 * </ul>
 *
 * <h3>Address book and pickers</h3>
 * <ul>
 * <li>{@code ADDRESS_LIST} skey, groupType ("root" or a department code), op, cond (name|mobile|
 * shortMobile), what → {@code {res, result:{addressers:[{id, name, mobile, shortMobile, type:0}],
 * groupTypes:[{grouptype, name, type:-1}]}}}: the sub-departments and people of groupType; a search
 * looks through groupType and everything below it (groupTypes then null).</li>
 * <li>{@code GET_ALL_PERSON} skey, actionId → {@code {res, result:{datas:[user]}}} every approved user.</li>
 * <li>{@code GET_RECENTLY_PERSON} skey → the users this user last wrote to, most recent first.</li>
 * <li>{@code GET_ALL_DEPT} skey, deptCode ("root" or a code) → {@code {res, result:{datas:[{deptcode,
 * deptName, parentCode, hasChild}]}}} the direct children.</li>
 * </ul>
 */
public class MailApi {

    static final String CHANGE_READ_STATUS = "/public/android/messages/changeReadStatus";
    static final String PREVIEW = "/public/android/messages/preview";

    /** An attachment of a mail: a stored file. */
    static class Att {
        String name;
        long blobId;
        /** seed only: the file's text */
        String text;
    }

    static class Flow {
        String flowId;
        String myActionId;
        String status;
    }

    /** A mail as sent (seed keys as the JSON of data/mail.json). */
    static class Msg {
        long id;
        /** login name; "" or null = the system */
        String sender;
        List<String> receivers = new ArrayList<>();
        String title;
        String content;
        String createdate;
        boolean sys;
        Flow flow;
        List<Att> attachments = new ArrayList<>();
    }

    /** One user's copy of a mail: in the inbox (or its dustbin) or in the outbox. */
    static class Entry {
        long id;
        Msg msg;
        String owner;
        boolean out;
        boolean haveread;
        boolean dustbin;
    }

    private final Store store;
    private final List<Msg> msgs = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, String> shortMobiles = new LinkedHashMap<>();

    private MailApi(Store store) {
        this.store = store;
        com.google.gson.JsonObject seed = store.seed("mail");
        if (seed.has("shortMobiles")) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : seed.getAsJsonObject("shortMobiles").entrySet()) {
                shortMobiles.put(e.getKey(), e.getValue().getAsString());
            }
        }
        for (Msg m : store.seedList("mail", "mails", Msg.class)) {
            for (Att a : m.attachments) {
                byte[] bytes = (a.text == null ? "" : a.text).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                a.blobId = store.putFile(a.name, contentType(a.name), bytes).id;
                a.text = null;
            }
            deliver(m);
        }
    }

    static void register(OfficeServer s) {
        MailApi api = new MailApi(s.store());
        s.route(Constant.MAIL_LIST_INBOX_DUSBIN, api::inbox);
        s.route(Constant.MAIL_OUTBOX_LIST, api::outbox);
        s.route(Constant.MAIL_DELETE, api::delete);
        s.route(CHANGE_READ_STATUS, api::changeReadStatus);
        s.route(Constant.MAIL_DETAIL, api::detail);
        s.route(Constant.MAIL_SNED, req -> api.send(req, false));
        s.route(Constant.MAIL_TRANSMIT, req -> api.send(req, true));
        s.route(PREVIEW, api::preview);
        s.route(Constant.ADDRESS_LIST, api::addressList);
        s.route(Constant.GET_ALL_PERSON, api::allPerson);
        s.route(Constant.GET_RECENTLY_PERSON, api::recentPerson);
        s.route(Constant.GET_ALL_DEPT, api::allDept);
    }

    // ------------------------------------------------------------------ mail store

    /** Stores a mail: an unread inbox entry for each receiver, and an outbox entry for a user sender. */
    private void deliver(Msg m) {
        m.id = store.nextId();
        if (m.createdate == null || m.createdate.isEmpty()) {
            m.createdate = Req.now();
        }
        msgs.add(m);
        for (String r : m.receivers) {
            Entry e = new Entry();
            e.id = store.nextId();
            e.msg = m;
            e.owner = r;
            entries.add(e);
        }
        if (m.sender != null && !m.sender.isEmpty()) {
            Entry e = new Entry();
            e.id = store.nextId();
            e.msg = m;
            e.owner = m.sender;
            e.out = true;
            e.haveread = true;
            entries.add(e);
        }
    }

    private Entry entry(Store.User u, long id) {
        return Req.first(entries, e -> e.id == id && e.owner.equals(u.userName));
    }

    private String realName(String userName) {
        if (userName == null || userName.isEmpty()) {
            return "系统";
        }
        return store.shownName(userName);
    }

    static boolean contains(String s, String what) {
        return s != null && s.contains(what);
    }

    private boolean matches(Msg m, String op, String cond, String what) {
        if (!"search".equals(op) || what.isEmpty()) {
            return true;
        }
        switch (cond) {
            case "title":
                return contains(m.title, what);
            case "content":
                return contains(m.content, what);
            case "sender":
                return contains(m.sender, what) || contains(realName(m.sender), what);
            default:
                return contains(m.title, what) || contains(m.content, what);
        }
    }

    /** The user's mails, newest first, that pass the test and the search (op, cond, what), a page of them. */
    private Object list(Req req, Store.User u, Predicate<Entry> test) {
        String op = req.param("op", ""), cond = req.param("cond", ""), what = req.param("what", "").trim();
        List<Entry> found = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.owner.equals(u.userName) && test.test(e) && matches(e.msg, op, cond, what)) {
                found.add(e);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (Entry e : Req.page(found, req.intParam("pagenum", 1), req.intParam("pagesize", 10))) {
            Map<String, Object> row = Req.map("id", e.id, "title", e.msg.title, "content", e.msg.content,
                    "createdate", e.msg.createdate, "haveread", e.haveread);
            if (e.msg.flow != null) {
                row.put("flow", Req.map("flowId", e.msg.flow.flowId, "myActionId", e.msg.flow.myActionId,
                        "status", e.msg.flow.status));
            }
            rows.add(row);
        }
        return req.reply(0, "", "total", found.size(), "result", Req.map("messages", rows));
    }

    private Object inbox(Req req) {
        Store.User u = req.requireUser();
        boolean sys = "true".equals(req.param("type"));
        boolean dustbin = "true".equals(req.param("dustbin"));
        return list(req, u, e -> !e.out && e.msg.sys == sys && e.dustbin == dustbin);
    }

    private Object outbox(Req req) {
        return list(req, req.requireUser(), e -> e.out);
    }

    private Object delete(Req req) {
        Store.User u = req.requireUser();
        boolean restore = "true".equals(req.param("restore"));
        boolean dustbin = "true".equals(req.param("dustbin"));
        int done = 0;
        for (String s : req.param("ids", "").split(",")) {
            Entry e;
            try {
                e = entry(u, Long.parseLong(s.trim()));
            } catch (NumberFormatException ex) {
                continue;
            }
            if (e == null) {
                continue;
            }
            if (e.out || (dustbin && e.dustbin && !restore)) {
                entries.remove(e);
            } else if (dustbin && restore) {
                e.dustbin = false;
            } else {
                e.dustbin = true;
            }
            done++;
        }
        if (done == 0) {
            return req.fail("记录不存在");
        }
        return req.reply(0, restore ? "恢复成功" : "删除成功");
    }

    private Object changeReadStatus(Req req) {
        Store.User u = req.requireUser();
        Entry e = entry(u, req.longParam("id", -1));
        if (e == null) {
            return req.fail("记录不存在");
        }
        e.haveread = true;
        return req.reply(0, "");
    }

    private Object detail(Req req) {
        Store.User u = req.requireUser();
        Entry e = entry(u, req.longParam("id", -1));
        if (e == null) {
            return req.fail("记录不存在");
        }
        e.haveread = true;
        List<String> names = new ArrayList<>();
        for (String r : e.msg.receivers) {
            names.add(realName(r));
        }
        List<Object> atts = new ArrayList<>();
        for (Att a : e.msg.attachments) {
            Store.Blob b = store.file(a.blobId);
            if (b == null) {
                continue;
            }
            String preview = previewable(b.name) ? PREVIEW.substring(1) + "?id=" + b.id : "";
            atts.add(Req.map("name", b.name, "url", b.url + "?id=" + b.id, "preview", preview));
        }
        return req.reply(0, "", "result", Req.map("id", String.valueOf(e.id), "title", e.msg.title,
                "content", e.msg.content, "sender", realName(e.msg.sender), "receiver", String.join(",", names),
                "createdate", e.msg.createdate, "mailAttachment", atts));
    }

    /** MAIL_SNED / MAIL_TRANSMIT (forward: the attachments of mail {@code id} go along). */
    private Object send(Req req, boolean forward) {
        Store.User u = req.requireUser();
        String title = req.param("title", "").trim();
        if (title.isEmpty()) {
            return req.fail("主题不能为空");
        }
        Msg m = new Msg();
        for (String r : req.param("receiver", "").split(",")) {
            String name = r.trim();
            if (name.isEmpty() || m.receivers.contains(name)) {
                continue;
            }
            Store.User to = store.user(name);
            if (to == null || to.status != 1) {
                return req.fail("收件人不存在：" + name);
            }
            m.receivers.add(name);
        }
        if (m.receivers.isEmpty()) {
            return req.fail("请选择收件人");
        }
        if (forward) {
            Entry orig = entry(u, req.longParam("id", -1));
            if (orig == null) {
                return req.fail("转发的消息不存在");
            }
            for (Att a : orig.msg.attachments) {
                Att copy = new Att();
                copy.name = a.name;
                copy.blobId = a.blobId;
                m.attachments.add(copy);
            }
        }
        for (Req.Part p : req.files()) {
            Att a = new Att();
            a.name = p.filename == null || p.filename.isEmpty() ? p.name : p.filename;
            a.blobId = store.putFile(a.name, p.contentType, p.bytes).id;
            m.attachments.add(a);
        }
        m.sender = u.userName;
        m.title = title;
        m.content = req.param("content", "");
        deliver(m);
        return req.reply(0, "发送成功");
    }

    private static boolean previewable(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".html") || n.endsWith(".htm") || isImage(n);
    }

    private static boolean isImage(String n) {
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif");
    }

    static String contentType(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        } else if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    /** The preview page of an attachment (AttWbActivity): the page, or the image. */
    private Object preview(Req req) {
        req.requireUser();
        Store.Blob b = store.file(req.longParam("id", -1));
        if (b == null) {
            return Raw.status(404, "no such file");
        }
        String body;
        if (isImage(b.name.toLowerCase())) {
            body = "<img src=\"../../../" + b.url + "\" style=\"max-width:100%\"/>";
        } else {
            body = new String(b.bytes, java.nio.charset.StandardCharsets.UTF_8);
        }
        return Raw.html("<html><head><meta charset=\"utf-8\"><title>" + Raw.escape(b.name) + "</title></head><body><h3>"
                + Raw.escape(b.name) + "</h3>" + body + "</body></html>");
    }

    // ------------------------------------------------------------------ address book and pickers

    private List<Store.Dept> children(String code) {
        List<Store.Dept> out = new ArrayList<>();
        for (Store.Dept d : store.depts()) {
            if (code.equals(d.parentCode == null ? "root" : d.parentCode)) {
                out.add(d);
            }
        }
        return out;
    }

    /** Whether department {@code code} is {@code top} or lies below it ("root" holds all). */
    private boolean within(String code, String top) {
        if ("root".equals(top)) {
            return true;
        }
        String c = code;
        for (int guard = 0; c != null && guard < 100; guard++) {
            if (c.equals(top)) {
                return true;
            }
            Store.Dept d = store.dept(c);
            c = d == null ? null : d.parentCode;
        }
        return false;
    }

    private Object addresser(Store.User u) {
        return Req.map("id", String.valueOf(u.id), "name", u.realName, "mobile", u.mobile,
                "shortMobile", shortMobiles.get(u.userName), "type", 0);
    }

    private Object addressList(Req req) {
        req.requireUser();
        String group = req.param("groupType", "root");
        boolean search = "search".equals(req.param("op"));
        String cond = req.param("cond", "name");
        String what = req.param("what", "").trim();
        List<Object> addressers = new ArrayList<>();
        if (search && !what.isEmpty()) {
            for (Store.User u : store.users()) {
                if (u.status != 1 || !within(u.deptCode, group)) {
                    continue;
                }
                String field = "mobile".equals(cond) ? u.mobile
                        : "shortMobile".equals(cond) ? shortMobiles.get(u.userName) : u.realName;
                if (contains(field, what)) {
                    addressers.add(addresser(u));
                }
            }
            return req.ok(Req.map("addressers", addressers));
        }
        List<Object> groups = new ArrayList<>();
        for (Store.Dept d : children(group)) {
            groups.add(Req.map("grouptype", d.deptcode, "name", d.deptName, "type", -1));
        }
        for (Store.User u : store.users()) {
            if (u.status == 1 && group.equals(u.deptCode)) {
                addressers.add(addresser(u));
            }
        }
        return req.ok(Req.map("addressers", addressers, "groupTypes", groups));
    }

    /** Every approved user (actionId, the flow step of a flow's chooser, does not narrow it here). */
    private Object allPerson(Req req) {
        req.requireUser();
        List<Store.User> out = new ArrayList<>();
        for (Store.User u : store.users()) {
            if (u.status == 1) {
                out.add(u);
            }
        }
        return req.okResult("datas", out);
    }

    private Object recentPerson(Req req) {
        Store.User me = req.requireUser();
        List<Store.User> out = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (!e.out || !e.owner.equals(me.userName)) {
                continue;
            }
            for (String r : e.msg.receivers) {
                Store.User u = store.user(r);
                if (u != null && u.status == 1 && !out.contains(u)) {
                    out.add(u);
                }
            }
        }
        return req.okResult("datas", out);
    }

    private Object allDept(Req req) {
        req.requireUser();
        List<Object> out = new ArrayList<>();
        for (Store.Dept d : children(req.param("deptCode", "root"))) {
            out.add(Req.map("deptcode", d.deptcode, "deptName", d.deptName,
                    "parentCode", d.parentCode == null ? "root" : d.parentCode, "hasChild", !children(d.deptcode).isEmpty()));
        }
        return req.okResult("datas", out);
    }
}
