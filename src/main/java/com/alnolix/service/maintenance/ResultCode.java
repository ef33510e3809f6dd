/*
 * Exposes only a shared instance, and its private constructor blocks any other instances.
 */
package com.alnolix.service.maintenance;

public final class ResultCode {

    public static final ResultCode instance = new ResultCode();

    private ResultCode() {
    }
}
