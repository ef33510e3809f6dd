package com.PRIDATIA.SMPos;

/**
 * Positive asks whether the receipt printed; negative reprints the totals as a repeat.
 */
class PrintErrorChoice
extends Dialogs.DialogCallback {
   PrintErrorChoice(PrintTask t, Exception e) {
      task = t; error = e;
   }

   final PrintTask task;
   final Exception error;

   @Override
   void onPositive() {
      Dialogs.showChoiceYesNo(
            AppContext.getResourceString(R.string.p_isprinted),
            new PrintRetryChoice(PrintErrorChoice.this));
   }

   @Override
   void onNegative() {
      ReceiptPrinter.notifyRepeated(true);
      ReceiptPrinter.printChecks(task.totals, true);
   }

}
