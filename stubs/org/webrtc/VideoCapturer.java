/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

import android.content.Context;

/**
 * Captures nothing: it logs the camera and the size and rate that it was started with. As the
 * engine's camera capturer does, it refuses to start before it is initialized.
 */
public class VideoCapturer {
    private final String deviceName;
    private boolean capturing;
    private CapturerObserver observer;

    VideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Keeps only the observer, while the engine's capturer also uses the helper and context.
     */
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    public void startCapture(int width, int height, int framerate) {
        if (observer == null) {
            throw new RuntimeException("The capturer must be initialized before calling startCapture.");
        }
        capturing = true;
        Logging.d("VideoCapturer", deviceName + " capturing " + width + "x" + height + " at " + framerate + " fps");
        observer.onCapturerStarted(true);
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
