/*
 * Background job for the merchant prompt: it asks the terminal for host info by the entered
 * number, shows the text or a prefixed error, then always unlocks the controller.
 */
package com.PRIDATIA.SMPos;

class MerchantIdRunnable implements Runnable {
	final PosMerchantIdPrompt task;

	MerchantIdRunnable(PosMerchantIdPrompt task) {
		this.task = task;
	}

	@Override
	public void run() {
		try {
			Dialogs.showMessage(task.terminal.getHostInfo((Long)task.primaryValue));
		} catch (Exception e) {
			Dialogs.showError(AppContext.getResourceString(R.string.term_prefix) + " " + StringUtils.errorMessage(e));
		} finally {
			MainController.unlock();
		}
	}
}
