/*
 * Exposes one shared instance; the private constructor stops any other instance being made.
 */
package com.alnolix.service;

public final class Services {
    public static final Services instance = new Services();

    private Services() {
    }
}
