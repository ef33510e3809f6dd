/*
 * Dialog callback for the merchant number: button 1 rejects values below 1, otherwise locks the
 * controller and hands the lookup to a background MerchantIdRunnable, which unlocks it.
 */
package com.PRIDATIA.SMPos;

import android.os.AsyncTask;

class PosMerchantIdPrompt extends Dialogs.DialogCallback {
	final PosTerminal terminal;

	@Override
	void onButton0() {
	}

	PosMerchantIdPrompt( PosTerminal p ) {
		this.terminal = p;
	}

	@Override
	void onButton1() {
		if ( ( Long ) primaryValue < 1 ) {
			Dialogs.showError( AppContext.getResourceString( R.string.e_wrongMerchId ) );
			return;
		}
		MainController.lock();
		AsyncTask.execute(new MerchantIdRunnable(this));
	}
}
