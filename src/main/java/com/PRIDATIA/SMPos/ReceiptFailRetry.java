/*
 * Handles the printed question from ReceiptFailChoice. Button 1 reprints with the saved error;
 * button 0 flags emulation and prints secondGroup as checks.
 */
package com.PRIDATIA.SMPos;

class ReceiptFailRetry
extends Dialogs.DialogCallback {
   ReceiptFailRetry(ReceiptFailChoice c) {
      choice = c;
   }

   final ReceiptFailChoice choice;

   @Override
   void onButton1() {
      ReceiptPrinter.printPaymentsWithError(choice.task.secondGroup, choice.task.firstGroup, choice.task.allowRetry, choice.error);
   }

   @Override
   void onButton0() {
      ReceiptPrinter.notifyEmulated(false);
      ReceiptPrinter.printChecks(choice.task.secondGroup, true);
   }

}
