/*
 * Declares an empty abstract class, with no fields, constructors or methods.
 */
package com.PRIDATIA.SMPos;

public abstract class AbstractStubTwo {
}
