package officeserver;

import com.alvavel.bpa.system.config.Constant;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static officeserver.Raw.escape;

/**
 * Office-server stand-in (see {@link OfficeServer}): the workflows — what activity/flow/* (the
 * native list, start, dispose and detail screens), FlowReplyPopWindow, FlowCustomersChooseActivity
 * and the web screens (FlowWebviewActivity, ModuleWebviewActivity, LinkWebviewActivity,
 * NestViewActivity, AttWbActivity) call.
 *
 * <h3>Data ({@code data/flow.json})</h3>
 * <ul>
 * <li>{@code types}: the flow types ({@link FlowType}): code, name, {@code flowType} 1 free mode /
 * 2 fixed mode, imgUrl, {@code light} (a light flow: handlers comment instead of filling a form),
 * {@code starters} (account names that may start it; empty = everybody), the page flags sent with a
 * dispose reply (isSms, isMobileCamera, isMobileLocation, canDecline, canReturn, flagXorRadiate),
 * its {@code fields} ({@link FieldDef}: the JSON keys of the app's Fields bean, plus
 * {@code editAt}, the steps whose handler may edit the field, "start" = the starter, the default)
 * and, in fixed mode, its {@code steps} ({@link Step}: internalName, title, users, {@code
 * userSelect} (the handler picks the users at run time; {@code users} are the proposed ones),
 * {@code chooseAfterSave} (the users are offered only after the form is saved: the submit answers
 * res 3 with them), selectable, roleName, {@code next} (internal names of the following steps;
 * default the step after it; several = an exclusive choice, XorNextActionInternalNames)) and
 * {@code startNext} (the steps after the start; default the first).</li>
 * <li>{@code flows}: seeded flow instances ({@link Flow}) with their {@code actions} ({@link Action}:
 * one per handler and step; status "doing" = pending at that user, "done").</li>
 * <li>{@code customers}: [{name, realName}] for the customer picker; {@code stamps}: account names
 * whose opinions show a stamp image (served from {@code data/flow_stamp.png}). A type's icon
 * ({@code images/flow/...}) is {@code data/flow_icon.png}.</li>
 * </ul>
 * Seeded ids stay below 1000; new flows, actions and files take {@link Store#nextId()}.
 *
 * <h3>Life of a flow</h3>
 * init (the app) or a web start makes a draft (status "未提交") with a "start" action of the
 * starter. A submit ({@code op=finish}) of an action saves the fields its step may edit (a required
 * one left blank is refused), the opinion of opinion fields, the comment and the uploaded files,
 * closes the action and opens one for each chosen next user: free mode {@code nextUsers}; fixed
 * mode the values sent under each next step's FlowUser name ({@code WorkflowAction_<n>}). A flow
 * with no next step is finished ("已结束(同意)"); {@code manualFinish} finishes it refused
 * ("已结束(拒绝)"); {@code return} reopens an action for each earlier action in {@code returnId}.
 * When the next handler is the submitting user, nextMyActionId names the new action. Each new
 * handler gets a push (custom {type:1, id:myActionId, flowName, flowType}); the starter gets one
 * when his flow is finished ({type:6, id:flowId, flowName}).
 */
public class FlowApi {

    static final String STATUS_DRAFT = "未提交";
    static final String STATUS_DOING = "处理中";
    static final String STATUS_AGREED = "已结束(同意)";
    static final String STATUS_REFUSED = "已结束(拒绝)";
    static final String START = "start";

    /** A field of a flow type (JSON keys of the app's Fields bean, less the per-flow ones). */
    static class FieldDef {
        String code;
        String title;
        String type;
        String macroType;
        String macroCode;
        String fieldtype;
        String level;
        String desc;
        String formula;
        String isroundto5;
        String digit;
        boolean isNull = true;
        boolean hidden;
        /** Default value of a new flow ("CURRENT" for a date: the app fills in now). */
        String value;
        List<Map<String, String>> options;
        /** Steps whose handler may edit the field ("start" = the starter). */
        List<String> editAt;

        boolean editableAt(String step) {
            return editAt == null ? START.equals(step) : editAt.contains(step);
        }

        boolean isOpinion() {
            return "macro_opinion".equals(macroCode) || "macro_opinionex".equals(macroCode);
        }
    }

    /** A step of a fixed-mode flow type. */
    static class Step {
        String internalName;
        String title;
        List<String> users = new ArrayList<>();
        boolean userSelect;
        boolean chooseAfterSave;
        boolean selectable = true;
        String roleName;
        List<String> next;
    }

    static class FlowType {
        String code;
        String name;
        int flowType = 2;
        String imgUrl;
        boolean light;
        List<String> starters = new ArrayList<>();
        boolean isSms = true;
        boolean isMobileCamera = true;
        boolean isMobileLocation;
        boolean canDecline = true;
        boolean canReturn = true;
        boolean flagXorRadiate;
        /** Its web page takes photos from the camera only (getJsValue isOnlyCamera). */
        boolean onlyCamera;
        List<FieldDef> fields = new ArrayList<>();
        List<Step> steps = new ArrayList<>();
        /** Internal names of the steps after the start; default the first step. */
        List<String> startNext;

        FieldDef field(String code) {
            return Req.first(fields, f -> f.code.equals(code));
        }

        Step step(String internalName) {
            return Req.first(steps, s -> s.internalName.equals(internalName));
        }

        /** The steps that follow a step ("start" = the first one). */
        List<Step> nextSteps(String internalName) {
            List<Step> out = new ArrayList<>();
            Step cur = step(internalName);
            List<String> names = START.equals(internalName) ? startNext : cur == null ? null : cur.next;
            if (names != null) {
                for (String n : names) {
                    Step s = step(n);
                    if (s != null) {
                        out.add(s);
                    }
                }
                return out;
            }
            int i = START.equals(internalName) ? 0 : steps.indexOf(cur) + 1;
            if (i > 0 || START.equals(internalName)) {
                if (i < steps.size()) {
                    out.add(steps.get(i));
                }
            }
            return out;
        }

        /** The form name of a step's next users (the app's FlowUser.name). */
        String actionParam(Step s) {
            return "WorkflowAction_" + (steps.indexOf(s) + 1);
        }
    }

    /** An opinion written in an opinion field. */
    static class OpinionRec {
        String user;
        String time;
        String content;
        int isHandWrite;
        long myActionId;
    }

    /** A reply to a flow or to one handler's comment. */
    static class Reply {
        String user;
        String date;
        String content;
        boolean secret;
    }

    /** One handler's part in a flow. */
    static class Action {
        long id;
        String step = START;
        String user;
        /** "doing" (pending) or "done" */
        String status = "doing";
        /** 同意, 拒绝, 返回, 提交 */
        String result = "";
        String comment = "";
        String readDate = "";
        String finishDate = "";
        /** Where it was handled, "latitude,longitude,address", when the phone sent its location. */
        String location = "";
        List<Reply> replies = new ArrayList<>();
    }

    static class SeedFile {
        String name;
        String text;
    }

