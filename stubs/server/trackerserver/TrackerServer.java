// Stand-in for the tracking server the app talks to: HTTPS JSON under /sdk/, in-memory state seeded from seed.json.
package trackerserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Paths: /sdk/?svc=NAME (also /sdk/default/?svc=NAME) with login, pass, lang and a JSON params, as
 * query or form fields; /payment/?code= gives a registration token for create_user; /files/UNIT/TIME.EXT
 * serves the unit files listed by get_unit_files. Errors are {"error":code,"data_error":text} with the
 * codes the app knows (2 unknown login, 3 wrong password, 4 login exists, 5 permission, 6 unit exists,
 * 7 group missing, 8 bad params, 9 unit missing, 10 zone missing, 36 blocked, 700 empty report).
 * The server also plays the devices: they report every few minutes, take queued commands
 * {@link #deliveryDelay} seconds after they are sent (and then report in, with the body temperature or
 * heart rate when asked to measure), and answer a photo request with a .jpg file. Alone: java -cp <classes>:<gson.jar> trackerserver.TrackerServer [port] (default 8080; the
 * seed and the TLS key {@link #KEYSTORE} are read from the classpath, else from stubs/server/trackerserver/ under the
 * working directory).
 */
public class TrackerServer {

    static final Gson GSON = new Gson();
    static final Pattern PHOTO_CMD = Pattern.compile("CAPTURE|PHOTO|CAMERA", Pattern.CASE_INSENSITIVE);
    /** Notification types (index into the app's notifications_type_array). */
    static final int EV_ZONE_IN = 3, EV_ZONE_OUT = 3, EV_ALARM = 1, EV_LOW_BATTERY = 2;
    static final int LOW_BATTERY = 20;
    /** Sensors the devices report in their params: id, name, msg param, measure. */
    static final String[][] SENSORS = {{"1", "Battery", "bat", "%"}, {"2", "Steps", "step", ""}};

    /** Seconds a device takes to pick up a queued command; time_send is set then. */
    public volatile long deliveryDelay = 2;

    /** Requests taken, by svc name (tests read it). */
    public final Map<String, Integer> calls = new java.util.concurrent.ConcurrentHashMap<>();

    /** Self-signed key for 127.0.0.1 and localhost; the tests' JVM trusts this keystore (pom.xml). */
    static final String KEYSTORE = "server.p12", KEYSTORE_PASS = "trackerserver";

    private HttpsServer http;
    private ExecutorService pool;
    private int port;

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static class Bin {
        final byte[] body; final String type; final String name;
        Bin(byte[] body, String type, String name) { this.body = body; this.type = type; this.name = name; }
    }

    static class Account {
        long id; String login, pass, email, phone, lang, balance; float unitCost; boolean blocked;
        final Set<String> tokens = new HashSet<>();
    }

    static class Place { double lat, lon; String address; List<String> wifi = new ArrayList<>(); }

    static class Msg {
        long id, time, tSpeed, steps; double lat, lon, height; int speed, course, sats, bat; String address, params;
    }

    static class UFile { long time; String ext; }

    static class Unit {
        long id, every = 300, t0, t1, seq; Account owner; String name, hwId, hwType, phone, icon = "", photo, extras = "";
        int isFree; boolean removed, wifi; double b0 = 100, b1 = 100;
        JsonObject props = new JsonObject();
        final List<Msg> msgs = new ArrayList<>();
        final List<UFile> files = new ArrayList<>();
        boolean watch() { return "watch".equals(hwType); }
    }

    static class Group { long id; Account owner; String name; final List<Long> units = new ArrayList<>(); }

    static class ZoneGroup { long id; Account owner; String name; }

    static class Zone {
        long id, group; Account owner; String name, coords, color; Float radius;
        final List<double[]> pts = new ArrayList<>();
    }

    static class Rule { long id, zone, created; Account owner; String name, text; final List<Long> units = new ArrayList<>(); }

    static class Event { Account owner; long unit, time; int type; String message; }

    static class Cmd { long id, unit, timeCmd, timeSend; String text, type; }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Unit> units = new TreeMap<>();
    final Map<Long, Group> groups = new TreeMap<>();
    final Map<Long, ZoneGroup> zoneGroups = new TreeMap<>();
    final Map<Long, Zone> zones = new TreeMap<>();
    final Map<Long, Rule> rules = new TreeMap<>();
    final Map<Long, Cmd> cmds = new TreeMap<>();
    final List<Event> events = new ArrayList<>();
    final Map<String, Place> places = new LinkedHashMap<>();
    final Set<String> regTokens = new HashSet<>();
    JsonObject cmdTemplates = new JsonObject();
    JsonArray reports = new JsonArray();
    long nextId = 1000, nextCmd = 501;

    public static void main(String[] args) throws IOException {
        int port = new TrackerServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Tracking server stand-in: https://127.0.0.1:" + port + "/sdk/  token: /payment/  login demo/012017");
    }

    /** Seeds the state relative to now and listens on 127.0.0.1 (port 0 = any free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        seed(readSeed(), now());
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tracker-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
        return this.port;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + port;
            Object out;
            if (path.startsWith("/files/")) {
                out = file(path);
            } else if (path.startsWith("/payment")) {
                out = path.startsWith("/payment/pay") ? new Bin("Payments are not taken here.".getBytes(UTF_8), "text/plain; charset=utf-8", null) : payment(host);
            } else if (path.startsWith("/sdk/")) {
                try {
                    out = svc(q.getOrDefault("svc", ""), q, host);
                } catch (Fail f) {
                    out = obj("error", f.code, "data_error", f.getMessage());
                }
            } else {
                out = null;
            }
            if (out == null) {
                send(ex, 404, new Bin("Not found".getBytes(UTF_8), "text/plain; charset=utf-8", null));
            } else if (out instanceof Bin) {
                send(ex, 200, (Bin) out);
            } else {
                send(ex, 200, new Bin(out.toString().getBytes(UTF_8), "application/json; charset=utf-8", null));
            }
        } catch (RuntimeException e) {
            send(ex, 500, new Bin(String.valueOf(obj("error", 1, "data_error", String.valueOf(e))).getBytes(UTF_8), "application/json; charset=utf-8", null));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, Bin b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", b.type);
        if (b.name != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + b.name + "\"");
        ex.sendResponseHeaders(code, b.body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b.body);
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    // ---------------------------------------------------------------- svc

    synchronized Object svc(String svc, Map<String, String> q, String host) {
        JsonObject p = params(q.get("params"));
        calls.merge(svc, 1, Integer::sum);
        if (svc.equals("create_user")) return createUser(q.get("token"), p);
        Account a = auth(q.get("login"), q.get("pass"));
        switch (svc) {
            case "get_user_info":
                // an account without money on it is a restricted (free) one
                return obj("id", a.id, "name", a.login, "phone", a.phone, "email", a.email, "unit_cost", a.unitCost,
                        "restricted", Double.parseDouble(a.balance) <= 0);
            case "get_user_balance":
                if (lng(p, "id_user", a.id) != a.id) throw new Fail(5, "Permission denied");
                return obj("id_user", a.id, "ballance", a.balance);
            case "change_user_password": {
                String np = str(p, "new_pass");
                if (np == null || np.isEmpty()) throw new Fail(8, "New password is empty");
                a.pass = np;
                return obj("result", true);
            }
            case "add_token": {
                String t = str(p, "token");
                if (t == null || t.isEmpty()) return obj("data_error", "No token");
                a.tokens.add(t);
                return obj("result", true);
            }
            case "delete_token":
                return obj("result", a.tokens.remove(str(p, "token")) ? 1 : 0);
            case "get_units_groups":
            case "get_units_groups_by_ids":
                return unitGroups(a, p);
            case "count_units":
                return obj("count", mine(a).size());
            case "get_units_paging": {
                long page = lng(p, "page", 1), per = lng(p, "per_page", 100);
                if (page < 1 || per < 1) throw new Fail(8, "Bad page");
                List<Unit> all = mine(a);
                JsonArray arr = new JsonArray();
                for (long i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) arr.add(unitJson(all.get((int) i)));
                return arr;
            }
            case "get_units": {
                long g = lng(p, "id_group", 0);
                JsonArray arr = new JsonArray();
                for (long id : groupUnits(a, g)) arr.add(unitJson(units.get(id)));
                return arr;
            }
            case "get_unit_info":
                return unitJson(unit(a, p));
            case "update_unit": {
                Unit u = unit(a, p);
                String name = str(p, "name", "new_name");
                if (name == null || name.isEmpty()) throw new Fail(8, "No name");
                u.name = name;
                return obj("result", true);
            }
            case "create_unit":
                return createUnit(a, p);
            case "delete_unit":
                unit(a, p).removed = true;
                return obj("result", true);
            case "create_unit_prop": {
                Unit u = unit(a, p);
                String name = str(p, "prop_name");
                if (name == null || name.isEmpty()) throw new Fail(8, "No prop_name");
                u.props.add(name, p.has("prop_value") ? p.get("prop_value") : JsonNull.INSTANCE);
                return obj("result", true);
            }
            case "get_photo_unit": {
                Unit u = unit(a, p);
                return obj("photo", u.photo == null ? "false" : u.photo);
            }
            case "save_photo_unit": {
                Unit u = unit(a, p);
                String photo = str(p, "photo_content");
                if (photo == null || photo.isEmpty()) throw new Fail(8, "No photo_content");
                u.photo = photo;
                return obj("result", true);
            }
            case "get_unit_icon":
                return obj("reports", GSON.toJson(unit(a, p).icon));
            case "get_lbs_coords_from_params":
                return lbs(str(p, "lastMsgParams"));
            case "get_unit_msgs": {
                Unit u = unit(a, p);
                JsonArray arr = new JsonArray();
                for (Msg m : window(u, p)) arr.add(msgJson(m));
                return arr;
            }
            case "get_graph":
                return graph(unit(a, p), p);
            case "get_driving_quality":
                return drivingQuality(unit(a, p), p);
            case "get_list_new_reports":
                return obj("reports", reports);
            case "export_report":
            case "export_report_group":
                return report(a, p, svc.equals("export_report_group"));
            case "send_cmd":
                return sendCmd(unit(a, p), p);
            case "get_cmd_history": {
                Unit u = unit(a, p);
                long from = lng(p, "from", 0), to = lng(p, "to", now());
                JsonArray arr = new JsonArray();
                for (Cmd c : cmds.values()) {
                    if (c.unit == u.id && (in(c.timeCmd, from, to) || (c.timeSend > 0 && in(c.timeSend, from, to)))) {
                        arr.add(obj("id", c.id, "id_unit", c.unit, "time_cmd", c.timeCmd, "time_send", c.timeSend, "text_cmd", c.text));
                    }
                }
                return arr;
            }
            case "get_unit_files": {
                Unit u = unit(a, p);
                long from = lng(p, "from", 0), to = lng(p, "to", now());
                JsonArray arr = new JsonArray();
                for (UFile f : u.files) {
                    if (in(f.time, from, to)) arr.add(obj("url", "https://" + host + "/files/" + u.id + "/" + f.time + "." + f.ext, "time", f.time));
                }
                return arr;
            }
            case "get_cmd_templates": {
                JsonElement t = cmdTemplates.get(unit(a, p).hwType);
                return t == null ? new JsonArray() : t;
            }
            case "get_geozones": {
                JsonArray arr = new JsonArray();
                for (Zone z : zones.values()) {
                    if (z.owner == a) {
                        arr.add(obj("id", z.id, "name", z.name, "points", z.coords, "radius", String.valueOf(z.radius == null ? 0f : z.radius),
                                "descr", "", "max_permissible_speed", 0f, "color", z.color));
                    }
                }
                return arr;
            }
            case "get_geozones_groups":
                return zoneGroupsJson(a, p);
            case "create_geozone":
                return createZone(a, p);
            case "delete_geozone": {
                Zone z = zones.get(lng(p, "id_geozone", -1));
                if (z == null || z.owner != a) throw new Fail(10, "Zone does not exist");
                zones.remove(z.id);
                rules.values().removeIf(r -> r.zone == z.id);
                return obj("result", true);
            }
            case "create_notification":
                return createRule(a, p);
            case "get_stats_notifications":
                return notifications(a, lng(p, "from", lng(p, "time_from", now() - 30 * 86400)), lng(p, "to", lng(p, "time_to", now())));
            default:
                throw new Fail(1, "Unknown svc: " + svc);
        }
    }

    /** The push tokens registered for an account. */
    public synchronized Set<String> tokens(String login) {
        return new HashSet<>(accounts.get(login).tokens);
    }

    Account auth(String login, String pass) {
        Account a = login == null ? null : accounts.get(login);
        if (a == null) throw new Fail(2, "Wrong login or password");
        if (!a.pass.equals(pass)) throw new Fail(3, "Wrong login or password");
        if (a.blocked) throw new Fail(36, "User is blocked");
        return a;
    }

    synchronized JsonObject payment(String host) {
        String token = UUID.randomUUID().toString().replace("-", "");
        regTokens.add(token);
        return obj("token", token, "linkPay", "https://" + host + "/payment/pay");
    }

    JsonObject createUser(String token, JsonObject p) {
        String login = str(p, "login"), pass = str(p, "pass");
        if (login == null || login.isEmpty() || pass == null || pass.isEmpty()) throw new Fail(8, "Login and password are required");
        if (accounts.containsKey(login)) throw new Fail(4, "Login already exists");
        if (token == null || !regTokens.remove(token)) throw new Fail(5, "Registration token is not valid");
        Account a = new Account();
        a.id = nextId++;
        a.login = login;
        a.pass = pass;
        a.email = str(p, "email");
        a.phone = str(p, "phone");
        a.lang = str(p, "language");
        a.balance = "0.00";
        accounts.put(login, a);
        return obj("result", true, "id", a.id);
    }

    /** The account's units in id order, brought up to date with what their devices have reported. */
    List<Unit> mine(Account a) {
        List<Unit> list = new ArrayList<>();
        for (Unit u : units.values()) {
            if (u.owner == a && !u.removed) {
                live(u);
                list.add(u);
            }
        }
        return list;
    }

    Unit unit(Account a, JsonObject p) {
        Unit u = units.get(lng(p, "id_unit", lng(p, "id", -1)));
        if (u == null || u.removed || u.owner != a) throw new Fail(9, "Unit does not exist");
        live(u);
        return u;
    }

    JsonObject createUnit(Account a, JsonObject p) {
        String hw = str(p, "hw_id"), name = str(p, "name");
        if (hw == null || hw.isEmpty() || name == null) throw new Fail(8, "hw_id and name are required");
        for (Unit o : units.values()) if (!o.removed && hw.equals(o.hwId)) throw new Fail(6, "Unit already exists");
        Unit u = new Unit();
        u.id = nextId++;
        u.owner = a;
        u.name = name;
        u.hwId = hw;
        u.hwType = str(p, "hw_type");
        u.isFree = (int) lng(p, "is_free", 0);
        u.phone = "";
        units.put(u.id, u);
        return obj("unit_id", u.id);
    }

    List<Long> groupUnits(Account a, long groupId) {
        List<Long> ids = new ArrayList<>();
        Set<Long> grouped = new HashSet<>();
        for (Group g : groups.values()) if (g.owner == a) grouped.addAll(g.units);
        Group g = groups.get(groupId);
        for (Unit u : mine(a)) {
            if (groupId == 0 ? !grouped.contains(u.id) : (g != null && g.owner == a && g.units.contains(u.id))) ids.add(u.id);
        }
        return ids;
    }

    JsonArray unitGroups(Account a, JsonObject p) {
        boolean onlyIds = lng(p, "only_ids", 0) == 1, without = lng(p, "without_group", 0) == 1;
        Set<Long> want = p.has("units_groups_ids") && p.get("units_groups_ids").isJsonArray() ? new HashSet<>(longs(p.get("units_groups_ids"))) : null;
        JsonArray arr = new JsonArray();
        for (Group g : groups.values()) {
            if (g.owner != a || (want != null && !want.contains(g.id))) continue;
            arr.add(onlyIds ? new JsonPrimitive(g.id) : obj("id", g.id, "name", g.name, "creator", a.id, "icon", "", "units", groupUnits(a, g.id)));
        }
        if (!onlyIds && without && (want == null || want.contains(0L))) {
            arr.add(obj("id", 0, "name", "", "creator", a.id, "icon", "", "units", groupUnits(a, 0)));
        }
        return arr;
    }

    JsonObject unitJson(Unit u) {
        JsonArray sensors = new JsonArray();
        for (String[] s : SENSORS) {
            if (u.watch() || !s[2].equals("step")) {
                sensors.add(obj("name", s[1], "id", Long.parseLong(s[0]), "type", s[2], "msg_param", s[2], "measure", s[3], "is_visible", 1));
            }
        }
        JsonObject o = obj("id", u.id, "creator", u.owner.id, "hw_id", u.hwId, "name", u.name, "phone", u.phone, "phone2", "",
                "is_free", u.isFree, "hw_type", u.hwType, "unit_icon", u.icon, "removed", u.removed ? 1 : 0, "sensors", sensors,
                "driver", obj("name", "", "phone", ""), "info", u.props.toString());
        if (!u.msgs.isEmpty()) o.add("lmsg", msgJson(u.msgs.get(u.msgs.size() - 1)));
        return o;
    }

    static JsonObject msgJson(Msg m) {
        return obj("id", m.id, "time", m.time, "time_speed", m.tSpeed, "lat", m.lat, "lon", m.lon, "speed", m.speed, "course", m.course,
                "sats", m.sats, "height", m.height, "address", m.address, "params", m.params, "sensors", new JsonArray());
    }

    List<Msg> window(Unit u, JsonObject p) {
        long from = lng(p, "from", 0), to = lng(p, "to", now());
        List<Msg> list = new ArrayList<>();
        for (Msg m : u.msgs) if (in(m.time, from, to)) list.add(m);
        return list;
    }

    // ---------------------------------------------------------------- devices

    /** Plays the unit's device up to now: queued commands are taken, and parked reports come every u.every seconds. */
    void live(Unit u) {
        long now = now();
        if (u.msgs.isEmpty()) return; // a unit added over the API has no device reporting yet; its commands wait
        for (Cmd c : cmds.values()) {
            if (c.unit == u.id && c.timeSend == 0 && now >= c.timeCmd + deliveryDelay) {
                c.timeSend = c.timeCmd + deliveryDelay;
                if (c.text.contains("bodytemp")) measured(u, "btemp2", String.format(java.util.Locale.US, "%.1f", 36.2 + (c.timeSend % 9) / 10.0));
                if (c.text.contains("hrtstart")) measured(u, "heart_rate", String.valueOf(64 + c.timeSend % 30));
                Msg last = u.msgs.get(u.msgs.size() - 1);
                if (last.time < c.timeSend) add(u, c.timeSend, last.lat, last.lon, 0, last.course, 0); // reports in
                if (PHOTO_CMD.matcher(c.text).find()) addFile(u, Math.min(now, c.timeSend + 5), "jpg");
            }
        }
        Msg last = u.msgs.get(u.msgs.size() - 1);
        while (last.time + u.every <= now) last = add(u, last.time + u.every, last.lat, last.lon, 0, last.course, 0);
    }

    Msg add(Unit u, long t, double lat, double lon, int speed, int course, long steps) {
        Msg prev = u.msgs.isEmpty() ? null : u.msgs.get(u.msgs.size() - 1);
        Msg m = new Msg();
        m.id = u.id * 1000000L + (++u.seq);
        m.time = t;
        m.lat = lat;
        m.lon = lon;
        m.speed = speed;
        m.course = course;
        m.sats = 7 + (int) (t % 4);
        m.height = 150;
        m.steps = (prev == null ? 0 : prev.steps) + steps;
        m.tSpeed = speed > 0 || prev == null ? t : prev.tSpeed;
        double k = u.t1 == u.t0 ? 0 : (double) (t - u.t0) / (u.t1 - u.t0);
        m.bat = (int) Math.max(5, Math.min(100, Math.round(u.b0 + (u.b1 - u.b0) * k)));
        Place near = nearest(lat, lon, 250);
        m.address = near != null ? near.address : String.format(java.util.Locale.US, "%.5f, %.5f", lat, lon);
        StringBuilder b = new StringBuilder("bat:").append(m.bat);
        if (u.watch()) b.append(";step:").append(m.steps);
        Place at = nearest(lat, lon, 60);
        boolean indoors = u.wifi && speed == 0 && at != null && !at.wifi.isEmpty();
        // Located by Wi-Fi indoors, the watch keeps the time of its last satellite fix (when it last moved).
        b.append(";lastCoordTm:").append(indoors ? m.tSpeed : t);
        if (indoors) {
            for (int i = 0; i < at.wifi.size(); i++) b.append(";wifi").append(i + 1).append(':').append(at.wifi.get(i)).append(',').append(-55 - 9 * i);
        }
        if (!u.extras.isEmpty()) b.append(';').append(u.extras);
        m.params = b.toString();
        u.msgs.add(m);
        return m;
    }

    /** A measurement the watch was asked for; it goes with its next report. */
    void measured(Unit u, String key, String value) {
        StringBuilder b = new StringBuilder();
        for (String kv : u.extras.split(";")) if (!kv.isEmpty() && !kv.startsWith(key + ":")) b.append(kv).append(';');
        u.extras = b.append(key).append(':').append(value).toString();
    }

    void addFile(Unit u, long time, String ext) {
        for (UFile f : u.files) if (f.time == time) time++;
        UFile f = new UFile();
        f.time = time;
        f.ext = ext;
        u.files.add(f);
    }

    JsonObject sendCmd(Unit u, JsonObject p) {
        String text = str(p, "cmd");
        if (text == null || text.isEmpty()) throw new Fail(8, "No cmd");
        Cmd c = new Cmd();
        c.id = nextCmd++;
        c.unit = u.id;
        c.text = text;
        c.type = str(p, "type");
        c.timeCmd = now();
        cmds.put(c.id, c);
        return lng(p, "verbose", 0) == 1 ? obj("savedCommandId", c.id, "time_cmd", c.timeCmd) : obj("result", true);
    }

    synchronized Bin file(String path) {
        String[] s = path.split("/");
        if (s.length != 4 || !s[3].contains(".")) return null;
        Unit u;
        long time;
        try {
            u = units.get(Long.parseLong(s[2]));
            time = Long.parseLong(s[3].substring(0, s[3].indexOf('.')));
        } catch (NumberFormatException e) {
            return null;
        }
        String ext = s[3].substring(s[3].indexOf('.') + 1);
        if (u == null) return null;
        for (UFile f : u.files) {
            if (f.time == time && f.ext.equals(ext)) return ext.equals("jpg") ? new Bin(jpeg(u.id, time), "image/jpeg", null) : new Bin(amr(), "audio/amr", null);
        }
        return null;
    }

    /** A small picture as the watch camera would send it (drawn, so each one differs). */
    static byte[] jpeg(long unitId, long time) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((time % 360) / 360f, 0.5f, 0.9f);
        g.setPaint(new GradientPaint(0, 0, c, 320, 240, c.darker().darker()));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillOval(40 + (int) (unitId % 200), 60, 80, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Two seconds of AMR-NB (12.2 kbit/s frames) as the watch sends a voice note. */
    static byte[] amr() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("#!AMR\n".getBytes(UTF_8));
        for (int i = 0; i < 100; i++) {
            out.write(0x3C);
            out.writeBytes(new byte[31]);
        }
        return out.toByteArray();
    }

    /** Position from the Wi-Fi points in a unit's params, by the places where those points are known. */
    JsonObject lbs(String params) {
        if (params == null) throw new Fail(8, "No params");
        double lat = 0, lon = 0, w = 0;
        int n = 0;
        for (String kv : params.split(";")) {
            int i = kv.indexOf(':');
            if (i < 0 || !kv.substring(0, i).contains("wifi")) continue;
            String[] v = kv.substring(i + 1).split(",");
            for (Place pl : places.values()) {
                if (pl.wifi.contains(v[0])) {
                    double k = 1.0 / Math.max(1, -(v.length > 1 ? Integer.parseInt(v[1].trim()) : -70) - 40);
                    lat += pl.lat * k;
                    lon += pl.lon * k;
                    w += k;
                    n++;
                }
            }
        }
        if (n == 0) throw new Fail(8, "No known Wi-Fi points in params");
        return obj("location", obj("lat", lat / w, "lng", lon / w), "accuracy", n > 1 ? 40 : 90);
    }

    // ---------------------------------------------------------------- analytics and reports

    JsonArray graph(Unit u, JsonObject p) {
        List<String> fields = strings(p.get("fields")), sensors = strings(p.get("sensors_ids"));
        JsonArray arr = new JsonArray();
        for (Msg m : window(u, p)) {
            JsonObject o = obj("time", m.time);
            for (String s : sensors) o.add("s-" + s, param(m, s));
            for (String f : fields) o.add("f-" + f, field(m, f));
            arr.add(o);
        }
        return arr;
    }

    static JsonElement param(Msg m, String sensor) {
        for (String[] s : SENSORS) if (s[0].equals(sensor) || s[1].equals(sensor)) sensor = s[2];
        for (String kv : m.params.split(";")) {
            String[] v = kv.split(":");
            if (v.length > 1 && v[0].equals(sensor)) {
                try {
                    return new JsonPrimitive(Double.parseDouble(v[1]));
                } catch (NumberFormatException e) {
                    return JsonNull.INSTANCE;
                }
            }
        }
        return JsonNull.INSTANCE;
    }

    static JsonElement field(Msg m, String f) {
        switch (f) {
            case "speed": return new JsonPrimitive(m.speed);
            case "course": return new JsonPrimitive(m.course);
            case "lat": return new JsonPrimitive(m.lat);
            case "lon": return new JsonPrimitive(m.lon);
            case "height": return new JsonPrimitive(m.height);
            case "sats": return new JsonPrimitive(m.sats);
            case "time": return new JsonPrimitive(m.time);
            default: return JsonNull.INSTANCE;
        }
    }

    JsonObject drivingQuality(Unit u, JsonObject p) {
        int max = (int) lng(p, "max_speed", 90);
        JsonArray speed = new JsonArray(), acc = new JsonArray(), crit = new JsonArray();
        int moving = 0, night = 0, city = 0;
        double km = 0;
        Msg prev = null;
        for (Msg m : window(u, p)) {
            if (m.speed > 0) {
                moving++;
                int h = Instant.ofEpochSecond(m.time).atZone(ZoneId.systemDefault()).getHour();
                if (h >= 22 || h < 6) night++;
                if (m.speed > 60) city++;
            }
            if (m.speed > max) speed.add(obj("time", m.time, "speed", m.speed, "lat", m.lat, "lon", m.lon));
            if (m.speed > max + 40) crit.add(obj("time", m.time, "speed", m.speed, "lat", m.lat, "lon", m.lon));
            if (prev != null) {
                km += dist(prev.lat, prev.lon, m.lat, m.lon) / 1000;
                long dt = Math.max(1, m.time - prev.time);
                if (Math.abs(m.speed - prev.speed) / (double) dt > 10) acc.add(obj("time", m.time, "delta", m.speed - prev.speed, "lat", m.lat, "lon", m.lon));
            }
            prev = m;
        }
        int quality = Math.max(0, 100 - 2 * speed.size() - 5 * crit.size() - acc.size());
        JsonObject data = obj("acc", acc, "crit", crit, "speed", speed, "qualityAll", quality, "count", speed.size(),
                "countOnDistance", (int) Math.round(speed.size() / Math.max(1, km / 100)), "qualityDrivers", quality,
                "nightPercent", moving == 0 ? 0 : 100 * night / moving, "citySpeed", moving == 0 ? 0 : 100 * city / moving);
        return obj("data", data, "error_code", 0);
    }

    Bin report(Account a, JsonObject p, boolean group) {
        List<Unit> list = new ArrayList<>();
        if (group) {
            for (long id : groupUnits(a, lng(p, "id_group", 0))) list.add(units.get(id));
        } else {
            list.add(unit(a, p));
        }
        String type = str(p, "report_type", "id_report");
        boolean trips = "trips".equals(type);
        StringBuilder b = new StringBuilder(trips ? "unit,start,end,from,to,distance_km,max_speed\n" : "unit,time,lat,lon,speed,course,address,params\n");
        int rows = 0;
        for (Unit u : list) {
            Msg start = null;
            double km = 0;
            int top = 0;
            Msg prev = null;
            for (Msg m : window(u, p)) {
                if (!trips) {
                    b.append(csv(u.name)).append(',').append(Instant.ofEpochSecond(m.time)).append(',').append(m.lat).append(',').append(m.lon)
                            .append(',').append(m.speed).append(',').append(m.course).append(',').append(csv(m.address)).append(',').append(csv(m.params)).append('\n');
                    rows++;
                    continue;
                }
                if (start != null) {
                    km += dist(prev.lat, prev.lon, m.lat, m.lon) / 1000;
                    top = Math.max(top, m.speed);
                    if (m.speed == 0) {
                        b.append(csv(u.name)).append(',').append(Instant.ofEpochSecond(start.time)).append(',').append(Instant.ofEpochSecond(m.time)).append(',')
                                .append(csv(start.address)).append(',').append(csv(m.address)).append(',').append(String.format(java.util.Locale.US, "%.2f", km)).append(',').append(top).append('\n');
                        rows++;
                        start = null;
                    }
                } else if (m.speed > 0) {
                    start = m;
                    km = 0;
                    top = m.speed;
                }
                prev = m;
            }
        }
        if (rows == 0) throw new Fail(700, "Empty report");
        return new Bin(b.toString().getBytes(UTF_8), "text/csv; charset=utf-8", (trips ? "trips" : "messages") + ".csv");
    }

    static String csv(String s) {
        return s == null ? "" : "\"" + s.replace("\"", "\"\"") + "\"";
    }

    // ---------------------------------------------------------------- zones and notifications

    JsonArray zoneGroupsJson(Account a, JsonObject p) {
        long only = lng(p, "id_group", -1);
        JsonArray arr = new JsonArray();
        List<ZoneGroup> list = new ArrayList<>();
        ZoneGroup none = new ZoneGroup(); // zones without a group, shown by the app under its default group name
        none.name = "";
        list.add(none);
        for (ZoneGroup g : zoneGroups.values()) if (g.owner == a) list.add(g);
        for (ZoneGroup g : list) {
            if (only >= 0 && g.id != only) continue;
            List<Long> ids = new ArrayList<>();
            for (Zone z : zones.values()) {
                if (z.owner == a && (z.group == g.id || (g.id == 0 && !zoneGroups.containsKey(z.group)))) ids.add(z.id);
            }
            arr.add(obj("id", g.id, "name", g.name, "creator", a.id, "geozones", ids));
        }
        return arr;
    }

    JsonObject createZone(Account a, JsonObject p) {
        String name = str(p, "name"), coords = str(p, "coords");
        if (name == null || coords == null || coords.isEmpty()) throw new Fail(8, "name and coords are required");
        long group = lng(p, "id_group", 0);
        ZoneGroup g = zoneGroups.get(group);
        if (group > 0 && (g == null || g.owner != a)) throw new Fail(7, "Group does not exist");
        Zone z = zone(nextId++, a, name, coords, p.has("radius") && !p.get("radius").isJsonNull() ? p.get("radius").getAsFloat() : null, Math.max(0, group),
                new String[]{"#3366ff", "#ff6633", "#33aa55", "#aa33cc"}[zones.size() % 4]);
        return obj("id", z.id);
    }

    Zone zone(long id, Account a, String name, String coords, Float radius, long group, String color) {
        Zone z = new Zone();
        z.id = id;
        z.owner = a;
        z.name = name;
        z.coords = coords;
        z.radius = radius;
        z.group = group;
        z.color = color;
        try {
            for (String pt : coords.split(";")) {
                if (pt.trim().isEmpty()) continue;
                String[] v = pt.split(",");
                z.pts.add(new double[]{Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim())});
            }
        } catch (RuntimeException e) {
            throw new Fail(8, "Bad coords: " + coords);
        }
        if (z.pts.isEmpty() || (z.pts.size() == 1 && radius == null) || z.pts.size() == 2) throw new Fail(8, "Bad coords: " + coords);
        zones.put(z.id, z);
        return z;
    }

    static boolean inside(Zone z, double lat, double lon) {
        if (z.pts.size() == 1) return dist(z.pts.get(0)[0], z.pts.get(0)[1], lat, lon) <= z.radius;
        boolean in = false;
        for (int i = 0, j = z.pts.size() - 1; i < z.pts.size(); j = i++) {
            double[] a = z.pts.get(i), b = z.pts.get(j);
            if ((a[1] > lon) != (b[1] > lon) && lat < (b[0] - a[0]) * (lon - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
        }
        return in;
    }

    JsonObject createRule(Account a, JsonObject p) {
        Zone z = zones.get(lng(p, "id_geozone", 0));
        if (z == null || z.owner != a) throw new Fail(10, "Zone does not exist");
        Rule r = rules.get(lng(p, "notif_id", -1));
        if (r == null || r.owner != a) {
            r = new Rule();
            r.id = nextId++;
            r.owner = a;
            r.created = now();
            rules.put(r.id, r);
        }
        r.zone = z.id;
        r.name = str(p, "name_notification");
        r.text = str(p, "text_notification");
        if (r.text == null) r.text = z.name;
        r.units.clear();
        if (p.has("id_units") && p.get("id_units").isJsonArray()) {
            for (long id : longs(p.get("id_units"))) {
                Unit u = units.get(id);
                if (u != null && u.owner == a) r.units.add(id);
            }
        }
        return obj("result", r.id);
    }

    /** Stored events plus those the rules and the reports give: zone entries and exits, low battery. */
    JsonArray notifications(Account a, long from, long to) {
        List<Event> list = new ArrayList<>();
        for (Event e : events) if (e.owner == a && in(e.time, from, to)) list.add(e);
        for (Rule r : rules.values()) {
            Zone z = zones.get(r.zone);
            if (r.owner != a || z == null) continue;
            for (Unit u : mine(a)) {
                if (!r.units.isEmpty() && !r.units.contains(u.id)) continue;
                Boolean was = null;
                for (Msg m : u.msgs) {
                    boolean is = inside(z, m.lat, m.lon);
                    if (was != null && was != is && in(m.time, Math.max(from, r.created), to)) {
                        list.add(event(a, u, m.time, is ? EV_ZONE_IN : EV_ZONE_OUT, u.name + (is ? " entered " : " left ") + r.text));
                    }
                    was = is;
                }
            }
        }
        for (Unit u : mine(a)) {
            for (int i = 1; i < u.msgs.size(); i++) {
                Msg m = u.msgs.get(i);
                if (u.msgs.get(i - 1).bat >= LOW_BATTERY && m.bat < LOW_BATTERY && in(m.time, from, to)) {
                    list.add(event(a, u, m.time, EV_LOW_BATTERY, u.name + ": low battery (" + m.bat + "%)"));
                }
            }
        }
        list.sort((x, y) -> Long.compare(y.time, x.time));
        JsonArray arr = new JsonArray();
        for (Event e : list) arr.add(obj("time", e.time, "type", e.type, "message", e.message, "id_unit", e.unit));
        return arr;
    }

    static Event event(Account a, Unit u, long time, int type, String message) {
        Event e = new Event();
        e.owner = a;
        e.unit = u.id;
        e.time = time;
        e.type = type;
        e.message = message;
        return e;
    }

    // ---------------------------------------------------------------- seed

    static SSLContext sslContext() throws IOException {
        InputStream in = TrackerServer.class.getResourceAsStream(KEYSTORE);
        if (in == null) in = new FileInputStream("stubs/server/trackerserver/" + KEYSTORE);
        try (InputStream k = in) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(k, KEYSTORE_PASS.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASS.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static JsonObject readSeed() throws IOException {
        InputStream in = TrackerServer.class.getResourceAsStream("seed.json");
        if (in == null) in = new FileInputStream("stubs/server/trackerserver/seed.json");
        try (Reader r = new InputStreamReader(in, UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    synchronized void seed(JsonObject s, long now) {
        for (Map<?, ?> m : List.of(accounts, units, groups, zoneGroups, zones, rules, cmds, places)) m.clear();
        events.clear();
        regTokens.clear();
        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("places").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            Place pl = new Place();
            pl.lat = o.get("lat").getAsDouble();
            pl.lon = o.get("lon").getAsDouble();
            pl.address = o.get("address").getAsString();
            if (o.has("wifi")) pl.wifi = strings(o.get("wifi"));
            places.put(e.getKey(), pl);
        }
        for (JsonElement e : s.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = o.get("id").getAsLong();
            a.login = str(o, "login");
            a.pass = str(o, "pass");
            a.email = str(o, "email");
            a.phone = str(o, "phone");
            a.lang = str(o, "lang");
            a.balance = str(o, "balance");
            a.blocked = o.has("blocked") && o.get("blocked").getAsBoolean();
            a.unitCost = o.has("unit_cost") ? o.get("unit_cost").getAsFloat() : 0;
            accounts.put(a.login, a);
        }
        for (JsonElement e : s.getAsJsonArray("units")) {
            JsonObject o = e.getAsJsonObject();
            Unit u = new Unit();
            u.id = o.get("id").getAsLong();
            u.owner = accounts.get(str(o, "owner"));
            u.name = str(o, "name");
            u.hwId = str(o, "hw_id");
            u.hwType = str(o, "hw_type");
            u.phone = str(o, "phone");
            u.every = o.get("every").getAsLong();
            u.wifi = o.has("wifi") && o.get("wifi").getAsBoolean();
            u.extras = str(o, "extras");
            u.props = o.getAsJsonObject("props").deepCopy();
            u.b0 = o.getAsJsonArray("battery").get(0).getAsDouble();
            u.b1 = o.getAsJsonArray("battery").get(1).getAsDouble();
            u.t0 = now - 48 * 3600;
            u.t1 = now;
            units.put(u.id, u);
            drive(u, places.get(str(o, "start")), o.getAsJsonArray("trips"), now);
        }
        for (JsonElement e : s.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g = new Group();
            g.id = o.get("id").getAsLong();
            g.owner = accounts.get(str(o, "owner"));
            g.name = str(o, "name");
            g.units.addAll(longs(o.get("units")));
            groups.put(g.id, g);
        }
        for (JsonElement e : s.getAsJsonArray("zone_groups")) {
            JsonObject o = e.getAsJsonObject();
            ZoneGroup g = new ZoneGroup();
            g.id = o.get("id").getAsLong();
            g.owner = accounts.get(str(o, "owner"));
            g.name = str(o, "name");
            zoneGroups.put(g.id, g);
        }
        for (JsonElement e : s.getAsJsonArray("zones")) {
            JsonObject o = e.getAsJsonObject();
            zone(o.get("id").getAsLong(), accounts.get(str(o, "owner")), str(o, "name"), str(o, "coords"),
                    o.has("radius") ? o.get("radius").getAsFloat() : null, lng(o, "group", 0), str(o, "color"));
        }
        for (JsonElement e : s.getAsJsonArray("rules")) {
            JsonObject o = e.getAsJsonObject();
            Rule r = new Rule();
            r.id = o.get("id").getAsLong();
            r.owner = accounts.get(str(o, "owner"));
            r.name = str(o, "name");
            r.text = str(o, "text");
            r.zone = o.get("zone").getAsLong();
            r.units.addAll(longs(o.get("units")));
            r.created = now - 60 * o.get("ago_min").getAsLong();
            rules.put(r.id, r);
        }
        for (JsonElement e : s.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            Unit u = units.get(o.get("unit").getAsLong());
            events.add(event(u.owner, u, now - 60 * o.get("ago_min").getAsLong(), o.get("type").getAsInt(), str(o, "message")));
        }
        for (JsonElement e : s.getAsJsonArray("chat")) {
            JsonObject o = e.getAsJsonObject();
            Cmd c = new Cmd();
            c.id = nextCmd++;
            c.unit = o.get("unit").getAsLong();
            StringBuilder hex = new StringBuilder();
            for (char ch : str(o, "text").toCharArray()) hex.append(String.format("%04X", (int) ch));
            String content = "MESSAGE," + hex;
            c.text = "[3G*" + units.get(c.unit).hwId + "*" + String.format("%04X", content.length()) + "*" + content + "]";
            c.type = "tcp";
            c.timeCmd = now - 60 * o.get("ago_min").getAsLong();
            c.timeSend = c.timeCmd + 3;
            cmds.put(c.id, c);
        }
        for (JsonElement e : s.getAsJsonArray("files")) {
            JsonObject o = e.getAsJsonObject();
            addFile(units.get(o.get("unit").getAsLong()), now - 60 * o.get("ago_min").getAsLong(), str(o, "ext"));
        }
        cmdTemplates = s.getAsJsonObject("cmd_templates");
        reports = s.getAsJsonArray("reports");
    }

    /** Reports of the last 48 hours: parked every u.every seconds, once a minute along each trip's path. */
    void drive(Unit u, Place start, JsonArray trips, long now) {
        double lat = start.lat, lon = start.lon;
        int course = 0;
        long t = u.t0;
        for (JsonElement te : trips) {
            JsonObject trip = te.getAsJsonObject();
            long ts = now + 60 * trip.get("at").getAsLong(), dur = 60 * trip.get("min").getAsLong();
            for (; t < ts; t += u.every) add(u, t, lat, lon, 0, course, 0);
            List<double[]> path = new ArrayList<>();
            for (JsonElement pe : trip.getAsJsonArray("path")) {
                if (pe.isJsonArray()) {
                    path.add(new double[]{pe.getAsJsonArray().get(0).getAsDouble(), pe.getAsJsonArray().get(1).getAsDouble()});
                } else {
                    Place pl = places.get(pe.getAsString());
                    path.add(new double[]{pl.lat, pl.lon});
                }
            }
            double total = 0;
            for (int i = 1; i < path.size(); i++) total += dist(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
            int speed = (int) Math.max(1, Math.round(total / dur * 3.6));
            for (long k = 0; k <= dur; k += 60) {
                double[] pt = along(path, total * k / dur);
                double step = dist(lat, lon, pt[0], pt[1]);
                if (step > 1) course = bearing(lat, lon, pt[0], pt[1]);
                add(u, ts + k, pt[0], pt[1], k == dur ? 0 : speed, course, u.watch() ? Math.round(step / 0.7) : 0);
                lat = pt[0];
                lon = pt[1];
            }
            t = ts + dur + u.every;
        }
        for (; t < now; t += u.every) add(u, t, lat, lon, 0, course, 0);
        add(u, now, lat, lon, 0, course, 0);
    }

    static double[] along(List<double[]> path, double d) {
        for (int i = 1; i < path.size(); i++) {
            double[] a = path.get(i - 1), b = path.get(i);
            double seg = dist(a[0], a[1], b[0], b[1]);
            if (d <= seg && seg > 0) return new double[]{a[0] + (b[0] - a[0]) * d / seg, a[1] + (b[1] - a[1]) * d / seg};
            d -= seg;
        }
        return path.get(path.size() - 1);
    }

    Place nearest(double lat, double lon, double within) {
        Place best = null;
        double bd = within;
        for (Place pl : places.values()) {
            double d = dist(lat, lon, pl.lat, pl.lon);
            if (d <= bd) {
                bd = d;
                best = pl;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- helpers

    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    static int bearing(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    static boolean in(long t, long from, long to) { return t >= from && t <= to; }

    static JsonObject params(String s) {
        if (s == null || s.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(s);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        throw new Fail(8, "params must be a JSON object");
    }

    static long lng(JsonObject p, String k, long def) {
        JsonElement e = p.get(k);
        if (e == null || e.isJsonNull()) return def;
        try {
            return e.getAsLong();
        } catch (RuntimeException x) {
            throw new Fail(8, "Bad value of " + k);
        }
    }

    static String str(JsonObject p, String... keys) {
        for (String k : keys) {
            JsonElement e = p.get(k);
            if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        return null;
    }

    static List<Long> longs(JsonElement e) {
        List<Long> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) list.add(x.getAsLong());
        return list;
    }

    /** A JSON array of strings or one comma-separated string. */
    static List<String> strings(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e == null || e.isJsonNull()) return list;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) list.add(x.getAsString());
        } else {
            for (String x : e.getAsString().split(",")) if (!x.trim().isEmpty()) list.add(x.trim());
        }
        return list;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }
}
