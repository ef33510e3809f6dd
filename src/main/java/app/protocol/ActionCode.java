package app.protocol;

/**
 * Each constant carries a fixed code read through getCode(). Reordering constants changes
 * ordinal() but not these codes. The high byte groups them: 0x00 service, 0x01 payment operations,
 * 0x02 balance, 0x03 reports and card data, 0x04 fuel, 0x05 printing and display.
 */
public enum ActionCode {
    ACTION_BREAK(0x0001),                   //обрыв с приложения
    ACTION_TEST(0x0002),                    //тест обмена с POS-терминалом
    ACTION_STATUS(0x0003),                  //статус обработки пакета с POS-терминала
    ACTION_REVISION(0x0004),                //послать признак версии SDK
    ACTION_HOST_ECHO_TEST(0x0005),          //послать команду проверки связи с хостом
    ACTION_CONFIRM(0x0006),                 //обработать вызов POS-терминала

    ACTION_CASH(0x0101),                    //инкассация
    ACTION_DEPOSIT(0x0102),                 //депозит наличных
    ACTION_PAYMENT(0x0103),                 //оплата
    ACTION_REVERSAL(0x0104),                //отмена транзакции по коду авторизации
    ACTION_RETURN(0x0105),                  //возврат средств
    ACTION_PREAUTH(0x0106),                 //предавторизация
    ACTION_COMPLETE(0x0107),                //завершение предавторизации
    ACTION_PARTIAL_REVERSAL(0x0108),        //частичная отмена транзакций (обычно с доп. оборудованием)
    ACTION_CRED_VOUCHER(0x0109),            //зачисление средств (на телефон, счет и пр.)
    /**
     * Codes are hexadecimal, so this follows 0x0109 and leaves 0x010A to 0x010F unassigned.
     */
    ACTION_PAYMENT_WITH_CASH(0x0110),       //оплата (с запросом наличных)
    ACTION_PAYMENT_P2P(0x0111),             //перевод person to person
    ACTION_PREAUTH_REVERSAL(0x0112),        //отмена завершения предавторизации по коду авторизации

    ACTION_BALANCE(0x0201),                 //запрос баланса
    ACTION_CLOSE_DAY(0x0301),               //закрытие дня
    ACTION_REPORT(0x0302),                  //X/Z-отчет
    ACTION_COPY_RECEIPT(0x0303),            //копия последнего чека
    ACTION_COPY_CLOSE_DAY(0x0304),          //копия отчета закрытия дня
    ACTION_READ_CARD(0x0305),               //чтение магнитной карты
    ACTION_GET_VERIF_CODE(0x0306),          //отправка проверочного кода
    ACTION_CARD_VERIFICATION(0x0307),       //активация карты с помощью кода
    ACTION_CHANGE_VERIF_CODE(0x0308),       //смена проверочного кода карты
    ACTION_XREPORT_SUMMARY(0x0309),         //краткий X/Z-отчет
    ACTION_TRN_COUNT(0x030A),               //количество транзакций
    ACTION_TRN_INFO(0x030B),                //данные транзакции с инд. номером
    ACTION_HOST_COUNT(0x030C),              //количество подключенных хостов
    ACTION_HOST_INFO(0x030D),               //служебные данные хоста

    ACTION_FUEL_PAYMENT(0x0401),            //автозаправочная оплата
    ACTION_FUEL_REVERSAL(0x0402),           //отмена транзакции по коду авторизации
    ACTION_FUEL_RETURN(0x0403),             //возврат средств
    ACTION_FUEL_PIN_RETURN(0x0404),         //возврат средств по введенному сервис-пину
    ACTION_FUEL_PREAUTH(0x0405),            //предавторизация
    ACTION_FUEL_COMPLETE(0x0406),           //завершение предавторизации
    ACTION_FUEL_VOICE_AUTH(0x0407),         //голосовая авторизация (код)
    ACTION_FUEL_COUPON_PAYMENT(0x0408),     //оплата купоном
    ACTION_FUEL_COUPON_VOICE_AUTH(0x0409),  //голосовая авторизация купона (код)

    /**
     * This group starts at 0x0500, while the others start at 0x..01.
     */
    ACTION_PRINT_DATA(0x0500),              //распечатка
    ACTION_SHOW_QR_CODE(0x0501),            //показать QR-код
    ACTION_SIGNATURE(0x0502),               //распечатка документа с подписью
    ACTION_POS_INFO(0x0503);                //запрос параметров POS-терминала

    private int code;
    private ActionCode(int value) { code = value; }
    public int getCode() { return code; }
}
