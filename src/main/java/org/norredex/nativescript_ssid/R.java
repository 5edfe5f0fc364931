package org.norredex.nativescript_ssid;

public final class R {
    private R() {}
}
