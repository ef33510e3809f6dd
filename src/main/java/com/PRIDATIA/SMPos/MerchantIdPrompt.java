/*
 * Handles the merchant-number dialog. onButton1 rejects values below 1; otherwise it locks
 * MainController and runs MerchantIdTask in the background, which unlocks it. onButton0 does
 * nothing.
 */
package com.PRIDATIA.SMPos;

import android.os.AsyncTask;

class MerchantIdPrompt extends Dialogs.DialogCallback {
    final BposLightTerminal f_terminal;

    MerchantIdPrompt(BposLightTerminal terminal) {
        this.f_terminal = terminal;
    }

    @Override
    void onButton1() {
        if (((Long) this.primaryValue).longValue() < 1) {
            Dialogs.showError(AppContext.getResourceString(R.string.e_wrongMerchId));
            return;
        }
        MainController.lock();
        AsyncTask.execute(new MerchantIdTask(this));
    }

    @Override
    void onButton0() {
    }
}
