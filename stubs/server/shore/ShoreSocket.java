/*
 * Stand-in for the shore message push server's WebSocket (ws://<host>:9999/pubservice), written from the app's side of
 * the protocol: one JSON BaseMsg per text frame (keys msg_type, from_id, …). It learns which user a connection
 * belongs to from the heartbeat (msg_type 1), tags each frame it hands to the app and records the app's
 * acknowledgements (msg_type 4), and hands every other frame to the handler registered for its msg_type, and binary
 * frames to the binary handler.
 */
package shore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public class ShoreSocket extends WebSocketServer {

    /** The user each open connection belongs to, from its heartbeat. */
    final Map<WebSocket, String> users = new ConcurrentHashMap<>();
    private final Map<Integer, BiConsumer<WebSocket, JsonObject>> handlers = new ConcurrentHashMap<>();
    /** The tag of each frame handed to the app, and the tag the app acknowledged, by msg_id. */
    private final Map<String, String> tags = new ConcurrentHashMap<>(), acks = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private BiConsumer<WebSocket, ByteBuffer> binary;

    public ShoreSocket(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    /** Starts listening and returns once the port is bound. */
    public ShoreSocket open() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        return this;
    }

    public void on(int msgType, BiConsumer<WebSocket, JsonObject> handler) {
        handlers.put(msgType, handler);
    }

    public void onBinary(BiConsumer<WebSocket, ByteBuffer> handler) {
        binary = handler;
    }

    /** Sends the message to every open connection of this user; false when there is none. */
    public boolean deliver(String userId, JsonObject msg) {
        if (msg.has("msg_id") && !msg.has("tag")) {
            msg.addProperty("tag", UUID.randomUUID().toString());
            tags.put(msg.get("msg_id").getAsString(), msg.get("tag").getAsString());
        }
        boolean sent = false;
        for (Map.Entry<WebSocket, String> e : users.entrySet()) {
            if (e.getValue().equals(userId) && e.getKey().isOpen()) {
                e.getKey().send(msg.toString());
                sent = true;
            }
        }
        return sent;
    }

    /** Whether the app acknowledged this message with the tag it was handed. */
    public boolean acknowledged(String msgId) {
        return tags.containsKey(msgId) && tags.get(msgId).equals(acks.get(msgId));
    }

    /** Whether a connection of this user has sent its heartbeat. */
    public boolean isOnline(String userId) {
        return users.containsValue(userId);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        users.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        int type = msg.has("msg_type") ? msg.get("msg_type").getAsInt() : 0;
        if (type == 1) {
            users.put(conn, msg.get("from_id").getAsString());
        } else if (type == 4 && msg.has("msg_id") && msg.has("tag")) {
            acks.put(msg.get("msg_id").getAsString(), msg.get("tag").getAsString());
        } else if (handlers.containsKey(type)) {
            handlers.get(type).accept(conn, msg);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        if (binary != null) binary.accept(conn, message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
