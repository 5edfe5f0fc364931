package org.nativescript.nativescript_pepper_webrtc;

public final class R {
    private R() {}
}
