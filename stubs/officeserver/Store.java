package officeserver;

import com.alvavel.bpa.commonutils.security.Des3;
import com.alvavel.bpa.system.config.Constant;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The in-memory data of the office-server stand-in (see {@link OfficeServer}): users and departments
 * (seeded from {@code data/users.json}), sessions (skey → user), server settings, stored files, an
 * id counter, and the seed files of the areas.
 *
 * <h3>Seed files</h3>
 * {@code data/<name>} is read from, in order: the folder named by the system property
 * {@code officeserver.data}; {@code stubs/officeserver/data} under the working directory (or one of
 * its parents — the project root when tests run); the class path ({@code officeserver/data/<name>}).
 * An area reads its own file with {@link #seed(String)} ({@code data/<area>.json} as a JsonObject,
 * empty when the file is absent), {@link #seedList(String, String, Type)} (one array of it as beans)
 * or {@link #dataBytes(String)} (any file, e.g. a document to serve).
 *
 * <h3>Users</h3>
 * {@link User} fields are the JSON keys of the app's user bean (XddUsers): a User can be put into a
 * reply as it is; its password (plain text in the seed) and push token are transient and so never
 * serialised in replies. {@code status}: 1 approved (may log in), 0 registration pending, 2 rejected.
 *
 * <h3>Files</h3>
 * {@link #putFile} keeps uploaded bytes and gives a {@link Blob} whose {@code url}
 * ({@code upfile/<id>/<name>}, relative, no leading "/") is served by the route {@code /upfile/*}.
 */
public class Store {

    /** A user (JSON keys as in the app's XddUsers bean). */
    public static class User {
        public long id;
        public String userName;
        /** Plain text; transient: read from the seed, never written to a reply. */
        public transient String password;
        public String realName;
        public String deptCode;
        public String deptName;
        public String mobile;
        public String email;
        /** 0 male, 1 female */
        public int gender;
        public String birthday;
        public String qq;
        public String address;
        public String role;
        public String headUrl;
        /** 1 approved, 0 registration pending, 2 registration rejected */
        public int status = 1;
        /** push registration (SET_CLIENT_AND_TOKEN) */
        public transient String client;
        public transient String token;
    }

    /** A department (JSON keys as the app's XddDept bean). */
    public static class Dept {
        public String deptcode;
        public String deptName;
        /** "root" for a top department */
        public String parentCode;
    }

    /** A stored file. */
    public static class Blob {
        public long id;
        public String name;
        public transient String contentType;
        public transient byte[] bytes;
        public long size;
        /** relative url, e.g. {@code upfile/12/a.doc} */
        public String url;
    }

    /** A logged-in session. */
    public static class Session {
        public final String skey;
        public final User user;
        public final String deviceId;
        long lastUse;

        Session(String skey, User user, String deviceId) {
            this.skey = skey;
            this.user = user;
            this.deviceId = deviceId;
            this.lastUse = System.currentTimeMillis();
        }
    }

    /** Idle time after which a session key expires. */
    public static long SESSION_TIMEOUT_MILLIS = 8L * 60 * 60 * 1000;

    /** Reads seed files, fields marked transient included. */
    public static final Gson SEED_GSON = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();

    private final AtomicLong ids = new AtomicLong(1000);
    private final List<User> users = new ArrayList<>();
    private final List<Dept> depts = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<Long, Blob> blobs = new LinkedHashMap<>();
    private final JsonObject settings;

    Store() {
        JsonObject seed = seed("users");
        settings = seed.has("settings") ? seed.getAsJsonObject("settings") : new JsonObject();
        depts.addAll(seedList("users", "depts", Dept.class));
        for (User u : seedList("users", "users", User.class)) {
            addUser(u);
        }
    }

    // ------------------------------------------------------------------ ids, settings

    /** A new id, unique across the whole server. */
    public long nextId() {
        return ids.incrementAndGet();
    }

    /** A value of {@code settings} in users.json (enterpriseNum, photoMaxSize, ...), or null. */
    public JsonElement setting(String key) {
        JsonElement e = settings.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    public String settingString(String key, String def) {
        JsonElement e = setting(key);
        return e == null ? def : e.getAsString();
    }

    public int settingInt(String key, int def) {
        JsonElement e = setting(key);
        return e == null ? def : e.getAsInt();
    }

    // ------------------------------------------------------------------ users and departments

    /** The live list of users. */
    public synchronized List<User> users() {
        return users;
    }

    /** The live list of departments. */
    public synchronized List<Dept> depts() {
        return depts;
    }

    /** Adds a user, giving it an id (if it has none) and its department's name. */
    public synchronized User addUser(User u) {
        if (u.id == 0) {
            u.id = nextId();
        } else if (u.id > ids.get()) {
            ids.set(u.id);
        }
        if (u.deptName == null && u.deptCode != null) {
            Dept d = dept(u.deptCode);
            u.deptName = d == null ? null : d.deptName;
        }
        users.add(u);
        return u;
    }

    /** The user with this account name, or null. */
    public synchronized User user(String userName) {
        return Req.first(users, u -> u.userName != null && u.userName.equals(userName));
    }

    /** The real name of the user with this account name; the account name when there is no such user. */
    public synchronized String realName(String userName) {
        User u = user(userName);
        return u == null ? userName : u.realName;
    }

    /** The real name of the user with this account name; the account name when there is no such user or it has none. */
    public synchronized String shownName(String userName) {
        String name = realName(userName);
        return name == null ? userName : name;
    }

    public synchronized User userById(long id) {
        return Req.first(users, u -> u.id == id);
    }

    public synchronized User userByMobile(String mobile) {
        if (mobile == null || mobile.trim().isEmpty()) {
            return null;
        }
        return Req.first(users, u -> mobile.trim().equals(u.mobile));
    }

    /** The user a login name means: the account name, or else the mobile number. */
    public synchronized User userByLogin(String name) {
        if (name == null) {
            return null;
        }
        User u = user(name.trim());
        return u != null ? u : userByMobile(name);
    }

    public synchronized Dept dept(String deptCode) {
        return Req.first(depts, d -> d.deptcode.equals(deptCode));
    }

    /**
     * The plain password the client sent: with {@code Constant.ENCRYPT_PWD} the app sends
     * {@code Des3.encode(pwd)}, decoded here; null when it does not decode.
     */
    public static String plainPassword(String sent) {
        if (sent == null) {
            return null;
        }
        if (!Constant.ENCRYPT_PWD) {
            return sent;
        }
        try {
            return Des3.decode(sent);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether the password the client sent (see {@link #plainPassword}) is the user's. */
    public static boolean checkPassword(User u, String sent) {
        String plain = plainPassword(sent);
        return u != null && u.password != null && plain != null && u.password.equals(plain);
    }

    // ------------------------------------------------------------------ sessions

    /** Opens a session for the user and returns its new key. */
    public synchronized String login(User u, String deviceId) {
        String skey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(skey, new Session(skey, u, deviceId));
        return skey;
    }

    /** The user of a session key; null when the key is absent, unknown or expired. */
    public synchronized User session(String skey) {
        if (skey == null) {
            return null;
        }
        Session s = sessions.get(skey);
        if (s == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - s.lastUse > SESSION_TIMEOUT_MILLIS) {
            sessions.remove(skey);
            return null;
        }
        s.lastUse = now;
        return s.user;
    }

    /** Ends one session (the next call with this key gets res -2). */
    public synchronized void expire(String skey) {
        sessions.remove(skey);
    }

    /** Ends every session. */
    public synchronized void expireAll() {
        sessions.clear();
    }

    // ------------------------------------------------------------------ outbox

    /**
     * A message the server sent out of the app's reach: an SMS (to a mobile number) or a push
     * (to a device token, for the push service to deliver; custom is its JSON custom content).
     */
    public static class Outgoing {
        public static final String SMS = "sms";
        public static final String PUSH = "push";
        public final String channel;
        public final String to;
        public final String title;
        public final String content;
        public final String custom;

        Outgoing(String channel, String to, String title, String content, String custom) {
            this.channel = channel;
            this.to = to;
            this.title = title;
            this.content = content;
            this.custom = custom;
        }
    }

    private final List<Outgoing> outbox = new ArrayList<>();

    /** Sends a message out ({@link Outgoing#SMS} or {@link Outgoing#PUSH}); kept in the outbox. */
    public synchronized void send(String channel, String to, String title, String content, String custom) {
        outbox.add(new Outgoing(channel, to, title, content, custom));
    }

    /** The messages sent on a channel to one address, oldest first. */
    public synchronized List<Outgoing> outbox(String channel, String to) {
        List<Outgoing> out = new ArrayList<>();
        for (Outgoing o : outbox) {
            if (o.channel.equals(channel) && o.to.equals(to)) {
                out.add(o);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ files

    /** Keeps a file; its {@code url} is served by {@code /upfile/*}. */
    public synchronized Blob putFile(String name, String contentType, byte[] bytes) {
        Blob b = new Blob();
        b.id = nextId();
        b.name = name == null || name.isEmpty() ? "file" + b.id : name;
        b.contentType = contentType;
        b.bytes = bytes;
        b.size = bytes.length;
        b.url = "upfile/" + b.id + "/" + URLEncoder.encode(b.name, StandardCharsets.UTF_8).replace("+", "%20");
        blobs.put(b.id, b);
        return b;
    }

    public synchronized Blob file(long id) {
        return blobs.get(id);
    }

    public synchronized void deleteFile(long id) {
        blobs.remove(id);
    }

    /** Serves stored files: GET {@code /upfile/<id>/<name>}. */
    void registerFileRoutes(OfficeServer s) {
        s.route("/upfile/*", req -> {
            String[] parts = req.path().split("/");
            Blob b = null;
            if (parts.length >= 3) {
                try {
                    b = file(Long.parseLong(parts[2]));
                } catch (NumberFormatException ignored) {
                    // no such file
                }
            }
            return Raw.blob(b);
        });
    }

    // ------------------------------------------------------------------ seed files

    /** {@code data/<area>.json} as a JsonObject; empty when there is no such file. */
    public JsonObject seed(String area) {
        byte[] bytes = dataBytes(area + ".json");
        if (bytes == null) {
            return new JsonObject();
        }
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The array {@code key} of {@code data/<area>.json} as a mutable list of beans; empty when absent. */
    public <T> List<T> seedList(String area, String key, Class<T> type) {
        return seedList(area, key, (Type) type);
    }

    /**
     * The array {@code key} of {@code data/<area>.json} as a mutable list of {@code type}
     * (e.g. a TypeToken type); empty when absent.
     */
    public <T> List<T> seedList(String area, String key, Type type) {
        List<T> out = new ArrayList<>();
        JsonObject o = seed(area);
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            for (JsonElement e : a) {
                out.add(SEED_GSON.fromJson(e, type));
            }
        }
        return out;
    }

    /** The bytes of {@code data/<name>} (see the class comment for where it is looked for), or null. */
    public static byte[] dataBytes(String name) {
        try {
            File f = dataFile(name);
            if (f != null) {
                return Files.readAllBytes(f.toPath());
            }
            try (InputStream in = OfficeServer.class.getResourceAsStream("data/" + name)) {
                return in == null ? null : in.readAllBytes();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data/" + name, e);
        }
    }

    /** The text of {@code data/<name>}, or null. */
    public static String dataText(String name) {
        byte[] b = dataBytes(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static File dataFile(String name) {
        String prop = System.getProperty("officeserver.data");
        if (prop != null) {
            File f = new File(prop, name);
            if (f.isFile()) {
                return f;
            }
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, "stubs/officeserver/data/" + name);
            if (f.isFile()) {
                return f;
            }
            dir = dir.getParentFile();
        }
        return null;
    }
}
