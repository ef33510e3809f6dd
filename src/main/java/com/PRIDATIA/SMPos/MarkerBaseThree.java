/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.PRIDATIA.SMPos;

public abstract class MarkerBaseThree {
}
