/*
 * Holds one shared instance and no other members; the private constructor prevents any further
 * instances.
 */
package com.alnolix.service.customaction;

public final class CustomActionResultCode {
    public static final CustomActionResultCode INSTANCE = new CustomActionResultCode();

    private CustomActionResultCode() {
    }
}
