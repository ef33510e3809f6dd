package com.PRIDATIA.SMPos;

/**
 * Positive asks whether the receipt printed; negative repeats printPayments with the same groups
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
   void onPositive() {
      Dialogs.showChoiceYesNo(
            AppContext.getResourceString(R.string.p_isprinted),
            new ReceiptRetryChoice(ReceiptErrorChoice.this));
   }

   @Override
   void onNegative() {
      ReceiptPrinter.notifyRepeated(false);
      ReceiptPrinter.printPayments(task.secondGroup, task.firstGroup, task.allowRetry);
   }

}
