package officeserver;

import com.alvavel.bpa.system.config.Constant;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Office-server stand-in (see {@link OfficeServer}): the documents (file case) and the net disk —
 * what activity/file/* and activity/netdisk/NetDiskListActivity call.
 *
 * <h3>Documents</h3>
 * Folders ({@link Dir}: dircode, name, parent; "root" is the top) hold documents ({@link Doc}: id,
 * dircode, title, content, keywords, author, createdate, canComment, attachments, comments).
 * <ul>
 * <li>{@code Constant.FILECASE_LIST} op (""|"search"), cond (title|content|keywords), what, dircode,
 * pagenum, pagesize: {@code {res:0, total, result:{filecases:[{id,title,createdate}],
 * childrens:[{dircode,name}]}}} — a folder's documents (newest first) and its subfolders; a search
 * looks through the folder and every folder below it and lists no subfolders. {@code total} counts
 * the documents, and stands in every reply.</li>
 * <li>{@code /public/android/filecase/getdetail} id: {@code {res:"0", result:{title, createdate,
 * canComment, files:[{name, size (bytes), url}]}}}; an attachment's url
 * ({@code public/android/filecase/getfile?id=}) is fetched with {@code &skey=} appended.</li>
 * <li>GET {@code /public/android/doc_show.jsp} skey, id: the document as an HTML page.</li>
 * <li>{@code /public/android/doc_comment_list.jsp} id, pagenum, pagesize: {@code {res:0, msg,
 * total:"n", result:{comments:[{id, content, date, realName}]}}}, newest first.</li>
 * <li>{@code /public/android/doc_comment_do.jsp} op=add, docId, content: {@code {res, msg}}; an
 * empty comment, or one on a document that takes none, is refused (res -1).</li>
 * <li>multipart {@code /public/android/filecase/upload} dircode, title, content + file parts: a new
 * document in that folder by the caller; a blank title or an unknown folder is refused.</li>
 * </ul>
 *
 * <h3>Net disk</h3>
 * Each user has own folders ({@link Category}: id, title, parent, "" = top) and files
 * ({@link DiskFile}: id, doc_id = its folder's id or "0" at the top, title, size, createdate).
 * <ul>
 * <li>{@code /public/android/netdisk/getlist} dircode ("" = top), pagenum, pagesize:
 * {@code {res:0, total, result:{categorys:[{id,title}], files:[{id,title,size,createdate,url,doc_id}]}}}
 * ({@code total} counts the files; size is shown as it is, e.g. "1.5KB").</li>
 * <li>multipart {@code /public/android/netdisk/upload} dircode, file part {@code upload}.</li>
 * <li>{@code /public/android/netdisk/delete} doc_id, attach_id: {@code {res, msg}}.</li>
 * <li>GET {@code /public/android/netdisk/getfile} id, skey: the file.</li>
 * </ul>
 *
 * Seed data: {@code data/file.json}:
 * {@code {dirs:[{dircode,name,parent}], docs:[{id,dircode,title,content,keywords,author,createdate,
 * canComment, files:[{name,text}], comments:[{userName,content,date}]}],
 * netdisk:{categorys:[{id,owner,title,parent}], files:[{owner,doc_id,title,createdate,text}]}}}
 * (a seeded file's bytes are its {@code text} in UTF-8).
 */
public class FileApi {

    /** A document folder. */
    static class Dir {
        String dircode;
        String name;
        /** null for "root" */
        String parent;
    }

    /** An attachment of a document, or its seed. */
    static class Att {
        long id;
        String name;
        /** seed only */
        String text;
        transient byte[] bytes;
    }

    static class Comment {
        long id;
        String userName;
        String content;
        String date;
    }

    static class Doc {
        String id;
        String dircode;
        String title;
        String content;
        String keywords;
        String author;
        String createdate;
        boolean canComment;
        List<Att> files = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    /** A net disk folder of one user. */
    static class Category {
        String id;
        String owner;
        String title;
        /** "" at the top */
        String parent;
    }

