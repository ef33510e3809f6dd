/*
 * Exposes a shared instance and a nested KeyType class with its own shared instance and a
 * member-less Type annotation that is dropped at compile time; private constructors block any
 * other instances of either class.
 */
package com.alnolix.service.maintenance;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MaintenanceActionProperties {

    public static final MaintenanceActionProperties instance = new MaintenanceActionProperties();

    public static final class KeyType {
        public static final KeyType instance = new KeyType();

        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
        }

        private KeyType() {
        }
    }

    private MaintenanceActionProperties() {
    }
}
