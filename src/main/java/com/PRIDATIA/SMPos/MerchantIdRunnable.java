package com.PRIDATIA.SMPos;

class MerchantIdRunnable implements Runnable {
	final MerchantIdTask task;

	MerchantIdRunnable(MerchantIdTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		try {
			Dialogs.showMessage(task.terminal.getHostInfo((Long)task.value));
		} catch (Exception e) {
			Dialogs.showError(AppContext.getResourceString(R.string.term_prefix) + " " + StringUtils.errorMessage(e));
		} finally {
			MainController.unlock();
		}
	}
}
