package com.PRIDATIA.SMPos;

/**
 * Cancel (button 0) asks whether the receipt printed; retry (button 1) reprints the totals as a repeat.
 */
class PrintErrorChoice
extends Dialogs.DialogCallback {
   PrintErrorChoice(PrintTask t, Exception e) {
      task = t; error = e;
   }

   final PrintTask task;
   final Exception error;

   @Override
   void onButton0() {
      Dialogs.showChoiceYesNo(
            AppContext.getResourceString(R.string.p_isprinted),
            new PrintRetryChoice(PrintErrorChoice.this));
   }

   @Override
   void onButton1() {
      ReceiptPrinter.notifyRepeated(true);
      ReceiptPrinter.printChecks(task.totals, true);
   }

}
