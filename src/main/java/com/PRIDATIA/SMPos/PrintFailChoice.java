package com.PRIDATIA.SMPos;

/**
 * Choices when showErr is false: positive closes, negative asks whether the receipt printed,
 * neutral reprints without showErr.
 */
class PrintFailChoice
extends Dialogs.DialogCallback {
   PrintFailChoice(PrintTask t, Exception e) {
      task = t; error = e;
   }

   final PrintTask task;
   final Exception error;

   @Override
   void onPositive() {
      ReceiptPrinter.releaseAndClose();
   }
   @Override
   void onNegative() {
      Dialogs.showChoiceYesNo(
            AppContext.getResourceString(R.string.p_isprinted),
            new PrintFailRetry(PrintFailChoice.this));
      return;
   }
   @Override
   void onNeutral() {//повторить печать
      ReceiptPrinter.notifyRepeated(true);
      ReceiptPrinter.printChecks(task.totals, false);
   }

}
