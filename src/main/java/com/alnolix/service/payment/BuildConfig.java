package com.alnolix.service.payment;

public final class BuildConfig {
}
