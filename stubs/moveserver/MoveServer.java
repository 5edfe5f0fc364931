/*
 * Stand-in for the Move signalling and camera server, which cannot be had here. It listens on
 * 127.0.0.1, keeps registrations, accounts, calls, cameras, events and streams in memory, computes
 * each answer from the request and that state, and also plays the cameras of an account: their
 * config, events, signal info and SD card. It serves no media.
 */
package moveserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class MoveServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private final Timer flusher = new Timer("MoveServer-flusher", true);
    private int counter;
    private final Map<String, Party> parties = new HashMap<>();
    private final Map<WebSocket, Party> connections = new HashMap<>();
    private final Map<String, String> accountOfUser = new HashMap<>();
    private final Set<String> accounts = new HashSet<>();
    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, String> lastStream = new HashMap<>();

    /** A registration: one client, or one camera. */
    private static class Party {
        String cid, username, accountId, tn;
        boolean camera;
        WebSocket conn;
    }

    private static class Camera {
        JsonObject record;
        JsonObject signal;
        List<String> files = new ArrayList<>();
    }

    private static class Call {
        String id;
        Map<Party, Long> joined = new LinkedHashMap<>();
    }

    public MoveServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    /** Starts the server and returns once it listens. */
    public void launch() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Move server did not start");
        }
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    public synchronized boolean hasAccount(String account) {
        return accounts.contains(account);
    }

    public synchronized Set<String> tokens(String account) {
        return new HashSet<>(tokens.getOrDefault(account, new HashSet<>()));
    }

    /**
     * Java-WebSocket 1.3.9's server can lose the demand to write a frame that is queued while its
     * selector finishes an earlier write, so a timer repeats it for connections that still hold
     * frames.
     */
    @Override
    public void onStart() {
        flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    for (WebSocket conn : getConnections()) {
                        if (conn.hasBufferedData()) {
                            onWriteDemand(conn);
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    // A connection came or went: the next run looks again.
                }
            }
        }, 20, 20);
        started.countDown();
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        flusher.cancel();
        super.stop(timeout);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        connections.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        String model = str(msg, "model");
        String op = str(msg, "operation");
        JsonObject fields = msg.has("fields") ? msg.getAsJsonObject("fields") : new JsonObject();
        Party party = connections.get(conn);
        if (model == null || op == null) {
            return;
        }
        switch (model) {
            case "registration":
                registration(conn, party, op, msg, fields);
                break;
            case "account":
                account(conn, op, fields);
                break;
            case "call":
                if (party != null) {
                    call(party, op, fields);
                }
                break;
            case "message":
                Party to = fields.has("to") ? parties.get(str(fields.getAsJsonObject("to"), "CID")) : null;
                if (party != null && op.equals("send") && to != null) {
                    JsonObject message = new JsonObject();
                    message.addProperty("call_id", str(fields, "call_id"));
                    message.add("from", sender(party, str(fields, "call_id")));
                    message.add("data", fields.get("data"));
                    send(to, notification(str(fields, "class"), "notify", message));
                }
                break;
            case "camera":
                camera(conn, party, op, fields);
                break;
            case "stream":
                if (party != null) {
                    stream(conn, party, op, fields);
                }
                break;
            default:
                break;
        }
    }

    private void registration(WebSocket conn, Party party, String op, JsonObject msg, JsonObject fields) {
        switch (op) {
            case "register":
                register(conn, fields);
                break;
            case "subscribe":
                send(conn, envelope("registration", "subscribe", new JsonObject(), new JsonObject()));
                break;
            case "join":
                Party joined = parties.get(str(msg, "id"));
                if (joined != null) {
                    joined.conn = conn;
                    connections.put(conn, joined);
                }
                break;
            case "delete":
                if (party != null) {
                    parties.remove(party.cid);
                    connections.remove(conn);
                }
                send(conn, envelope("registration", "delete", new JsonObject(), new JsonObject()));
                break;
            default:
                break;
        }
    }

    private void register(WebSocket conn, JsonObject fields) {
        String username = str(fields, "username");
        boolean camera = "camera".equals(str(fields, "device_type"));
        String account = camera ? str(fields, "account") : null;
        String error = null;
        if (username == null || username.isEmpty()) {
            error = "A username is required";
        } else if (camera && !accounts.contains(account)) {
            error = "No such account: " + account;
        }
        if (error != null) {
            JsonObject answer = envelope("registration", "register", new JsonObject(), new JsonObject());
            answer.addProperty("error_message", error);
            send(conn, answer);
            return;
        }
        Party party = new Party();
        party.cid = "CID-" + (++counter);
        party.username = username;
        party.accountId = camera ? account : accountOfUser.computeIfAbsent(username, u -> "account-" + (++counter));
        party.tn = String.format("1555%07d", ++counter);
        party.camera = camera;
        party.conn = conn;
        parties.put(party.cid, party);
        connections.put(conn, party);
        if (fields.has("token")) {
            tokens.computeIfAbsent(party.accountId, a -> new HashSet<>()).add(str(fields, "token"));
        }
        if (camera) {
            addCamera(party, str(fields, "device_id"), fields.get("data"));
        }

        JsonObject result = new JsonObject();
        result.addProperty("id", party.cid);
        result.addProperty("username", username);
        result.addProperty("account_id", party.accountId);
        result.addProperty("screen_id", party.tn);
        JsonArray services = new JsonArray();
        JsonObject voice = new JsonObject();
        voice.addProperty("id", party.tn);
        voice.addProperty("type", "voice");
        voice.add("addresses", array(address(party.tn, "TN")));
        JsonArray subscriptions = new JsonArray();
        for (String name : new String[]{"incoming_call", "data_video", "data_text"}) {
            JsonObject subscription = new JsonObject();
            subscription.addProperty("status", "available");
            subscription.addProperty("name", name);
            subscriptions.add(subscription);
        }
        voice.add("subscriptions", subscriptions);
        services.add(voice);
        for (Camera cam : cameras.values()) {
            if (party.accountId.equals(str(cam.record, "account"))) {
                JsonObject service = new JsonObject();
                service.addProperty("id", str(cam.record, "device_id"));
                service.addProperty("type", "camera");
                service.add("addresses", array(address(str(cam.record, "camera_id"), "camera")));
                services.add(service);
            }
        }
        result.add("services", services);
        send(conn, envelope("registration", "register", new JsonObject(), result));
        if (!accounts.contains(party.accountId)) {
            send(conn, envelope("account", "index", new JsonObject(), new JsonObject()));
        }
    }

    /** A camera joins its account once; the account's clients hear of it either way. */
    private void addCamera(Party party, String deviceId, JsonElement data) {
        JsonObject result = new JsonObject();
        JsonObject answer = envelope("notification", "notify", new JsonObject(), result);
        JsonObject type = new JsonObject();
        type.addProperty("type", "Camera_addService");
        answer.add("notification", type);
        Camera cam = cameras.get(deviceId);
        if (cam != null) {
            answer.addProperty("error_message", "Camera already added to the account");
            JsonObject from = new JsonObject();
            from.addProperty("camera_id", str(cam.record, "camera_id"));
            result.add("from", from);
        } else {
            cam = new Camera();
            cam.record = new JsonObject();
            cam.record.addProperty("id", "device-" + (++counter));
            cam.record.addProperty("camera_id", party.username);
            cam.record.addProperty("type", "camera");
            cam.record.addProperty("device_id", deviceId);
            cam.record.addProperty("account", party.accountId);
            cam.record.addProperty("version", "1.0");
            JsonObject parms = new JsonObject();
            parms.addProperty("name", party.username);
            cam.record.add("parms", parms);
            cam.signal = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
            cameras.put(deviceId, cam);
            result.add("config", cam.record);
        }
        sendToAccount(party.accountId, answer);
    }

    private void account(WebSocket conn, String op, JsonObject fields) {
        String account = op.equals("delete") ? accountOfUser.get(str(fields, "username")) : str(fields, "account");
        if (account == null) {
            return;
        }
        if (op.equals("create")) {
            accounts.add(account);
        } else if (op.equals("delete")) {
            accounts.remove(account);
        }
        JsonObject result = new JsonObject();
        result.addProperty("account", account);
        send(conn, envelope("account", op, new JsonObject(), result));
    }

    private void call(Party party, String op, JsonObject fields) {
        String callId = str(fields, "call_id");
        Call call = callId != null ? calls.get(callId) : null;
        JsonObject answerFields = new JsonObject();
        JsonObject result = new JsonObject();
        switch (op) {
            case "call":
                String room = str(fields, "room");
                if (room != null && calls.containsKey(room)) {
                    JsonObject answer = envelope("call", "call", answerFields, result);
                    answer.addProperty("error_message", "Room already exists");
                    answerFields.addProperty("room", room);
                    answerFields.add("from", sender(calls.get(room).joined.keySet().iterator().next(), room));
                    send(party, answer);
                    return;
                }
                call = new Call();
                call.id = room != null ? room : "call-" + (++counter);
                call.joined.put(party, System.currentTimeMillis());
                calls.put(call.id, call);
                Party callee = room != null ? party : null;
                JsonElement endpoints = fields.get("endpoints");
                String to = null;
                if (endpoints != null) {
                    JsonObject endpoint = endpoints.isJsonArray() ? endpoints.getAsJsonArray().get(0).getAsJsonObject() : endpoints.getAsJsonObject();
                    to = str(endpoint, "to_id");
                    callee = find(to);
                }
                answerFields.addProperty("call_id", call.id);
                answerFields.add("from", callee != null ? sender(callee, null) : named(to));
                result.addProperty("call_id", call.id);
                result.add("ICE_Candidate", iceServers());
                send(party, envelope("call", "call", answerFields, result));
                if (callee == null) {
                    calls.remove(call.id);
                    JsonObject unanswered = new JsonObject();
                    unanswered.addProperty("call_id", call.id);
                    send(party, envelope("call", "unanswered", unanswered, new JsonObject()));
                } else if (callee != party) {
                    call.joined.put(callee, System.currentTimeMillis());
                    send(callee, notification("data_video", "notify", message("call", call.id, party)));
                }
                break;
            case "accept":
                answerFields.addProperty("call_id", callId);
                JsonObject answer = envelope("call", "accept", answerFields, result);
                if (call == null) {
                    answer.addProperty("error_message", "Already hung up");
                } else {
                    result.addProperty("call_id", callId);
                    result.add("ICE_Candidate", iceServers());
                    call.joined.put(party, System.currentTimeMillis());
                    notifyOthers(call, party, message("accept", callId, party));
                }
                send(party, answer);
                break;
            case "monitor":
                answerFields.addProperty("call_id", callId);
                JsonObject monitor = envelope("call", "monitor", answerFields, result);
                if (call == null) {
                    monitor.addProperty("error_message", "No such call: " + callId);
                } else {
                    call.joined.putIfAbsent(party, System.currentTimeMillis());
                    JsonArray cids = new JsonArray();
                    for (Party p : call.joined.keySet()) {
                        cids.add(p.cid);
                    }
                    result.add("CID", cids);
                    result.add("ICE_Candidate", iceServers());
                }
                send(party, monitor);
                break;
            case "notify":
                if (call != null) {
                    JsonObject message = message("notify", callId, party);
                    message.addProperty("name", str(fields, "name"));
                    message.addProperty("value", str(fields, "value"));
                    notifyOthers(call, party, message);
                }
                break;
            case "hangup":
            case "cancel":
            case "decline":
                // A party that leaves a call of more than two ends only its own part of it.
                if (call != null && call.joined.containsKey(party)) {
                    long since = call.joined.remove(party);
                    if (!op.equals("decline") && call.joined.size() > 1) {
                        JsonObject message = message("hangup-peer", callId, party);
                        message.addProperty("count", (int) ((System.currentTimeMillis() - since) / 1000));
                        notifyOthers(call, party, message);
                    } else {
                        calls.remove(callId);
                        notifyOthers(call, party, message(op.equals("decline") ? "decline" : "hangup", callId, party));
                    }
                }
                // The answer names no call: one that did would make the client hang it up again.
                send(party, envelope("call", op, answerFields, result));
                break;
            default:
                break;
        }
    }

    private void camera(WebSocket conn, Party party, String op, JsonObject fields) {
        JsonObject from = fields.has("from") ? fields.getAsJsonObject("from") : new JsonObject();
        String deviceId = fields.has("device_id") ? str(fields, "device_id") : str(from, "device_id");
        Camera cam = deviceId != null ? cameras.get(deviceId) : null;
        String account = cam != null ? str(cam.record, "account") : str(fields, "account");
        JsonObject answerFields = new JsonObject();
        JsonObject result = new JsonObject();
        switch (op) {
            case "getConfig": {
                JsonObject device = new JsonObject();
                device.addProperty("device_id", deviceId);
                answerFields.add("from", device);
                result.add("device", cam != null ? array(cam.record) : new JsonArray());
                send(conn, envelope("camera", op, answerFields, result));
                break;
            }
            case "updateConfig": {
                if (cam == null) {
                    JsonObject answer = envelope("camera", op, answerFields, result);
                    answer.addProperty("error_message", "No such camera: " + deviceId);
                    send(conn, answer);
                    break;
                }
                JsonObject change = fields.has("data") ? fields.getAsJsonObject("data") : new JsonObject();
                for (Map.Entry<String, JsonElement> entry : change.entrySet()) {
                    cam.record.getAsJsonObject("parms").add(entry.getKey(), entry.getValue());
                }
                JsonObject device = new JsonObject();
                device.addProperty("device_id", deviceId);
                result.add("from", device);
                result.add("data", change);
                JsonObject notice = envelope("notification", "notify", answerFields, result);
                JsonObject type = new JsonObject();
                type.addProperty("type", "Camera_updateConfig");
                notice.add("notification", type);
                sendToAccount(account, notice);
                break;
            }
            case "getThumbnailURL":
                answerFields.addProperty("device_id", deviceId);
                for (JsonObject event : events) {
                    if (deviceId != null && deviceId.equals(str(event, "parent")) && "SnapShot".equals(str(event, "type"))) {
                        result.addProperty("snapshot_download_url", mediaUrl(event, ".jpg"));
                    }
                }
                send(conn, envelope("camera", op, answerFields, result));
                break;
            case "createEvent":
                createEvent(cam, account, deviceId, fields);
                break;
            case "retrieveEventHistory":
            case "retrieveEventsByDevice":
            case "retrieveEventById":
                JsonArray found = new JsonArray();
                for (JsonObject event : events) {
                    boolean match = op.equals("retrieveEventHistory") ? Objects.equals(str(fields, "account"), str(event, "account"))
                            : op.equals("retrieveEventsByDevice") ? Objects.equals(deviceId, str(event, "parent"))
                            : Objects.equals(str(fields, "event_id"), str(event, "id"));
                    if (match) {
                        found.add(event);
                    }
                }
                JsonObject data = new JsonObject();
                data.add("events", found);
                result.add("data", data);
                send(conn, envelope("camera", "retrieveEventHistory", answerFields, result));
                break;
            case "registerForNotifications":
                tokens.computeIfAbsent(str(fields, "account"), a -> new HashSet<>()).add(str(fields, "token"));
                break;
            case "unregisterForNotifications":
                tokens.getOrDefault(str(fields, "account"), new HashSet<>()).remove(str(fields, "token"));
                break;
            case "cameraNotif":
                cameraNotif(conn, cam, deviceId, fields);
                break;
            default:
                break;
        }
    }

    private void createEvent(Camera cam, String account, String deviceId, JsonObject fields) {
        String type = str(fields, "type");
        JsonObject event = new JsonObject();
        event.addProperty("id", "event-" + (++counter));
        event.addProperty("type", type);
        JsonObject data = fields.has("data") ? fields.getAsJsonObject("data") : null;
        event.addProperty("description", data != null && data.has("filename") ? str(data, "filename") : type);
        event.addProperty("account", account);
        event.addProperty("parent", deviceId);
        event.addProperty("created", java.time.Instant.now().toString());
        events.add(event);
        JsonObject notice = envelope("notification", "event", new JsonObject(), new JsonObject());
        JsonObject notification = new JsonObject();
        notification.addProperty("type", "Camera_event");
        notification.add("event", event);
        if (type.equals("RecordVideo") || type.equals("SnapShot")) {
            notification.addProperty("snapshot_download_url", mediaUrl(event, ".jpg"));
            if (type.equals("RecordVideo")) {
                notification.addProperty("record_download_url", mediaUrl(event, ".mp4"));
            }
            if (cam != null) {
                cam.files.add(str(event, "id") + (type.equals("RecordVideo") ? ".mp4" : ".jpg"));
            }
        }
        notice.add("notification", notification);
        sendToAccount(account, notice);
    }

    /** The camera answers the requester with its signal info or the state of its SD card. */
    private void cameraNotif(WebSocket conn, Camera cam, String deviceId, JsonObject fields) {
        String kind = str(fields, "class");
        Map<String, String> types = Map.of("signalInfo", "signalInfo", "sdCardInfo", "SdCardInfo", "sdCardFormat", "SdCardFormat", "sdCardDelete", "SdCardDeleteFile");
        if (kind == null || !types.containsKey(kind)) {
            return;
        }
        JsonObject message = new JsonObject();
        JsonObject from = new JsonObject();
        from.addProperty("device_id", deviceId);
        message.add("from", from);
        JsonObject notice = notification(types.get(kind), "notify", message);
        if (cam == null) {
            notice.addProperty("error_message", "No such camera: " + deviceId);
            send(conn, notice);
            return;
        }
        JsonObject info = new JsonObject();
        switch (kind) {
            case "signalInfo":
                info = cam.signal;
                break;
            case "sdCardInfo":
                JsonArray files = new JsonArray();
                cam.files.forEach(files::add);
                info.add("files", files);
                break;
            case "sdCardFormat":
                cam.files.clear();
                info.addProperty("success", "true");
                break;
            default:
                JsonObject data = fields.has("data") ? fields.getAsJsonObject("data") : new JsonObject();
                info.addProperty("success", String.valueOf(cam.files.remove(str(data, "filename"))));
                break;
        }
        JsonObject data = new JsonObject();
        data.add("info", info);
        message.add("data", data);
        send(conn, notice);
    }

    private void stream(WebSocket conn, Party party, String op, JsonObject fields) {
        JsonObject result = new JsonObject();
        JsonObject answer = envelope("stream", op, new JsonObject(), result);
        if (op.equals("setup")) {
            String rtsp = str(fields, "rtsp");
            if (rtsp == null || rtsp.isEmpty()) {
                answer.addProperty("error_message", "An rtsp URL is required");
            } else {
                String streamId = "stream-" + (++counter);
                lastStream.put(party.cid, streamId);
                result.addProperty("move_id", streamId);
            }
        } else if (op.equals("forward")) {
            String streamId = lastStream.get(party.cid);
            if (streamId == null) {
                answer.addProperty("error_message", "No stream is set up");
            } else {
                Call call = new Call();
                call.id = "call-" + (++counter);
                call.joined.put(party, System.currentTimeMillis());
                calls.put(call.id, call);
                result.addProperty("call_id", call.id);
                result.addProperty("moveId", streamId);
            }
        } else {
            return;
        }
        send(conn, answer);
    }

    private Party find(String to) {
        for (Party p : parties.values()) {
            if (to != null && (to.equals(p.username) || to.equals(p.tn) || to.equals(p.cid))) {
                return p;
            }
        }
        return null;
    }

    private void notifyOthers(Call call, Party party, JsonObject message) {
        for (Party p : call.joined.keySet()) {
            if (p != party) {
                send(p, notification("data_video", "notify", message));
            }
        }
    }

    private void sendToAccount(String account, JsonObject message) {
        for (Party p : parties.values()) {
            if (account != null && account.equals(p.accountId) && !p.camera) {
                send(p, message);
            }
        }
    }

    private static void send(Party party, JsonObject message) {
        if (party.conn != null) {
            send(party.conn, message);
        }
    }

    private static void send(WebSocket conn, JsonObject message) {
        if (conn.isOpen()) {
            conn.send(message.toString());
        }
    }

    private static JsonObject envelope(String model, String op, JsonObject fields, JsonObject result) {
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", model);
        msg.addProperty("operation", op);
        msg.add("fields", fields);
        msg.add("result", result);
        return msg;
    }

    private static JsonObject notification(String type, String op, JsonObject message) {
        JsonObject msg = envelope("notification", op, new JsonObject(), new JsonObject());
        JsonObject notification = new JsonObject();
        notification.addProperty("type", type);
        notification.add("message", message);
        msg.add("notification", notification);
        return msg;
    }

    private static JsonObject message(String operation, String callId, Party from) {
        JsonObject message = new JsonObject();
        message.addProperty("operation", operation);
        message.addProperty("call_id", callId);
        message.add("from", sender(from, callId));
        return message;
    }

    private static JsonObject sender(Party party, String callId) {
        JsonObject sender = new JsonObject();
        sender.addProperty("CID", party.cid);
        sender.addProperty("name", party.username);
        sender.addProperty("contact_id", party.tn);
        sender.addProperty("call_id", callId);
        return sender;
    }

    private static JsonObject named(String name) {
        JsonObject sender = new JsonObject();
        sender.addProperty("name", name);
        return sender;
    }

    private JsonArray iceServers() {
        JsonObject server = new JsonObject();
        server.addProperty("address", "stun:127.0.0.1:" + getPort());
        server.addProperty("username", "");
        server.addProperty("password", "");
        return array(server);
    }

    private String mediaUrl(JsonObject event, String ending) {
        return "http://127.0.0.1:" + getPort() + "/media/" + str(event, "id") + ending;
    }

    private static JsonObject address(String address, String type) {
        JsonObject a = new JsonObject();
        a.addProperty("address", address);
        a.addProperty("addressType", type);
        return a;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
