/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

/** What AudioTrack and VideoTrack share: an id, and logging whether the track is enabled. */
public class MediaStreamTrack {
    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean setEnabled(boolean enable) {
        Logging.d("MediaStreamTrack", "Track " + id + (enable ? " enabled" : " disabled"));
        return true;
    }
}
