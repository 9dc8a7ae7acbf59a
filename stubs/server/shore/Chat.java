/*
 * Stand-in for the shore message server's one-to-one chat, on the message WebSocket (ShoreSocket), written from the
 * app's side of the protocol. It stores each message a user sends under a server id in seed "messages" (where 00006c
 * finds it), confirms it to the sender (msg_type 4 with the sender's tag) and forwards it to the recipient's open
 * connections (msg_type 2, content as a list). Read receipts (content_type 11) mark the messages read and go on to
 * their senders. Voice comes as a binary UpLoadVoiceReport; its bytes are kept by file name. A shore user's side is
 * driven by send and read.
 */
package shore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Chat {

    private final ShoreServer shore;
    private final Map<String, byte[]> voices = new ConcurrentHashMap<>();
    private long lastId;

    Chat(ShoreServer shore) {
        this.shore = shore;
        for (JsonObject m : shore.list("messages", m -> true)) lastId = Math.max(lastId, m.get("msg_id").getAsLong());
        shore.socket.on(2, this::onMessage);
        shore.socket.onBinary(this::onVoice);
    }

    /** A shore user sends a text to userId; returns its message id. */
    public String send(String from, String to, String text) {
        JsonObject m = store(from, to, 0, text);
        deliver(m, text);
        return m.get("msg_id").getAsString();
    }

    /** A user reads messages sent to them: they are marked read and their senders get receipts. */
    public void read(String reader, List<String> msgIds) {
        Map<String, JsonArray> bySender = new HashMap<>();
        for (JsonObject m : shore.list("messages", m -> msgIds.contains(m.get("msg_id").getAsString())
                && reader.equals(m.get("to_id").getAsString()) && !m.has("group_id"))) {
            m.addProperty("is_read", "1");
            JsonObject receipt = new JsonObject();
            receipt.add("msg_id", m.get("msg_id"));
            bySender.computeIfAbsent(m.get("from_id").getAsString(), k -> new JsonArray()).add(receipt);
        }
        bySender.forEach((sender, receipts) -> {
            JsonObject msg = frame(2, 11, next(), reader, sender);
            msg.addProperty("content", receipts.toString());
            shore.socket.deliver(sender, msg);
        });
    }

    /** The stored messages from one user to another, oldest first. */
    public List<JsonObject> between(String from, String to) {
        return shore.list("messages", m -> from.equals(m.get("from_id").getAsString()) && to.equals(m.get("to_id").getAsString()));
    }

    /** The bytes of an uploaded voice file, or null. */
    public byte[] voice(String fileName) {
        return voices.get(fileName);
    }

    private void onMessage(WebSocket conn, JsonObject msg) {
        String from = shore.socket.users.get(conn);
        if (from == null) return;
        JsonElement content = JsonParser.parseString(msg.get("content").getAsString());
        int type = msg.get("content_type").getAsInt();
        if (type == 11) {
            List<String> ids = new ArrayList<>();
            content.getAsJsonArray().forEach(r -> ids.add(r.getAsJsonObject().get("msg_id").getAsString()));
            read(from, ids);
            confirm(conn, msg.get("tag").getAsString(), new JsonObject());
        } else if (type == 0) {
            String text = content.getAsJsonObject().get("content").getAsString();
            JsonObject m = store(from, msg.get("to_id").getAsString(), 0, text);
            confirm(conn, msg.get("tag").getAsString(), m);
            deliver(m, text);
        }
    }

    /** UpLoadVoiceReport: u8 version, then from, to, groupId, tag, fileName, type and the audio, each after a u32 length. */
    private void onVoice(WebSocket conn, ByteBuffer b) {
        b.get();
        String from = text(b), to = text(b), groupId = text(b), tag = text(b), fileName = text(b), type = text(b);
        byte[] audio = new byte[b.getInt()];
        b.get(audio);
        if (!from.equals(shore.socket.users.get(conn))) return;
        voices.put(fileName, audio);
        if (!groupId.isEmpty()) {
            shore.groups.voice(conn, from, groupId, tag, fileName, Integer.parseInt(type));
            return;
        }
        JsonObject m = store(from, to, Integer.parseInt(type), "voice/" + fileName + "~" + fileName);
        confirm(conn, tag, m);
        JsonObject voice = new JsonObject();
        voice.addProperty("file_name", fileName);
        voice.addProperty("url", "voice/" + fileName);
        JsonObject msg = frame(2, 3, m.get("msg_id").getAsString(), from, to);
        msg.add("time", m.get("send_time"));
        msg.addProperty("content", "[" + voice + "]");
        shore.socket.deliver(to, msg);
    }

    private static String text(ByteBuffer b) {
        byte[] s = new byte[b.getInt()];
        b.get(s);
        return new String(s, UTF_8);
    }

    private synchronized JsonObject store(String from, String to, int type, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("msg_id", String.valueOf(next()));
        m.addProperty("msg_type", String.valueOf(type));
        m.addProperty("from_id", from);
        m.addProperty("to_id", to);
        m.addProperty("content", content);
        m.addProperty("send_time", String.valueOf(System.currentTimeMillis()));
        m.addProperty("is_read", "0");
        shore.add("messages", m);
        return m;
    }

    synchronized String next() {
        return String.valueOf(++lastId);
    }

    /** Hands a stored text to the recipient's connections, its content as a one-item list. */
    private void deliver(JsonObject m, String text) {
        JsonObject msg = frame(2, 0, m.get("msg_id").getAsString(), m.get("from_id").getAsString(), m.get("to_id").getAsString());
        msg.add("time", m.get("send_time"));
        JsonArray content = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("content", text);
        content.add(item);
        msg.addProperty("content", content.toString());
        shore.socket.deliver(m.get("to_id").getAsString(), msg);
    }

    /** msg_type 4 with the sender's tag and, for a stored message, its id and time. */
    private static void confirm(WebSocket conn, String tag, JsonObject m) {
        JsonObject c = frame(4, 0, m.has("msg_id") ? m.get("msg_id").getAsString() : null, null, null);
        c.addProperty("tag", tag);
        if (m.has("send_time")) c.add("time", m.get("send_time"));
        conn.send(c.toString());
    }

    private static JsonObject frame(int msgType, int contentType, String msgId, String from, String to) {
        JsonObject f = new JsonObject();
        f.addProperty("msg_type", msgType);
        f.addProperty("content_type", contentType);
        if (msgId != null) f.addProperty("msg_id", msgId);
        if (from != null) f.addProperty("from_id", from);
        if (to != null) f.addProperty("to_id", to);
        return f;
    }
}
