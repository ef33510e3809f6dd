/*
 * Error callback that ReceiptTask shows when errors are not ignored and allowRetry is false. It
 * keeps the task and its exception so ReceiptFailRetry can reprint with both.
 */
package com.PRIDATIA.SMPos;

/**
 * Ignore (button 1) closes, cancel (button 0) asks whether the receipt printed, retry (button 2) repeats printPayments.
 */
class ReceiptFailChoice
extends Dialogs.DialogCallback {
   ReceiptFailChoice(ReceiptTask t, Exception e) {
      task = t; error = e;
   }

   final ReceiptTask task;
   final Exception error;

   @Override
   void onButton1() {
      ReceiptPrinter.releaseAndClose();
   }

   @Override
   void onButton0() {
      Dialogs.showChoiceYesNo(
            AppContext.getResourceString(R.string.p_isprinted),
            new ReceiptFailRetry(ReceiptFailChoice.this));
   }

   @Override
   void onButton2() {
      ReceiptPrinter.notifyRepeated(false);
      // The groups are passed in swapped order, secondGroup first, as in ReceiptErrorChoice.
      ReceiptPrinter.printPayments(task.secondGroup, task.firstGroup, task.allowRetry);
   }

}
