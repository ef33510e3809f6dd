/*
 * Handles the printed question from PrintFailChoice. Button 1 reprints with the saved error;
 * button 0 flags emulation and resets.
 */
package com.PRIDATIA.SMPos;

class PrintFailRetry
extends Dialogs.DialogCallback {
   PrintFailRetry(PrintFailChoice c) {
      choice = c;
   }

   final PrintFailChoice choice;

   @Override
   void onButton1() {
      ReceiptPrinter.printChecksWithError(choice.task.totals, false, choice.error);
   }

   @Override
   void onButton0() {
      ReceiptPrinter.notifyEmulated(true);
      ReceiptPrinter.releaseAndReset();
   }

}
