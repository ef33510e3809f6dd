package com.PRIDATIA.SMPos;

/**
 * Cancel (button 0) asks whether the receipt printed; retry (button 1) repeats printPayments with the same groups
 * and allowRetry.
 */
class ReceiptErrorChoice
extends Dialogs.DialogCallback {
   ReceiptErrorChoice(ReceiptTask t, Exception e) {
      task = t; error = e;
   }

   final ReceiptTask task;
   final Exception error;

   @Override
   void onButton0() {
      Dialogs.showChoiceYesNo(
            AppContext.getResourceString(R.string.p_isprinted),
            new ReceiptRetryChoice(ReceiptErrorChoice.this));
   }

   @Override
   void onButton1() {
      ReceiptPrinter.notifyRepeated(false);
      ReceiptPrinter.printPayments(task.secondGroup, task.firstGroup, task.allowRetry);
   }

}
