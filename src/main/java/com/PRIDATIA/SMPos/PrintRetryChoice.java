package com.PRIDATIA.SMPos;

/**
 * Yes continues with the saved error; No marks the output as emulated and resets.
 */
class PrintRetryChoice
extends Dialogs.DialogCallback {
   PrintRetryChoice(PrintErrorChoice c) {
      choice = c;
   }

   final PrintErrorChoice choice;

   @Override
   void onPositive() {
   ReceiptPrinter.printChecksWithError(choice.task.totals, true, choice.error);
   }

   @Override
   void onNegative() {
      ReceiptPrinter.notifyEmulated(true);
      ReceiptPrinter.releaseAndReset();
   }

}
