/*
 * Runs the delayed step, uploading the action's data through its registry.
 */
package com.PRIDATIA.SMPos;

class PostedRunnable implements Runnable {

	final PostedAction action;

	PostedRunnable(PostedAction _action) {
		action = _action;
	}

	@Override
	public void run() {
		action.registry.uploadFirmware(action.data);
	}
}
