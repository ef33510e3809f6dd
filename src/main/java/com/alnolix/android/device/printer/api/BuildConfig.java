package com.alnolix.android.device.printer.api;

public final class BuildConfig {}
