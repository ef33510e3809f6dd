/*
 * Empty abstract class; it declares no fields or methods.
 */
package com.PRIDATIA.SMPos;

public
abstract
class PosBase {
}
