/*
 * Empty abstract base class with no members or behaviour.
 */
package com.PRIDATIA.SMPos;

public abstract class TerminalBase {

}
