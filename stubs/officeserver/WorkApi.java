package officeserver;

import com.alvavel.bpa.system.config.Constant;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Office-server stand-in (see {@link OfficeServer}): work logs, leader supervision, the lists of
 * projects and tasks, and scores — what activity/work/*, activity/project_task/*,
 * fragment/TaskFragment and activity/score/* call.
 *
 * <h3>Work logs</h3>
 * A log ({@link Log}) belongs to its author, has a kind ({@code logType} 0 daily, 1 weekly,
 * 2 monthly) and the day it was written; its period is that day, the ISO week or the month of
 * it. A report on a project or task carries {@code prjTaskType} (1 project, 0 task), the record
 * id {@code ptId} and the progress it reported; a plain log has prjTaskType -1. One author has
 * at most one plain log (and one report per project or task) of a kind per period: a second one
 * is refused with returnCode {@code BaseActivity.RETURNCODE_DATE_ISEXISTS} (1). Logs keep their
 * attachments (stored files, downloaded through FormApi's common_getfile.jsp), reviews and praisers.
 * Sent as the app's WorkLog: {@code {id, logType, userName (the author's real name), content,
 * myDate ("今天" for today, else yyyy-MM-dd), logItem (week or month number), logYear, beginDate,
 * endDate, reviewCount, appraiseCount, isUserPraise, attachs:[{id,name,downloadUrl}],
 * reviews:[{id,userName,reviewContent,reviewTime}] (newest first), workLogPraises:[{userName}]}}.
 * <ul>
 * <li>{@code /public/android/mywork/workList} op ("search"), what, type, pagenum, pagesize: the
 * caller's plain logs of that kind, newest first: {@code {res:0, result:{returnCode:0, total, datas}}}.</li>
 * <li>{@code /public/android/mywork/leaderViewByName}: the same for the plain logs of {@code userName}.</li>
 * <li>{@code /public/android/mywork/workInfo} id: {@code result:{returnCode:0, data}}.</li>
 * <li>multipart {@code Constant.WORK_INSERT} type, content, files; multipart {@code Constant.WORK_EDIT}
 * id, content, files (only the author: else {@code {res:-1,msg}}); {@code Constant.WORK_DELETE} id
 * ({@code {res, msg}}; only the author).</li>
 * <li>{@code /public/android/mywork/workPraiseOrCancel} praiseType "1"/"0", workId:
 * {@code result:{returnCode:0, praiseUser:"A,B", praiseCount}}.</li>
 * <li>{@code /public/android/mywork/workReview} workId, reviewContent: {@code result:{returnCode:0, data:review}}.</li>
 * <li>{@code /public/android/mywork/orgSupervise} deptCode ("root" or "" = the top): {@code result:
 * {returnCode:0, parentCode ("-1" at the top), deptName, datas:[Org]}}: the sub-departments
 * ({@code type} 1 = BaseActivity.DEPT) and then the people of the department ({@code type} 0);
 * an Org is {@code {id, dCode, dName, dParentCode, type, realName, userName}} (a person's dCode
 * is their department).</li>
 * <li>{@code /public/android/mywork/workLogPrjList} ptId, prjTaskType, workLogType, op, what
 * (matched against the author's real name), pagenum, pagesize: the reports on that project or
 * task: {@code result:{returnCode:0, canInsertWorkLog, progress, total, datas}}; a project's
 * manager or creator (a task's responsible person or creator) may add reports.</li>
 * <li>{@code /public/android/mywork/WorkInsertOrEdit} id, workLogType: returnCode 0 with the
 * caller's log {@code id}, else returnCode 1 (write a new one).</li>
 * <li>multipart {@code /public/android/mywork/workLogPrj} prjTaskType, workLogType, ptId, progress,
 * content, files: a new report, which also sets the project's or task's progress;
 * {@code /public/android/mywork/workLogPrjUpdate} the same with workLogId (no or an unknown
 * workLogId: a new report).</li>
 * </ul>
 *
 * <h3>Projects, tasks and scores</h3>
 * These are FormApi records (forms prj, prj_task, score_reported, integration_exchan of
 * form.json), listed by {@code /public/android/visual/listModule} moduleCode, pagenum, pagesize as
 * {@code {res:0, result:{returnCode:0, total, isWorkLog:true, datas:[{id, <field>:{title, value,
 * text}}]}}} (value and text are what the app shows):
 * mobile_prj (all projects; op=search with prj_name in the query), mobile_prj_task (tasks the
 * caller is responsible for), mobile_prj_task_created (tasks the caller created),
 * mobile_prj_task_for_prj (tasks of project cwsId; task_name searches), mobile_score_report_plus /
 * minus (the caller's score reports of that type in year/month of the query), mobile_score_exchan
 * (the caller's exchanges of used points).
 * {@code /public/android/score/myScore} year, month (1-12): the caller's score sheet from the
 * profile in {@code scores} of the seed; B points of the month are the sums of the month's plus
 * and minus reports, used points the sum of its exchanges; a month before the profile's
 * {@code since} or after the current one has no sheet (returnCode 1).
 *
 * <p>Seed data: {@code data/work.json}: {@code logs:[{id, user, logType, date ("yyyy-MM-dd" or
 * "-N" days before today), content, prjTaskType, ptId, progress, files:[{name, content}],
 * reviews:[{id, user, content, time ("-N HH:mm" or "yyyy-MM-dd HH:mm")}], praisers:[user]}],
 * scores:[{userName, since:"yyyy-MM", point_a, employed, score_employed, education, score_edu,
 * post_name, score_job, score_fixed, assess_score}]}.</p>
 */
