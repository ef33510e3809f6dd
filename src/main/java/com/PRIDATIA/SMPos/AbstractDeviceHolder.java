/*
 * Abstract base with no members beyond a no-argument constructor calling super.
 */
package com.PRIDATIA.SMPos;

public abstract class AbstractDeviceHolder
{

    public AbstractDeviceHolder() {
        super();
    }
}
