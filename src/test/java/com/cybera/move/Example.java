package com.cybera.move;

import com.tns.gen.com.cybera.move.MoveClient_Callback;
import com.tns.gen.com.cybera.move.MoveClient_VideoTrackCallback;
import com.tns.gen.com.cybera.move.MoveListener_vendor___PepperMoveListenerImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import moveserver.MoveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.VideoTrack;

/**
 * Does the host's part that the app's JavaScript does under NativeScript: starts the stand-in Move
 * server, connects and registers two users with the app's listener and callbacks, places a call
 * from one to the other, answers it, mutes and hangs up. Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** Hands each result to the app's JS callback, and lets the example wait for it. */
    static class Step implements MoveClient.Callback {
        /**
         * This forwards to the generated JS callback first, so the app sees each result before the
         * example moves on.
         */
        final MoveClient_Callback js = new MoveClient_Callback();
        final CountDownLatch done = new CountDownLatch(1);

        @Override public void onSuccess() { js.onSuccess(); done.countDown(); }
        /**
         * Failure does not count down done, so a failed step surfaces as the 10-second timeout in
         * await.
         */
        @Override public void onFailure() { js.onFailure(); }
    }

    /** What the example waits for on one client; the app's listener prints every event. */
    static class Progress extends MoveListener {
        final CountDownLatch remoteTrack = new CountDownLatch(1);
        final CountDownLatch muted = new CountDownLatch(1);
        final CountDownLatch hungUp = new CountDownLatch(1);
        /**
         * volatile makes a value written by a listener callback visible to the thread running
         * run().
         */
        volatile String callId;

        @Override public void onCallId(String id, String from) { callId = id; }
        @Override public void onAddRemoteTrack(String id, String cid, VideoTrack track) { remoteTrack.countDown(); }
        @Override public void audioMuted(Boolean mute, String cid, String caller) { muted.countDown(); }
        @Override public void onHangup(String id) { hungUp.countDown(); }
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        // A latch that is not released within 10 seconds fails the example instead of hanging it.
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Timed out");
        }
    }

    static Progress start(MoveClient client, String url, String username) throws InterruptedException {
        Progress progress = new Progress();
        client.setContext(RuntimeEnvironment.getApplication());
        // Listeners and track callbacks are added before connect, so they are in place for connect
        // and register.
        client.addListener(new MoveListener_vendor___PepperMoveListenerImpl());
        client.addListener(progress);
        client.setVideoTrackCallbacks(new MoveClient_VideoTrackCallback(), new MoveClient_VideoTrackCallback());
        Step connected = new Step();
        client.connect(url, connected);
        await(connected.done);
        Step registered = new Step();
        client.register(username, registered);
        await(registered.done);
        System.out.println("### " + username + " registered as " + client.getCid() + ", TN " + client.getTn());
        return progress;
    }

    @Test
    public void run() throws Exception {
        // Routes Robolectric's log output to stdout, alongside the ### lines.
        ShadowLog.stream = System.out;
        MoveServer server = new MoveServer(0);
        server.launch();
        System.out.println("### Move server listening on " + server.url());
        MoveClient alice = new MoveClient();
        MoveClient bob = new MoveClient();
        Progress aliceSees = start(alice, server.url(), "alice");
        Progress bobSees = start(bob, server.url(), "bob");
        // Bob answers every call, as the app's JavaScript would when its user accepts.
        bob.addListener(new MoveListener() {
            @Override public void onPromptForAnswerCall(String id, String from) { bob.acceptCall(id); }
        });

        Step placed = new Step();
        alice.placeCall("bob", "username", placed);
        await(placed.done);
        System.out.println("### alice called bob: call " + aliceSees.callId);
        await(aliceSees.remoteTrack);
        await(bobSees.remoteTrack);
        System.out.println("### bob answered: each side has the other's video");
        alice.mute(true);
        await(bobSees.muted);
        System.out.println("### alice muted, and bob was told");
        alice.hangupCall(aliceSees.callId);
        await(aliceSees.hungUp);
        await(bobSees.hungUp);
        System.out.println("### the call is hung up on both sides");
        server.stop(1000);
    }
}