public class WorkApi {

    static final int DATE_ISEXISTS = 1;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** A work log or a project/task report. */
    static class Log {
        int id;
        String user;
        int logType;
        /** The day it was written, yyyy-MM-dd (seed: also "-N"). */
        String date;
        String content;
        int prjTaskType = -1;
        int ptId;
        int progress;
        List<SeedFile> files;
        List<Review> reviews = new ArrayList<>();
        List<String> praisers = new ArrayList<>();
        transient List<Store.Blob> blobs = new ArrayList<>();
    }

    static class Review {
        int id;
        String user;
        String content;
        /** yyyy-MM-dd HH:mm (seed: also "-N HH:mm") */
        String time;
    }

    static class SeedFile {
        String name;
        String content;
    }

    /** The fixed part of a user's score sheet. */
    static class Profile {
        String userName;
        String since;
        String point_a;
        String employed;
        String score_employed;
        String education;
        String score_edu;
        String post_name;
        String score_job;
        String score_fixed;
        String assess_score;
    }

    private final OfficeServer server;
    private final Store store;
    private final List<Log> logs;
    private final List<Profile> profiles;
    private int lastId;

    private WorkApi(OfficeServer s) {
        server = s;
        store = s.store();
        logs = store.seedList("work", "logs", Log.class);
        profiles = store.seedList("work", "scores", Profile.class);
        for (Log l : logs) {
            l.date = relativeDay(l.date);
            if (l.reviews == null) {
                l.reviews = new ArrayList<>();
            }
            if (l.praisers == null) {
                l.praisers = new ArrayList<>();
            }
            l.blobs = new ArrayList<>();
            if (l.files != null) {
                for (SeedFile f : l.files) {
                    l.blobs.add(store.putFile(f.name, null,
                            (f.content == null ? "" : f.content).getBytes(StandardCharsets.UTF_8)));
                }
            }
            for (Review r : l.reviews) {
                int sp = r.time == null ? -1 : r.time.indexOf(' ');
                if (sp > 0) {
                    r.time = relativeDay(r.time.substring(0, sp)) + r.time.substring(sp);
                }
                lastId = Math.max(lastId, r.id);
            }
            lastId = Math.max(lastId, l.id);
        }
    }

