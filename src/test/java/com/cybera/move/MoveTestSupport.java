/*
 * Base class for the Move tests. Before each test it launches a MoveServer whose overrides count
 * opened sockets, queue each text message after the server has handled it, and release a permit
 * for each closed socket; after each test it stops that server. connect makes a TestClient, which
 * owns a MoveClient and also listens to it, recording each callback as an array of the event name
 * followed by its arguments. Tests wait on these records with await, and sync, call, camera and
 * plainClient build on them to settle ordering, set up answered calls and add raw WebSocket
 * devices.
 */
package com.cybera.move;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import moveserver.MoveServer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.VideoTrack;

import java.net.URI;
import java.util.Map;

/** Starts the stand-in Move server for each test, and connects clients to it as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class MoveTestSupport {
    /**
     * Seconds allowed for each wait, here and in the tests.
     */
    static final long TIMEOUT = 10;
    /**
     * Gets one permit per socket the server saw close, so a test can wait for a close with
     * tryAcquire.
     */
    final Semaphore closedSockets = new Semaphore(0);
    /**
     * Counts the connections the server opened during the test.
     */
    final AtomicInteger openedSockets = new AtomicInteger();
    /**
     * Texts the server received, in arrival order; a polled text has already been acted on by the
     * server.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    MoveServer server;

    @Before
    public void startServer() throws Exception {
        // The server's url is read from the server rather than fixed, and tests connect to that.
        server = new MoveServer(0) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                openedSockets.incrementAndGet();
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                // The server handles the message before it is queued, so a test that polls it sees
                // the server's state already changed.
                super.onMessage(conn, text);
                received.add(text);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                super.onClose(conn, code, reason, remote);
                // The permit is released only after the server has handled the close.
                closedSockets.release();
            }
        };
        server.launch();
    }

    @After
    public void stopServer() throws Exception {
        // Waits up to 1000 ms for the server to stop, so each test starts on a fresh server.
        server.stop(1000);
    }

    /** A MoveClient, connected and registered, whose listener records every event. */
    TestClient connect(String username) throws Exception {
        TestClient party = new TestClient();
        // The context and the listener are set before connecting, so no event from the connection
        // or registration is missed.
        party.client.setContext(RuntimeEnvironment.getApplication());
        party.client.addListener(party);
        Done connected = new Done();
        party.client.connect(server.url(), connected);
        // Connecting must succeed before registering, and registering must succeed before the
        // client is handed to the test.
        connected.await();
        Done registered = new Done();
        party.client.register(username, registered);
        registered.await();
        return party;
    }

    /** A call placed from one registered client to the other and answered; returns its id. */
    String call(TestClient caller, TestClient callee) throws Exception {
        // The callee is called by its registered username.
        caller.client.placeCall(callee.client.getCurrentRegistration().getUsername(), "username");
        String callId = (String) callee.await("onPromptForAnswerCall")[1];
        callee.client.acceptCall(callId);
        // Both sides wait for their remote track and then sync, so the call is fully set up when
        // the id is returned.
        caller.await("onAddRemoteTrack");
        callee.await("onAddRemoteTrack");
        sync(caller);
        sync(callee);
        return callId;
    }

    /** Whether a stand-in logged this text under the tag: what the WebRTC engine did. */
    static boolean logged(String tag, String text) {
        // Robolectric keeps the log lines, and any line under the tag whose message contains the
        // text counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Returns once the server has handled all that the client sent before. */
    static void sync(TestClient party) throws InterruptedException {
        // The server answers getCameraURL with cameraThumbnailURLReceived even for the id "sync";
        // earlier answers already exist, so it waits for one more. With one answer recorded, for
        // example, it waits for the second.
        int answers = party.count("cameraThumbnailURLReceived");
        party.client.getCameraURL("sync");
        party.await("cameraThumbnailURLReceived", answers + 1);
    }

    /** A camera: a plain WebSocket client that registers with device_type "camera". */
    WebSocketClient camera(String name, String deviceId, String account) throws Exception {
        // The JSON is built by concatenation; the "data" field gives the camera the rssi that
        // signalInfo answers with.
        return plainClient("{\"username\":\"" + name + "\",\"device_type\":\"camera\",\"device_id\":\""
                + deviceId + "\",\"account\":\"" + account + "\",\"data\":{\"rssi\":\"-40\"}}");
    }

    /** A plain WebSocket client that registers with these fields. */
    WebSocketClient plainClient(String registerFields) throws Exception {
        CountDownLatch open = new CountDownLatch(1);
        // Incoming messages are ignored; only the open is waited for.
        WebSocketClient client = new WebSocketClient(new URI(server.url())) {
            @Override public void onOpen(ServerHandshake handshake) { open.countDown(); }
            @Override public void onMessage(String message) {}
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        client.connect();
        // The register message is sent once the socket opens, or once TIMEOUT passes.
        open.await(TIMEOUT, TimeUnit.SECONDS);
        client.send("{\"model\":\"registration\",\"operation\":\"register\",\"fields\":" + registerFields + "}");
        return client;
    }

    /**
     * Callback with separate latches for success and failure, so a test can check either one.
     */
    static class Done implements MoveClient.Callback {
        final CountDownLatch success = new CountDownLatch(1);
        final CountDownLatch failure = new CountDownLatch(1);

        @Override public void onSuccess() { success.countDown(); }
        @Override public void onFailure() { failure.countDown(); }

        /**
         * Fails the test when onSuccess does not come within TIMEOUT; failure is not checked here.
         */
        void await() throws InterruptedException {
            if (!success.await(TIMEOUT, TimeUnit.SECONDS)) {
                fail("No onSuccess");
            }
        }
    }

    /**
     * Listener that records each event; its events list is guarded by the object's monitor, which
     * record, count and await all hold.
     */
    static class TestClient extends MoveListener {
        final MoveClient client = new MoveClient();
        private final List<Object[]> events = new ArrayList<>();

        synchronized void record(Object... event) {
            events.add(event);
            // Wakes any await blocked in wait so it can scan the new event.
            notifyAll();
        }

        /**
         * Number of recorded events with this name so far.
         */
        synchronized int count(String name) {
            int n = 0;
            for (Object[] event : events) {
                n += event[0].equals(name) ? 1 : 0;
            }
            return n;
        }

        Object[] await(String name) throws InterruptedException {
            return await(name, 1);
        }

        /** Waits for the nth event of that name and returns it: the name, then its arguments. */
        synchronized Object[] await(String name, int nth) throws InterruptedException {
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT);
            while (true) {
                int seen = 0;
                for (Object[] event : events) {
                    if (event[0].equals(name) && ++seen == nth) {
                        return event;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    fail("No " + name + " among " + Arrays.deepToString(events.toArray()));
                }
                // wait releases the monitor so record can add events, and the loop scans again
                // after each wakeup until the deadline.
                wait(left);
            }
        }

        /**
         * Each override records its name and then its arguments in parameter order, so index 1 is
         * the first parameter.
         */
        @Override public void onMoveMessage(String json, String model, String operation) { record("onMoveMessage", json, model, operation); }
        @Override public void retrieveEventHistory(Map data) { record("retrieveEventHistory", data); }
        @Override public void PlaySirenEvent(String cameraId) { record("PlaySirenEvent", cameraId); }
        @Override public void StopPlaySirenEvent(String cameraId) { record("StopPlaySirenEvent", cameraId); }
        @Override public void RecordVideoEvent(String cameraId, String id, String key) { record("RecordVideoEvent", cameraId, id, key); }
        @Override public void StopRecordVideoEvent(String id) { record("StopRecordVideoEvent", id); }
        @Override public void SnapShotEvent(String id, String key) { record("SnapShotEvent", id, key); }
        @Override public void cameraThumbnailURLReceived(String key, String value) { record("cameraThumbnailURLReceived", key, value); }
        @Override public void onReady() { record("onReady"); }
        @Override public void onCallId(String id, String from) { record("onCallId", id, from); }
        @Override public void onHangup(String from) { record("onHangup", from); }
        @Override public void onHangupPeer(String from, int duration) { record("onHangupPeer", from, duration); }
        @Override public void onPromptForAnswerCall(String name, String cid) { record("onPromptForAnswerCall", name, cid); }
        @Override public void onVideo() { record("onVideo"); }
        @Override public void onAddLocalTrack(VideoTrack track) { record("onAddLocalTrack", track); }
        @Override public void onAddRemoteTrack(String name, String cid, VideoTrack track) { record("onAddRemoteTrack", name, cid, track); }
        @Override public void onRemoveRemoteTrack(String name, String cid, VideoTrack track) { record("onRemoveRemoteTrack", name, cid, track); }
        @Override public void onSetupResponse(String status) { record("onSetupResponse", status); }
        @Override public void onSignalInfo(Map<String, Object> info, String id) { record("onSignalInfo", info, id); }
        @Override public void onSdCardInfo(Map<String, Object> info, String id) { record("onSdCardInfo", info, id); }
        @Override public void onSdCardFormat(String status, String id) { record("onSdCardFormat", status, id); }
        @Override public void onSdCardDeleteFile(String msg, String id) { record("onSdCardDeleteFile", msg, id); }
        @Override public void onForwardResponse(String cameraId, String response) { record("onForwardResponse", cameraId, response); }
        @Override public void addDevice(MoveDevice device, String id) { record("addDevice", device, id); }
        @Override public void addDeviceFail(String id, String error) { record("addDeviceFail", id, error); }
        @Override public void audioMuted(Boolean mute, String id, String caller) { record("audioMuted", mute, id, caller); }
        @Override public void videoFrozen(Boolean freeze, String id, String caller) { record("videoFrozen", freeze, id, caller); }
        @Override public void onConfigReceived(MoveDevice info, String id) { record("onConfigReceived", info, id); }
        @Override public void onConfigChange(Map<String, Object> info, String id) { record("onConfigChange", info, id); }
    }
}
