/*
 * Declares an abstract base type with no members beyond an empty public constructor.
 */
package com.PRIDATIA.SMPos;

public abstract class HelpBase {
	
	public HelpBase() {
	}
}
