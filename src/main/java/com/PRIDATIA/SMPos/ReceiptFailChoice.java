package com.PRIDATIA.SMPos;

/**
 * Positive closes, negative asks whether the receipt printed, neutral repeats printPayments.
 */
class ReceiptFailChoice
extends Dialogs.DialogCallback {
   ReceiptFailChoice(ReceiptTask t, Exception e) {
      task = t; error = e;
   }

   final ReceiptTask task;
   final Exception error;

   @Override
   void onPositive() {
      ReceiptPrinter.releaseAndClose();
   }

   @Override
   void onNegative() {
      Dialogs.showChoiceYesNo(
            AppContext.getResourceString(R.string.p_isprinted),
            new ReceiptFailRetry(ReceiptFailChoice.this));
   }

   @Override
   void onNeutral() {
      ReceiptPrinter.notifyRepeated(false);
      ReceiptPrinter.printPayments(task.secondGroup, task.firstGroup, task.allowRetry);
   }

}
