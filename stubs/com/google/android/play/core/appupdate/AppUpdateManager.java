// Stand-in for com.google.android.play.core.appupdate.AppUpdateManager of the Play in-app update library
// (com.google.android.play:app-update, an AAR that asks the Play Store).
package com.google.android.play.core.appupdate;

import com.google.android.gms.tasks.Task;

public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();
}
