/*
 * Holds a source-retention State annotation for int batch states, plus one shared instance.
 */
package com.alnolix.service.batch;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class BatchState {
    public static final BatchState instance = new BatchState();

    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    private BatchState() {
    }
}