    /** A net disk file of one user. */
    static class DiskFile {
        String id;
        String owner;
        /** the folder's id, "0" at the top */
        String doc_id;
        String title;
        String createdate;
        /** seed only */
        String text;
        transient byte[] bytes;
    }

    private final Store store;
    private final List<Dir> dirs;
    private final List<Doc> docs;
    private final List<Category> categories;
    private final List<DiskFile> diskFiles;

    private FileApi(Store store) {
        this.store = store;
        dirs = store.seedList("file", "dirs", Dir.class);
        docs = store.seedList("file", "docs", Doc.class);
        for (Doc d : docs) {
            if (d.files == null) {
                d.files = new ArrayList<>();
            }
            if (d.comments == null) {
                d.comments = new ArrayList<>();
            }
            for (Att a : d.files) {
                a.id = store.nextId();
                a.bytes = a.text == null ? new byte[0] : a.text.getBytes(StandardCharsets.UTF_8);
            }
            for (Comment c : d.comments) {
                c.id = store.nextId();
            }
        }
        com.google.gson.JsonObject seed = store.seed("file");
        categories = new ArrayList<>();
        diskFiles = new ArrayList<>();
        if (seed.has("netdisk")) {
            com.google.gson.JsonObject nd = seed.getAsJsonObject("netdisk");
            if (nd.has("categorys")) {
                for (com.google.gson.JsonElement e : nd.getAsJsonArray("categorys")) {
                    categories.add(Store.SEED_GSON.fromJson(e, Category.class));
                }
            }
            if (nd.has("files")) {
                for (com.google.gson.JsonElement e : nd.getAsJsonArray("files")) {
                    DiskFile f = Store.SEED_GSON.fromJson(e, DiskFile.class);
                    f.id = String.valueOf(store.nextId());
                    f.bytes = f.text == null ? new byte[0] : f.text.getBytes(StandardCharsets.UTF_8);
                    diskFiles.add(f);
                }
            }
        }
    }

    static void register(OfficeServer s) {
        FileApi api = new FileApi(s.store());
        s.route(Constant.FILECASE_LIST, api::list);
        s.route("/public/android/filecase/getdetail", api::detail);
        s.route("/public/android/filecase/getfile", api::attachment);
        s.route("/public/android/doc_show.jsp", api::show);
        s.route("/public/android/doc_comment_list.jsp", api::comments);
        s.route("/public/android/doc_comment_do.jsp", api::comment);
        s.route("/public/android/filecase/upload", api::upload);
        s.route("/public/android/netdisk/getlist", api::diskList);
        s.route("/public/android/netdisk/upload", api::diskUpload);
        s.route("/public/android/netdisk/delete", api::diskDelete);
        s.route("/public/android/netdisk/getfile", api::diskFile);
    }

    // ------------------------------------------------------------------ documents

    private Dir dir(String code) {
        return Req.first(dirs, d -> d.dircode.equals(code));
    }

    private Doc doc(String id) {
        return Req.first(docs, d -> d.id.equals(id));
    }

