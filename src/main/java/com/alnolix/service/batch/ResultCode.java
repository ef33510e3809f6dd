/*
 * Exposes one shared instance through a private constructor; declares nothing else.
 */
package com.alnolix.service.batch;

public final class ResultCode {
    public static final ResultCode instance = new ResultCode();

    private ResultCode() {
    }
}
