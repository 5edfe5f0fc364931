package org.norredex.nativescript_pepper_videoplayer;

public final class R {
    private R() {}
}
