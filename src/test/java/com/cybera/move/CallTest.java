/*
 * Exercises MoveClient's calling features end to end against the server that each test starts:
 * placing, answering, declining, cancelling and hanging up calls, rooms with a monitoring
 * forwarder, mute and freeze notices, an audio-only answer, capture settings, and messages from a
 * screen device. Each test gets registered clients from connect, drives calls on one of them, and
 * checks the other side through the events its TestClient listener recorded. Those events are read
 * with await(name, nth), whose array holds the event name and then the listener's arguments in
 * order. sync waits until the server has handled what a client sent, so counts taken after it are
 * settled. What the WebRTC engine did is checked through log lines tagged with its class names.
 */
package com.cybera.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.junit.Test;
import org.webrtc.VideoTrack;

public class CallTest extends MoveTestSupport {
    @Test
    public void placesACall() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        Done placed = new Done();
        // The Done only waits for onSuccess of placing the call; the call's events arrive
        // separately on the listener.
        alice.client.placeCall("bob", "username", placed);
        placed.await();
        // Index 2 of onCallId is its second argument, so the caller learns the callee's cid
        // together with the call id.
        assertEquals(bob.client.getCid(), alice.await("onCallId")[2]);
    }

    @Test
    public void callToAnUnknownPartyEndsUnanswered() throws Exception {
        TestClient alice = connect("alice");
        // A call to a name nobody registered still gets a call id, and that same id comes back in
        // onHangup, so the caller sees the call end unanswered.
        alice.client.placeCall("nobody", "username");
        String callId = (String) alice.await("onCallId")[1];
        assertEquals(callId, alice.await("onHangup")[1]);
    }

    @Test
    public void receivesACall() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        // Here the callee is addressed by its TN, and the second argument says so; other tests
        // pass a username with "username".
        alice.client.placeCall(bob.client.getTn(), "TN");
        String callId = (String) alice.await("onCallId")[1];
        // The callee is prompted with the caller's call id, and the callee's own onCallId carries
        // the caller's cid as its second argument.
        assertEquals(callId, bob.await("onPromptForAnswerCall")[1]);
        assertEquals(alice.client.getCid(), bob.await("onCallId")[2]);
    }

    @Test
    public void answeredCallExchangesMediaBothWays() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        // Two counts: one for bob's local track callback and one for the remote track callback; no
        // second callback object is given.
        CountDownLatch tracks = new CountDownLatch(2);
        bob.client.setVideoTrackCallbacks(new MoveClient.VideoTrackCallback() {
            @Override public void onLocalTrack(VideoTrack track) { tracks.countDown(); }
            @Override public void onRemoteTrack(String callId, String cid, VideoTrack track) { tracks.countDown(); }
        }, null);
        Done answered = new Done();
        // acceptCall takes no callback here, so the Done is set on answerCallCallback before
        // accepting to learn that the answer succeeded.
        bob.client.answerCallCallback = answered;
        alice.client.placeCall("bob", "username");
        String callId = (String) bob.await("onPromptForAnswerCall")[1];
        bob.client.acceptCall(callId);
        answered.await();
        // Each side's onAddRemoteTrack carries the other party's cid at index 2.
        Object[] remote = alice.await("onAddRemoteTrack");
        assertEquals(bob.client.getCid(), remote[2]);
        assertEquals(alice.client.getCid(), bob.await("onAddRemoteTrack")[2]);
        alice.await("onAddLocalTrack");
        bob.await("onVideo");
        // This holds only if both of bob's video track callbacks fired within TIMEOUT seconds.
        assertTrue(tracks.await(TIMEOUT, TimeUnit.SECONDS));
        assertTrue(alice.client.inCall());
        assertTrue(bob.client.inCall());
    }

    @Test
    public void declinedAndCancelledCallsEndForTheOtherParty() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        alice.client.placeCall("bob", "username");
        Done declined = new Done();
        // The id from bob's prompt is what declineCall is given; alice then sees the call end
        // through onHangup.
        bob.client.declineCall((String) bob.await("onPromptForAnswerCall")[1], declined);
        declined.await();
        alice.await("onHangup");

        bob.client.placeCall("alice", "username");
        // nth is 2 because bob already got an onCallId as the callee of the declined call; the
        // second one is for his own call.
        String callId = (String) bob.await("onCallId", 2)[1];
        alice.await("onPromptForAnswerCall");
        Done cancelled = new Done();
        bob.client.cancelCall(callId, cancelled);
        cancelled.await();
        // alice's first onHangup came from the declined call, so the cancelled call's id is
        // checked on her second one.
        assertEquals(callId, alice.await("onHangup", 2)[1]);
    }

    @Test
    public void hangupEndsTheCallOnBothSides() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        String callId = call(alice, bob);
        Done hungUp = new Done();
        // hangupCallback is set before hangupCall so the Done catches its success.
        alice.client.hangupCallback = hungUp;
        alice.client.hangupCall(callId);
        hungUp.await();
        assertEquals(callId, alice.await("onHangup")[1]);
        assertEquals(callId, bob.await("onHangup")[1]);
        // Each side's onRemoveRemoteTrack names the other party's cid.
        assertEquals(alice.client.getCid(), bob.await("onRemoveRemoteTrack")[2]);
        assertEquals(bob.client.getCid(), alice.await("onRemoveRemoteTrack")[2]);
        // Syncing both first means any second onHangup would already be recorded before the counts
        // of one are checked.
        sync(alice);
        sync(bob);
        assertEquals(1, alice.count("onHangup"));
        assertEquals(1, bob.count("onHangup"));
        // The engine's log must show the peer connection closed and its factory disposed after the
        // hangup.
        assertTrue(logged("PeerConnection", "Closed"));
        assertTrue(logged("PeerConnectionFactory", "Disposed"));
    }

    @Test
    public void acceptOfACallThatIsGoneOnlyFails() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        alice.client.placeCall("bob", "username");
        String callId = (String) bob.await("onPromptForAnswerCall")[1];
        // The caller cancels with no callback, and the callee waits for the hangup before trying
        // to accept.
        alice.client.cancelCall(callId, null);
        bob.await("onHangup");
        Done answered = new Done();
        bob.client.answerCallCallback = answered;
        bob.client.acceptCall(callId);
        // Accepting a call that has ended must reach onFailure within TIMEOUT.
        assertTrue(answered.failure.await(TIMEOUT, TimeUnit.SECONDS));
        sync(bob);
        // After sync, the success latch still has its count of 1, so onSuccess was never called as
        // well.
        assertEquals(1, answered.success.getCount());
    }

    @Test
    public void roomIsMadeThenMonitoredAndForwarded() throws Exception {
        TestClient owner = connect("owner");
        TestClient viewer = connect("viewer");
        TestClient forwarder = connect("forwarder");
        // The owner passes true and the viewer passes false; the owner's onCallId carries the room
        // name as the call id.
        owner.client.joinRoom("room-1", true);
        assertEquals("room-1", owner.await("onCallId")[1]);
        viewer.client.joinRoom("room-1", false);
        // Owner and viewer each receive a remote track carrying the other's cid.
        assertEquals(owner.client.getCid(), viewer.await("onAddRemoteTrack")[2]);
        assertEquals(viewer.client.getCid(), owner.await("onAddRemoteTrack")[2]);

        forwarder.client.monitorCallForward("room-1", "forward-1");
        // The forwarder waits for its second remote track, one for each of the two parties in the
        // room.
        forwarder.await("onAddRemoteTrack", 2);
        // The forwarder sends no media, so neither party gets a track of it.
        assertEquals(1, owner.count("onAddRemoteTrack"));

        // Settles what the viewer sent earlier before it hangs up.
        sync(viewer);
        viewer.client.hangupCall("room-1");
        // onHangupPeer's first argument is the cid of the party that left, and both the owner and
        // the forwarder get it.
        Object[] peerLeft = owner.await("onHangupPeer");
        assertEquals(viewer.client.getCid(), peerLeft[1]);
        assertEquals(viewer.client.getCid(), forwarder.await("onHangupPeer")[1]);
    }

    @Test
    public void muteFreezeAndNotifyReachTheOtherParty() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        String callId = call(alice, bob);
        // Muting the remote side shows in the engine's log as the remote track being disabled.
        bob.client.muteRemote(callId, true);
        assertTrue(logged("MediaStreamTrack", "Track remote-stream1a0 disabled"));
        alice.client.mute(true);
        // audioMuted carries the mute flag at index 1 and the cid of the party that muted at index
        // 2.
        Object[] muted = bob.await("audioMuted");
        assertEquals(true, muted[1]);
        assertEquals(alice.client.getCid(), muted[2]);
        alice.client.freeze(true);
        assertEquals(true, bob.await("videoFrozen")[1]);
        // A call notify of "AudioEnabled" with "NO" reaches bob as a second audioMuted event,
        // whose flag is false.
        alice.client.sendCallNotify(callId, "AudioEnabled", "NO");
        assertEquals(false, bob.await("audioMuted", 2)[1]);
    }

    @Test
    public void audioOnlyPartyIsHeardAndCanBeMuted() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        // sendVideo is cleared before bob accepts, so bob answers without sending video.
        bob.client.sendVideo = false;
        alice.client.placeCall("bob", "username");
        String callId = (String) bob.await("onPromptForAnswerCall")[1];
        bob.client.acceptCall(callId);
        // Alice still gets onVideo, and after sync she has no onAddRemoteTrack, yet muteRemote
        // still disables the remote track in the log.
        alice.await("onVideo");
        sync(alice);
        alice.client.muteRemote(callId, true);
        assertTrue(logged("MediaStreamTrack", "Track remote-stream1a0 disabled"));
        assertEquals(0, alice.count("onAddRemoteTrack"));
    }

    @Test
    public void captureFollowsQualityAndCamera() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        // With high quality, a requested 1280x720 at 60 fps, and the back camera, the log shows
        // camera 0 capturing 960x540 at 30 fps.
        alice.client.setQuality(MoveClient.Quality.QualityHigh);
        alice.client.setVideoResolution(1280, 720, 60);
        alice.client.setFrontFacing(false);
        call(alice, bob);
        assertTrue(logged("VideoCapturer", "Camera 0, Facing back capturing 960x540 at 30 fps"));
        // switchCamera(true) moves capture to camera 1, facing front, with the same size and rate,
        // and isFrontFacing follows it.
        alice.client.switchCamera(true);
        assertTrue(alice.client.isFrontFacing());
        assertTrue(logged("VideoCapturer", "Camera 1, Facing front capturing 960x540 at 30 fps"));
    }

    @Test
    public void screenMessagesReachTheListener() throws Exception {
        TestClient alice = connect("alice");
        // The screen is a raw WebSocket registered with device_type "screen" rather than a
        // MoveClient.
        WebSocketClient screen = plainClient("{\"username\":\"screen\",\"device_type\":\"screen\"}");
        // Once from a screen in no call, then once in a call.
        for (String callId : new String[]{"", "\"call_id\":\"screen-1\","}) {
            for (String payload : new String[]{"screen_ready", "hello"}) {
                // Each message is a data_video message to alice's CID with video "text"; the first
                // outer pass omits call_id, and the second adds "screen-1".
                screen.send("{\"model\":\"message\",\"operation\":\"send\",\"fields\":{\"class\":\"data_video\"," + callId
                        + "\"to\":{\"CID\":\"" + alice.client.getCid() + "\"},\"data\":{\"video\":\"text\",\"payload\":\"" + payload + "\"}}}");
            }
        }
        // Two screen_ready payloads were sent, and two onReady events are awaited.
        alice.await("onReady", 2);
        // Each "hello" arrives as onMoveMessage, whose index 3 is its operation argument, once
        // without a call and once within one.
        assertEquals("hello", alice.await("onMoveMessage")[3]);
        assertEquals("hello", alice.await("onMoveMessage", 2)[3]);
    }
}
