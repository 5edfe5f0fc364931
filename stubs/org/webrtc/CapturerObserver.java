/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

/** Where a capturer hands its frames: here it only hears that capture started. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);
}