    /** Whether folder {@code code} is {@code top} or lies below it. */
    private boolean within(String code, String top) {
        for (Dir d = dir(code); d != null; d = d.parent == null ? null : dir(d.parent)) {
            if (d.dircode.equals(top)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String field, String what) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(what.toLowerCase(Locale.ROOT));
    }

    private Object list(Req req) {
        req.requireUser();
        String dircode = req.param("dircode", "root");
        if (dir(dircode) == null) {
            return req.reply(-1, "目录不存在", "total", 0);
        }
        boolean search = "search".equals(req.param("op")) && !req.param("what", "").isEmpty();
        String what = req.param("what", "");
        String cond = req.param("cond", "title");
        List<Doc> found = new ArrayList<>();
        for (Doc d : docs) {
            if (!search) {
                if (d.dircode.equals(dircode)) {
                    found.add(d);
                }
            } else if (within(d.dircode, dircode)) {
                String field = "content".equals(cond) ? d.content : "keywords".equals(cond) ? d.keywords : d.title;
                if (contains(field, what)) {
                    found.add(d);
                }
            }
        }
        found.sort(Comparator.comparing((Doc d) -> d.createdate).reversed());
        List<Map<String, Object>> filecases = new ArrayList<>();
        for (Doc d : Req.page(found, req.intParam("pagenum", 1), req.intParam("pagesize", 10))) {
            filecases.add(Req.map("id", d.id, "title", d.title, "createdate", d.createdate));
        }
        List<Map<String, Object>> childrens = new ArrayList<>();
        if (!search) {
            for (Dir d : dirs) {
                if (dircode.equals(d.parent)) {
                    childrens.add(Req.map("dircode", d.dircode, "name", d.name));
                }
            }
        }
        return req.reply(0, "", "total", found.size(),
                "result", Req.map("filecases", filecases, "childrens", childrens));
    }

    private Object detail(Req req) {
        req.requireUser();
        Doc d = doc(req.param("id", ""));
        if (d == null) {
            return req.reply(-1, "文件不存在");
        }
        List<Map<String, Object>> files = new ArrayList<>();
        for (Att a : d.files) {
            files.add(Req.map("name", a.name, "size", String.valueOf(a.bytes.length),
                    "url", "public/android/filecase/getfile?id=" + a.id));
        }
        return req.reply(0, "", "result", Req.map("title", d.title, "createdate", d.createdate,
                "canComment", d.canComment, "files", files));
    }

    private Object attachment(Req req) {
        req.requireUser();
        long id = req.longParam("id", -1);
        for (Doc d : docs) {
            for (Att a : d.files) {
                if (a.id == id) {
                    return Raw.file(a.bytes, null, a.name);
                }
            }
        }
        return Raw.status(404, "no such file");
    }

    private Object show(Req req) {
        req.requireUser();
        Doc d = doc(req.param("id", ""));
        if (d == null) {
            return Raw.status(404, "no such document");
        }
        return Raw.html("<html><head><meta charset=\"utf-8\"><title>" + html(d.title) + "</title></head><body>"
                + "<h3>" + html(d.title) + "</h3><div id=\"content\">" + html(d.content).replace("\n", "<br>")
                + "</div></body></html>");
    }

    static String html(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Object comments(Req req) {
        req.requireUser();
        Doc d = doc(req.param("id", ""));
        if (d == null) {
            return req.reply(-1, "文件不存在", "total", "0");
        }
        List<Comment> all = new ArrayList<>(d.comments);
        all.sort(Comparator.comparing((Comment c) -> c.date).thenComparing(c -> c.id).reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Comment c : Req.page(all, req.intParam("pagenum", 1), req.intParam("pagesize", 10))) {
            Store.User u = store.user(c.userName);
            out.add(Req.map("id", String.valueOf(c.id), "content", c.content, "date", c.date,
                    "realName", u == null ? c.userName : u.realName));
        }
        return req.reply(0, "", "total", String.valueOf(all.size()), "result", Req.map("comments", out));
    }

    private Object comment(Req req) {
        Store.User u = req.requireUser();
        if (!"add".equals(req.param("op"))) {
            return req.reply(-1, "不支持的操作");
        }
        Doc d = doc(req.param("docId", ""));
        if (d == null) {
            return req.reply(-1, "文件不存在");
        }
        if (!d.canComment) {
            return req.reply(-1, "该文件不允许评论");
        }
        String content = req.param("content", "").trim();
        if (content.isEmpty()) {
            return req.reply(-1, "评论内容不能为空");
        }
        Comment c = new Comment();
        c.id = store.nextId();
        c.userName = u.userName;
        c.content = content;
        c.date = Req.now();
        d.comments.add(c);
        return req.reply(0, "评论成功");
    }

    private Object upload(Req req) {
        Store.User u = req.requireUser();
        String dircode = req.param("dircode", "root");
        if (dir(dircode) == null) {
            return req.reply(-1, "目录不存在");
        }
        String title = req.param("title", "").trim();
        if (title.isEmpty()) {
            return req.reply(-1, "标题不能为空");
        }
        Doc d = new Doc();
        d.id = String.valueOf(store.nextId());
        d.dircode = dircode;
        d.title = title;
        d.content = req.param("content", "");
        d.keywords = "";
        d.author = u.userName;
        d.createdate = Req.now();
        d.canComment = true;
        for (Req.Part p : req.files()) {
            Att a = new Att();
            a.id = store.nextId();
            a.name = p.filename == null || p.filename.isEmpty() ? p.name : p.filename;
            a.bytes = p.bytes;
            d.files.add(a);
        }
        docs.add(d);
        return req.reply(0, "上传成功");
    }

    // ------------------------------------------------------------------ net disk

    private Category category(String owner, String id) {
        return Req.first(categories, c -> c.owner.equals(owner) && c.id.equals(id));
    }

    static String readableSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024));
    }

