/*
 * Retry handler for a KeySaveCallback: onButton1 calls SettingsFragment.decryptKeys again with
 * that callback's stored values and null as the fourth argument, and shows any exception as an
 * error.
 */
package com.PRIDATIA.SMPos;

class KeyRetryCallback extends Dialogs.DialogCallback {
    final KeySaveCallback outer;
    
    KeyRetryCallback(KeySaveCallback g) {
        outer = g;
    }
    
    @Override
    void onButton1() {
        try {
            SettingsFragment.decryptKeys(outer.primary, outer.firstKey, outer.secondKey, null, outer.fallback, outer.prefs);
        }
        catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }
};
