/*
 * An abstract class with no fields or methods, adding nothing to subclasses.
 */
package com.PRIDATIA.SMPos;

public
abstract
class EmptyBaseOne
{
}
