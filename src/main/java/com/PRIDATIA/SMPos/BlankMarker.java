/*
 * Declares an abstract class that has no fields or methods.
 */
package com.PRIDATIA.SMPos;

public abstract class BlankMarker {
}
