/*
 * Declares an empty public abstract class with no members.
 */
package com.PRIDATIA.SMPos;

public abstract class PrinterHelper {
}
