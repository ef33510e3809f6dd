/*
 * Handles the printed question from PrintErrorChoice. Button 1 reprints with the saved error and
 * flag true; button 0 flags emulation and resets.
 */
package com.PRIDATIA.SMPos;

class PrintRetryChoice
extends Dialogs.DialogCallback {
   PrintRetryChoice(PrintErrorChoice c) {
      choice = c;
   }

   final PrintErrorChoice choice;

   @Override
   void onButton1() {
   ReceiptPrinter.printChecksWithError(choice.task.totals, true, choice.error);
   }

   @Override
   void onButton0() {
      ReceiptPrinter.notifyEmulated(true);
      ReceiptPrinter.releaseAndReset();
   }

}
