package officeserver;

import com.alvavel.bpa.system.config.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Office-server stand-in (see {@link OfficeServer}): the schedule — each user's plans, as
 * activity/schedule/* and the plan reminder (service/PlanService) call them.
 *
 * <p>A plan ({@link Plan}) has a title, content, start and end ("yyyy-MM-dd HH:mm"), a reminder
 * flag with its lead time in minutes, an SMS flag and a closed flag. It is sent as the app's
 * ScheduleDetail: {@code {id, title, startDate, endDate, content, isRemind:"true"|"false",
 * before:"10", isToMobile, is_closed, remindDate:"yyyy-MM-dd HH:mm:ss"}}. A plan covers every day
 * from its start day to its end day.</p>
 * <ul>
 * <li>{@code /public/android/plan/month} y, m (1-12): {@code {res:0, msg, result:[{date:"yyyy-MM-dd",
 * count:"n"}]}} — the days of that month the caller's plans cover.</li>
 * <li>{@code Constant.TASK_LIST} y, m, d, pagenum (pagesize 10 unless sent): {@code {res:0, msg,
 * total, result:[ScheduleDetail]}} — the plans covering that day, by start; with no (or a partial)
 * date, all of the caller's plans.</li>
 * <li>{@code /public/android/plan/add} title, content, mydate ("yyyy-MM-dd"), time ("H:m[:s]"),
 * enddate, endtime, isRemind, before, isToMobile: {@code {res, msg}}; {@code /plan/edit} the same
 * with id. A blank title or content, a missing or bad start or end, or an end before the start is
 * refused (res -1).</li>
 * <li>{@code /public/android/plan/setclosed} id, {@code /public/android/plan/delete} id: {@code {res, msg}}.</li>
 * <li>{@code /public/android/plan/today}: {@code {res:0, msg, total, result:[ScheduleDetail]}} —
 * the caller's open plans covering today (read by the reminder).</li>
 * </ul>
 * Seed data: {@code data/schedule.json}: {@code {plans:[{owner, title, content, start, end,
 * isRemind, before, isToMobile, closed}]}}; start/end are "yyyy-MM-dd HH:mm" or, relative to
 * the day the server starts, "+N HH:mm" / "-N HH:mm" (N days from today).
 */
public class ScheduleApi {

    /** A plan of one user. */
    static class Plan {
        long id;
        String owner;
        String title;
        String content;
        /** yyyy-MM-dd HH:mm */
        String start;
        String end;
        boolean isRemind;
        int before = 10;
        boolean isToMobile;
        boolean closed;
    }

    static final String MINUTE = "yyyy-MM-dd HH:mm";
    private static final int PAGE_SIZE = 10;

    private final Store store;
    private final List<Plan> plans;

    private ScheduleApi(Store store) {
        this.store = store;
        plans = store.seedList("schedule", "plans", Plan.class);
        for (Plan p : plans) {
            p.id = store.nextId();
            p.start = relative(p.start);
            p.end = relative(p.end);
        }
    }

    static void register(OfficeServer s) {
        ScheduleApi api = new ScheduleApi(s.store());
        s.route("/public/android/plan/month", api::month);
        s.route(Constant.TASK_LIST, api::day);
        s.route("/public/android/plan/add", req -> api.save(req, false));
        s.route("/public/android/plan/edit", req -> api.save(req, true));
        s.route("/public/android/plan/setclosed", api::close);
        s.route("/public/android/plan/delete", api::delete);
        s.route("/public/android/plan/today", api::today);
    }

