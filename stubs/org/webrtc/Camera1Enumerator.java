/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

/** Two cameras, one front-facing and one not. */
public class Camera1Enumerator implements CameraEnumerator {
    private static final String FRONT = "Camera 1, Facing front";
    private static final String BACK = "Camera 0, Facing back";

    public Camera1Enumerator(boolean captureToTexture) {}

    @Override
    public String[] getDeviceNames() {
        // Fixed names here; WebRTC lists the device's real cameras.
        return new String[]{BACK, FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public VideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return new VideoCapturer(deviceName);
    }
}
