/*
 * Marker interface that declares no methods or constants.
 */
package com.ixrivik.core.receipt;

public interface ReceiptAttribute {

}
