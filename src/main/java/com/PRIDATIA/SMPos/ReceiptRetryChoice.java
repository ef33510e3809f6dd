/*
 * Handles the printed question from ReceiptErrorChoice. Button 1 reprints both groups with the
 * saved error; button 0 flags emulation and prints secondGroup as checks.
 */
package com.PRIDATIA.SMPos;

class ReceiptRetryChoice
extends Dialogs.DialogCallback {
   ReceiptRetryChoice(ReceiptErrorChoice c) {
      choice = c;
   }

   final ReceiptErrorChoice choice;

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
