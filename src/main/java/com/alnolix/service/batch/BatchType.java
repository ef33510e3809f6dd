/*
 * Holds a source-retention Type annotation for batch type strings, plus one shared instance.
 */
package com.alnolix.service.batch;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class BatchType {
    public static final BatchType instance = new BatchType();

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    private BatchType() {
    }
}