    /** "+N HH:mm" -> today + N days at that time; anything else as it is. */
    private static String relative(String v) {
        if (v == null || !(v.startsWith("+") || v.startsWith("-"))) {
            return v;
        }
        String[] parts = v.split(" ");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0].replace("+", "")));
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + " " + parts[1];
    }

    private static Date parse(String v) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(MINUTE, Locale.US);
            f.setLenient(false);
            return f.parse(v);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    /** The days (yyyy-MM-dd) from the plan's start day to its end day. */
    private static List<String> days(Plan p) {
        List<String> out = new ArrayList<>();
        Date s = parse(p.start);
        Date e = parse(p.end);
        if (s == null) {
            return out;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(s);
        String last = day(e == null || e.before(s) ? s : e);
        for (int i = 0; i < 3660; i++) {
            String d = day(c.getTime());
            out.add(d);
            if (d.equals(last)) {
                break;
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return out;
    }

    private List<Plan> mine(Store.User u) {
        List<Plan> out = new ArrayList<>();
        for (Plan p : plans) {
            if (p.owner.equals(u.userName)) {
                out.add(p);
            }
        }
        out.sort(Comparator.comparing((Plan p) -> p.start).thenComparing(p -> p.id));
        return out;
    }

    /** A plan as the app's ScheduleDetail. */
    static Map<String, Object> detail(Plan p) {
        String remind = "";
        Date s = parse(p.start);
        if (s != null) {
            remind = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date(s.getTime() - p.before * 60_000L));
        }
        return Req.map("id", String.valueOf(p.id), "title", p.title, "startDate", p.start, "endDate", p.end,
                "content", p.content, "isRemind", String.valueOf(p.isRemind), "before", String.valueOf(p.before),
                "isToMobile", String.valueOf(p.isToMobile), "is_closed", String.valueOf(p.closed),
                "remindDate", remind);
    }

    private Object month(Req req) {
        Store.User u = req.requireUser();
        int y = req.intParam("y", -1);
        int m = req.intParam("m", -1);
        if (y < 0 || m < 1 || m > 12) {
            return req.reply(-1, "年月不正确");
        }
        String prefix = String.format(Locale.US, "%04d-%02d-", y, m);
        Map<String, Integer> counts = new TreeMap<>();
        for (Plan p : mine(u)) {
            for (String d : days(p)) {
                if (d.startsWith(prefix)) {
                    counts.merge(d, 1, Integer::sum);
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            out.add(Req.map("date", e.getKey(), "count", String.valueOf(e.getValue())));
        }
        return req.reply(0, "", "result", out);
    }

    private Object day(Req req) {
        Store.User u = req.requireUser();
        int y = req.intParam("y", -1);
        int m = req.intParam("m", -1);
        int d = req.intParam("d", -1);
        List<Plan> found = new ArrayList<>();
        if (y < 0 || m < 0 || d < 0) {
            found.addAll(mine(u));
        } else {
            String wanted = String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
            for (Plan p : mine(u)) {
                if (days(p).contains(wanted)) {
                    found.add(p);
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Plan p : Req.page(found, req.intParam("pagenum", 1), req.intParam("pagesize", PAGE_SIZE))) {
            out.add(detail(p));
        }
        return req.reply(0, "", "total", found.size(), "result", out);
    }

    /** "yyyy-MM-dd" + "H:m[:s]" -> "yyyy-MM-dd HH:mm", or null. */
    static String at(String date, String time) {
        if (date == null || time == null) {
            return null;
        }
        String[] t = time.trim().split(":");
        try {
            if (t.length < 2) {
                return null;
            }
            int h = Integer.parseInt(t[0]);
            int min = Integer.parseInt(t[1]);
            String v = date.trim() + String.format(Locale.US, " %02d:%02d", h, min);
            return parse(v) == null ? null : new SimpleDateFormat(MINUTE, Locale.US).format(parse(v));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Plan plan(Store.User u, String id) {
        return Req.first(plans, p -> p.owner.equals(u.userName) && String.valueOf(p.id).equals(id));
    }

    private Object save(Req req, boolean edit) {
        Store.User u = req.requireUser();
        Plan p = null;
        if (edit) {
            p = plan(u, req.param("id", ""));
            if (p == null) {
                return req.reply(-1, "日程不存在");
            }
        }
        String title = req.param("title", "").trim();
        String content = req.param("content", "").trim();
        if (title.isEmpty()) {
            return req.reply(-1, "标题不能为空");
        }
        if (content.isEmpty()) {
            return req.reply(-1, "内容不能为空");
        }
        String start = at(req.param("mydate"), req.param("time"));
        String end = at(req.param("enddate"), req.param("endtime"));
        if (start == null) {
            return req.reply(-1, "开始时间不正确");
        }
        if (end == null) {
            return req.reply(-1, "结束时间不正确");
        }
        if (end.compareTo(start) < 0) {
            return req.reply(-1, "结束时间不能早于开始时间");
        }
        if (p == null) {
            p = new Plan();
            p.id = store.nextId();
            p.owner = u.userName;
            plans.add(p);
        }
        p.title = title;
        p.content = content;
        p.start = start;
        p.end = end;
        p.isRemind = "true".equals(req.param("isRemind"));
        p.before = req.intParam("before", 10);
        p.isToMobile = "true".equals(req.param("isToMobile"));
        return req.reply(0, edit ? "修改成功" : "添加成功");
    }

    private Object close(Req req) {
        Plan p = plan(req.requireUser(), req.param("id", ""));
        if (p == null) {
            return req.reply(-1, "日程不存在");
        }
        p.closed = true;
        return req.reply(0, "日程已完成");
    }

    private Object delete(Req req) {
        Plan p = plan(req.requireUser(), req.param("id", ""));
        if (p == null) {
            return req.reply(-1, "日程不存在");
        }
        plans.remove(p);
        return req.reply(0, "删除成功");
    }

    private Object today(Req req) {
        Store.User u = req.requireUser();
        String today = day(new Date());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Plan p : mine(u)) {
            if (!p.closed && days(p).contains(today)) {
                out.add(detail(p));
            }
        }
        return req.reply(0, "", "total", out.size(), "result", out);
    }
}
