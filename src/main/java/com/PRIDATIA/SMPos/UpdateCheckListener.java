/*
 * Receives the Play Core update-info task that AppContext.checkForUpdate starts and decides what
 * to show. An available update opens a yes/no choice handled by UpdateLaterAction, which reads
 * this listener's manual flag and store intent.
 */
package com.PRIDATIA.SMPos;

import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;

/**
 * Handles the update check result. Only info.updateAvailability() == 2 prompts for an update.
 * Silent checks report nothing else; manual ones also report "up to date" and failures.
 */
class UpdateCheckListener implements OnCompleteListener {
    /**
     * true for a check the user started; UpdateLaterAction reads it to skip saving a deny time.
     */
    final boolean manual;
    final Intent intent;

    UpdateCheckListener(boolean manual, Intent intent) {
        this.manual = manual;
        this.intent = intent;
    }

    @Override
    public void onComplete(Task result) {
        try {
            if (result.isSuccessful()) {
                // The result is read only after isSuccessful, so a failed task never reaches this
                // cast.
                AppUpdateInfo info = (AppUpdateInfo) result.getResult();
                if (info.updateAvailability() == 2) {
                    Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.update_hasupdate), new UpdateLaterAction(this));
                } else if (manual) {
                    Dialogs.showInfo(AppContext.getResourceString(R.string.update_uptoday));
                }
            } else if (manual) {
                Dialogs.showMessage(
                        AppContext.getResourceString(R.string.update_not_supported) + ": " +
                                result.getException());
            }
        } catch (Exception e) {
            if (manual) {
                Dialogs.showErrorFromException(e);
            }
        }
    }
}
