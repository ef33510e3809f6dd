package com.PRIDATIA.SMPos;

class MerchantIdTask implements Runnable {
    final MerchantIdPrompt f_prompt;

    MerchantIdTask(MerchantIdPrompt prompt) {
        this.f_prompt = prompt;
    }

    @Override
    public void run() {
        // fetchMerchantId blocks on terminal I/O, so it runs here off the main thread. The unlock
        // pairs with the lock taken in onButton1, even on failure.
        try {
            Dialogs.showMessage(this.f_prompt.f_terminal.fetchMerchantId(((Long) this.f_prompt.primaryValue).longValue()));
        } catch (Exception ex) {
            Dialogs.showError(AppContext.getResourceString(R.string.term_prefix) + " " + StringUtils.errorMessage(ex));
        } finally {
            MainController.unlock();
        }
    }
}
