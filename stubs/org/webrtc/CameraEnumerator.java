/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    VideoCapturer createCapturer(String deviceName, Object eventsHandler);
}
