/*
 * Dialog callback that, on button 1, schedules a firmware upload of the held data through the
 * registry 100 ms later.
 */
package com.PRIDATIA.SMPos;

class PostedAction extends Dialogs.DialogCallback {

	final DeviceConnection.DeviceRegistry registry;
	final byte[] data;

	PostedAction(DeviceConnection.DeviceRegistry _registry, byte[] _data) {
		registry = _registry;
		data = _data;
	}

	@Override
	void onButton1() {
		registry.device.handler.postDelayed(new PostedRunnable(this), 100L);
	}
}
