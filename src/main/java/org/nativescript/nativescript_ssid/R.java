package org.nativescript.nativescript_ssid;

public final class R {
    private R() {}
}