    static void register(OfficeServer s) {
        WorkApi api = new WorkApi(s);
        s.route("/public/android/mywork/workList", api::workList);
        s.route("/public/android/mywork/leaderViewByName", api::leaderViewByName);
        s.route("/public/android/mywork/workInfo", api::workInfo);
        s.route(Constant.WORK_INSERT, api::insert);
        s.route(Constant.WORK_EDIT, api::edit);
        s.route(Constant.WORK_DELETE, api::delete);
        s.route("/public/android/mywork/workPraiseOrCancel", api::praise);
        s.route("/public/android/mywork/workReview", api::review);
        s.route("/public/android/mywork/orgSupervise", api::orgSupervise);
        s.route("/public/android/mywork/workLogPrjList", api::prjList);
        s.route("/public/android/mywork/WorkInsertOrEdit", api::insertOrEdit);
        s.route("/public/android/mywork/workLogPrj", req -> api.report(req, false));
        s.route("/public/android/mywork/workLogPrjUpdate", req -> api.report(req, true));
        s.route("/public/android/visual/listModule", api::listModule);
        s.route("/public/android/score/myScore", api::myScore);
    }

    // ------------------------------------------------------------------ dates

    /** "-N" (N days before today) to yyyy-MM-dd; anything else as it is. */
    static String relativeDay(String v) {
        if (v != null && v.matches("[-+]\\d+")) {
            return LocalDate.now().plusDays(Integer.parseInt(v)).format(DAY);
        }
        return v;
    }

    /** Whether two days fall in the same period of a log kind. */
    static boolean samePeriod(int logType, LocalDate a, LocalDate b) {
        if (logType == 0) {
            return a.equals(b);
        }
        if (logType == 1) {
            return a.with(DayOfWeek.MONDAY).equals(b.with(DayOfWeek.MONDAY));
        }
        return YearMonth.from(a).equals(YearMonth.from(b));
    }

    // ------------------------------------------------------------------ what the app is sent

