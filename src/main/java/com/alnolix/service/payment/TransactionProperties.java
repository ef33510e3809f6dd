/*
 * Declares an empty final class with no fields or methods.
 */
package com.alnolix.service.payment;

public final class TransactionProperties {
}
