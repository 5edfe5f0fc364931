/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

/** Captures nothing: it logs the camera and the size and rate that it was started with. */
public class VideoCapturer {
    private final String deviceName;
    private boolean capturing;

    VideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        Logging.d("VideoCapturer", deviceName + " capturing " + width + "x" + height + " at " + framerate + " fps");
    }

    public void stopCapture() throws InterruptedException {
        if (capturing) {
            capturing = false;
            Logging.d("VideoCapturer", deviceName + " stopped");
        }
    }

    public void dispose() {
        capturing = false;
    }
}
