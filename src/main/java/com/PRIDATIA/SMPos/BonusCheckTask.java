/*
 * Background task that asks the bonus server for a card's bonus balance. It hands the result to
 * the current screen's onCheckAdded on the main thread, together with the check ID, card number,
 * sum and kind it was built with.
 */
package com.PRIDATIA.SMPos;

// Запрашивает у сервера бонусы по карте в фоновом потоке и передает результат
// (или -2 при ошибке) текущему экрану на UI-потоке.
class BonusCheckTask implements Runnable
{
    private final String cardNumber;
    private final long   checkId;
    private final long   checkSum;
    private final byte   kind;

    BonusCheckTask(String cardNumber, long checkId, long checkSum, byte kind)
    {
        this.cardNumber = cardNumber;
        this.checkId = checkId;
        this.checkSum = checkSum;
        this.kind = kind;
    }

    @Override public void run()
    {
        // The lock is released on both the success and the error path before the callback is
        // posted.
        MainController.lock();
        // -2 marks failure, while a successful value is clamped to 0 or more, so the screen can
        // tell the two cases apart.
        long result = -2;
        try
        {
            SoapClient.XmlWriter w = new SoapClient.XmlWriter(false);
            w.startElement("tem:CheckBonuss");
            w.startElement("tem:CardNumber").writeText(cardNumber).endElement();
            SoapClient.SoapResponse response = SoapClient.postSoap(w.build());
            long bonuses = StringUtils.parseMoney(response.get("FCH_Bonussum"));
            // StringUtils.error is checked right after parsing, so a bonus value that could not be
            // parsed goes to the error path.
            if (StringUtils.error) throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));
            result = bonuses < 0 ? 0 : bonuses;
            MainController.unlock();
        } catch (Exception e)
        {
            MainController.unlock();
            Dialogs.showErrorFromException(e);   // показує діалог помилки; `result` лишається -2
        }
        final long bonuses = result;
        // Posted whether the request succeeded or not.
        MainController.postToMain(new Runnable(){public void run(){AppContext.currentScreen.onCheckAdded(checkId, cardNumber, checkSum, kind, bonuses);}});
    }
}
