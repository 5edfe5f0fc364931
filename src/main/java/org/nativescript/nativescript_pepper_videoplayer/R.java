package org.nativescript.nativescript_pepper_videoplayer;

public final class R {
    private R() {}
}
