/*
 * Checks how the Move client reads and acts on messages: jsonToObject picks a message class from
 * the model and operation, single values and arrays both become lists, camera lookups ignore case,
 * a hangup without a call id only runs its callback, candidates wait for the offer, and the
 * default quality sets the capture size. Helpers from MoveTestSupport connect clients and search
 * the log.
 */
package com.cybera.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RulesTest extends MoveTestSupport {
    private final Models models = new Models();

    @Test
    public void listFieldsReadOneValueOrAnArrayAndEmptyListsAreLeftOut() {
        // A lone object under to and a lone string under result.CID each become one-element lists,
        // indexed the same way as the array form below.
        Models.NotificationMessage one = (Models.NotificationMessage) models.jsonToObject(
                "{\"model\":\"notification\",\"operation\":\"notify\",\"notification\":{\"message\":{\"to\":{\"CID\":\"a\"}}},\"result\":{\"CID\":\"a\"}}");
        assertEquals("a", one.notification.message.to.get(0).CID);
        assertEquals(Arrays.asList("a"), one.result.CID);
        Models.NotificationMessage two = (Models.NotificationMessage) models.jsonToObject(
                "{\"model\":\"notification\",\"operation\":\"notify\",\"notification\":{\"message\":{\"to\":[{\"CID\":\"a\"},{\"CID\":\"b\"}]}},\"result\":{\"CID\":[\"a\",\"b\"]}}");
        assertEquals("b", two.notification.message.to.get(1).CID);
        assertEquals(Arrays.asList("a", "b"), two.result.CID);

        // A subscribe message built from its operation alone must write fields as an empty object;
        // by the test name, empty lists inside it are left out.
        String json = new Models.RegistrationMessage("subscribe").toJson();
        assertTrue(json.contains("\"fields\":{}"));
    }

    @Test
    public void jsonToObjectReadsTheModelAndRefusesWhatIsNotJson() {
        assertNull(models.jsonToObject("not json"));
        // Operation EVENT selects the event subclass; without an operation a notification is the
        // plain NotificationMessage.
        assertTrue(models.jsonToObject("{\"model\":\"notification\",\"operation\":\"EVENT\"}") instanceof Models.EventNotificationMessage);
        assertTrue(models.jsonToObject("{\"model\":\"notification\"}") instanceof Models.NotificationMessage);
        assertEquals("stream", models.jsonToObject("{\"model\":\"stream\",\"operation\":\"setup\"}").model);
        // An unknown model still gives a message object, but its model is null.
        assertNull(models.jsonToObject("{\"model\":\"other\"}").model);
        Models.MoveMessage call = models.jsonToObject("{\"model\":\"call\",\"fields\":{\"call_id\":\"c-1\",\"name\":\"AudioEnabled\"}}");
        assertEquals("AudioEnabled", ((Models.CallFields) call.fields).name);
    }

    @Test
    public void registrationLookups() {
        // Two cameras with one id and names differing only by case show which match each lookup
        // returns.
        MoveService first = camera("dev-1", "Porch");
        MoveService second = camera("dev-1", "porch");
        MoveService voice = new MoveService();
        voice.type = "voice";
        voice.addresses.add(new MoveServiceAddress("alice", "username"));
        MoveRegistration registration = new MoveRegistration();
        registration.services = Arrays.asList(first, voice, second);
        // By name the later match, second, wins; by id the earlier one, first, does.
        assertSame(second, registration.getCamerabyName("PORCH"));
        assertSame(first, registration.getCamerabyID("DEV-1"));
        assertNull(registration.getCamerabyName("Garden"));
        // With only a username address on the voice service, getTN gives an empty string rather
        // than null.
        assertEquals("", registration.getTN());
    }

    private static MoveService camera(String id, String name) {
        MoveService service = new MoveService();
        service.id = id;
        service.type = "camera";
        service.addresses.add(new MoveServiceAddress(name, "camera"));
        return service;
    }

    @Test
    public void hangupAnswerWithoutACallIdRunsTheCallbackAndSendsNothing() throws Exception {
        // A client with no socket: sending anything would throw.
        MoveClient client = new MoveClient();
        client.addListener(new TestClient());
        Done done = new Done();
        // Passes only if hangupCallback runs for a hangup whose fields and result hold no call_id.
        client.hangupCallback = done;
        client.processMessage("{\"model\":\"call\",\"operation\":\"hangup\",\"fields\":{},\"result\":{}}");
        done.await();
    }

    @Test
    public void candidatesBeforeTheOfferAreQueuedThenApplied() throws Exception {
        TestClient alice = connect("alice");
        alice.client.processMessage("{\"model\":\"call\",\"operation\":\"accept\",\"fields\":{\"call_id\":\"c-1\"},"
                + "\"result\":{\"ICE_Candidate\":[{\"address\":\"stun:127.0.0.1:3478\"}]}}");
        String from = "\"from\":{\"CID\":\"CID-9\",\"name\":\"bob\"}";
        alice.client.processMessage("{\"model\":\"notification\",\"operation\":\"notify\",\"notification\":{\"type\":\"data_video\","
                + "\"message\":{\"call_id\":\"c-1\"," + from + ",\"data\":{\"video\":\"candidate\",\"id\":\"0\",\"label\":0,\"payload\":\"early\"}}}}");
        // The candidate came before any offer, so the peer connection must not have it yet.
        assertFalse(logged("PeerConnection", "early"));
        alice.client.processMessage("{\"model\":\"notification\",\"operation\":\"notify\",\"notification\":{\"type\":\"data_video\","
                + "\"message\":{\"call_id\":\"c-1\"," + from + ",\"data\":{\"video\":\"offer\",\"payload\":\"v=0\\r\\nm=video 9 RTP 96\\r\\na=sendrecv\\r\\n\"}}}}");
        // Applying the offer releases the queued candidate, logged as id, label and payload: 0, 0
        // and early.
        assertTrue(logged("PeerConnection", "Remote candidate 0:0:early"));
        // The remote track callback carries the sender's CID as its third argument.
        assertEquals("CID-9", alice.await("onAddRemoteTrack")[2]);
    }

    @Test
    public void qualityNoneCapturesAtTheMediumSize() throws Exception {
        TestClient alice = connect("alice");
        TestClient bob = connect("bob");
        // QualityNone is the starting quality; after a call the capturer logs 640x480 at 25 fps
        // for it.
        assertEquals(MoveClient.Quality.QualityNone, alice.client.getQuality());
        call(alice, bob);
        assertTrue(logged("VideoCapturer", "Camera 1, Facing front capturing 640x480 at 25 fps"));
    }
}
