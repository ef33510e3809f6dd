package com.PRIDATIA.SMPos;

import android.os.AsyncTask;

class MerchantIdTask extends Dialogs.DialogCallback {
	final PosTerminal terminal;

	@Override
	void onStart() {
	}

	MerchantIdTask( PosTerminal p ) {
		this.terminal = p;
	}

	/**
	 * Accepts only ids of 1 or more. The UI stays locked until MerchantIdRunnable finishes.
	 */
	@Override
	void startLookup() {
		if ( ( Long ) value < 1 ) {
			Dialogs.showError( AppContext.getResourceString( R.string.e_wrongMerchId ) );
			return;
		}
		MainController.lock();
		AsyncTask.execute(new MerchantIdRunnable(this));
	}
}
