/*
 * Stand-in for the app's shore servers, which can't be had here; written from the app's side of the protocol
 * (POST or GET /AppService/<code>, field v = "a|b|…" in the query or the urlencoded body; replies
 * {"error_code":"0","r":…} or a non-empty error_code with error_message). Data comes from seed.json.
 * Run: java -cp <classes>:<gson.jar>:<Java-WebSocket.jar>:stubs/server shore.ShoreServer [port…] (default 80 8115, on
 * 127.0.0.1, with the message WebSocket on 9999).
 */
package shore;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ShoreServer {

    final JsonObject seed;
    final Map<String, Function<String[], JsonObject>> handlers = new HashMap<>();
    /** The template reports (800001, 800003-800006). */
    public final Reports reports = new Reports(this);
    private final Personal personal = new Personal(this);
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** The message WebSocket, once {@link #socket(int)} has opened it. */
    public ShoreSocket socket;
    public final Accounts accounts;
    public Chat chat;
    public final PositionLog positionLog;
    public Groups groups;

    public ShoreServer() throws IOException {
        InputStream in = ShoreServer.class.getResourceAsStream("seed.json");
        if (in == null) in = Files.newInputStream(Path.of(System.getProperty("shore.seed", "stubs/server/shore/seed.json")));
        try (InputStreamReader r = new InputStreamReader(in, UTF_8)) {
            // All data lives in this parsed seed object, and nothing the handlers change is ever
            // written back to seed.json, so every change is lost when the process ends.
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        long now = System.currentTimeMillis();
        for (JsonObject m : list("messages", o -> true)) m.addProperty("send_time", String.valueOf(now - m.remove("minutes_ago").getAsLong() * 60000));
        for (JsonObject p : list("reports", o -> true)) {
            String s = String.valueOf(now / 1000 - p.remove("minutes_ago").getAsLong() * 60);
            p.addProperty("create_time", s);
            p.addProperty("report_time", s);
        }
        handlers.put("800306", this::login);
        handlers.put("80030A", this::contacts);
        handlers.put("00006c", this::messages);
        handlers.put("800007", v -> user(v[0]) == null ? noUser() : ok(seed.get("templates")));
        handlers.put("000058", v -> user(v[2]) == null ? noUser() : ok(seed.get("areas")));
        handlers.put("800002", this::templateList);
        handlers.put("800300", this::counts);
        handlers.put("000014", v -> user(v[0]) == null ? noUser() : ok(null));
        handlers.put("000013", v -> user(v[0]) == null ? noUser() : ok(null));
        accounts = new Accounts(this);
        handlers.put("010009", v -> ok(compare(seed.getAsJsonObject("app").get("appVersion").getAsString(), v[0]) > 0 ? seed.get("app") : null));
        new Voyages(this);
        positionLog = new PositionLog(this);
    }

    public static void main(String[] args) throws Exception {
        int[] ports = args.length == 0 ? new int[]{80, 8115} : new int[args.length];
        for (int i = 0; i < args.length; i++) ports[i] = Integer.parseInt(args[i]);
        ShoreServer shore = new ShoreServer().start(ports);
        if (args.length == 0) shore.socket(9999);
    }

    public ShoreServer start(int... ports) throws IOException {
        for (int port : ports) {
            // Binds each port to the loopback address only, so unlike the real shore servers,
            // which the app reaches over the network, only clients on this machine can connect.
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/AppService/", this::handle);
            personal.serve(s);
            s.setExecutor(pool);
            s.start();
            servers.add(s);
        }
        return this;
    }

    /** Opens the message WebSocket on this port. */
    public ShoreServer socket(int port) throws InterruptedException {
        socket = new ShoreSocket(port).open();
        chat = new Chat(this);
        groups = new Groups(this);
        return this;
    }

    public void stop() throws InterruptedException {
        if (socket != null) socket.stop(1000);
        servers.forEach(s -> s.stop(0));
        servers.clear();
        pool.shutdown();
    }

    private void handle(HttpExchange ex) throws IOException {
        String code = ex.getRequestURI().getPath().substring("/AppService/".length());
        String v = field(ex.getRequestURI().getRawQuery());
        boolean service = v != null && "GET".equals(ex.getRequestMethod());
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (v == null && type != null && type.contains("urlencoded")) v = field(body);
        Function<String[], JsonObject> h = handlers.get(code);
        JsonObject res;
        try {
            res = h == null ? error("404", "Unknown code " + code) : h.apply((v == null ? "" : v).split("\\|", -1));
        } catch (RuntimeException e) {
            res = error("400", "Bad v for " + code + ": " + e);
        }
        // The service base (GET ?v=) reads an empty error code as success.
        if (service && res.has("error_code") && "0".equals(res.get("error_code").getAsString())) res.addProperty("error_code", "");
        byte[] out = new Gson().toJson(res).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String field(String query) {
        if (query != null) for (String p : query.split("&")) if (p.startsWith("v=")) return URLDecoder.decode(p.substring(2), UTF_8);
        return null;
    }

    /** v = account (or mobile)|password|… */
    private JsonObject login(String[] v) {
        List<JsonObject> found = list("users", u -> u.get("account").getAsString().equals(v[0]) || u.get("mobile").getAsString().equals(v[0]));
        if (found.isEmpty()) return error("11", "No such account");
        if (!found.get(0).get("password").getAsString().equals(v[1])) return error("12", "Wrong password");
        JsonObject profile = found.get(0).deepCopy();
        profile.remove("account");
        profile.remove("password");
        profile.remove("user_type_id");
        return ok(profile);
    }

    /** v = userId|0: every other user, and the groups the user belongs to with their members. */
    private JsonObject contacts(String[] v) {
        if (user(v[0]) == null) return noUser();
        JsonArray contacts = new JsonArray(), groups = new JsonArray();
        list("users", u -> !u.get("id").getAsString().equals(v[0])).forEach(u -> contacts.add(contact(u)));
        for (JsonObject g : groupsOf(v[0])) {
            JsonObject group = g.deepCopy();
            JsonArray users = new JsonArray();
            for (JsonElement id : (JsonArray) group.remove("members")) {
                JsonObject u = contact(user(id.getAsString()));
                u.addProperty("is_group_delete", "0");
                u.add("join_time", g.get("join_time"));
                users.add(u);
            }
            group.remove("join_time");
            group.add("users", users);
            groups.add(group);
        }
        JsonObject r = new JsonObject();
        r.add("contacts", contacts);
        r.add("groups", groups);
        return ok(r);
    }

    /** v = userId|sinceMs: the user's 1:1 and group messages sent after sinceMs. */
    private JsonObject messages(String[] v) {
        if (user(v[0]) == null) return noUser();
        long since = Long.parseLong(v[1]);
        List<String> groupIds = new ArrayList<>();
        groupsOf(v[0]).forEach(g -> groupIds.add(g.get("group_id").getAsString()));
        JsonArray single = new JsonArray(), group = new JsonArray();
        for (JsonObject m : list("messages", m -> m.get("send_time").getAsLong() > since)) {
            if (m.has("group_id")) {
                if (groupIds.contains(m.get("group_id").getAsString())) group.add(m);
            } else if (v[0].equals(m.get("to_id").getAsString()) || v[0].equals(m.get("from_id").getAsString())) {
                single.add(m);
            }
        }
        JsonObject r = new JsonObject();
        r.add("single", single);
        r.add("group", group);
        return ok(r);
    }

    /** v = userId|c */
    private JsonObject templateList(String[] v) {
        if (user(v[0]) == null) return noUser();
        JsonArray r = new JsonArray();
        for (JsonObject t : list("templates", t -> true)) {
            JsonObject s = t.deepCopy();
            s.remove("items");
            r.add(s);
        }
        return ok(r);
    }

    /** v = userId: voyages of the user's ship under way or ready (status 1, 2), and the user's reports today. */
    private JsonObject counts(String[] v) {
        JsonObject u = user(v[0]);
        if (u == null) return noUser();
        String mmsi = u.has("ship_mmsi") ? u.get("ship_mmsi").getAsString() : "";
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        JsonObject r = new JsonObject();
        r.addProperty("plancount", String.valueOf(list("voyages", p -> p.get("mmsi").getAsString().equals(mmsi)
                && p.get("status").getAsString().matches("[12]")).size()));
        r.addProperty("reportcount", String.valueOf(list("reports", p -> p.get("user_id").getAsString().equals(v[0])
                && p.get("create_time").getAsLong() >= midnight).size()));
        return ok(r);
    }

    /** The seed lists are read and changed under the seed's lock: the HTTP and socket threads change them. */
    List<JsonObject> list(String key, Predicate<JsonObject> filter) {
        List<JsonObject> r = new ArrayList<>();
        synchronized (seed) {
            for (JsonElement e : seed.getAsJsonArray(key)) if (filter.test(e.getAsJsonObject())) r.add(e.getAsJsonObject());
        }
        return r;
    }

    void add(String key, JsonObject item) {
        synchronized (seed) {
            seed.getAsJsonArray(key).add(item);
        }
    }

    void remove(String key, JsonObject item) {
        synchronized (seed) {
            seed.getAsJsonArray(key).remove(item);
        }
    }

    JsonObject user(String id) {
        List<JsonObject> r = list("users", u -> u.get("id").getAsString().equals(id));
        return r.isEmpty() ? null : r.get(0);
    }

    List<JsonObject> groupsOf(String userId) {
        return list("groups", g -> g.getAsJsonArray("members").contains(new JsonPrimitive(userId)));
    }

    /** A user as the contact list shows it (model User). */
    static JsonObject contact(JsonObject u) {
        JsonObject c = new JsonObject();
        c.add("user_id", u.get("id"));
        c.add("name", u.get("name"));
        c.add("phone", u.get("mobile"));
        c.add("head_image", u.get("head_image"));
        c.add("user_type", u.get("position"));
        c.add("user_type_id", u.get("user_type_id"));
        c.add("mmsi", u.get("ship_mmsi"));
        return c;
    }

    /** Dotted versions, numerically: "1.10" > "1.9". */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        return Integer.parseInt("0" + s.replaceAll("\\D.*", ""));
    }

    static JsonObject ok(JsonElement r) {
        JsonObject o = error("0", null);
        o.add("r", r);
        return o;
    }

    static JsonObject noUser() {
        return error("13", "No such user");
    }

    static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_message", message);
        return o;
    }
}
