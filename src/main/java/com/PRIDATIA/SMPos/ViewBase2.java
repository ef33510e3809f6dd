/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.PRIDATIA.SMPos;

public abstract class ViewBase2
{
}
