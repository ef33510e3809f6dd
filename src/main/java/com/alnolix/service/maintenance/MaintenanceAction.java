/*
 * Holds one shared instance and a nested annotation, Action, which has no members and is dropped
 * at compile time because its retention is SOURCE.
 */
package com.alnolix.service.maintenance;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MaintenanceAction {

    public static final MaintenanceAction instance = new MaintenanceAction();

    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
    }

    private MaintenanceAction() {
    }
}
