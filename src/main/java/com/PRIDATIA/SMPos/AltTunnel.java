package com.PRIDATIA.SMPos;

/**
 * USB manager on the platforms whose own ports DeviceManager drives (AppContext.useDevicePorts on):
 * serves host devices for type 3 links only; there is no accessory to use there.
 */
final class AltTunnel extends ScreenHandler {

    @Override
    boolean servesAccessory() {
        return false;
    }
}
