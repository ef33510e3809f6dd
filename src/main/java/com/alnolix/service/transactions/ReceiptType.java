/*
 * Holds one shared instance; the private constructor allows no other.
 */
package com.alnolix.service.transactions;

public final class ReceiptType {
    public static final ReceiptType instance = new ReceiptType();

    private ReceiptType() {
    }
}
