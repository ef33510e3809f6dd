package com.PRIDATIA.SMPos;

/**
 * USB manager of the usual devices (AppContext.useAltScreen off): serves host devices for type 3
 * links and the USB accessory for type 0 links.
 */
final class DeviceConnection extends ScreenHandler {

    /**
     * The firmware side of an accessory device, named by PostedAction (itself used nowhere). Its
     * members (the device's handler, uploadFirmware) belong to the device protocol, which is not
     * in this tree.
     */
    static final class DeviceRegistry {
    }

    @Override
    boolean servesAccessory() {
        return true;
    }
}