    static class Flow {
        long id;
        String type;
        String title;
        String starter;
        String createDate;
        String status = STATUS_DRAFT;
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, List<OpinionRec>> opinions = new LinkedHashMap<>();
        /** Rows of the nested tables by field code. */
        Map<String, List<Map<String, String>>> nest = new LinkedHashMap<>();
        List<Action> actions = new ArrayList<>();
        List<Reply> replies = new ArrayList<>();
        List<SeedFile> seedFiles;
        transient List<Store.Blob> files = new ArrayList<>();

        Action action(long id) {
            return Req.first(actions, a -> a.id == id);
        }

        boolean finished() {
            return STATUS_AGREED.equals(status) || STATUS_REFUSED.equals(status);
        }
    }

    static class Customer {
        String name;
        String realName;
    }

    private final OfficeServer server;
    private final Store store;
    private final List<FlowType> types;
    private final List<Flow> flows;
    private final List<Customer> customers;
    private final List<String> stamps;

    private FlowApi(OfficeServer s) {
        this.server = s;
        this.store = s.store();
        types = store.seedList("flow", "types", FlowType.class);
        flows = store.seedList("flow", "flows", Flow.class);
        customers = store.seedList("flow", "customers", Customer.class);
        stamps = store.seedList("flow", "stamps", String.class);
        for (Flow f : flows) {
            f.files = new ArrayList<>();
            if (f.seedFiles != null) {
                for (SeedFile sf : f.seedFiles) {
                    f.files.add(store.putFile(sf.name, "text/plain", sf.text.getBytes(StandardCharsets.UTF_8)));
                }
            }
        }
    }

    static void register(OfficeServer s) {
        FlowApi api = new FlowApi(s);
        s.route("/public/android/flow/doingorreturn", req -> api.list(req, true));
        s.route("/public/android/flow/attend", req -> api.list(req, false));
        s.route(Constant.GET_START_FLOW_ICON, api::startList);
        s.route("/public/android/flow/init", api::init);
        s.route("/public/android/flow/dispose", req -> api.onAction(req, api::dispose));
        s.route("/public/android/flow/modify", api::modify);
        s.route("/public/android/flow/multiDept", req -> api.onAction(req, api::multiDept));
        s.route("/public/android/flow/getreturn", req -> api.onAction(req, api::getReturn));
        s.route("/public/android/flow/addReply", api::addReply);
        s.route("/public/flow_dispose_do.jsp", req -> api.onAction(req, (r, u, f, a) -> api.submit(r, u, f, a, false)));
        s.route("/public/flow_dispose_free_do.jsp", req -> api.onAction(req, (r, u, f, a) -> api.submit(r, u, f, a, true)));
        s.route("/public/flow_getfile.jsp", api::getFile);
        s.route("/public/android/customers/getlist", api::customers);
        s.route("/images/flow/*", req -> {
            byte[] png = Store.dataBytes("flow_icon.png");
            return png == null ? Raw.status(404, "no icon") : Raw.file(png, "image/png", null);
        });
        Pages.register(s, api);
    }

    // ------------------------------------------------------------------ lookups

    synchronized FlowType type(String code) {
        return Req.first(types, t -> t.code.equals(code));
    }

    synchronized Flow flow(long id) {
        return Req.first(flows, f -> f.id == id);
    }

    /** The flow an action belongs to, or null. */
    synchronized Flow flowOfAction(long actionId) {
        return Req.first(flows, f -> f.action(actionId) != null);
    }

    /** The type of this code when the user may start it, else null. */
    FlowType startableType(String code, Store.User u) {
        FlowType t = type(code);
        return t == null || !startable(u).contains(t) ? null : t;
    }

    /** The action the param myActionId names when it is the user's, else null. */
    synchronized Action myAction(Req req, Store.User u) {
        long id = req.longParam("myActionId", 0);
        Flow f = flowOfAction(id);
        Action a = f == null ? null : f.action(id);
        return a == null || !a.user.equals(u.userName) ? null : a;
    }

    /** A call about one of the user's actions. */
    interface ActionCall {
        Object handle(Req req, Store.User u, Flow f, Action a);
    }

    /** Answers a call about the action myActionId when it is the user's; else the call fails. */
    private Object onAction(Req req, ActionCall call) {
        Store.User u = req.requireUser();
        synchronized (this) {
            Action a = myAction(req, u);
            if (a == null) {
                return req.fail("没有此待办流程");
            }
            return call.handle(req, u, flowOfAction(a.id), a);
        }
    }

    /** The types a user may start. */
    synchronized List<FlowType> startable(Store.User u) {
        List<FlowType> out = new ArrayList<>();
        for (FlowType t : types) {
            if (t.starters == null || t.starters.isEmpty() || t.starters.contains(u.userName)) {
                out.add(t);
            }
        }
        return out;
    }

    /** The pending actions of a user, newest first. */
    synchronized List<Action> pending(Store.User u) {
        List<Action> out = new ArrayList<>();
        for (Flow f : flows) {
            for (Action a : f.actions) {
                if (a.user.equals(u.userName) && "doing".equals(a.status)) {
                    out.add(a);
                }
            }
        }
        out.sort((a, b) -> Long.compare(b.id, a.id));
        return out;
    }

    /** The flows a user started or handled (drafts left out), newest first. */
    synchronized List<Flow> attended(Store.User u) {
        List<Flow> out = new ArrayList<>();
        for (Flow f : flows) {
            if (!STATUS_DRAFT.equals(f.status) && takesPart(f, u)) {
                out.add(f);
            }
        }
        out.sort((a, b) -> Long.compare(b.id, a.id));
        return out;
    }

