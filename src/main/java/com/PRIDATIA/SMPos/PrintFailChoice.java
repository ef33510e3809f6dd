package com.PRIDATIA.SMPos;

/**
 * Choices when showErr is false: ignore (button 1) closes, cancel (button 0) asks whether the receipt printed,
 * retry (button 2) reprints without showErr.
 */
class PrintFailChoice
extends Dialogs.DialogCallback {
   PrintFailChoice(PrintTask t, Exception e) {
      task = t; error = e;
   }

   final PrintTask task;
   final Exception error;

   @Override
   void onButton1() {
      ReceiptPrinter.releaseAndClose();
   }
   @Override
   void onButton0() {
      Dialogs.showChoiceYesNo(
            AppContext.getResourceString(R.string.p_isprinted),
            new PrintFailRetry(PrintFailChoice.this));
      return;
   }
   @Override
   void onButton2() {//повторить печать
      ReceiptPrinter.notifyRepeated(true);
      ReceiptPrinter.printChecks(task.totals, false);
   }

}
