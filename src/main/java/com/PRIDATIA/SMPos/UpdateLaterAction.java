/*
 * Answers the update prompt by saving a deny-until time, in seconds, to profilePrefs;
 * checkForUpdate multiplies it by 1000 and compares it with the clock before each silent check.
 */
package com.PRIDATIA.SMPos;

import android.content.SharedPreferences;

class UpdateLaterAction extends Dialogs.DialogCallback {
    final UpdateCheckListener owner;

    UpdateLaterAction(UpdateCheckListener owner) {
        this.owner = owner;
    }

    /**
     * Declining after a silent check pauses silent checks for 30 days; after a manual check
     * nothing is stored.
     */
    @Override
    void onButton0() {
        try {
            if (owner.manual) {
                return;
            }
            SharedPreferences.Editor editor = AppContext.profilePrefs.edit();
            editor.putLong(AppContext.getResourceString(R.string.sUpdateDenied),
                    System.currentTimeMillis() / 1000 + 30 * 24 * 3600); // 30 days
            editor.apply();
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }
    }

    /**
     * Opens the store page and still defers silent checks for 7 days.
     */
    @Override
    void onButton1() {
        try {
            AppContext.activity.startActivity(owner.intent);
            SharedPreferences.Editor editor = AppContext.profilePrefs.edit();
            editor.putLong(AppContext.getResourceString(R.string.sUpdateDenied),
                    System.currentTimeMillis() / 1000 + 7 * 24 * 3600); // 7 days
            editor.apply();
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }
    }
}
