/*
 * Declares an abstract base class with no fields, methods or behavior.
 */
package com.PRIDATIA.SMPos;

public abstract class TransportBase {
}
