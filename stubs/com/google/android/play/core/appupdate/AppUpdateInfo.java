// Stand-in for com.google.android.play.core.appupdate.AppUpdateInfo of the Play in-app update library
// (com.google.android.play:app-update, an AAR that asks the Play Store).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    /** UpdateAvailability value: 0 unknown, 1 not available, 2 available, 3 update in progress */
    public int updateAvailability() {
        return updateAvailability;
    }
}
