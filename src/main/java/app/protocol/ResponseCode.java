package app.protocol;

/**
 * Codes 0x0001 to 0x000A overlap the ActionCode service range 0x0001 to 0x0006, so a bare number
 * does not tell which enum it belongs to.
 */
public enum ResponseCode {
    RESP_BREAK(0x0001),                 //приложение обработало ошибку
    RESP_TIMEOUT(0x0002),               //таймаут операции
    RESP_CONFIRM(0x0003),               //подтверждение статуса операции
    RESP_DECLINE(0x0004),               //отмена операции и результат
    RESP_MESSAGE(0x0005),               //информация POS-терминалу
    RESP_INPUT(0x0006),                 //запрос данных с кассы
    RESP_IDENTIFIER(0x0007),            //возврат индентификатора сообщения
    RESP_KEEPALIVE(0x0008),             //живой пакет
    RESP_WRONG_MAC(0x0009),             //неверный MAC-код
    RESP_STATUS(0x000A);                //типа статус

    private int code;
    private ResponseCode(int value) { code = value; }
    public int getCode() { return code; }
}
