/*
 * Tests how MoveClient connects and registers: connecting and closing, registering with or without
 * a push token, rejoining after the server drops the socket, unregistering, deleting the account,
 * keeping and dropping push tokens, and adding and removing listeners. Checks read both the
 * client's state and the server's: its tokens and accounts, plus the queue of received messages
 * and the socket counters that MoveTestSupport keeps.
 */
package com.cybera.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RegistrationTest extends MoveTestSupport {
    @Test
    public void connectsToTheServer() throws Exception {
        // A bare client with no context or listener is enough to connect.
        MoveClient client = new MoveClient();
        Done connected = new Done();
        client.connect(server.url(), connected);
        connected.await();
        assertTrue(client.isConnected());
        assertEquals(server.url(), client.getServerURL());
        client.close();
        // Closing the client must make the server see the socket close within TIMEOUT.
        assertTrue(closedSockets.tryAcquire(TIMEOUT, TimeUnit.SECONDS));
    }

    @Test
    public void registersAndFindsTheAccountsCameras() throws Exception {
        TestClient alice = connect("alice");
        MoveRegistration registration = alice.client.getCurrentRegistration();
        assertTrue(alice.client.isRegistered());
        assertNotNull(alice.client.getCid());
        // getTn on the client and getTN on the registration give the same value.
        assertEquals(alice.client.getTn(), registration.getTN());
        camera("Porch", "dev-1", registration.getAccountId());
        alice.await("addDevice");

        // A second registration as alice shares the account, and its registration already lists
        // the camera.
        TestClient again = connect("alice");
        registration = again.client.getCurrentRegistration();
        assertEquals(alice.client.getCurrentRegistration().getAccountId(), registration.getAccountId());
        assertEquals("Porch", registration.getCamerabyID("dev-1").getCameraAddress());
        // Looking up by the lowercase "porch" finds the same object as looking up by id, though
        // the camera registered as "Porch".
        assertSame(registration.getCamerabyID("dev-1"), registration.getCamerabyName("porch"));
    }

    @Test
    public void registerWithATokenHandsTheTokenToTheServer() throws Exception {
        MoveClient client = new MoveClient();
        // A listener that ignores every event is added before connecting.
        client.addListener(new MoveListener());
        Done connected = new Done();
        client.connect(server.url(), connected);
        connected.await();
        Done registered = new Done();
        client.register("carol", "token-1", "google", registered);
        registered.await();
        // The token given at registration is stored by the server under the account.
        assertTrue(server.tokens(client.getCurrentRegistration().getAccountId()).contains("token-1"));
    }

    @Test
    public void twoSendsOnADroppedSocketRejoinOnceAndSendBoth() throws Exception {
        TestClient alice = connect("alice");
        String account = alice.client.getCurrentRegistration().getAccountId();
        // sync and then clear, so the queue holds only what is sent after the drop.
        sync(alice);
        received.clear();
        // The server closes the one connection the test has.
        server.getConnections().iterator().next().close();
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT);
        // Waits, up to TIMEOUT, for the client to notice the drop.
        while (alice.client.isConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Both sends happen while disconnected; the server gets one join and then both tokens in
        // order, and only one new socket is opened, making two in all.
        alice.client.setToken("token-a");
        alice.client.setToken("token-b");
        assertTrue(received.poll(TIMEOUT, TimeUnit.SECONDS).contains("\"join\""));
        assertTrue(received.poll(TIMEOUT, TimeUnit.SECONDS).contains("token-a"));
        assertTrue(received.poll(TIMEOUT, TimeUnit.SECONDS).contains("token-b"));
        assertEquals(2, openedSockets.get());
        assertEquals(new HashSet<>(Arrays.asList("token-a", "token-b")), server.tokens(account));
        // The rejoined registration gets the account's pushes again.
        camera("Porch", "dev-1", account);
        alice.await("addDevice");
    }

    @Test
    public void unregisterForgetsTheRegistration() throws Exception {
        TestClient alice = connect("alice");
        // sync after unRegister lets the server handle it before the client's state is checked.
        alice.client.unRegister();
        sync(alice);
        assertNull(alice.client.getCid());
        assertFalse(alice.client.isRegistered());
    }

    @Test
    public void accountIsCreatedOnTheServersRequestAndDeleted() throws Exception {
        TestClient alice = connect("alice");
        sync(alice);
        String account = alice.client.getCurrentRegistration().getAccountId();
        // The server holds the account once alice's registration has been handled.
        assertTrue(server.hasAccount(account));
        alice.client.deleteAccount();
        sync(alice);
        assertFalse(server.hasAccount(account));
    }

    @Test
    public void pushTokenIsKeptAndDropped() throws Exception {
        TestClient alice = connect("alice");
        String account = alice.client.getCurrentRegistration().getAccountId();
        alice.client.setToken("token-2");
        sync(alice);
        assertTrue(server.tokens(account).contains("token-2"));
        // After sync, deleting the token has removed it from the server's set for the account.
        alice.client.deleteToken("token-2");
        sync(alice);
        assertFalse(server.tokens(account).contains("token-2"));
    }

    @Test
    public void eachListenerGetsEachEventOnceUntilRemoved() throws Exception {
        TestClient alice = connect("alice");
        TestClient other = new TestClient();
        alice.client.addListener(other);
        // connect already added alice as a listener, and adding it again still gives one event per
        // answer, as the count of 1 shows.
        alice.client.addListener(alice);
        alice.client.getCameraURL("dev-1");
        other.await("cameraThumbnailURLReceived");
        assertEquals(1, alice.count("cameraThumbnailURLReceived"));
        // After removal alice records nothing more, while the other listener gets the second
        // answer.
        alice.client.removeListener(alice);
        alice.client.getCameraURL("dev-1");
        other.await("cameraThumbnailURLReceived", 2);
        assertEquals(1, alice.count("cameraThumbnailURLReceived"));
    }
}
