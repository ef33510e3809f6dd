/*
 * Declares an empty abstract base type with no members.
 */
package com.PRIDATIA.SMPos;

public abstract class PosCommand {
}
