/*
 * Holds one shared instance made through a private constructor; declares nothing else.
 */
package com.alnolix.service;

public final class Permissions {
    public static final Permissions instance = new Permissions();

    private Permissions() {
    }
}
