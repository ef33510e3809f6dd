// Stand-in for com.google.android.play.core.appupdate.AppUpdateManagerFactory of the Play in-app update
// library (com.google.android.play:app-update, an AAR). The real manager asks the Play Store, which is not
// here: this one answers at once that no update is available.
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class AppUpdateManagerFactory {
    /** UpdateAvailability.UPDATE_NOT_AVAILABLE */
    private static final int UPDATE_NOT_AVAILABLE = 1;

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return new CompletedTask(new AppUpdateInfo(UPDATE_NOT_AVAILABLE));
            }
        };
    }

    /** A task that has already succeeded with its result */
    private static final class CompletedTask extends Task<AppUpdateInfo> {
        private final AppUpdateInfo result;

        CompletedTask(AppUpdateInfo result) {
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public AppUpdateInfo getResult() {
            return result;
        }

        @Override
        public Exception getException() {
            return null;
        }

        @Override
        public Task<AppUpdateInfo> addOnCompleteListener(OnCompleteListener<AppUpdateInfo> listener) {
            listener.onComplete(this);
            return this;
        }
    }
}
