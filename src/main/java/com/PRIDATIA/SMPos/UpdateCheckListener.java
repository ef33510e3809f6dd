package com.PRIDATIA.SMPos;

import android.content.Intent;

/**
 * Handles the update check result. Only info.a() == 2 prompts for an update. Silent checks report
 * nothing else; manual ones also report "up to date" and failures.
 */
class UpdateCheckListener implements x.b_2 {
    final boolean manual;
    final Intent intent;

    UpdateCheckListener(boolean manual, Intent intent) {
        this.manual = manual;
        this.intent = intent;
    }

    @Override
    public void a(x.d_2 result) {
        try {
            if (result.f()) {
                y.a_2 info = (y.a_2) result.c();
                if (info.a() == 2) {
                    Dialogs.showWarning(AppContext.getResourceString(R.string.update_hasupdate), new UpdateLaterAction(this));
                } else if (manual) {
                    Dialogs.showInfo(AppContext.getResourceString(R.string.update_uptoday));
                }
            } else if (manual) {
                Dialogs.showMessage(
                        AppContext.getResourceString(R.string.update_not_supported) + ": " +
                                result.b());
            }
        } catch (Exception e) {
            if (manual) {
                Dialogs.showException(e);
            }
        }
    }
}
