/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

/** The capture thread of the engine; here it only logs that it is made and disposed. */
public class SurfaceTextureHelper {
    private final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Ignores sharedContext, which the engine's helper uses.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        Logging.d("SurfaceTextureHelper", threadName + " created");
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        Logging.d("SurfaceTextureHelper", threadName + " disposed");
    }
}
