/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    public void setVolume(double volume) {
        // Only logs here; WebRTC sets the track's playback volume.
        Logging.d("AudioTrack", "Track " + id() + " volume " + volume);
    }
}
