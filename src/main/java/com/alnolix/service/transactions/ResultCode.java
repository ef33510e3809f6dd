/*
 * Holds one shared instance and no members; nothing else constructs it.
 */
package com.alnolix.service.transactions;

public final class ResultCode {
    public static final ResultCode instance = new ResultCode();

    private ResultCode() {
    }
}
