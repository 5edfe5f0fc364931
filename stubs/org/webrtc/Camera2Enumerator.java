/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

import android.content.Context;

/** The Camera2 API is not supported here, so MoveClient uses Camera1Enumerator. */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        // Always false here; WebRTC checks the device's Camera2 support.
        return false;
    }
}
