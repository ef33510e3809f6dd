/*
 * Holds one shared list of eleven payment action strings, built once when the class is
 * initialised. The private constructor leaves the static instance as the only object.
 */
package com.alnolix.service.payment;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TransactionAction {
    public static final List actions;
    public static final TransactionAction instance = new TransactionAction();

    private TransactionAction() {
    }

    static {
        // UNKNOWN sits at index 0, ahead of the other actions.
        List limit = CollectionsKt.listOf(new String[]{"com.alnolix.payment.UNKNOWN", "com.alnolix.payment.PURCHASE", "com.alnolix.payment.VOID", "com.alnolix.payment.REFUND", "com.alnolix.payment.PREAUTH", "com.alnolix.payment.PREAUTH_CONFIRM", "com.alnolix.payment.ACC_FUND_AUTH", "com.alnolix.payment.CASH_ADVANCE", "com.alnolix.payment.DEPOSIT", "com.alnolix.payment.PIN_CHANGE", "com.alnolix.payment.BALANCE_INQUIRY"});
        actions = limit;
    }
}
