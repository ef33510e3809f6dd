package com.alnolix.android.device.printer.api;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }
    }
}
