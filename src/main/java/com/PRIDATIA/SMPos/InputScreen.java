/*
 * Supplies default behaviour for input screens: no-op event hooks, a rights gate that can defer an
 * action behind a password prompt, and a check that no check in the session is left open.
 * runWhenFree returns true whenever the caller must stop, whether because it is busy, is
 * prompting, or has failed.
 */
package com.PRIDATIA.SMPos;

import android.view.KeyEvent;

import java.util.ArrayList;

class InputScreen {
	static final void checkNoOpenChecks() throws Exception {

		// Check numbers 0..99 are scanned. A check with no records, or whose last record is type
		// 33 or type 38 with flags 0, counts as closed.
		for (int checkNo = 0; checkNo < 100; checkNo++) {
			if (!AppContext.checkSession.checksMap.containsKey(checkNo))
				continue;
			ArrayList<CacheSyncer.Barcode> records = AppContext.checkSession.checksMap.get(checkNo);
			if (records.size() < 1)
				continue;
			CacheSyncer.Barcode lastBarcode = records.get(records.size() - 1);
			if (lastBarcode.type == 33)
				continue;
			if (lastBarcode.type == 38 && lastBarcode.flags == 0)
				continue;
			throw new Exception(AppContext.getResourceString(R.string.e_closeallchecks));
		}
	}

	boolean allowsBack() {
		return false;
	}

	boolean canHandleKey(int keyId) {
		return false;
	}

	// set while a permission prompt is pending
	private boolean busy = false;

	private Runnable clearBusyTask = new Runnable() {
		@Override
		public void run() {
			busy = false;
		}
	};

	final boolean runWhenFree(int reqMask, final Runnable runnable) {
		try {
			if (busy)
				return true;

			// if we have a single profile - skip all auth checks
			if (AppContext.profileList.size() <= 1)
				return false;

			if (AppContext.selectedIndex < 0) {
				throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
			}

			SettingsFragment.AccountRecord account = AppContext.profileList.get(AppContext.selectedIndex);
			if ((account.rights & (1L << reqMask)) == 0L) {
				if (runnable != null) {
					// busy blocks further calls until clearBusyTask runs as the dialog's dismiss
					// action; on success the dialog runs the deferred action.
					busy = true;
					PasswordDialog promptDialog = new PasswordDialog(reqMask);
					promptDialog.onSuccess = runnable;
					promptDialog.onDismissAction = clearBusyTask;
					Application.showDialog(promptDialog);
				}
				return true;
			}

			return false;
		} catch (Exception e) {
			AppContext.logError(e);
			// After an error, busy is reset and the caller is told to stop.
			busy = false;
		}
		return true;
	}

	String getPromptText() {
		return AppContext.getResourceString(R.string.idq_enter_codeorcount);
	}

	ProtocolDialog.Screen getScreenType() {
		return null;
	}

	void onRefresh() {
		// By default a refresh clears the stage data and opens CheckEntryScreen.
		MainController.setStageData(null);
		CheckEntryScreen.startScreen();
	}

	void onTick() { }

	void onUpdate(int operation, long customerId, long objectId) {}

	boolean onInput(String barcode, byte barcodeType) { return false; }

	void onCount(int count) {}

	void onSelect(int position) {}

	void onCheckAdded(final long goodId, String goodName, final long quantity, final byte goodFlags, final long unitPrice) { }

	void onShow() { }

	void onHide() { }

	void onEdit() { }

	boolean onKeyEvent(int keyCode, KeyEvent event) {
		return true;
	}

	void onStateChanged(boolean closed, long totalAmount) { }

	void onBack() { }

	boolean onKey(int keyId) {
		return true;
	}

	void onMenu(int keyId) { }

	void onChar(char ch) { }
}
