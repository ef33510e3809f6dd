/*
 * Declares an abstract base class that has no members or behavior.
 */
package com.PRIDATIA.SMPos;

public abstract class PaymentBase {
}