    Map<String, Object> json(Log l, Store.User viewer) {
        LocalDate day = LocalDate.parse(l.date, DAY);
        Map<String, Object> m = Req.map("id", l.id, "logType", l.logType, "userName", store.realName(l.user),
                "content", l.content,
                "myDate", day.equals(LocalDate.now()) ? "今天" : l.date);
        if (l.logType == 1) {
            m.put("logYear", day.get(IsoFields.WEEK_BASED_YEAR));
            m.put("logItem", day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            m.put("beginDate", day.with(DayOfWeek.MONDAY).format(DAY));
            m.put("endDate", day.with(DayOfWeek.SUNDAY).format(DAY));
        } else {
            m.put("logYear", day.getYear());
            m.put("logItem", day.getMonthValue());
        }
        m.put("reviewCount", l.reviews.size());
        m.put("appraiseCount", l.praisers.size());
        m.put("isUserPraise", viewer != null && l.praisers.contains(viewer.userName));
        List<Map<String, Object>> attachs = new ArrayList<>();
        for (Store.Blob b : l.blobs) {
            attachs.add(Req.map("id", b.id, "name", b.name, "downloadUrl", b.url));
        }
        m.put("attachs", attachs);
        List<Map<String, Object>> reviews = new ArrayList<>();
        for (int i = l.reviews.size() - 1; i >= 0; i--) {
            reviews.add(review(l.reviews.get(i)));
        }
        m.put("reviews", reviews);
        List<Map<String, Object>> praises = new ArrayList<>();
        for (String p : l.praisers) {
            praises.add(Req.map("userName", store.realName(p)));
        }
        m.put("workLogPraises", praises);
        return m;
    }

    private Map<String, Object> review(Review r) {
        return Req.map("id", r.id, "userName", store.realName(r.user), "reviewContent", r.content, "reviewTime", r.time);
    }

    private Log log(int id) {
        return Req.first(logs, l -> l.id == id);
    }

    /** A page of logs, newest first, in the list convention. */
    private Object page(Req req, Store.User viewer, List<Log> found) {
        found.sort((a, b) -> a.date.equals(b.date) ? Integer.compare(b.id, a.id) : b.date.compareTo(a.date));
        List<Map<String, Object>> datas = new ArrayList<>();
        for (Log l : Req.page(found, req.intParam("pagenum", 1), req.intParam("pagesize", 10))) {
            datas.add(json(l, viewer));
        }
        return req.okResult("total", found.size(), "datas", datas);
    }

    // ------------------------------------------------------------------ work logs

    private List<Log> plainLogs(Req req, String userName) {
        String what = "search".equals(req.param("op")) ? req.param("what", "").trim() : "";
        int type = req.intParam("type", 0);
        List<Log> found = new ArrayList<>();
        for (Log l : logs) {
            if (l.prjTaskType == -1 && l.user.equals(userName) && l.logType == type
                    && (what.isEmpty() || (l.content != null && l.content.contains(what)))) {
                found.add(l);
            }
        }
        return found;
    }

    Object workList(Req req) {
        Store.User u = req.requireUser();
        return page(req, u, plainLogs(req, u.userName));
    }

    Object leaderViewByName(Req req) {
        Store.User u = req.requireUser();
        String userName = req.param("userName", "");
        if (store.user(userName) == null) {
            return req.refuse(-1, "没有这个用户");
        }
        return page(req, u, plainLogs(req, userName));
    }

    Object workInfo(Req req) {
        Store.User u = req.requireUser();
        Log l = log(req.intParam("id", 0));
        if (l == null) {
            return req.refuse(-1, "日志不存在");
        }
        return req.okResult("data", json(l, u));
    }

    private void addFiles(Req req, Log l) {
        for (Req.Part p : req.files()) {
            l.blobs.add(store.putFile(p.filename != null ? p.filename : p.name, p.contentType, p.bytes));
        }
    }

    /** The author's log of this kind in today's period (a report: on this project or task), or null. */
    private Log current(String user, int logType, int prjTaskType, int ptId) {
        LocalDate today = LocalDate.now();
        for (Log l : logs) {
            if (l.user.equals(user) && l.logType == logType && l.prjTaskType == prjTaskType
                    && (prjTaskType == -1 || l.ptId == ptId)
                    && samePeriod(logType, LocalDate.parse(l.date, DAY), today)) {
                return l;
            }
        }
        return null;
    }

    private Log newLog(Store.User u, int logType, String content) {
        Log l = new Log();
        l.id = ++lastId;
        l.user = u.userName;
        l.logType = logType;
        l.date = LocalDate.now().format(DAY);
        l.content = content;
        logs.add(l);
        return l;
    }

    Object insert(Req req) {
        Store.User u = req.requireUser();
        int type = req.intParam("type", 0);
        String content = req.param("content", "").trim();
        if (content.isEmpty()) {
            return req.fail("请填写日志内容");
        }
        if (current(u.userName, type, -1, 0) != null) {
            return req.refuse(DATE_ISEXISTS, "该日期的日志已存在");
        }
        Log l = newLog(u, type, content);
        addFiles(req, l);
        return req.okResult("id", l.id);
    }

    Object edit(Req req) {
        Store.User u = req.requireUser();
        Log l = log(req.intParam("id", 0));
        if (l == null) {
            return req.fail("日志不存在");
        }
        if (!l.user.equals(u.userName)) {
            return req.fail("只能修改自己的日志");
        }
        String content = req.param("content", "").trim();
        if (content.isEmpty()) {
            return req.fail("请填写日志内容");
        }
        l.content = content;
        addFiles(req, l);
        return req.reply(0, "修改成功");
    }

    Object delete(Req req) {
        Store.User u = req.requireUser();
        Log l = log(req.intParam("id", 0));
        if (l == null) {
            return req.fail("日志不存在");
        }
        if (!l.user.equals(u.userName)) {
            return req.fail("只能删除自己的日志");
        }
        logs.remove(l);
        for (Store.Blob b : l.blobs) {
            store.deleteFile(b.id);
        }
        return req.reply(0, "删除成功");
    }

    Object praise(Req req) {
        Store.User u = req.requireUser();
        Log l = log(req.intParam("workId", 0));
        if (l == null) {
            return req.refuse(-1, "日志不存在");
        }
        l.praisers.remove(u.userName);
        if ("1".equals(req.param("praiseType"))) {
            l.praisers.add(u.userName);
        }
        List<String> names = new ArrayList<>();
        for (String p : l.praisers) {
            names.add(store.realName(p));
        }
        return req.okResult("praiseUser", String.join(",", names), "praiseCount", l.praisers.size());
    }

    Object review(Req req) {
        Store.User u = req.requireUser();
        Log l = log(req.intParam("workId", 0));
        String content = req.param("reviewContent", "").trim();
        if (l == null || content.isEmpty()) {
            return req.refuse(-1, l == null ? "日志不存在" : "请填写评论");
        }
        Review r = new Review();
        r.id = ++lastId;
        r.user = u.userName;
        r.content = content;
        r.time = LocalDateTime.now().format(MINUTE);
        l.reviews.add(r);
        return req.okResult("data", review(r));
    }

    // ------------------------------------------------------------------ leader supervision

    Object orgSupervise(Req req) {
        req.requireUser();
        String code = req.param("deptCode", "root");
        String parent;
        String name;
        if ("root".equals(code)) {
            parent = "-1";
            name = "全部";
        } else {
            Store.Dept d = store.dept(code);
            if (d == null) {
                return req.refuse(-1, "部门不存在", "parentCode", "-1");
            }
            parent = d.parentCode == null ? "root" : d.parentCode;
            name = d.deptName;
        }
        List<Map<String, Object>> datas = new ArrayList<>();
        List<Store.Dept> depts = store.depts();
        for (int i = 0; i < depts.size(); i++) {
            Store.Dept d = depts.get(i);
            if (code.equals(d.parentCode)) {
                // departments have no number of their own: ids above the users'
                datas.add(Req.map("id", 100000 + i, "dCode", d.deptcode, "dName", d.deptName,
                        "dParentCode", d.parentCode, "type", 1));
            }
        }
        for (Store.User u : store.users()) {
            if (code.equals(u.deptCode) && u.status == 1) {
                datas.add(Req.map("id", u.id, "dCode", u.deptCode, "dName", u.deptName, "dParentCode", parent,
                        "type", 0, "realName", u.realName, "userName", u.userName));
            }
        }
        return req.okResult("parentCode", parent, "deptName", name, "datas", datas);
    }

    // ------------------------------------------------------------------ project and task reports

    private FormApi.Record target(int prjTaskType, int ptId) {
        return FormApi.of(server).get(prjTaskType == 1 ? "prj" : "prj_task", ptId);
    }

    private static String progressField(int prjTaskType) {
        return prjTaskType == 1 ? "prj_progress" : "task_progress";
    }

    private static boolean mayReport(FormApi.Record r, int prjTaskType, Store.User u) {
        String person = r.value(prjTaskType == 1 ? "prj_manager" : "zrr");
        return u.userName.equals(person) || u.userName.equals(r.creator);
    }

    Object prjList(Req req) {
        Store.User u = req.requireUser();
        int prjTaskType = req.intParam("prjTaskType", 1);
        int ptId = req.intParam("ptId", 0);
        FormApi.Record r = target(prjTaskType, ptId);
        if (r == null) {
            return req.refuse(-1, prjTaskType == 1 ? "项目不存在" : "任务不存在", "canInsertWorkLog", false);
        }
        int type = req.intParam("workLogType", 0);
        String what = "search".equals(req.param("op")) ? req.param("what", "").trim() : "";
        List<Log> found = new ArrayList<>();
        for (Log l : logs) {
            if (l.prjTaskType == prjTaskType && l.ptId == ptId && l.logType == type
                    && (what.isEmpty() || store.realName(l.user).contains(what))) {
                found.add(l);
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> reply = (Map<String, Object>) page(req, u, found);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) reply.get("result");
        result.put("canInsertWorkLog", mayReport(r, prjTaskType, u));
        int progress;
        try {
            progress = Integer.parseInt(r.value(progressField(prjTaskType)).trim());
        } catch (NumberFormatException e) {
            progress = 0;
        }
        result.put("progress", progress);
        return reply;
    }

    Object insertOrEdit(Req req) {
        Store.User u = req.requireUser();
        Log l = log(req.intParam("id", 0));
        if (l == null || !l.user.equals(u.userName)) {
            return req.refuse(1, "");
        }
        return req.okResult("data", json(l, u));
    }

    Object report(Req req, boolean update) {
        Store.User u = req.requireUser();
        int prjTaskType = req.intParam("prjTaskType", 1);
        int ptId = req.intParam("ptId", 0);
        int type = req.intParam("workLogType", 0);
        FormApi.Record r = target(prjTaskType, ptId);
        if (r == null) {
            return req.fail(prjTaskType == 1 ? "项目不存在" : "任务不存在");
        }
        if (!mayReport(r, prjTaskType, u)) {
            return req.fail("没有汇报权限");
        }
        String content = req.param("content", "").trim();
        if (content.isEmpty()) {
            return req.fail("请填写日志内容");
        }
        int progress = Math.max(0, Math.min(100, req.intParam("progress", 0)));
        Log l = update ? log(req.intParam("workLogId", 0)) : null;
        if (l != null && (!l.user.equals(u.userName) || l.prjTaskType != prjTaskType || l.ptId != ptId)) {
            return req.fail("只能修改自己的汇报");
        }
        if (l == null) {
            if (current(u.userName, type, prjTaskType, ptId) != null) {
                return req.refuse(DATE_ISEXISTS, "该日期的日志已存在");
            }
            l = newLog(u, type, content);
            l.prjTaskType = prjTaskType;
            l.ptId = ptId;
        }
        l.content = content;
        l.progress = progress;
        addFiles(req, l);
        r.values.put(progressField(prjTaskType), String.valueOf(progress));
        return req.okResult("id", l.id);
    }

    // ------------------------------------------------------------------ projects, tasks, scores

    /** {title, value, text} of a record's field, as the list rows read it. */
    private static Map<String, Object> field(FormApi.Form form, FormApi.Record r, String code) {
        FormApi.Field f = form == null ? null : form.field(code);
        String text = r.text(code);
        return Req.map("title", f == null ? code : f.title, "value", text, "text", text);
    }

    private static boolean inMonth(String date, int year, int month) {
        return date != null && date.startsWith(String.format("%04d-%02d", year, month));
    }

    Object listModule(Req req) {
        Store.User u = req.requireUser();
        FormApi forms = FormApi.of(server);
        String module = req.param("moduleCode", "");
        boolean search = "search".equals(req.param("op"));
        String formCode;
        String[] codes;
        List<FormApi.Record> found = new ArrayList<>();
        switch (module) {
            case "mobile_prj": {
                formCode = "prj";
                codes = new String[]{"prj_name", "prj_manager", "xsry", "prj_progress"};
                String what = search ? req.param("prj_name", "").trim() : "";
                for (FormApi.Record r : forms.records(formCode)) {
                    if (r.value("prj_name").contains(what)) {
                        found.add(r);
                    }
                }
                break;
            }
            case "mobile_prj_task":
            case "mobile_prj_task_created":
            case "mobile_prj_task_for_prj": {
                formCode = "prj_task";
                codes = new String[]{"prj_id", "task_name", "zrr", "manager", "task_progress"};
                String what = search ? req.param("task_name", "").trim() : "";
                long cwsId = req.longParam("cwsId", 0);
                for (FormApi.Record r : forms.records(formCode)) {
                    boolean mine = module.equals("mobile_prj_task") ? u.userName.equals(r.value("zrr"))
                            : module.equals("mobile_prj_task_created") ? u.userName.equals(r.creator)
                            : cwsId != 0 && (r.cwsId == cwsId || String.valueOf(cwsId).equals(r.value("prj_id")));
                    if (mine && r.value("task_name").contains(what)) {
                        found.add(r);
                    }
                }
                break;
            }
            case "mobile_score_report_plus":
            case "mobile_score_report_minus": {
                formCode = "score_reported";
                codes = new String[]{"user_name", "cur_time", "target", "dept", "job", "dept_manager"};
                String kind = module.endsWith("plus") ? "plus" : "minus";
                int year = req.intParam("year", 0);
                int month = req.intParam("month", 0);
                for (FormApi.Record r : forms.records(formCode)) {
                    if (u.userName.equals(r.value("user_name")) && kind.equals(r.value("score_type"))
                            && inMonth(r.value("cur_time"), year, month)) {
                        found.add(r);
                    }
                }
                break;
            }
            case "mobile_score_exchan": {
                formCode = "integration_exchan";
                codes = new String[]{"user_name", "cur_date", "exchange_goods", "dept", "score", "score_residual"};
                for (FormApi.Record r : forms.records(formCode)) {
                    if (u.userName.equals(r.value("user_name"))) {
                        found.add(r);
                    }
                }
                break;
            }
            default:
                return req.refuse(-1, "没有这个模块: " + module);
        }
        Collections.reverse(found);
        FormApi.Form form = forms.form(formCode);
        List<Map<String, Object>> datas = new ArrayList<>();
        for (FormApi.Record r : Req.page(found, req.intParam("pagenum", 1), req.intParam("pagesize", 10))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.id);
            for (String c : codes) {
                m.put(c, field(form, r, c));
            }
            datas.add(m);
        }
        return req.okResult("total", found.size(), "isWorkLog", true, "datas", datas);
    }

    private static int num(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** B points (plus minus minus) and used points of the user in one month. */
    private int[] monthPoints(String userName, int year, int month) {
        FormApi forms = FormApi.of(server);
        int plus = 0;
        int minus = 0;
        int used = 0;
        for (FormApi.Record r : forms.records("score_reported")) {
            if (userName.equals(r.value("user_name")) && inMonth(r.value("cur_time"), year, month)) {
                if ("plus".equals(r.value("score_type"))) {
                    plus += num(r.value("score"));
                } else {
                    minus += num(r.value("score"));
                }
            }
        }
        for (FormApi.Record r : forms.records("integration_exchan")) {
            if (userName.equals(r.value("user_name")) && inMonth(r.value("cur_date"), year, month)) {
                used += num(r.value("score"));
            }
        }
        return new int[]{plus, minus, used};
    }

    Object myScore(Req req) {
        Store.User u = req.requireUser();
        Profile p = null;
        for (Profile x : profiles) {
            if (x.userName.equals(u.userName)) {
                p = x;
            }
        }
        YearMonth asked;
        try {
            asked = YearMonth.of(req.intParam("year", 0), req.intParam("month", 0));
        } catch (RuntimeException e) {
            return req.refuse(1, "没有该月的积分");
        }
        if (p == null || asked.isAfter(YearMonth.now()) || asked.isBefore(YearMonth.parse(p.since))) {
            return req.refuse(1, "没有该月的积分");
        }
        int[] m = monthPoints(u.userName, asked.getYear(), asked.getMonthValue());
        int pointB = m[0] - m[1];
        int all = num(p.point_a);
        for (YearMonth ym = YearMonth.parse(p.since); !ym.isAfter(asked); ym = ym.plusMonths(1)) {
            int[] x = monthPoints(u.userName, ym.getYear(), ym.getMonthValue());
            all += x[0] - x[1] - x[2];
        }
        int mon = num(p.score_fixed) + num(p.score_employed) + num(p.score_edu) + num(p.score_job) + pointB;
        Map<String, Object> data = Req.map("point_a", p.point_a, "employed", p.employed,
                "score_employed", p.score_employed, "education", p.education, "assess_score", p.assess_score,
                "point_b", String.valueOf(pointB), "score_fixed", p.score_fixed,
                "point_b_plus", String.valueOf(m[0]), "point_b_minus", String.valueOf(m[1]),
                "used_point", String.valueOf(m[2]), "score_mon", String.valueOf(mon),
                "score_all", String.valueOf(all), "score_edu", p.score_edu, "post_name", p.post_name,
                "score_job", p.score_job);
        return req.okResult("data", data);
    }
}