    private Object diskList(Req req) {
        Store.User u = req.requireUser();
        String dircode = req.param("dircode", "");
        if (!dircode.isEmpty() && category(u.userName, dircode) == null) {
            return req.reply(-1, "目录不存在", "total", 0);
        }
        String docId = dircode.isEmpty() ? "0" : dircode;
        List<Map<String, Object>> cats = new ArrayList<>();
        for (Category c : categories) {
            if (c.owner.equals(u.userName) && dircode.equals(c.parent == null ? "" : c.parent)) {
                cats.add(Req.map("id", c.id, "title", c.title));
            }
        }
        List<DiskFile> mine = new ArrayList<>();
        for (DiskFile f : diskFiles) {
            if (f.owner.equals(u.userName) && f.doc_id.equals(docId)) {
                mine.add(f);
            }
        }
        mine.sort(Comparator.comparing((DiskFile f) -> f.createdate).reversed());
        List<Map<String, Object>> files = new ArrayList<>();
        for (DiskFile f : Req.page(mine, req.intParam("pagenum", 1), req.intParam("pagesize", 10))) {
            files.add(Req.map("id", f.id, "title", f.title, "size", readableSize(f.bytes.length),
                    "createdate", f.createdate, "url", "public/android/netdisk/getfile?id=" + f.id,
                    "doc_id", f.doc_id));
        }
        return req.reply(0, "", "total", mine.size(), "result", Req.map("categorys", cats, "files", files));
    }

    private Object diskUpload(Req req) {
        Store.User u = req.requireUser();
        String dircode = req.param("dircode", "");
        if (!dircode.isEmpty() && category(u.userName, dircode) == null) {
            return req.reply(-1, "目录不存在");
        }
        Req.Part p = req.file("upload");
        if (p == null) {
            return req.reply(-1, "请选择文件");
        }
        DiskFile f = new DiskFile();
        f.id = String.valueOf(store.nextId());
        f.owner = u.userName;
        f.doc_id = dircode.isEmpty() ? "0" : dircode;
        f.title = p.filename == null || p.filename.isEmpty() ? "file" + f.id : p.filename;
        f.createdate = Req.now();
        f.bytes = p.bytes;
        diskFiles.add(f);
        return req.reply(0, "上传成功");
    }

    private DiskFile diskFile(Store.User u, String id) {
        return Req.first(diskFiles, f -> f.owner.equals(u.userName) && f.id.equals(id));
    }

    private Object diskDelete(Req req) {
        Store.User u = req.requireUser();
        DiskFile f = diskFile(u, req.param("attach_id", ""));
        if (f == null || !f.doc_id.equals(req.param("doc_id", ""))) {
            return req.reply(-1, "文件不存在");
        }
        diskFiles.remove(f);
        return req.reply(0, "删除成功");
    }

    private Object diskFile(Req req) {
        Store.User u = req.requireUser();
        DiskFile f = diskFile(u, req.param("id", ""));
        if (f == null) {
            return Raw.status(404, "no such file");
        }
        return Raw.file(f.bytes, null, f.title);
    }
}
