/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

public class VideoSource {
    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return success -> Logging.d("VideoSource", "Capturer started: " + success);
    }

    public void dispose() {}
}
