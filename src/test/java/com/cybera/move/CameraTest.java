/*
 * Tests the camera features MoveClient gives an account holder: finding devices, reading and
 * changing config, snapshots as thumbnails, camera event types, event history queries, signal and
 * SD card requests, and RTSP stream setup and forwarding. Cameras are raw WebSocket clients made
 * by camera() and registered under alice's account. Most tests begin with aliceWithCamera, which
 * returns once alice has been told of the camera through addDevice. Every result is read back from
 * the events that alice's TestClient recorded.
 */
package com.cybera.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CameraTest extends MoveTestSupport {
    /**
     * Set by aliceWithCamera, or directly by tests that need no camera.
     */
    TestClient alice;

    /** Alice, whose account holds the camera dev-1, named Porch. */
    void aliceWithCamera() throws Exception {
        alice = connect("alice");
        // The sync settles alice's registration before her account id is read and the camera
        // registers under it.
        sync(alice);
        camera("Porch", "dev-1", alice.client.getCurrentRegistration().getAccountId());
        alice.await("addDevice");
    }

    /**
     * history is a recorded retrieveEventHistory event: index 1 is the Map it was given, and its
     * "events" entry is cast to a list of maps without a check.
     */
    static List<Map<String, Object>> events(Object[] history) {
        return (List<Map<String, Object>>) ((Map<String, Object>) history[1]).get("events");
    }

    @Test
    public void cameraJoiningTheAccountIsAddedOnce() throws Exception {
        aliceWithCamera();
        // The first addDevice carries the device and, at index 2, its id, both being dev-1.
        MoveDevice device = (MoveDevice) alice.await("addDevice")[1];
        assertEquals("dev-1", device.device_id);
        assertEquals("dev-1", alice.await("addDevice")[2]);
        // Registering dev-1 again under the same account gives addDeviceFail with the camera's
        // name at index 1 instead of a second addDevice.
        camera("Porch", "dev-1", device.account);
        assertEquals("Porch", alice.await("addDeviceFail")[1]);
    }

    @Test
    public void configIsReadAndChanged() throws Exception {
        aliceWithCamera();
        alice.client.getConfig("dev-1");
        assertEquals("Porch", ((MoveDevice) alice.await("onConfigReceived")[1]).parms.name);
        // onConfigChange carries the changed fields and the device id, and a later getConfig shows
        // the new name in the second onConfigReceived.
        alice.client.updateConfig("dev-1", Collections.singletonMap("name", "Garden"));
        Object[] change = alice.await("onConfigChange");
        assertEquals("Garden", ((Map<?, ?>) change[1]).get("name"));
        assertEquals("dev-1", change[2]);
        alice.client.getConfig("dev-1");
        assertEquals("Garden", ((MoveDevice) alice.await("onConfigReceived", 2)[1]).parms.name);
    }

    @Test
    public void thumbnailIsTheLatestSnapshot() throws Exception {
        aliceWithCamera();
        alice.client.createEvent("SnapShot", "dev-1");
        String snapshot = (String) alice.await("SnapShotEvent")[1];
        // aliceWithCamera's sync already produced a thumbnail answer, so counting first makes the
        // awaited one the answer to this request.
        int answers = alice.count("cameraThumbnailURLReceived");
        alice.client.getCameraURL("dev-1");
        Object[] thumbnail = alice.await("cameraThumbnailURLReceived", answers + 1);
        // The thumbnail's first argument equals the snapshot's first argument, and its second is
        // the device id.
        assertEquals(snapshot, thumbnail[1]);
        assertEquals("dev-1", thumbnail[2]);
    }

    @Test
    public void cameraEventsReachTheirListeners() throws Exception {
        aliceWithCamera();
        // The five types are sent in this order; StopSiren comes back as StopPlaySirenEvent.
        for (String type : new String[]{"PlaySiren", "StopSiren", "RecordVideo", "StopRecordVideo", "SnapShot"}) {
            alice.client.createEvent(type, "dev-1");
        }
        assertEquals("dev-1", alice.await("PlaySirenEvent")[1]);
        assertEquals("dev-1", alice.await("StopPlaySirenEvent")[1]);
        Object[] recorded = alice.await("RecordVideoEvent");
        // RecordVideoEvent's second argument names an .mp4 file, and its third is the device id.
        assertTrue(((String) recorded[2]).endsWith(".mp4"));
        assertEquals("dev-1", recorded[3]);
        assertEquals("dev-1", alice.await("StopRecordVideoEvent")[1]);
        assertEquals("dev-1", alice.await("SnapShotEvent")[2]);
    }

    @Test
    public void eventHistoryIsRetrievedForTheAccountADeviceOrAnEvent() throws Exception {
        aliceWithCamera();
        alice.client.createEvent("SnapShot", "dev-1");
        // This event is for dev-2, which registered no camera here, yet it still counts among the
        // account's two events.
        alice.client.createEvent("PlaySiren", "dev-2");
        alice.client.retrieveEventHistory();
        List<Map<String, Object>> all = events(alice.await("retrieveEventHistory"));
        assertEquals(2, all.size());
        alice.client.retrieveEventHistoryByDevice("dev-2");
        // Filtering by dev-2 returns its PlaySiren event first.
        assertEquals("PlaySiren", events(alice.await("retrieveEventHistory", 2)).get(0).get("type"));
        // Asking by the first event's id returns a list of just that event.
        alice.client.retrieveEventById((String) all.get(0).get("id"));
        List<Map<String, Object>> one = events(alice.await("retrieveEventHistory", 3));
        assertEquals(all.get(0), one.get(0));
        assertEquals(1, one.size());
    }

    @Test
    public void signalAndSdCardAreAskedOfTheCamera() throws Exception {
        aliceWithCamera();
        alice.client.signalInfo("dev-1");
        Object[] signal = alice.await("onSignalInfo");
        // The rssi of -40 is the one camera() put in the camera's registration data.
        assertEquals("-40", ((Map<?, ?>) signal[1]).get("rssi"));
        assertEquals("dev-1", signal[2]);
        alice.client.createEvent("SnapShot", "dev-1");
        alice.client.createEvent("RecordVideo", "dev-1");
        alice.client.sdCardInfo("dev-1");
        List<?> files = (List<?>) ((Map<?, ?>) alice.await("onSdCardInfo")[1]).get("files");
        // The snapshot and the recording made just before leave two files on the card.
        assertEquals(2, files.size());
        alice.client.sdCardDeleteFile("dev-1", (String) files.get(0));
        // Delete and format both answer with the string "true" rather than a Boolean.
        assertEquals("true", alice.await("onSdCardDeleteFile")[1]);
        alice.client.sdCardFormat("dev-1");
        assertEquals("true", alice.await("onSdCardFormat")[1]);
        alice.client.sdCardInfo("dev-1");
        // After formatting, a second sdCardInfo lists no files.
        assertTrue(((List<?>) ((Map<?, ?>) alice.await("onSdCardInfo", 2)[1]).get("files")).isEmpty());
        alice.client.sdCardUploadFile("dev-1", "clip.mp4");
        alice.client.retrieveEventHistoryByDevice("dev-1");
        List<Map<String, Object>> history = events(alice.await("retrieveEventHistory"));
        // An upload is recorded as the newest event in the device's history, with the file name as
        // its description.
        assertEquals("clip.mp4", history.get(history.size() - 1).get("description"));
    }

    @Test
    public void streamIsSetUpAndForwarded() throws Exception {
        alice = connect("alice");
        // Stream setup needs no camera; the id from onSetupResponse comes back as the second
        // argument of onForwardResponse.
        alice.client.streamSetup("rtsp://127.0.0.1:8554/porch");
        String streamId = (String) alice.await("onSetupResponse")[1];
        assertNotNull(streamId);
        alice.client.streamForward();
        Object[] forward = alice.await("onForwardResponse");
        assertNotNull(forward[1]);
        assertEquals(streamId, forward[2]);
    }
}
