package officeserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Office-server stand-in (see {@link OfficeServer}): the location sign-in area — what
 * activity/location/* calls. A sign-in ({@link SignIn}) is a user's position (latitude,
 * longitude, address), a remark, the time, a flag (0 sign-in, 1 sign-out/inspection) and at most
 * one photo.
 * <ul>
 * <li>{@code /public/android/location/getlist} op ("search"), what (matched against remark and
 * address), flag, pagenum, pagesize: the caller's sign-ins of that flag, newest first:
 * {@code {res:0, total, result:{locations:[{id, remark, date:"yyyy-MM-dd HH:mm", address,
 * diskName ("" without a photo), fileSize:"bytes"}]}}}.</li>
 * <li>multipart {@code /public/android_do/location_signin.jsp} latitude, lontitude (sic), address,
 * locationInfo, flag, one photo part: a new sign-in. The app reads {@code res} as a string:
 * {@code {res:"1", msg}} stored, {@code {res:"-2", msg}} session expired, {@code {res:"0", msg}}
 * refused (no position, no remark).</li>
 * <li>GET {@code /public/android_do/location_map_bd.jsp?id=}: an HTML page with the position.</li>
 * <li>GET {@code /public/android_do/location_getfile.jsp?id=&skey=}: the photo's bytes.</li>
 * </ul>
 * Seed data: {@code data/location.json}: {@code {signins:[{id, user, flag, date ("yyyy-MM-dd HH:mm"
 * or "-N HH:mm", N days before today), latitude, longitude, address, remark}]}}.
 */
public class LocationApi {

    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static class SignIn {
        int id;
        String user;
        int flag;
        String date;
        double latitude;
        double longitude;
        String address;
        String remark;
        transient Store.Blob photo;
    }

    private final Store store;
    private final List<SignIn> signins;
    private int lastId;

    private LocationApi(Store store) {
        this.store = store;
        signins = store.seedList("location", "signins", SignIn.class);
        for (SignIn s : signins) {
            int sp = s.date == null ? -1 : s.date.indexOf(' ');
            if (sp > 0) {
                s.date = WorkApi.relativeDay(s.date.substring(0, sp)) + s.date.substring(sp);
            }
            s.photo = null;
            lastId = Math.max(lastId, s.id);
        }
    }

    static void register(OfficeServer s) {
        LocationApi api = new LocationApi(s.store());
        s.route("/public/android/location/getlist", api::list);
        s.route("/public/android_do/location_signin.jsp", api::signIn);
        s.route("/public/android_do/location_map_bd.jsp", api::map);
        s.route("/public/android_do/location_getfile.jsp", api::file);
    }

    private SignIn find(int id) {
        return Req.first(signins, s -> s.id == id);
    }

    Object list(Req req) {
        Store.User u = req.requireUser();
        int flag = req.intParam("flag", 0);
        String what = "search".equals(req.param("op")) ? req.param("what", "").trim() : "";
        List<SignIn> found = new ArrayList<>();
        for (SignIn s : signins) {
            if (s.user.equals(u.userName) && s.flag == flag
                    && (what.isEmpty() || (s.remark != null && s.remark.contains(what))
                    || (s.address != null && s.address.contains(what)))) {
                found.add(s);
            }
        }
        found.sort((a, b) -> a.date.equals(b.date) ? Integer.compare(b.id, a.id) : b.date.compareTo(a.date));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SignIn s : Req.page(found, req.intParam("pagenum", 1), req.intParam("pagesize", 10))) {
            rows.add(Req.map("id", s.id, "remark", s.remark, "date", s.date, "address", s.address,
                    "diskName", s.photo == null ? "" : s.photo.name,
                    "fileSize", s.photo == null ? "0" : String.valueOf(s.photo.size)));
        }
        return req.reply(0, "", "total", found.size(), "result", Req.map("locations", rows));
    }

    Object signIn(Req req) {
        Store.User u = req.user();
        if (u == null) {
            return Req.map("res", "-2", "msg", "登录已过期，请重新登录");
        }
        String lat = req.param("latitude", "");
        String lon = req.param("lontitude", "");
        String remark = req.param("locationInfo", "").trim();
        SignIn s = new SignIn();
        try {
            s.latitude = Double.parseDouble(lat);
            s.longitude = Double.parseDouble(lon);
        } catch (NumberFormatException e) {
            return Req.map("res", "0", "msg", "没有定位信息");
        }
        if (remark.isEmpty()) {
            return Req.map("res", "0", "msg", "信息不能为空");
        }
        s.id = ++lastId;
        s.user = u.userName;
        s.flag = req.intParam("flag", 0);
        s.date = LocalDateTime.now().format(MINUTE);
        s.address = req.param("address", "");
        s.remark = remark;
        if (!req.files().isEmpty()) {
            Req.Part p = req.files().get(0);
            s.photo = store.putFile(p.filename != null ? p.filename : p.name,
                    p.contentType == null || p.contentType.startsWith("application/octet") ? "image/jpeg" : p.contentType,
                    p.bytes);
        }
        signins.add(s);
        return Req.map("res", "1", "msg", s.flag == 1 ? "签退成功" : "签到成功");
    }

    Object map(Req req) {
        SignIn s = find(req.intParam("id", 0));
        if (s == null) {
            return Raw.status(404, "no such sign-in");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>位置</title></head><body>"
                + "<h3>" + esc(s.address) + "</h3>"
                + String.format(Locale.ROOT, "<p id=\"pos\">%.6f, %.6f</p>", s.latitude, s.longitude)
                + "<p>" + esc(s.date) + " " + esc(s.remark) + "</p></body></html>";
        return Raw.html(html);
    }

    Object file(Req req) {
        req.requireUser();
        SignIn s = find(req.intParam("id", 0));
        return Raw.blob(s == null ? null : s.photo);
    }

    private static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
