package officeserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Office-server stand-in (see {@link OfficeServer}): the configurable module forms ("visual"
 * module) — what activity/visual/FormActivity (projects, tasks, scores), ModuleInitActivity (CRM
 * forms), VisualAttachActivity, CommonAttachActivity and ModuleUserSelectActivity call.
 *
 * <h3>Data: records by form code</h3>
 * A <b>form</b> ({@link Form}) is a form code ("prj", "prj_task", "sales_customer", ...) with its
 * ordered field definitions ({@link Field}: the JSON keys of the app's VisualFields bean — code,
 * title, type, macroType, macroCode, desc, canNull, options [{name,value}] — plus, for the server
 * only, {@code defaultValue} (a new record's value; "CURRENT" for a DATE means today, the app fills
 * it in) and {@code refForm}/{@code refField} (the field holds the id of a record of refForm, e.g. a
 * customerSelect/contactSelect/chanceSelect field; its text is that record's refField value, and a
 * select gets those records as its options)) and
 * {@code hasAttach}. A <b>record</b> ({@link Record}) is an id, its form code, plain field values
 * by code, a parent id {@code cwsId} (the app's {@code cws_id}), the creator's account name, a
 * create date and its attachments. Seeded from {@code data/form.json}:
 * <pre>
 * {"forms": {"prj": {"hasAttach": true, "fields": [{"code": "name", "title": "项目名称", "type": "text"}, ...]}},
 *  "records": [{"id": 1, "formCode": "prj", "creator": "admin", "values": {"name": "..."}}]}
 * </pre>
 * Seeded record ids: form.json 1-99, an area's own seed ({@link #seedFrom}) 100-999; new records get
 * ids above the largest seeded one (at least 1000).
 * Values are stored plain: a select holds the option value, a user field (macroType userSelect,
 * cusManagerSelect, cusManagerText) the account name and its department field (named by the user
 * field's {@code desc}, listed BEFORE the user field, as the app looks that row up when it builds
 * the user row) the dept code; a location "lon,lat,address". What the app is sent is derived
 * ({@link #fieldsOf}): the option name as text, the user/dept JSON the app expects, and so on.
 *
 * <h3>For the other areas (work: prj / prj_task / score forms; crm: sales_* forms)</h3>
 * form.json defines the forms of the work area (prj, prj_task, score_reported, integration_exchan,
 * field codes as their list screens name them) and sales_customer, with a few records; add fields
 * there, or keep your forms and records in your own seed file and load them with
 * {@code FormApi.of(s).seedFrom("<area>")} (keys "forms" and "formRecords"; a form defined again
 * replaces the earlier definition), or add them with {@link #defineForm} / {@link #add}. CRM records
 * must be FormApi records for editModule / module_del to find them. Your list routes read the same
 * records, so a record created, edited or deleted through these screens shows in your lists:
 * <pre>
 * FormApi forms = FormApi.of(s);                       // in your register(s); FormApi registers first
 * for (FormApi.Record r : forms.records("prj")) { r.id; r.value("name"); r.text("status"); r.creator; r.cwsId; }
 * FormApi.Record r = forms.add("prj_task", Map.of("name", "..."), parentId, "admin");
 * forms.get("prj", id); forms.delete("prj", id);
 * </pre>
 * Record ids fit an int (FormActivity reads {@code id} with getInt).
 *
 * <h3>Routes</h3>
 * <ul>
 * <li>GET {@code /public/android/visual/initModule} skey, formCode, id (0 = a new record):
 * {@code {res:0, hasAttach, fields:[VisualFields], files:[{id,name,downloadUrl}]}}; an unknown form
 * or record: {@code {res:-1,msg}}.</li>
 * <li>POST {@code /public/android/visual/editModule} skey, formCode, id, {@code fieldsMap['<code>']}:
 * one field; a required field left blank is refused.</li>
 * <li>multipart {@code /public/visual/module_add.jsp?formCode=&skey=}: every {@code <code>}, cws_id,
 * file parts (attachments) → {@code {res:0, msg, id}}; a required field blank: {@code {res:-1,msg}}.</li>
 * <li>multipart {@code /public/visual/module_edit.jsp?id=&formCode=&skey=}: every {@code <code>}, file
 * parts added as attachments.</li>
 * <li>POST {@code /public/visual/module_del.jsp} skey, formCode, id → {@code {res:0,msg:""}}.</li>
 * <li>POST {@code /public/android/visual/visualAttachList} skey, formCode, id → {@code {res:0,files}};
 * POST {@code /public/android/visual/visualAttachDelete} skey, id (attachment id).</li>
 * <li>GET {@link #DOWNLOAD_URL}{@code ?attachId=} (the app sends no skey to DownloadManager): the
 * attachment's bytes.</li>
 * <li>GET {@code /public/visual/common_getfile.jsp?attId=&fileType=0&skey=}: any stored file
 * ({@link Store#putFile} id) — the work-log attachments of CommonAttachActivity.</li>
 * <li>POST {@code /public/android/users/getlist} skey, deptcode ("" = top), pagenum, pagesize,
 * [op=search, what]: the department tree for the user pickers:
 * {@code {res:0, msg, total:"N", result:{depts:[{deptCode,deptName}] (sub-departments, page 1, not
 * when searching), users:[{id,name,realName}]}}} (total = number of users; read by
 * MailParser.parseChooseUser).</li>
 * </ul>
 */
public class FormApi {

    /** Path the app's attachment downloads go to (an attachment's {@code downloadUrl}; no "?"). */
    public static final String DOWNLOAD_URL = "/public/visual/module_getfile.jsp";

    private static final Map<OfficeServer, FormApi> INSTANCES = new WeakHashMap<>();

    /** A select option (JSON keys of the app's SelectOption). */
    public static class Option {
        public String name;
        public String value;

        public Option() {
        }

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /** A field definition (JSON keys of the app's VisualFields, less value/text). */
    public static class Field {
        public String code;
        public String title;
        public String type;
        public String macroType;
        public String macroCode;
        public String desc;
        public boolean canNull = true;
        public List<Option> options;
        /** Server only: a new record's value. */
        public transient String defaultValue;
        /** Server only: the form whose record id this field holds (CRM pickers). */
        public transient String refForm;
        /** Server only: the field of the refForm record shown as text. */
        public transient String refField;
    }

    /** A form: its fields, in the order the app shows them. */
    public static class Form {
        public String code;
        public boolean hasAttach;
        public List<Field> fields = new ArrayList<>();

        public Field field(String code) {
            return Req.first(fields, f -> f.code != null && f.code.equals(code));
        }
    }

    /** A record of a form. */
    public static class Record {
        public long id;
        public String formCode;
        /** Plain values by field code. */
        public Map<String, String> values = new LinkedHashMap<>();
        /** The parent record's id (cws_id), 0 if none. */
        public long cwsId;
        /** Account name of the user who added it. */
        public String creator;
        /** yyyy-MM-dd HH:mm:ss */
        public String createDate;
        /** Attachments (ids of {@link Store#putFile}). */
        public transient List<Store.Blob> files = new ArrayList<>();

        /** The plain value of a field, "" when unset. */
        public String value(String code) {
            String v = values.get(code);
            return v == null ? "" : v;
        }

        /** What the app shows for a field: the option name of a select, else the value. */
        public String text(String code) {
            return owner == null ? value(code) : owner.textOf(this, code);
        }

        transient FormApi owner;
    }

    /** Seed shape of a record (files by name and text content). */
    static class SeedRecord {
        long id;
        String formCode;
        Map<String, String> values;
        long cwsId;
        String creator;
        String createDate;
        List<SeedFile> files;
    }

    static class SeedFile {
        String name;
        String content;
    }

    private final Store store;
    private final Map<String, Form> forms = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private long lastId = 999;

    private FormApi(Store store) {
        this.store = store;
        seed("form", "records");
    }

    /**
     * Adds the forms ({@code "forms": {code: {hasAttach, fields}}}) and records (array {@code recordsKey})
     * of {@code data/<area>.json}.
     */
    private synchronized void seed(String area, String recordsKey) {
        JsonObject seed = store.seed(area);
        if (seed.has("forms")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("forms").entrySet()) {
                Form f = Store.SEED_GSON.fromJson(e.getValue(), Form.class);
                f.code = e.getKey();
                defineForm(f);
            }
        }
        List<SeedRecord> seeded = store.seedList(area, recordsKey, new TypeToken<SeedRecord>() { }.getType());
        for (SeedRecord sr : seeded) {
            Record r = new Record();
            r.id = sr.id;
            r.formCode = sr.formCode;
            if (sr.values != null) {
                r.values.putAll(sr.values);
            }
            r.cwsId = sr.cwsId;
            r.creator = sr.creator;
            r.createDate = sr.createDate;
            if (sr.files != null) {
                for (SeedFile f : sr.files) {
                    r.files.add(store.putFile(f.name, null,
                            (f.content == null ? "" : f.content).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                }
            }
            put(r);
        }
    }

    /**
     * Adds the form definitions ({@code "forms"}, as in form.json) and the records
     * ({@code "formRecords"}, as form.json's "records") of {@code data/<area>.json}: an area keeps
     * its own form seed in its own file and calls this from its register.
     */
    public void seedFrom(String area) {
        seed(area, "formRecords");
    }

    /** The FormApi of a running server (registered by {@link OfficeServer#start}). */
    public static FormApi of(OfficeServer s) {
        synchronized (INSTANCES) {
            return INSTANCES.get(s);
        }
    }

    static void register(OfficeServer s) {
        FormApi api = new FormApi(s.store());
        synchronized (INSTANCES) {
            INSTANCES.put(s, api);
        }
        s.route("/public/android/visual/initModule", api::initModule);
        s.route("/public/android/visual/editModule", api::editModule);
        s.route("/public/visual/module_add.jsp", api::moduleAdd);
        s.route("/public/visual/module_edit.jsp", api::moduleEdit);
        s.route("/public/visual/module_del.jsp", api::moduleDel);
        s.route("/public/android/visual/visualAttachList", api::attachList);
        s.route("/public/android/visual/visualAttachDelete", api::attachDelete);
        s.route(DOWNLOAD_URL, api::download);
        s.route("/public/visual/common_getfile.jsp", api::commonGetFile);
        s.route("/public/android/users/getlist", api::userList);
    }

    // ------------------------------------------------------------------ API for the other areas

    /** Adds (or replaces) a form definition. */
    public synchronized void defineForm(Form f) {
        if (f.fields == null) {
            f.fields = new ArrayList<>();
        }
        forms.put(f.code, f);
    }

    public synchronized Form form(String formCode) {
        return forms.get(formCode);
    }

    /** The live records of a form, oldest first (a copy of the list). */
    public synchronized List<Record> records(String formCode) {
        List<Record> out = new ArrayList<>();
        for (Record r : records) {
            if (r.formCode.equals(formCode)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The record, or null. */
    public synchronized Record get(String formCode, long id) {
        return Req.first(records, r -> r.id == id && r.formCode.equals(formCode));
    }

    /** Adds a record with these plain values (a copy), parent id and creator; gives it an id. */
    public synchronized Record add(String formCode, Map<String, String> values, long cwsId, String creator) {
        Record r = new Record();
        r.formCode = formCode;
        if (values != null) {
            r.values.putAll(values);
        }
        r.cwsId = cwsId;
        r.creator = creator;
        return put(r);
    }

    /** Deletes a record and its attachments; false if there was none. */
    public synchronized boolean delete(String formCode, long id) {
        Record r = get(formCode, id);
        if (r == null) {
            return false;
        }
        for (Store.Blob b : r.files) {
            store.deleteFile(b.id);
        }
        records.remove(r);
        return true;
    }

    private Record put(Record r) {
        if (r.id == 0) {
            r.id = ++lastId;
        } else if (r.id > lastId) {
            lastId = r.id;
        }
        if (r.createDate == null) {
            r.createDate = Req.now();
        }
        r.owner = this;
        records.add(r);
        return r;
    }

    // ------------------------------------------------------------------ what the app is sent

    /** The option name of a select value, the referred record's field, the address of a location, else the value. */
    synchronized String textOf(Record r, String code) {
        Form form = forms.get(r.formCode);
        Field f = form == null ? null : form.field(code);
        String v = r.value(code);
        if (f == null || v.isEmpty()) {
            return v;
        }
        if (f.options != null && !f.options.isEmpty()) {
            for (Option o : f.options) {
                if (v.equals(o.value)) {
                    return o.name;
                }
            }
        }
        if (f.refForm != null) {
            Record ref = null;
            try {
                ref = get(f.refForm, Long.parseLong(v.trim()));
            } catch (NumberFormatException ignored) {
                // not an id
            }
            return ref == null ? v : ref.value(f.refField == null ? code : f.refField);
        }
        if ("location".equals(f.macroType)) {
            String[] p = v.split(",", 3);
            return p.length == 3 ? p[2] : v;
        }
        if (isUserField(f)) {
            Store.User u = store.user(v);
            return u == null ? v : u.realName;
        }
        if (isDeptField(form, code)) {
            Store.Dept d = store.dept(v);
            return d == null ? v : d.deptName;
        }
        return v;
    }

    private static boolean isUserField(Field f) {
        return "macro".equals(f.type) && ("userSelect".equals(f.macroType) || "cusManagerSelect".equals(f.macroType)
                || "cusManagerText".equals(f.macroType));
    }

    /** Whether the field is the department field of a user field (named by its desc). */
    private static boolean isDeptField(Form form, String code) {
        for (Field f : form.fields) {
            if (isUserField(f) && code.equals(f.desc)) {
                return true;
            }
        }
        return false;
    }

    /** The form's fields with the record's value and text as the app reads them (VisualFields JSON). */
    synchronized List<Map<String, Object>> fieldsOf(Form form, Record r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Field f : form.fields) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", f.code);
            m.put("title", f.title);
            m.put("type", f.type);
            m.put("macroType", f.macroType);
            m.put("macroCode", f.macroCode);
            m.put("desc", f.desc);
            m.put("canNull", f.canNull);
            m.put("options", f.refForm != null && isSelect(f) ? refOptions(f) : f.options);
            String value = r.value(f.code);
            String text = textOf(r, f.code);
            if (isUserField(f)) {
                // the app reads these as JSON: {"userName","deptCode"} / {"realName","deptName"}
                Store.User u = value.isEmpty() ? null : store.user(value);
                if (u == null) {
                    value = "";
                    text = "";
                } else {
                    value = OfficeServer.GSON.toJson(Req.map("userName", u.userName, "deptCode", u.deptCode));
                    text = OfficeServer.GSON.toJson(Req.map("realName", u.realName, "deptName", u.deptName));
                }
            }
            m.put("value", value);
            m.put("text", text);
            out.add(m);
        }
        return out;
    }

    private static boolean isSelect(Field f) {
        return "select".equals(f.type) || "select".equals(f.macroType) || "buttonSelect".equals(f.macroType);
    }

    /** A select over the records of refForm: each record's refField value by its id. */
    private List<Option> refOptions(Field f) {
        List<Option> out = new ArrayList<>();
        for (Record ref : records(f.refForm)) {
            out.add(new Option(ref.value(f.refField == null ? f.code : f.refField), String.valueOf(ref.id)));
        }
        return out;
    }

    private static List<Map<String, Object>> filesOf(Record r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Store.Blob b : r.files) {
            out.add(Req.map("id", b.id, "name", b.name, "downloadUrl", DOWNLOAD_URL));
        }
        return out;
    }

    // ------------------------------------------------------------------ routes

    private Object initModule(Req req) {
        req.requireUser();
        Form form = form(req.param("formCode", ""));
        if (form == null) {
            return req.fail("表单不存在");
        }
        long id = req.longParam("id", 0);
        Record r;
        if (id == 0) {
            r = new Record();
            r.formCode = form.code;
            for (Field f : form.fields) {
                if (f.defaultValue != null && f.code != null) {
                    r.values.put(f.code, f.defaultValue);
                }
            }
        } else {
            r = get(form.code, id);
            if (r == null) {
                return req.fail("记录不存在");
            }
        }
        return req.reply(0, "", "hasAttach", form.hasAttach, "fields", fieldsOf(form, r), "files", filesOf(r));
    }

    /** Stores the params that name fields of the form; null if fine, else the refusal message. */
    private static String check(Form form, Map<String, String> values) {
        for (Field f : form.fields) {
            if (f.code == null || !values.containsKey(f.code)) {
                continue;
            }
            if (!f.canNull && values.get(f.code).trim().isEmpty()) {
                return f.title + "不能为空";
            }
        }
        return null;
    }

    /** The params that name fields of the form. */
    private static Map<String, String> fieldParams(Form form, Req req) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Field f : form.fields) {
            if (f.code != null && req.param(f.code) != null) {
                values.put(f.code, req.param(f.code));
            }
        }
        return values;
    }

    private synchronized void attach(Record r, Req req) {
        for (Req.Part p : req.files()) {
            r.files.add(store.putFile(p.filename.isEmpty() ? p.name : p.filename, p.contentType, p.bytes));
        }
    }

    private Object editModule(Req req) {
        req.requireUser();
        Form form = form(req.param("formCode", ""));
        Record r = form == null ? null : get(form.code, req.longParam("id", 0));
        if (r == null) {
            return req.fail("记录不存在");
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : req.params().entrySet()) {
            String k = e.getKey();
            if (k.startsWith("fieldsMap['") && k.endsWith("']")) {
                String code = k.substring("fieldsMap['".length(), k.length() - 2);
                if (form.field(code) == null) {
                    return req.fail("字段不存在：" + code);
                }
                values.put(code, e.getValue());
            }
        }
        String refusal = check(form, values);
        if (refusal != null) {
            return req.fail(refusal);
        }
        synchronized (this) {
            r.values.putAll(values);
        }
        return req.reply(0, "");
    }

    private Object moduleAdd(Req req) {
        Store.User u = req.requireUser();
        Form form = form(req.param("formCode", ""));
        if (form == null) {
            return req.fail("表单不存在");
        }
        Map<String, String> values = fieldParams(form, req);
        for (Field f : form.fields) {
            if (f.code != null && !f.canNull && !values.containsKey(f.code)) {
                return req.fail(f.title + "不能为空");
            }
        }
        String refusal = check(form, values);
        if (refusal != null) {
            return req.fail(refusal);
        }
        Record r = add(form.code, values, req.longParam("cws_id", 0), u.userName);
        attach(r, req);
        return req.reply(0, "", "id", r.id);
    }

    private Object moduleEdit(Req req) {
        req.requireUser();
        Form form = form(req.param("formCode", ""));
        Record r = form == null ? null : get(form.code, req.longParam("id", 0));
        if (r == null) {
            return req.fail("记录不存在");
        }
        Map<String, String> values = fieldParams(form, req);
        String refusal = check(form, values);
        if (refusal != null) {
            return req.fail(refusal);
        }
        synchronized (this) {
            r.values.putAll(values);
        }
        attach(r, req);
        return req.reply(0, "");
    }

    private Object moduleDel(Req req) {
        req.requireUser();
        if (!delete(req.param("formCode", ""), req.longParam("id", 0))) {
            return req.fail("记录不存在");
        }
        return req.reply(0, "");
    }

    private Object attachList(Req req) {
        req.requireUser();
        Record r = get(req.param("formCode", ""), req.longParam("id", 0));
        if (r == null) {
            return req.fail("记录不存在");
        }
        return req.reply(0, "", "files", filesOf(r));
    }

    /** The record holding an attachment, or null. */
    private synchronized Record holderOf(long attachId) {
        for (Record r : records) {
            for (Store.Blob b : r.files) {
                if (b.id == attachId) {
                    return r;
                }
            }
        }
        return null;
    }

    private Object attachDelete(Req req) {
        req.requireUser();
        long attachId = req.longParam("id", 0);
        Record r = holderOf(attachId);
        if (r == null) {
            return req.fail("附件不存在");
        }
        synchronized (this) {
            r.files.removeIf(b -> b.id == attachId);
        }
        store.deleteFile(attachId);
        return req.reply(0, "");
    }

    private Object download(Req req) {
        long attachId = req.longParam("attachId", 0);
        return Raw.blob(holderOf(attachId) == null ? null : store.file(attachId));
    }

    private Object commonGetFile(Req req) {
        req.requireUser();
        return Raw.blob(store.file(req.longParam("attId", 0)));
    }

    private Object userList(Req req) {
        req.requireUser();
        String deptcode = req.param("deptcode", "");
        boolean search = "search".equals(req.param("op"));
        String what = req.param("what", "").trim();
        List<Map<String, Object>> depart = new ArrayList<>();
        List<Map<String, Object>> users = new ArrayList<>();
        if (!search) {
            String parent = deptcode.isEmpty() ? "root" : deptcode;
            for (Store.Dept d : store.depts()) {
                if (parent.equals(d.parentCode) || (deptcode.isEmpty() && d.parentCode == null)) {
                    depart.add(Req.map("deptCode", d.deptcode, "deptName", d.deptName));
                }
            }
        }
        for (Store.User u : store.users()) {
            if (u.status != 1) {
                continue;
            }
            boolean hit = search
                    ? contains(u.realName, what) || contains(u.userName, what)
                    : !deptcode.isEmpty() && deptcode.equals(u.deptCode);
            if (hit) {
                users.add(Req.map("id", String.valueOf(u.id), "name", u.userName, "realName", u.realName));
            }
        }
        int pagenum = req.intParam("pagenum", 1);
        return req.reply(0, "", "total", String.valueOf(users.size()), "result", Req.map(
                "depts", pagenum == 1 ? depart : new ArrayList<>(),
                "users", Req.page(users, pagenum, req.intParam("pagesize", 15))));
    }

    private static boolean contains(String s, String what) {
        return s != null && !what.isEmpty() && s.contains(what);
    }
}
