/*
 * Stand-in for the shore's personal-tab services, written from the app's calls: the head image upload 800304
 * (multipart userid, avatar), each user's notify settings (000070 read, 010050 write v = userId|type|0 or 1), and a
 * store of files served by path: the uploaded head images, the update file that the seed's "app" entry names, and the
 * objects that the Aliyun OSS SDK puts (the log upload), served at /<bucket>/<key>. In memory.
 */
package shore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

class Personal implements HttpHandler {

    private final ShoreServer shore;
    /** Served files by path. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Per user: "0" chat alerts, "1" port-call alerts, each "0" off or "1" on. */
    private final Map<String, JsonObject> notify = new ConcurrentHashMap<>();

    Personal(ShoreServer shore) {
        this.shore = shore;
        shore.handlers.put("000070", v -> shore.user(v[0]) == null ? ShoreServer.noUser() : ShoreServer.ok(setting(v[0])));
        shore.handlers.put("010050", v -> {
            if (shore.user(v[0]) == null) return ShoreServer.noUser();
            if (!v[1].matches("[01]") || !v[2].matches("[01]")) return ShoreServer.error("400", "Bad setting");
            setting(v[0]).addProperty(v[1], v[2]);
            return ShoreServer.ok(null);
        });
    }

    /** Adds the file paths to a started server. */
    void serve(HttpServer server) throws IOException {
        JsonObject app = shore.seed.getAsJsonObject("app");
        files.putIfAbsent(URI.create(app.get("appUrl").getAsString()).getPath(), updateFile(app));
        server.createContext("/AppService/800304", this);
        server.createContext("/", this);
    }

    private JsonObject setting(String userId) {
        return notify.computeIfAbsent(userId, id -> {
            JsonObject s = new JsonObject();
            s.addProperty("0", "1");
            s.addProperty("1", "1");
            return s;
        });
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String method = ex.getRequestMethod();
        if (path.startsWith("/AppService/")) {
            send(ex, 200, new Gson().toJson(upload(ex, body)).getBytes(UTF_8), "application/json;charset=UTF-8");
        } else if (method.equals("PUT")) {
            // The SDK names the bucket in the Host header (bucket.<address>) and sends the key as //<key>.
            String host = ex.getRequestHeaders().getFirst("Host");
            String key = URLDecoder.decode(ex.getRequestURI().getRawSchemeSpecificPart().replaceFirst("^/+", ""), UTF_8);
            // Any PUT is stored here without looking at its Authorization header, unlike OSS,
            // which checks the request's signature and refuses a request whose signature does not
            // match.
            files.put("/" + host.substring(0, host.indexOf('.')) + "/" + key, body);
            ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
            send(ex, 200, new byte[0], null);
        } else if (method.equals("GET") && files.containsKey(path)) {
            // Every stored object comes back as application/octet-stream, unlike OSS, which
            // answers a GET with the Content-Type the object was uploaded with.
            send(ex, 200, files.get(path), "application/octet-stream");
        } else {
            send(ex, 404, new byte[0], null);
        }
    }

    /** 800304: stores the avatar under /head/<userid>/ and makes it the user's head image. */
    private JsonObject upload(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        if (type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replaceAll("^\"|[\";].*$", "");
            for (String part : new String(body, ISO_8859_1).split(boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String name = attribute(head, "name");
                if (name == null) continue;
                String data = part.substring(split + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                parts.put(name, data.getBytes(ISO_8859_1));
                names.put(name, attribute(head, "filename"));
            }
        }
        String userId = parts.containsKey("userid") ? new String(parts.get("userid"), UTF_8) : "";
        JsonObject user = shore.user(userId);
        if (user == null) return ShoreServer.noUser();
        if (!parts.containsKey("avatar") || parts.get("avatar").length == 0) return ShoreServer.error("400", "No avatar");
        String file = names.get("avatar") == null ? "avatar" : names.get("avatar").replaceAll(".*[/\\\\]", "");
        String path = "/head/" + userId + "/" + System.currentTimeMillis() + "-" + file;
        files.put(path, parts.get("avatar"));
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
        user.addProperty("head_image", url);
        JsonObject r = new JsonObject();
        r.addProperty("url", url);
        return ShoreServer.ok(r);
    }

    private static String attribute(String head, String name) {
        int i = head.indexOf("; " + name + "=\"");
        return i < 0 ? null : head.substring(i + name.length() + 4, head.indexOf('"', i + name.length() + 4));
    }

    /** The newest version's package: a zip naming its version and notes. */
    private static byte[] updateFile(JsonObject app) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write((app.get("appVersion").getAsString() + "\n" + app.get("cont").getAsString() + "\n").getBytes(UTF_8));
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] out, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }
}
