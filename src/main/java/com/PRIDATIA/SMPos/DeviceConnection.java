package com.PRIDATIA.SMPos;

import android.os.Handler;
import android.os.Looper;

/**
 * USB manager of the usual devices (AppContext.useDevicePorts off): serves host devices for type 3
 * links and the USB accessory for type 0 links.
 */
final class DeviceConnection extends ScreenHandler {

    /**
     * Runs the work posted for the dock, such as PostedAction's firmware upload, on the main
     * thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The firmware side of the dock, named by PostedAction (itself used nowhere): once the user
     * confirmed, the upload runs on the handler of the dock's manager.
     */
    static final class DeviceRegistry {
        final DeviceConnection device;

        DeviceRegistry(DeviceConnection device) {
            this.device = device;
        }

        /**
         * Loads a firmware image into the dock. The dock's firmware loader is part of the dock's
         * own protocol, which is not in this tree (see ScreenHandler.runUpdate), so the image is
         * not sent and the user is shown e_ce_setup. It runs from a posted Runnable, so the error
         * is shown here rather than thrown.
         */
        void uploadFirmware(byte[] data) {
            AppContext.logError(new Exception(AppContext.getResourceString(R.string.e_ce_setup)));
        }
    }

    @Override
    boolean servesAccessory() {
        return true;
    }
}
