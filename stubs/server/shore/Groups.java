/*
 * Stand-in for the shore message server's group side, written from the app's side of the protocol. Group texts
 * (msg_type 5 on the message WebSocket, or 000069) are stored in seed "messages" with their sender, group and mentions
 * (where 00006c finds them), confirmed to the sender (msg_type 7 with its tag) and handed to the group's other
 * connected members. Read receipts (content_type 11, or 00006b) keep who read each message, which 000066 answers per
 * member; 000067 records that a user has opened a group. Position (00006e) and alarm (00006f) reports are stored as
 * group messages of type 8 and 9. Port events (portEvent) go to a group, and area alerts to a ship's users, when a test
 * asks (areaAlert); 000071 reports the alerts read. A shore user's side is driven by send and read.
 */
package shore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Groups {

    private final ShoreServer shore;
    /** "userId|groupId" of each group a user has opened (000067). */
    private final Set<String> opened = ConcurrentHashMap.newKeySet();
    /** The area alerts sent, oldest first. */
    private final List<JsonObject> alerts = new ArrayList<>();

    Groups(ShoreServer shore) {
        this.shore = shore;
        shore.socket.on(5, this::onMessage);
        shore.handlers.put("000066", this::readStatus);
        shore.handlers.put("000067", v -> {
            if (shore.user(v[0]) == null) return ShoreServer.noUser();
            opened.add(v[0] + "|" + v[1]);
            return ShoreServer.ok(null);
        });
        Function<String[], JsonObject> contacts = shore.handlers.get("80030A");
        shore.handlers.put("80030A", v -> {
            JsonObject res = contacts.apply(v);
            if (res.has("r")) for (JsonElement g : res.getAsJsonObject("r").getAsJsonArray("groups")) {
                JsonObject group = g.getAsJsonObject();
                if (opened.contains(v[0] + "|" + group.get("group_id").getAsString())) group.addProperty("is_first", 0);
            }
            return res;
        });
        // from|at1~at2|type|content|msgId|groupId
        shore.handlers.put("000069", v -> {
            if (!member(v[0], v[5])) return ShoreServer.error("14", "Not a member of the group");
            JsonObject m = store(v[0], v[5], Integer.parseInt(v[2]), v[3], v[1].isEmpty() ? List.of() : Arrays.asList(v[1].split("~")));
            deliver(m);
            return ShoreServer.ok(m.get("msg_id"));
        });
        shore.handlers.put("00006b", v -> {
            if (shore.user(v[0]) == null) return ShoreServer.noUser();
            read(v[0], Arrays.asList(v).subList(1, v.length));
            return ShoreServer.ok(null);
        });
        // groupId|timeS|lon|lat|course|speed|remark|mmsi|msgId|userId|msgId|insertMs|status
        shore.handlers.put("00006e", v -> report(v[9], v[0], 8, v[8], v[11],
                String.join("~", v[2], v[3], v[5], v[4], v[6], v[1], v[12])));
        // groupId|timeS|status|lon|lat|remark|mmsi|msgId|userId|msgId|insertMs
        shore.handlers.put("00006f", v -> report(v[8], v[0], 9, v[7], v[10],
                String.join("~", v[2], v[3], v[4], v[5], v[1])));
        // groupId|userId|keptId~deletedId…
        shore.handlers.put("000071", v -> {
            if (shore.user(v[1]) == null) return ShoreServer.noUser();
            List<String> ids = Arrays.asList(v[2].split("~"));
            synchronized (alerts) {
                for (JsonObject a : alerts) if (ids.contains(a.get("msg_id").getAsString())) a.getAsJsonArray("read_by").add(v[1]);
            }
            return ShoreServer.ok(null);
        });
    }

    /** A shore user sends a text to a group, mentioning some members; returns its message id. */
    public String send(String from, String groupId, String text, String... at) {
        JsonObject m = store(from, groupId, 0, text, Arrays.asList(at));
        deliver(m);
        return m.get("msg_id").getAsString();
    }

    /** A member reads group messages: the readers are kept and the senders get receipts. */
    public void read(String reader, List<String> msgIds) {
        for (JsonObject m : shore.list("messages", m -> m.has("group_id") && msgIds.contains(m.get("msg_id").getAsString()))) {
            if (!m.has("read_by")) m.add("read_by", new JsonArray());
            JsonArray readers = m.getAsJsonArray("read_by");
            if (readers.contains(new JsonPrimitive(reader))) continue;
            readers.add(reader);
            JsonObject receipt = new JsonObject();
            receipt.add("msg_id", m.get("msg_id"));
            JsonObject msg = frame(5, 11, shore.chat.next(), reader, m.get("group_id").getAsString());
            msg.addProperty("content", "[" + receipt + "]");
            shore.socket.deliver(m.get("from_id").getAsString(), msg);
        }
    }

    /** A member's voice message, whose bytes Chat keeps: stored, confirmed and handed on like a text. */
    void voice(WebSocket conn, String from, String groupId, String tag, String fileName, int type) {
        if (!member(from, groupId)) return;
        JsonObject m = store(from, groupId, type, "voice/" + fileName + "~" + fileName, List.of());
        JsonObject confirmation = frame(7, 0, m.get("msg_id").getAsString(), null, null);
        confirmation.add("time", m.get("send_time"));
        confirmation.addProperty("tag", tag);
        conn.send(confirmation.toString());
        JsonObject voice = new JsonObject();
        voice.addProperty("file_name", fileName);
        voice.addProperty("url", "voice/" + fileName);
        deliver(m, 3, voice);
    }

    /** The stored messages of a group, oldest first. */
    public List<JsonObject> of(String groupId) {
        return shore.list("messages", m -> m.has("group_id") && groupId.equals(m.get("group_id").getAsString()));
    }

    /** The shore's port event (content type 4 berth, 5 anchor, 6 stop, 7 departure) at this place, to a group; returns its id. */
    public String portEvent(String groupId, int type, String place) {
        JsonObject m = store("0", groupId, type, place, List.of());
        m.addProperty("content", place + "~" + m.get("send_time").getAsLong() / 1000);
        JsonObject item = new JsonObject();
        item.addProperty("port_name", place);
        JsonObject msg = frame(6, type, m.get("msg_id").getAsString(), "0", groupId);
        msg.add("time", m.get("send_time"));
        msg.addProperty("content", "[" + item + "]");
        for (JsonObject g : shore.list("groups", g -> g.get("group_id").getAsString().equals(groupId))) {
            for (JsonElement member : g.getAsJsonArray("members")) shore.socket.deliver(member.getAsString(), msg);
        }
        return m.get("msg_id").getAsString();
    }

    /** Sends an area alert for this area to the users of the ship with this mmsi; returns its id. */
    public String areaAlert(String mmsi, int areaId) {
        JsonObject a = new JsonObject();
        a.addProperty("msg_id", shore.chat.next());
        a.addProperty("content_id", String.valueOf(areaId));
        a.addProperty("send_time", String.valueOf(System.currentTimeMillis()));
        a.addProperty("mmsi", mmsi);
        a.add("read_by", new JsonArray());
        synchronized (alerts) {
            alerts.add(a);
        }
        JsonObject item = new JsonObject();
        for (String key : List.of("content_id", "send_time", "mmsi")) item.add(key, a.get(key));
        for (JsonObject u : shore.list("users", u -> u.has("ship_mmsi") && mmsi.equals(u.get("ship_mmsi").getAsString()))) {
            for (JsonObject g : shore.groupsOf(u.get("id").getAsString())) {
                JsonObject msg = frame(6, 10, a.get("msg_id").getAsString(), null, g.get("group_id").getAsString());
                msg.add("time", a.get("send_time"));
                msg.addProperty("content", "[" + item + "]");
                shore.socket.deliver(u.get("id").getAsString(), msg);
            }
        }
        return a.get("msg_id").getAsString();
    }

    /** Whether the user has opened the group (000067). */
    public boolean hasOpened(String userId, String groupId) {
        return opened.contains(userId + "|" + groupId);
    }

    /** Whether the user has reported this area alert read (000071). */
    public boolean alertReadBy(String id, String userId) {
        synchronized (alerts) {
            return alerts.stream().anyMatch(a -> a.get("msg_id").getAsString().equals(id)
                    && a.getAsJsonArray("read_by").contains(new JsonPrimitive(userId)));
        }
    }

    private void onMessage(WebSocket conn, JsonObject msg) {
        String from = shore.socket.users.get(conn);
        if (from == null) return;
        JsonElement content = JsonParser.parseString(msg.get("content").getAsString());
        int type = msg.get("content_type").getAsInt();
        JsonObject confirmation;
        if (type == 11) {
            List<String> ids = new ArrayList<>();
            content.getAsJsonArray().forEach(r -> ids.add(r.getAsJsonObject().get("msg_id").getAsString()));
            read(from, ids);
            confirmation = frame(7, 0, null, null, null);
        } else if (type == 0 && member(from, msg.get("group_id").getAsString())) {
            List<String> at = new ArrayList<>();
            String to = msg.has("to_id") ? msg.get("to_id").getAsString() : "";
            if (!to.isEmpty()) JsonParser.parseString(to).getAsJsonArray().forEach(u -> at.add(u.getAsJsonObject().get("u_id").getAsString()));
            JsonObject m = store(from, msg.get("group_id").getAsString(), 0, content.getAsJsonObject().get("content").getAsString(), at);
            confirmation = frame(7, 0, m.get("msg_id").getAsString(), null, null);
            confirmation.add("time", m.get("send_time"));
            deliver(m);
        } else {
            return;
        }
        confirmation.add("tag", msg.get("tag"));
        conn.send(confirmation.toString());
    }

    private boolean member(String userId, String groupId) {
        return shore.groupsOf(userId).stream().anyMatch(g -> g.get("group_id").getAsString().equals(groupId));
    }

    private JsonObject report(String userId, String groupId, int type, String msgId, String sendMs, String content) {
        if (!member(userId, groupId)) return ShoreServer.error("14", "Not a member of the group");
        JsonObject m = store(userId, groupId, type, content, List.of());
        m.addProperty("msg_id", msgId);
        m.addProperty("send_time", sendMs);
        return ShoreServer.ok(null);
    }

    private synchronized JsonObject store(String from, String groupId, int type, String content, List<String> at) {
        JsonObject m = new JsonObject();
        m.addProperty("msg_id", shore.chat.next());
        m.addProperty("msg_type", String.valueOf(type));
        m.addProperty("from_id", from);
        m.addProperty("to_id", groupId);
        m.addProperty("group_id", groupId);
        m.addProperty("content", content);
        m.addProperty("send_time", String.valueOf(System.currentTimeMillis()));
        m.addProperty("is_read", "0");
        m.addProperty("is_at", at.isEmpty() ? "0" : "1");
        m.addProperty("is_send_by_sat", "0");
        JsonArray ids = new JsonArray();
        at.forEach(ids::add);
        m.add("at_ids", ids);
        m.add("read_by", new JsonArray());
        shore.add("messages", m);
        return m;
    }

    private void deliver(JsonObject m) {
        JsonObject item = new JsonObject();
        item.add("content", m.get("content"));
        deliver(m, 0, item);
    }

    /** Hands a stored group message to the other members' connections, mentions in to_id as the app writes them. */
    private void deliver(JsonObject m, int contentType, JsonObject item) {
        String groupId = m.get("group_id").getAsString(), from = m.get("from_id").getAsString();
        JsonObject msg = frame(5, contentType, m.get("msg_id").getAsString(), from, groupId);
        JsonArray at = new JsonArray();
        for (JsonElement id : m.getAsJsonArray("at_ids")) {
            JsonObject u = new JsonObject();
            u.add("u_id", id);
            at.add(u);
        }
        msg.addProperty("to_id", at.isEmpty() ? "" : at.toString());
        msg.addProperty("is_at", at.isEmpty() ? 0 : 1);
        msg.add("time", m.get("send_time"));
        msg.addProperty("content", "[" + item + "]");
        for (JsonObject g : shore.list("groups", g -> g.get("group_id").getAsString().equals(groupId))) {
            for (JsonElement member : g.getAsJsonArray("members")) {
                if (!member.getAsString().equals(from)) shore.socket.deliver(member.getAsString(), msg);
            }
        }
    }

    /** v = userId|msgId…: for each member but the sender, whether they have read each message and are mentioned. */
    private JsonObject readStatus(String[] v) {
        if (shore.user(v[0]) == null) return ShoreServer.noUser();
        List<String> ids = Arrays.asList(v).subList(1, v.length);
        JsonArray r = new JsonArray();
        for (JsonObject m : shore.list("messages", m -> m.has("group_id") && ids.contains(m.get("msg_id").getAsString())
                && member(v[0], m.get("group_id").getAsString()))) {
            JsonArray readers = m.has("read_by") ? m.getAsJsonArray("read_by") : new JsonArray();
            JsonArray at = m.has("at_ids") ? m.getAsJsonArray("at_ids") : new JsonArray();
            for (JsonObject g : shore.list("groups", g -> g.get("group_id").getAsString().equals(m.get("group_id").getAsString()))) {
                for (JsonElement member : g.getAsJsonArray("members")) {
                    if (member.getAsString().equals(m.get("from_id").getAsString())) continue;
                    JsonObject s = new JsonObject();
                    s.add("msg_id", m.get("msg_id"));
                    s.add("to_id", member);
                    s.addProperty("is_read", readers.contains(member) ? "1" : "0");
                    s.addProperty("is_iot", "0");
                    s.addProperty("is_at", at.contains(member) ? "1" : "0");
                    r.add(s);
                }
            }
        }
        return ShoreServer.ok(r);
    }

    private static JsonObject frame(int msgType, int contentType, String msgId, String from, String groupId) {
        JsonObject f = new JsonObject();
        f.addProperty("msg_type", msgType);
        f.addProperty("content_type", contentType);
        if (msgId != null) f.addProperty("msg_id", msgId);
        if (from != null) f.addProperty("from_id", from);
        if (groupId != null) f.addProperty("group_id", groupId);
        return f;
    }
}