    /** Whether a user has an action in a flow. */
    static boolean takesPart(Flow f, Store.User u) {
        for (Action a : f.actions) {
            if (a.user.equals(u.userName)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a user may read a flow: he takes part in it. */
    boolean canSee(Flow f, Store.User u) {
        return takesPart(f, u) || u.userName.equals(f.starter);
    }

    /** Real names of the users a flow is pending at. */
    String currentUsers(Flow f) {
        Set<String> names = new LinkedHashSet<>();
        for (Action a : f.actions) {
            if ("doing".equals(a.status)) {
                names.add(store.realName(a.user));
            }
        }
        return String.join(",", names);
    }

    // ------------------------------------------------------------------ lists

    /** A row of the flow lists (JSON keys of the app's Flows bean). */
    Map<String, Object> row(Flow f, Action a) {
        FlowType t = type(f.type);
        return Req.map("flowId", String.valueOf(f.id),
                "myActionId", a == null ? "" : String.valueOf(a.id),
                "name", f.title,
                "type", String.valueOf(t == null ? 2 : t.flowType),
                "status", f.status,
                "beginDate", f.createDate,
                "lastUser", currentUsers(f),
                "typeName", t == null ? "" : t.name);
    }

    /** doingorreturn / attend: skey, pagenum, pagesize, title (a part of the title, blank = all). */
    private Object list(Req req, boolean pendingOnly) {
        Store.User u = req.requireUser();
        String title = req.param("title", "").trim();
        List<Map<String, Object>> rows = new ArrayList<>();
        synchronized (this) {
            if (pendingOnly) {
                for (Action a : pending(u)) {
                    Flow f = flowOfAction(a.id);
                    if (f.title.contains(title)) {
                        rows.add(row(f, a));
                    }
                }
            } else {
                for (Flow f : attended(u)) {
                    if (f.title.contains(title)) {
                        rows.add(row(f, null));
                    }
                }
            }
        }
        List<Map<String, Object>> page = Req.page(rows, req.intParam("pagenum", 1), req.intParam("pagesize", 10));
        return req.reply(0, "", "total", String.valueOf(rows.size()), "list", page);
    }

    /** GET_START_FLOW_ICON: the types the user may start; returnCode -1 when there is none. */
    private Object startList(Req req) {
        Store.User u = req.requireUser();
        List<Map<String, Object>> datas = new ArrayList<>();
        for (FlowType t : startable(u)) {
            datas.add(Req.map("flowName", t.name, "flowCode", t.code, "flowType", t.flowType,
                    "imgUrl", t.imgUrl == null ? "" : t.imgUrl));
        }
        if (datas.isEmpty()) {
            return req.refuse(-1, "没有可发起的流程");
        }
        return req.okResult("datas", datas);
    }

    // ------------------------------------------------------------------ one flow as the app sees it

    /** A new draft of a type started by the user, with his "start" action. */
    synchronized Flow startDraft(FlowType t, Store.User u, String title) {
        Flow f = new Flow();
        f.id = store.nextId();
        f.type = t.code;
        f.title = title == null || title.trim().isEmpty() ? t.name : title.trim();
        f.starter = u.userName;
        f.createDate = Req.now();
        for (FieldDef d : t.fields) {
            if (d.value != null) {
                f.values.put(d.code, d.value);
            }
        }
        Action a = new Action();
        a.id = store.nextId();
        a.user = u.userName;
        a.readDate = f.createDate;
        f.actions.add(a);
        flows.add(f);
        return f;
    }

    /** init: skey, type, title, code (the flow type code) → a draft, as dispose answers. */
    private Object init(Req req) {
        Store.User u = req.requireUser();
        FlowType t = startableType(req.param("code", ""), u);
        if (t == null) {
            return req.fail("没有此流程或无权发起");
        }
        synchronized (this) {
            Flow f = startDraft(t, u, req.param("title"));
            return disposeReply(req, f, f.actions.get(0), u);
        }
    }

    /** dispose: skey, myActionId → the action's flow with what this handler may do. */
    private Object dispose(Req req, Store.User u, Flow f, Action a) {
        if (!"doing".equals(a.status)) {
            return req.fail("该流程已处理");
        }
        if (a.readDate.isEmpty()) {
            a.readDate = Req.now();
        }
        return disposeReply(req, f, a, u);
    }

    private Map<String, Object> disposeReply(Req req, Flow f, Action a, Store.User u) {
        FlowType t = type(f.type);
        Map<String, Object> reply = req.reply(0, "", "result", flowModify(f, a, u));
        reply.put("isSms", String.valueOf(t.isSms));
        reply.put("isMobileCamera", String.valueOf(t.isMobileCamera));
        reply.put("isMobileLocation", String.valueOf(t.isMobileLocation));
        reply.put("canDecline", String.valueOf(t.canDecline && !START.equals(a.step)));
        reply.put("canReturn", String.valueOf(t.canReturn && !START.equals(a.step)));
        reply.put("flagXorRadiate", String.valueOf(t.flagXorRadiate));
        return reply;
    }

    /** modify: skey, flowId → the flow, read only. */
    private Object modify(Req req) {
        Store.User u = req.requireUser();
        synchronized (this) {
            Flow f = flow(req.longParam("flowId", 0));
            if (f == null || !canSee(f, u)) {
                return req.fail("没有此流程");
            }
            return req.reply(0, "", "result", flowModify(f, null, u));
        }
    }

    /**
     * The app's FlowModify: a flow as seen by a user, through one of his actions (a = null: read
     * only).
     */
    Map<String, Object> flowModify(Flow f, Action a, Store.User u) {
        FlowType t = type(f.type);
        String step = a == null ? null : a.step;
        Map<String, Object> m = Req.map(
                "flowId", String.valueOf(f.id),
                "myActionId", a == null ? "" : String.valueOf(a.id),
                "actionId", a == null ? "" : String.valueOf(START.equals(step) ? 0 : t.steps.indexOf(t.step(step)) + 1),
                "flowTypeName", t.name,
                "cwsWorkflowTitle", f.title,
                "status", f.status,
                "light", t.light,
                "sender", store.realName(f.starter),
                "createdate", f.createDate);
        List<Map<String, Object>> fields = new ArrayList<>();
        for (FieldDef d : t.fields) {
            fields.add(field(f, d, step == null ? null : a, u));
        }
        m.put("fieldList", fields);
        List<Map<String, Object>> files = new ArrayList<>();
        for (Store.Blob b : f.files) {
            files.add(Req.map("name", b.name, "url", "public/flow_getfile.jsp?attachId=" + b.id,
                    "preview", "public/flow_preview.jsp?attachId=" + b.id));
        }
        m.put("fileList", files);
        m.put("annexs", annexes(f.replies));
        List<Map<String, Object>> results = new ArrayList<>();
        for (Action x : f.actions) {
            if (!START.equals(x.step)) {
                results.add(Req.map("userName", store.realName(x.user), "readDate", x.readDate,
                        "result", resultText(x), "myActionId", String.valueOf(x.id),
                        "flowAnnexes", annexes(x.replies)));
            }
        }
        m.put("workFlowResultList", results);
        m.put("userList", a == null || t.flowType == 1 ? new ArrayList<>() : nextUsers(t, a.step, false));
        m.put("mutilDepts", new ArrayList<>());
        return m;
    }

    /** What a handler's row shows: his result and comment. */
    static String resultText(Action x) {
        if (x.comment.isEmpty()) {
            return x.result;
        }
        return x.result.isEmpty() ? x.comment : x.result + "：" + x.comment;
    }

    List<Map<String, Object>> annexes(List<Reply> replies) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Reply r : replies) {
            out.add(Req.map("annexUser", store.realName(r.user), "add_date", r.date, "content", r.content));
        }
        return out;
    }

    /** A field of the app's form (JSON keys of the Fields bean). */
    Map<String, Object> field(Flow f, FieldDef d, Action a, Store.User u) {
        boolean editable = a != null && d.editableAt(a.step);
        String value = f.values.getOrDefault(d.code, "");
        Map<String, Object> m = Req.map("code", d.code, "title", d.title, "type", d.type,
                "macroType", d.macroType == null ? "" : d.macroType,
                "macroCode", d.macroCode == null ? "" : d.macroCode,
                "value", value, "text", text(d, value),
                "fieldtype", d.fieldtype, "level", d.level == null ? "" : d.level, "desc", d.desc,
                "formula", d.formula, "isroundto5", d.isroundto5, "digit", d.digit,
                "isNull", d.isNull, "editable", editable, "hidden", d.hidden);
        if (d.options != null) {
            m.put("options", d.options);
        }
        if (d.isOpinion()) {
            List<Map<String, Object>> ops = new ArrayList<>();
            for (OpinionRec o : f.opinions.getOrDefault(d.code, Collections.emptyList())) {
                ops.add(opinion(o.user, o.time, o.content, o.isHandWrite, o.myActionId));
            }
            m.put("opinions", ops);
            if (editable) {
                m.put("opinionVal", opinion(u.userName, Req.now(), "", 0, a.id));
            }
        }
        return m;
    }

    Map<String, Object> opinion(String user, String time, String content, int isHandWrite, long myActionId) {
        return Req.map("opinionName", user, "opinionRealName", store.realName(user), "opinionTime", time,
                "opinionContent", content, "existStamp", stamps.contains(user),
                "isHandWrite", isHandWrite, "myActionId", String.valueOf(myActionId));
    }

    /** The shown text of a value: an option's name, a customer's name, else "" (the app shows the value). */
    String text(FieldDef d, String value) {
        if (d.options != null) {
            for (Map<String, String> o : d.options) {
                if (value.equals(o.get("deptCode"))) {
                    return o.get("deptName");
                }
            }
        }
        if ("buttonSelect".equals(d.type) || "buttonSelect".equals(d.macroType)) {
            for (Customer c : customers) {
                if (c.name.equals(value)) {
                    return c.realName;
                }
            }
        }
        return "";
    }

    /** What a page shows for a value: its text, else the value itself. */
    String shown(FieldDef d, String value) {
        String text = text(d, value);
        return text.isEmpty() ? value : text;
    }

    /**
     * The next users offered after a step (the app's FlowUser). Steps whose users are chosen only
     * after the form is saved are left out unless {@code afterSave}.
     */
    List<Map<String, Object>> nextUsers(FlowType t, String step, boolean afterSave) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Step s : t.nextSteps(step)) {
            if (s.chooseAfterSave != afterSave) {
                continue;
            }
            if (s.userSelect) {
                List<String> real = new ArrayList<>();
                for (String n : s.users) {
                    real.add(store.realName(n));
                }
                out.add(Req.map("name", t.actionParam(s), "value", Constant.PRE_TYPE_USER_SELECT,
                        "realName", "", "internalname", s.internalName, "actionTitle", s.title,
                        "actionUserName", String.join(",", s.users),
                        "actionUserRealName", String.join(",", real),
                        "roleName", s.roleName, "selectable", true));
                continue;
            }
            for (String n : s.users) {
                out.add(Req.map("name", t.actionParam(s), "value", n, "realName", store.realName(n),
                        "internalname", s.internalName, "actionTitle", s.title,
                        "roleName", s.roleName, "selectable", s.selectable));
            }
        }
        return out;
    }

    /** multiDept: skey, myActionId, deptCode → the next users (no type here has per-department users). */
    private Object multiDept(Req req, Store.User u, Flow f, Action a) {
        return req.okResult("users", nextUsers(type(f.type), a.step, false));
    }

    // ------------------------------------------------------------------ handling

    /** getreturn: skey, myActionId, flowId → the earlier handlers the flow can go back to. */
    private Object getReturn(Req req, Store.User u, Flow f, Action a) {
        FlowType t = type(f.type);
        List<Map<String, Object>> users = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Action x : f.actions) {
            if (x.id != a.id && "done".equals(x.status) && seen.add(x.user + "/" + x.step)) {
                Step s = t.step(x.step);
                users.add(Req.map("id", String.valueOf(x.id), "name", x.user, "realName", store.realName(x.user),
                        "actionTitle", s != null ? s.title : START.equals(x.step) ? "发起人" : "办理人"));
            }
        }
        return req.reply(0, "", "users", users);
    }

    /**
     * flow_dispose_do.jsp / flow_dispose_free_do.jsp (multipart): op, skey, myActionId, flowId,
     * cwsWorkflowTitle, cwsWorkflowResult, the field values, opinions, next users, returnId, files.
     * Answers {res, msg, nextMyActionId, users} (res 3: choose the next users among users).
     */
    private Object submit(Req req, Store.User u, Flow f, Action a, boolean free) {
        Map<String, Object> out = handle(req, f, a, u, free);
        return req.reply((Integer) out.get("res"), (String) out.get("msg"),
                "nextMyActionId", out.getOrDefault("nextMyActionId", ""),
                "users", out.getOrDefault("users", new ArrayList<>()));
    }

    /** Handles one submit of an action (the app's and the web page's); see the class comment. */
    synchronized Map<String, Object> handle(Req req, Flow f, Action a, Store.User u, boolean free) {
        FlowType t = type(f.type);
        if (!"doing".equals(a.status) || f.finished()) {
            return Req.map("res", -1, "msg", "该流程已处理");
        }
        String op = req.param("op", "finish");
        if (!"finish".equals(op) && !"manualFinish".equals(op) && !"return".equals(op)) {
            return Req.map("res", -1, "msg", "未知操作：" + op);
        }
        if ("finish".equals(op)) {
            for (FieldDef d : t.fields) {
                if (d.editableAt(a.step) && !d.isNull && req.param(d.code, "").trim().isEmpty()) {
                    return Req.map("res", -1, "msg", d.title + "不能为空");
                }
            }
        }
        List<Map<String, Object>> chosenLater = new ArrayList<>();
        List<String[]> next = new ArrayList<>();
        if ("finish".equals(op)) {
            if (free || t.flowType == 1) {
                for (String n : req.params("nextUsers")) {
                    if (store.user(n) != null) {
                        next.add(new String[]{n, START.equals(a.step) ? "free" : a.step});
                    }
                }
            } else {
                List<Step> steps = t.nextSteps(a.step);
                String xor = req.param("XorNextActionInternalNames", "");
                List<String> chosen = xor.isEmpty() ? null : java.util.Arrays.asList(xor.split(","));
                for (Step s : steps) {
                    if (chosen != null && steps.size() > 1 && !chosen.contains(s.internalName)) {
                        continue;
                    }
                    for (String n : req.params(t.actionParam(s))) {
                        if (store.user(n) != null && (s.userSelect || s.users.contains(n))) {
                            next.add(new String[]{n, s.internalName});
                        }
                    }
                }
                if (next.isEmpty() && !steps.isEmpty()) {
                    chosenLater = nextUsers(t, a.step, true);
                    if (!chosenLater.isEmpty() && !"true".equals(req.param("isAfterSaveformvalueBeforeXorCondSelect"))) {
                        save(req, f, a, u, t);
                        return Req.map("res", 3, "msg", "请选择下一步处理人", "users", chosenLater);
                    }
                    return Req.map("res", -1, "msg", "请选择下一步处理人");
                }
            }
        }
        List<Action> back = new ArrayList<>();
        if ("return".equals(op)) {
            for (String r : req.params("returnId")) {
                Action x = null;
                try {
                    x = f.action(Long.parseLong(r.trim()));
                } catch (NumberFormatException ignored) {
                    // not an action of this flow
                }
                if (x != null && x.id != a.id && "done".equals(x.status)) {
                    back.add(x);
                }
            }
            if (back.isEmpty()) {
                return Req.map("res", -1, "msg", "请选择要返回给的人");
            }
        }
        if (!"true".equals(req.param("isAfterSaveformvalueBeforeXorCondSelect"))) {
            save(req, f, a, u, t); // else the form was saved by the submit that answered res 3
        }
        a.status = "done";
        a.finishDate = Req.now();
        String nextMyActionId = "";
        if ("finish".equals(op)) {
            a.result = START.equals(a.step) ? "提交" : "同意";
            if (STATUS_DRAFT.equals(f.status)) {
                f.status = STATUS_DOING;
            }
            for (String[] n : next) {
                Action x = open(f, n[0], n[1]);
                if (n[0].equals(u.userName) && nextMyActionId.isEmpty()) {
                    nextMyActionId = String.valueOf(x.id);
                }
            }
            if (next.isEmpty() && pendingIn(f) == 0) {
                finished(f, STATUS_AGREED);
            }
        } else if ("manualFinish".equals(op)) {
            a.result = "拒绝";
            closeAll(f);
            finished(f, STATUS_REFUSED);
        } else {
            a.result = "返回";
            for (Action x : back) {
                Action y = open(f, x.user, x.step);
                if (x.user.equals(u.userName) && nextMyActionId.isEmpty()) {
                    nextMyActionId = String.valueOf(y.id);
                }
            }
        }
        return Req.map("res", 0, "msg", "操作成功", "nextMyActionId", nextMyActionId);
    }

    private Action open(Flow f, String user, String step) {
        Action x = new Action();
        x.id = store.nextId();
        x.user = user;
        x.step = step;
        f.actions.add(x);
        push(user, "待办流程", f.title, Req.map("type", 1, "id", String.valueOf(x.id), "flowName", f.title,
                "flowType", String.valueOf(type(f.type).flowType)));
        return x;
    }

    /**
     * Tells a user's phone through the push service: a new pending flow (type 1, id = the action)
     * or his own flow finished (type 6, id = the flow).
     */
    private void push(String userName, String title, String content, Map<String, Object> custom) {
        Store.User u = store.user(userName);
        if (u != null && u.token != null) {
            store.send(Store.Outgoing.PUSH, u.token, title, content, OfficeServer.GSON.toJson(custom));
        }
    }

    private void finished(Flow f, String status) {
        f.status = status;
        push(f.starter, "流程已完成", f.title + " " + status, Req.map("type", 6, "id", String.valueOf(f.id), "flowName", f.title));
    }

    private int pendingIn(Flow f) {
        int n = 0;
        for (Action x : f.actions) {
            if ("doing".equals(x.status)) {
                n++;
            }
        }
        return n;
    }

    private void closeAll(Flow f) {
        for (Action x : f.actions) {
            if ("doing".equals(x.status)) {
                x.status = "done";
                x.finishDate = Req.now();
            }
        }
    }

    /** Keeps what an action sends: title, the fields its step may edit, opinions, comment, files. */
    private void save(Req req, Flow f, Action a, Store.User u, FlowType t) {
        if (START.equals(a.step)) {
            String title = req.param("cwsWorkflowTitle", "").trim();
            if (!title.isEmpty()) {
                f.title = title;
            }
        }
        for (FieldDef d : t.fields) {
            String v = req.param(d.code);
            if (v == null || !d.editableAt(a.step)) {
                continue;
            }
            if (d.isOpinion()) {
                if (v.trim().isEmpty()) {
                    continue;
                }
                List<OpinionRec> list = f.opinions.computeIfAbsent(d.code, k -> new ArrayList<>());
                list.removeIf(o -> o.myActionId == a.id);
                OpinionRec o = new OpinionRec();
                o.user = u.userName;
                o.time = Req.now();
                o.content = v;
                o.isHandWrite = "1".equals(req.param(d.code + "_isHandWrite")) ? 1 : 0;
                o.myActionId = a.id;
                list.add(o);
            } else {
                f.values.put(d.code, String.join(",", req.params(d.code)));
            }
        }
        a.comment = req.param("cwsWorkflowResult", "").trim();
        String lat = req.param("cws_latitude", "0.0");
        if ("true".equals(req.param("isToMobile")) && t.isMobileLocation && Double.parseDouble(lat) != 0) {
            a.location = lat + "," + req.param("cws_lontitude", "") + "," + req.param("cws_address", "");
        }
        keepFiles(req, f.files);
    }

    /** Keeps the non-empty file parts of a request, under their file names. */
    void keepFiles(Req req, List<Store.Blob> into) {
        for (Req.Part p : req.files()) {
            if (p.bytes.length > 0) {
                into.add(store.putFile(p.filename, p.contentType, p.bytes));
            }
        }
    }

    /**
     * addReply: skey, flow_id (0 for a reply to a comment), myActionId (0 for a reply to the flow),
     * is_secret 1/0, content → result.annexName = the user shown with the reply.
     */
    private Object addReply(Req req) {
        Store.User u = req.requireUser();
        String content = req.param("content", "").trim();
        if (content.isEmpty()) {
            return req.fail("回复内容不能为空");
        }
        synchronized (this) {
            Reply r = new Reply();
            r.user = u.userName;
            r.date = Req.now();
            r.content = content;
            r.secret = "1".equals(req.param("is_secret"));
            long actionId = req.longParam("myActionId", 0);
            if (actionId != 0) {
                Flow f = flowOfAction(actionId);
                if (f == null || !canSee(f, u)) {
                    return req.refuse(-1, "没有此流程");
                }
                f.action(actionId).replies.add(r);
            } else {
                Flow f = flow(req.longParam("flow_id", 0));
                if (f == null || !canSee(f, u)) {
                    return req.refuse(-1, "没有此流程");
                }
                f.replies.add(r);
            }
            return req.okResult("annexName", u.realName);
        }
    }

    // ------------------------------------------------------------------ files and customers

    /**
     * flow_getfile.jsp: attachId (+ skey) → an attachment of a flow the user sees; op=stamp,
     * opinionName → that user's stamp image.
     */
    private Object getFile(Req req) {
        Store.User u = req.requireUser();
        if ("stamp".equals(req.param("op"))) {
            byte[] png = Store.dataBytes("flow_stamp.png");
            if (!stamps.contains(req.param("opinionName", "")) || png == null) {
                return Raw.status(404, "no stamp");
            }
            return Raw.file(png, "image/png", null);
        }
        return Raw.blob(attachment(req.longParam("attachId", 0), u));
    }

    /** A file of a flow the user may see, or null. */
    synchronized Store.Blob attachment(long id, Store.User u) {
        for (Flow f : flows) {
            for (Store.Blob b : f.files) {
                if (b.id == id && canSee(f, u)) {
                    return b;
                }
            }
        }
        return null;
    }

    /** customers/getlist: skey, deptcode, pagenum, pagesize → {res, msg, total, users}. */
    private Object customers(Req req) {
        req.requireUser();
        List<Map<String, Object>> all = new ArrayList<>();
        for (Customer c : customers) {
            all.add(Req.map("name", c.name, "realName", c.realName, "isdepartment", false, "owndeptcode", ""));
        }
        return req.reply(0, "", "total", String.valueOf(all.size()),
                "users", Req.page(all, req.intParam("pagenum", 1), req.intParam("pagesize", 15)));
    }

    // ------------------------------------------------------------------ web pages

    /**
     * The plain HTML pages the WebView screens load, built from what the server holds. Each page
     * defines the script function getJsValue() with its settings for the screen (isOnlyCamera,
     * btnBackShow, btnListShow, btnAddShow, btnAddUrl, btnBackUrl; see webview.MyWebViewClient).
     * Without a valid skey a page says the login has expired.
     * <ul>
     * <li>/weixin/flow/flow_main.jsp: the hub (counts, links, the first pending flows);
     * flow_doing_or_return.jsp, flow_attend.jsp: pending flows and my flows; flow_initiate.jsp: the
     * types the user may start; flow_dispose.jsp ?myActionId= (handle), ?flowTypeCode=&type= (start),
     * ?flowId= (read): a form posting to flow_dispose_do.jsp, which handles it as the app's submit.</li>
     * <li>/public/flow_preview.jsp?attachId=: an attachment shown as a page.</li>
     * <li>/weixin/visual/module_list.jsp?moduleCode=: the records of that form (FormApi);
     * module_add_edit.jsp: a form adding one (module_add_do.jsp); qrdecode.jsp?qrCode=: a scanned
     * module code opens its list.</li>
     * <li>/weixin/macro/nest_sheet_select.jsp?code=&flowId=: the rows of a nested table of a flow.</li>
     * </ul>
     */
    static class Pages {
        private final FlowApi api;

        Pages(FlowApi api) {
            this.api = api;
        }

        static void register(OfficeServer s, FlowApi api) {
            Pages p = new Pages(api);
            route(s, "/weixin/flow/flow_main.jsp", p::main);
            route(s, "/weixin/flow/flow_doing_or_return.jsp", (req, u) -> p.list(req, u, true));
            route(s, "/weixin/flow/flow_attend.jsp", (req, u) -> p.list(req, u, false));
            route(s, "/weixin/flow/flow_initiate.jsp", p::initiate);
            route(s, "/weixin/flow/flow_dispose.jsp", p::dispose);
            route(s, "/weixin/flow/flow_dispose_do.jsp", p::disposeDo);
            route(s, "/public/flow_preview.jsp", p::preview);
            route(s, "/weixin/visual/module_list.jsp", p::moduleList);
            route(s, "/weixin/visual/module_add_edit.jsp", p::moduleAdd);
            route(s, "/weixin/visual/module_add_do.jsp", p::moduleAddDo);
            route(s, "/weixin/visual/qrdecode.jsp", p::qrdecode);
            route(s, "/weixin/macro/nest_sheet_select.jsp", p::nestSheet);
        }

        /** A page shown to the logged-in user. */
        interface Page {
            Object show(Req req, Store.User u);
        }

        /** Routes a page; without a valid skey it says the login has expired. */
        static void route(OfficeServer s, String path, Page page) {
            s.route(path, req -> {
                Store.User u = req.user();
                return u == null ? expired() : page.show(req, u);
            });
        }

        static String url(String s) {
            return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
        }

        /** A page: title, the settings getJsValue() gives, body. */
        static Raw page(String title, String settings, String body) {
            return Raw.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title>\n"
                    + "<script>function getJsValue(){return '" + settings + "';}</script>\n"
                    + "</head><body>\n<h3>" + escape(title) + "</h3>\n" + body + "</body></html>\n");
        }

        /** getJsValue() settings as JSON text (no quotes that would end the script string). */
        static String settings(boolean onlyCamera, int listShow, String addUrl) {
            return "{\"isOnlyCamera\":\"" + onlyCamera + "\",\"btnBackShow\":1,\"btnListShow\":" + listShow
                    + ",\"btnAddShow\":" + (addUrl.isEmpty() ? 0 : 1) + ",\"btnAddUrl\":\"" + addUrl
                    + "\",\"btnBackUrl\":\"\"}";
        }

        static Raw expired() {
            return page("登录已过期", settings(false, 0, ""), "<p>登录已过期，请重新登录</p>\n");
        }

        private Object main(Req req, Store.User u) {
            String k = url(req.skey());
            StringBuilder b = new StringBuilder("<ul>\n");
            List<Action> pending = api.pending(u);
            b.append("<li><a href=\"flow_doing_or_return.jsp?skey=").append(k).append("\">待办流程 (")
                    .append(pending.size()).append(")</a></li>\n");
            b.append("<li><a href=\"flow_attend.jsp?skey=").append(k).append("\">我的流程 (")
                    .append(api.attended(u).size()).append(")</a></li>\n");
            b.append("<li><a href=\"flow_initiate.jsp?skey=").append(k).append("\">发起流程</a></li>\n</ul>\n");
            b.append("<h4>最新待办</h4>\n<ul>\n");
            for (Action a : pending.subList(0, Math.min(5, pending.size()))) {
                b.append("<li>").append(link(k, "myActionId", a.id, api.flowOfAction(a.id))).append("</li>\n");
            }
            b.append("</ul>\n");
            return page("工作流程", settings(false, 0, ""), b.toString());
        }

        private Object list(Req req, Store.User u, boolean pendingOnly) {
            String k = url(req.skey());
            StringBuilder b = new StringBuilder("<ul>\n");
            if (pendingOnly) {
                for (Action a : api.pending(u)) {
                    item(b, k, "myActionId", a.id, api.flowOfAction(a.id));
                }
            } else {
                for (Flow f : api.attended(u)) {
                    item(b, k, "flowId", f.id, f);
                }
            }
            b.append("</ul>\n");
            return page(pendingOnly ? "待办流程" : "我的流程", settings(false, 0, "weixin/flow/flow_initiate.jsp"), b.toString());
        }

        /** The link to flow_dispose.jsp?{param}={id} that opens a flow, shown as its title. */
        static String link(String k, String param, long id, Flow f) {
            return "<a href=\"flow_dispose.jsp?skey=" + k + "&" + param + "=" + id + "\">" + escape(f.title) + "</a>";
        }

        /** A row of a flow list: its link, date and status. */
        static void item(StringBuilder b, String k, String param, long id, Flow f) {
            b.append("<li>").append(link(k, param, id, f)).append(" ").append(escape(f.createDate)).append(" ")
                    .append(escape(f.status)).append("</li>\n");
        }

        private Object initiate(Req req, Store.User u) {
            StringBuilder b = new StringBuilder("<ul>\n");
            for (FlowType t : api.startable(u)) {
                b.append("<li><a href=\"flow_dispose.jsp?skey=").append(url(req.skey())).append("&flowTypeCode=")
                        .append(url(t.code)).append("&type=").append(t.flowType).append("\">").append(escape(t.name))
                        .append("</a></li>\n");
            }
            b.append("</ul>\n");
            return page("发起流程", settings(false, 0, ""), b.toString());
        }

        private Object dispose(Req req, Store.User u) {
            synchronized (api) {
                String k = url(req.skey());
                if (req.param("flowId") != null) {
                    Flow f = api.flow(req.longParam("flowId", 0));
                    if (f == null || !api.canSee(f, u)) {
                        return page("流程详情", settings(false, 0, ""), "<p>没有此流程</p>\n");
                    }
                    return page(f.title, settings(false, 0, ""), readOnly(f, k));
                }
                FlowType t;
                Flow f = null;
                Action a = null;
                String hidden;
                if (req.param("myActionId") != null) {
                    a = api.myAction(req, u);
                    if (a == null || !"doing".equals(a.status)) {
                        return page("处理流程", settings(false, 0, ""), "<p>没有此待办流程</p>\n");
                    }
                    f = api.flowOfAction(a.id);
                    t = api.type(f.type);
                    hidden = "<input type=\"hidden\" name=\"myActionId\" value=\"" + a.id + "\">\n";
                } else {
                    t = api.startableType(req.param("flowTypeCode", ""), u);
                    if (t == null) {
                        return page("发起流程", settings(false, 0, ""), "<p>没有此流程或无权发起</p>\n");
                    }
                    hidden = "<input type=\"hidden\" name=\"flowTypeCode\" value=\"" + escape(t.code) + "\">\n";
                }
                String step = a == null ? START : a.step;
                StringBuilder b = new StringBuilder();
                b.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"flow_dispose_do.jsp?skey=")
                        .append(k).append("\">\n").append(hidden);
                b.append("<p>标题：<input name=\"cwsWorkflowTitle\" value=\"").append(escape(f == null ? t.name : f.title))
                        .append("\"").append(START.equals(step) ? "" : " readonly").append("></p>\n");
                for (FieldDef d : t.fields) {
                    String v = f == null ? (d.value == null ? "" : d.value) : f.values.getOrDefault(d.code, "");
                    b.append("<p>").append(escape(d.title)).append("：");
                    if (d.isOpinion()) {
                        if (f != null) {
                            for (OpinionRec o : f.opinions.getOrDefault(d.code, Collections.emptyList())) {
                                b.append(opinion(o)).append(" ").append(escape(o.time));
                            }
                        }
                        if (d.editableAt(step)) {
                            b.append("<br><textarea name=\"").append(escape(d.code)).append("\"></textarea>");
                        }
                    } else if (d.editableAt(step)) {
                        b.append("<input name=\"").append(escape(d.code)).append("\" value=\"").append(escape(v)).append("\"")
                                .append(d.isNull ? "" : " required").append(">");
                    } else {
                        b.append(escape(api.shown(d, v)));
                    }
                    b.append("</p>\n");
                }
                if (t.flowType == 1) {
                    b.append("<p>转交给：");
                    for (Store.User x : api.store.users()) {
                        if (x.status == 1 && !x.userName.equals(u.userName)) {
                            b.append("<label><input type=\"checkbox\" name=\"nextUsers\" value=\"").append(escape(x.userName))
                                    .append("\">").append(escape(x.realName)).append("</label> ");
                        }
                    }
                    b.append("</p>\n");
                } else {
                    for (Map<String, Object> nu : api.nextUsers(t, step, false)) {
                        if (Constant.PRE_TYPE_USER_SELECT.equals(nu.get("value"))) {
                            b.append("<p>").append(escape((String) nu.get("actionTitle"))).append("：<input name=\"")
                                    .append(escape((String) nu.get("name"))).append("\" value=\"")
                                    .append(escape((String) nu.get("actionUserName"))).append("\"></p>\n");
                        } else {
                            b.append("<p><label><input type=\"checkbox\" name=\"").append(escape((String) nu.get("name")))
                                    .append("\" value=\"").append(escape((String) nu.get("value"))).append("\" checked>")
                                    .append(escape((String) nu.get("actionTitle"))).append("：")
                                    .append(escape((String) nu.get("realName"))).append("</label></p>\n");
                        }
                    }
                }
                b.append("<p>附件：<input type=\"file\" name=\"upload\" accept=\"image/*\"></p>\n");
                b.append("<p>意见：<textarea name=\"cwsWorkflowResult\"></textarea></p>\n");
                b.append("<button type=\"submit\" name=\"op\" value=\"finish\">").append(START.equals(step) ? "提交" : "同意")
                        .append("</button>\n");
                if (!START.equals(step) && t.canDecline) {
                    b.append("<button type=\"submit\" name=\"op\" value=\"manualFinish\">拒绝</button>\n");
                }
                b.append("</form>\n");
                return page(START.equals(step) ? "发起" + t.name : "处理流程", settings(t.onlyCamera, 0, ""), b.toString());
            }
        }

        /** An opinion on a page: its text (or that it is handwritten) and who wrote it. */
        private String opinion(OpinionRec o) {
            return "<br>" + escape(o.isHandWrite == 1 ? "（手写签名）" : o.content) + " —"
                    + escape(api.store.realName(o.user));
        }

        private String readOnly(Flow f, String k) {
            FlowType t = api.type(f.type);
            StringBuilder b = new StringBuilder();
            b.append("<p>发起人：").append(escape(api.store.realName(f.starter))).append(" ").append(escape(f.createDate))
                    .append("</p>\n<p>状态：").append(escape(f.status)).append("</p>\n");
            for (FieldDef d : t.fields) {
                if (d.hidden) {
                    continue;
                }
                String v = f.values.getOrDefault(d.code, "");
                b.append("<p>").append(escape(d.title)).append("：").append(escape(api.shown(d, v)));
                for (OpinionRec o : f.opinions.getOrDefault(d.code, Collections.emptyList())) {
                    b.append(opinion(o));
                }
                b.append("</p>\n");
            }
            b.append("<ul>\n");
            for (Store.Blob file : f.files) {
                b.append("<li><a href=\"../../public/flow_getfile.jsp?attachId=").append(file.id).append("&skey=")
                        .append(k).append("\">").append(escape(file.name)).append("</a></li>\n");
            }
            b.append("</ul>\n<ol>\n");
            for (Action x : f.actions) {
                if ("done".equals(x.status)) {
                    b.append("<li>").append(escape(api.store.realName(x.user))).append("：").append(escape(resultText(x)))
                            .append(x.location.isEmpty() ? "" : "（位置：" + escape(x.location) + "）").append("</li>\n");
                }
            }
            b.append("</ol>\n");
            return b.toString();
        }

        /** The web form's submit: a start (flowTypeCode) or an action (myActionId), handled as the app's. */
        private Object disposeDo(Req req, Store.User u) {
            synchronized (api) {
                Flow f;
                Action a;
                if (req.param("myActionId") != null) {
                    a = api.myAction(req, u);
                    if (a == null) {
                        return page("处理流程", settings(false, 0, ""), "<p>没有此待办流程</p>\n");
                    }
                    f = api.flowOfAction(a.id);
                } else {
                    FlowType t = api.startableType(req.param("flowTypeCode", ""), u);
                    if (t == null) {
                        return page("发起流程", settings(false, 0, ""), "<p>没有此流程或无权发起</p>\n");
                    }
                    f = api.startDraft(t, u, req.param("cwsWorkflowTitle"));
                    a = f.actions.get(0);
                }
                Map<String, Object> out = api.handle(req, f, a, u, api.type(f.type).flowType == 1);
                if (!Integer.valueOf(0).equals(out.get("res")) && START.equals(a.step) && req.param("myActionId") == null) {
                    api.flows.remove(f);
                }
                return page("处理结果", settings(false, 0, ""), "<p>" + escape((String) out.get("msg")) + "</p>\n"
                        + "<p><a href=\"flow_main.jsp?skey=" + url(req.skey()) + "\">返回工作流程</a></p>\n");
            }
        }

        private Object preview(Req req, Store.User u) {
            Store.Blob b = api.attachment(req.longParam("attachId", 0), u);
            if (b == null) {
                return page("附件预览", settings(false, 0, ""), "<p>没有此附件</p>\n");
            }
            String type = b.contentType == null ? "" : b.contentType;
            String body;
            if (type.startsWith("image/")) {
                body = "<img src=\"flow_getfile.jsp?attachId=" + b.id + "&skey=" + url(req.skey()) + "\">\n";
            } else if (type.startsWith("text/") || b.name.endsWith(".txt")) {
                body = "<pre>" + escape(new String(b.bytes, StandardCharsets.UTF_8)) + "</pre>\n";
            } else {
                body = "<p><a href=\"flow_getfile.jsp?attachId=" + b.id + "&skey=" + url(req.skey()) + "\">下载 "
                        + escape(b.name) + "</a> (" + b.size + " 字节)</p>\n";
            }
            return page(b.name, settings(false, 0, ""), body);
        }

        // ---------------------------------------------------------- module pages (records of FormApi)

        /** The page of a module code that names no form (listShow as the page asking would show). */
        static Raw noModule(String code, int listShow) {
            return page("模块", settings(false, listShow, ""), "<p>没有此模块：" + escape(code) + "</p>\n");
        }

        private Object moduleList(Req req, Store.User u) {
            String code = req.param("moduleCode", "");
            FormApi forms = FormApi.of(api.server);
            FormApi.Form form = forms.form(code);
            if (form == null) {
                return noModule(code, 0);
            }
            StringBuilder b = new StringBuilder("<table border=\"1\">\n<tr>");
            for (FormApi.Field fd : form.fields) {
                b.append("<th>").append(escape(fd.title)).append("</th>");
            }
            b.append("</tr>\n");
            for (FormApi.Record r : forms.records(code)) {
                b.append("<tr>");
                for (FormApi.Field fd : form.fields) {
                    b.append("<td>").append(escape(r.text(fd.code))).append("</td>");
                }
                b.append("</tr>\n");
            }
            b.append("</table>\n<p><a href=\"module_add_edit.jsp?skey=").append(url(req.skey())).append("&moduleCode=")
                    .append(url(code)).append("\">添加</a></p>\n");
            return page(code, settings(false, 0, ""), b.toString());
        }

        private Object moduleAdd(Req req, Store.User u) {
            String code = req.param("moduleCode", "");
            FormApi.Form form = FormApi.of(api.server).form(code);
            if (form == null) {
                return noModule(code, 1);
            }
            StringBuilder b = new StringBuilder("<form method=\"post\" enctype=\"multipart/form-data\" action=\"module_add_do.jsp?skey=")
                    .append(url(req.skey())).append("&moduleCode=").append(url(code)).append("\">\n");
            for (FormApi.Field fd : form.fields) {
                b.append("<p>").append(escape(fd.title)).append("：<input name=\"").append(escape(fd.code)).append("\"")
                        .append(fd.canNull ? "" : " required").append("></p>\n");
            }
            if (form.hasAttach) {
                b.append("<p>附件：<input type=\"file\" name=\"upload\"></p>\n");
            }
            b.append("<button type=\"submit\">保存</button>\n</form>\n");
            return page(code, settings(false, 1, ""), b.toString());
        }

        private Object moduleAddDo(Req req, Store.User u) {
            String code = req.param("moduleCode", "");
            FormApi forms = FormApi.of(api.server);
            FormApi.Form form = forms.form(code);
            if (form == null) {
                return noModule(code, 1);
            }
            Map<String, String> values = new LinkedHashMap<>();
            for (FormApi.Field fd : form.fields) {
                String v = req.param(fd.code, "");
                if (!fd.canNull && v.trim().isEmpty()) {
                    return page(code, settings(false, 1, ""), "<p>" + escape(fd.title) + "不能为空</p>\n");
                }
                values.put(fd.code, v);
            }
            FormApi.Record r = forms.add(code, values, 0, u.userName);
            api.keepFiles(req, r.files);
            return page(code, settings(false, 1, ""), "<p>保存成功</p>\n<p><a href=\"module_list.jsp?skey="
                    + url(req.skey()) + "&moduleCode=" + url(code) + "\">返回列表</a></p>\n");
        }

        /** qrdecode.jsp: qrCode = a module code (or "module:<code>"), param → that module's list. */
        private Object qrdecode(Req req, Store.User u) {
            String code = req.param("qrCode", "");
            if (code.startsWith("module:")) {
                code = code.substring("module:".length());
            }
            return moduleListOf(req, code);
        }

        private Object moduleListOf(Req req, String code) {
            if (FormApi.of(api.server).form(code) == null) {
                return page("扫码", settings(false, 0, ""), "<p>无法识别的二维码：" + escape(code) + "</p>\n");
            }
            String target = "module_list.jsp?skey=" + url(req.skey()) + "&moduleCode=" + url(code);
            return page("扫码", settings(false, 0, ""), "<p><a href=\"" + target + "\">打开模块 " + escape(code) + "</a></p>\n"
                    + "<script>location.replace('" + target + "');</script>\n");
        }

        /** nest_sheet_select.jsp: code, flowId, isEditable → the rows of that nested table. */
        private Object nestSheet(Req req, Store.User u) {
            synchronized (api) {
                Flow f = api.flow(req.longParam("flowId", 0));
                String code = req.param("code", "");
                if (f == null || !api.canSee(f, u)) {
                    return page("明细", settings(false, 0, ""), "<p>没有此流程</p>\n");
                }
                List<Map<String, String>> rows = f.nest.getOrDefault(code, Collections.emptyList());
                Set<String> cols = new LinkedHashSet<>();
                for (Map<String, String> r : rows) {
                    cols.addAll(r.keySet());
                }
                StringBuilder b = new StringBuilder("<table border=\"1\">\n<tr>");
                for (String c : cols) {
                    b.append("<th>").append(escape(c)).append("</th>");
                }
                b.append("</tr>\n");
                double sum = 0;
                for (Map<String, String> r : rows) {
                    b.append("<tr>");
                    for (String c : cols) {
                        b.append("<td>").append(escape(r.getOrDefault(c, ""))).append("</td>");
                    }
                    b.append("</tr>\n");
                    try {
                        sum += Double.parseDouble(r.getOrDefault("金额", "0"));
                    } catch (NumberFormatException ignored) {
                        // not a number: left out of the sum
                    }
                }
                b.append("</table>\n<p>合计：").append(sum).append("</p>\n");
                b.append("<script>if(window.nestSheetInterface){nestSheetInterface.calculateNestSheet('").append(sum)
                        .append("');}</script>\n");
                return page(f.title, settings(false, 0, ""), b.toString());
            }
        }
    }
}
