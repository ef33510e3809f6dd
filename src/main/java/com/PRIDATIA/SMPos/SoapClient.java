/*
 * Talks to the bonus server over SOAP. Each operation starts its own thread, builds a request body
 * with XmlWriter and hands it to postSoap, which wraps it in an envelope, POSTs it, reads at most
 * 16 KiB of reply and passes that to parseResponse. parseResponse drives an XmlPullParser through
 * a tree of XmlHandler objects rooted at an EnvelopeHandler and rejects replies whose status is
 * not "0". Results go back through AppContext.checkSession, ScreenLoader dispatch calls or a
 * Runnable posted to the main thread, and failures are shown through Dialogs.
 */
package com.PRIDATIA.SMPos;

import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * SOAP-клиент бонусного сервера: проверка бонусов по карте, проверка и подтверждение оплаты
 * или возврата бонусами, отмена чека.
 */
final class SoapClient
{

    // ========================================================================================
    // ====> ВЕБ-КЛИЕНТ <=====================================================================
    // ========================================================================================
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Single shared instance: parseResponse is an instance method, and every handler receives this
     * instance as its client.
     */
    private final static SoapClient instance = new SoapClient();

    /**
     * Returns the reply's key/value map or throws an Exception with a localized message. Broken
     * structure and parser exceptions both become the "bad server answer" text, and for parser
     * exceptions the underlying message is appended.
     */
    private SoapResponse parseResponse(String response) throws Exception
    {
        // - - - Десериализация
        XmlPullParser parser = Xml.newPullParser();
        // Handles the document's outermost element, and its result map is what this method
        // returns.
        EnvelopeHandler root = new EnvelopeHandler(this);
        // Признак нарушенной структуры ответа
        class ParseFailure extends Exception{}
        // Handler of the innermost open element: null before the root element and again after it
        // closes.
        XmlHandler current = null; // обработчик текущего непарсенного элемента
        try
        {
            // - - - Заталкиваем ответ в парсер и прогоняем через него
            parser.setInput(new StringReader(response));
            // With namespace processing on, getName gives the local name and getPrefix the prefix,
            // so "soapenv:Body" arrives as name "Body" with prefix "soapenv".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // Event types other than start tag, end tag and text, such as the initial
            // START_DOCUMENT, fall through the switch unhandled.
            for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                switch(event)
                {
                    case XmlPullParser.START_TAG:
                        // - - - Разбираем открывающий тег
                        String namespace, name;
                        XmlHandler newNode = new XmlHandler(this);
                                  name = parser.getName();
                        // Handlers receive the prefix, not the namespace URI, as "namespace", and
                        // a missing prefix becomes an empty string.
                        String    prfx = parser.getPrefix();
                                  namespace = prfx == null ? "" : prfx;
                        // .НАХОДИМ ПОДХОДЯЩИЙ ОБРАБОТЧИК
                        {
                            // A nested element gets its handler from its parent's child(). The
                            // first element of the document always gets the EnvelopeHandler,
                            // whatever its name.
                            if(current != null)
                            {
                                newNode = current.child(namespace, name);
                            } else
                            {
                                newNode = root;
                            }
                        }
                        // .ПРИВЯЗЫВАЕМ НОВЫЙ УЗЕЛ К ДЕРЕВУ
                        newNode.parent = current;
                        // The parent link lets the END_TAG branch step back up to the enclosing
                        // handler.
                        current = newNode;
                        // .ТЕПЕРЬ МОЖНО СООБЩАТЬ ПРО ЭТОТ ПРОКЛЯТЫЙ СТАРТОВЫЙ ТЭГ
                        current.start(namespace, name);
                        // .АНАЛИЗ АТРИБУТОВ
                        int count = parser.getAttributeCount();
                        for(int i = 0; i<count; i++)
                        {
                            name = parser.getAttributeName(i);
                            String prefix = parser.getAttributePrefix(i);
                            // Attributes are reported after start(), so the handler already knows
                            // which element they belong to.
                            current.attribute(prefix == null ? "" : prefix, name, parser.getAttributeValue(i));
                        }
                        break;
                    case XmlPullParser.END_TAG   :
                        // An end tag with no open element means the tag structure is broken.
                        if (current == null) throw new ParseFailure();
                        current.end();
                        // After the root element closes, current is null again, which the check
                        // after the loop requires.
                        current = current.parent; // возвращаемся на итерацию выше, если есть куда,
                        break;
                    case XmlPullParser.TEXT      :
                        // Text outside any open element is also treated as broken structure.
                        if (current == null) throw new ParseFailure();
                        current.text(parser.getText());
                        break;
                }
            }
            // - - - for-цикл дошел до конца документа - все открытые тэги должны быть закрыты
            if(current != null) throw new ParseFailure();
        } catch(ParseFailure u)
        {
            throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));
        } catch(Exception e)
        {
            throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer)
                    + ": " + StringUtils.errorMessage(e));
        }

        // Проверяем статус ответа сервера
        if (!root.result.get("status").equals("0"))
        {
            // Reached for any status other than "0"; a reply with no status element has already
            // thrown from get. Example: status "3" with no Info gives the server-error text
            // followed by " 3".
            String errMsg = AppContext.getResourceString(R.string.eet_err_server_error);
            if (root.result.values.containsKey("Info"))
            {
                errMsg += " - " + root.result.values.get("Info");
            } else
            {
                errMsg += " " + root.result.values.get("status");
            }
            throw new Exception(errMsg);
        }
        // Success: the map filled by the handler chain.
        return root.result;
    }

    // ========================================================================================
    // ====> ЗАПРОС БОНУСОВ, ОПЛАТА/ВОЗВРАТ БОНУСАМИ, ОТМЕНА ЧЕКА <=============================
    // ========================================================================================
    static final void sendCancel()
    {
        // The cheque ID is read and zeroed before the request is sent, so it stays cleared even if
        // sending fails.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CacheSyncer.Barcode qrCode = AppContext.checkSession.barcode;
                    // - - - < Получаем ID чека и обнуляем его > - - -
                    long chequeId = qrCode.chequeId; qrCode.chequeId = 0L;
                    // - - - < Создаем XML-пакет > - - -
                    XmlWriter w = new XmlWriter(false);
                            w.startElement("tem:Canceled");
                              w.startElement("tem:ChequeID").writeText(Long.toString(chequeId)).endElement();
                    // - - - < Отправляем запрос веб-службе > - - -
                    postSoap(w.build());
                } catch (Exception e)
                {
                    // Errors are only shown; the dispatchPending call after the catch runs either
                    // way.
                    Dialogs.showErrorFromException(e);
                }
                // - - - отдаем управление
                ScreenLoader.dispatchPending();
            }
        }).start();
    }
    /**
     * The counter travels as the check ID, and the lookup itself runs in BonusCheckTask on a new
     * thread.
     */
    static final void checkBonus(final long counter, final String CardNumber, final long sum, final byte operation)
    {
        new Thread(new BonusCheckTask(CardNumber, counter, sum, operation)).start();
    }
    static final void sendPaid()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // .тип запроса зависит от операции: продажа или возврат
                    XmlWriter w = new SoapClient.XmlWriter(false);
                    // operationType 0 sends Paid with check sum, paid sum and a ChequeID of "0".
                    // Any other value sends Returned with the paid sum negated and the source
                    // cheque's ID.
                    if (AppContext.checkSession.operationType == 0)
                    {
                            w.startElement("tem:Paid");
                              // - - - Номер карты (целочисленный)
                              w.startElement("tem:CardNumber").writeText(Long.toString(AppContext.checkSession.barcode.cardNumber)).endElement();
                              // - - - Сумма чека
                              w.startElement("tem:CheckSum").writeText(StringUtils.formatMoney(AppContext.checkSession.totals.checkSum)).endElement();
                              // - - - Оплаченная сумма
                              w.startElement("tem:PaidSum").writeText(StringUtils.formatMoney(AppContext.checkSession.totals.paidSum)).endElement();
                              // - - - Секция
                              w.startElement("tem:Section").writeText(AppContext.dataFolderName).endElement();
                              // - - - ID чека
                              w.startElement("tem:ChequeID").writeText("0");
                    } else
                    {
                            w.startElement("tem:Returned");
                              // - - - Номер карты (целочисленный)
                              w.startElement("tem:CardNumber").writeText(Long.toString(AppContext.checkSession.barcode.cardNumber)).endElement();
                              // - - - Оплаченная сумма (со знаком минус)
                              w.startElement("tem:PaidSum").writeText(StringUtils.formatMoney(-AppContext.checkSession.totals.paidSum)).endElement();
                              // - - - Сумма возврата
                              w.startElement("tem:RetSum").writeText(StringUtils.formatMoney(AppContext.checkSession.totals.checkSum)).endElement();
                              // - - - Секция
                              w.startElement("tem:Section").writeText(AppContext.dataFolderName).endElement();
                              // - - - ID чека
                              w.startElement("tem:ChequeID").writeText(Long.toString(AppContext.checkSession.sourceCheque.chequeId));
                    }
                         // Closes the ChequeID element left open by either branch, and build()
                         // then closes the request element, e.g.
                         // <tem:Paid>…<tem:ChequeID>0</tem:ChequeID></tem:Paid>.
                         w.endElement(); // ID чека
                    final SoapResponse response = postSoap(w.build());
                    // The server must return a positive chequeID. A missing key, unparsable text,
                    // or a value of zero or less all go to the error path.
                    long counter = StringUtils.parseLong(response.get("chequeID"));
                    if (StringUtils.error || counter <= 0) throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));
                    // - - - сохраняем ID чека, полученный от сервера
                    AppContext.checkSession.barcode.chequeId = counter;
                    // - - - отдаем управление
                    ScreenLoader.dispatchReleased();
                } catch (Exception e)
                {
                    Dialogs.showErrorFromException(e);
                    // On failure dispatchPending is used instead of dispatchReleased, after the
                    // error has been shown.
                    ScreenLoader.dispatchPending();
                }
            }
        }).start();
    }
    /** Проверяет возможность оплаты (или возврата) суммы чека бонусами для номера скидочной карты */
    static final void checkPaySumm(final boolean predefinedOK)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Holds the MainController lock while the request runs; both the success path and
                // the catch unlock it.
                MainController.lock();
                try
                {
                    XmlWriter w = new SoapClient.XmlWriter(false);
                    // Sale asks CheckPaySumm with card and check sum. A return asks CheckRetSum
                    // with card, source cheque ID, return sum and section.
                    if (AppContext.checkSession.operationType == 0)
                    {
                        w.startElement("tem:CheckPaySumm");
                          // - - - Номер карты (целочисленный)
                          w.startElement("tem:CardNumber").writeText(Long.toString(AppContext.checkSession.barcode.cardNumber)).endElement();
                          // - - - Сумма чека
                          w.startElement("tem:CheckSum").writeText(StringUtils.formatMoney(AppContext.checkSession.totals.checkSum));
                    } else
                    {
                        w.startElement("tem:CheckRetSum");
                          // - - - Номер карты (целочисленный)
                          w.startElement("tem:CardNumber").writeText(Long.toString(AppContext.checkSession.barcode.cardNumber)).endElement();
                          // - - - ID возвращаемого чека
                          w.startElement("tem:ChequeID").writeText(Long.toString(AppContext.checkSession.sourceCheque.chequeId)).endElement();
                          // - - - Сумма возврата
                          w.startElement("tem:RetSum").writeText(StringUtils.formatMoney(AppContext.checkSession.totals.checkSum)).endElement();
                          // - - - Секция
                          w.startElement("tem:Section").writeText(AppContext.dataFolderName);

                    }
                      // Closes whichever element each branch left open last (CheckSum or Section),
                      // and build closes the request element.
                      w.endElement();
                    // - - -  - - - <ВЫПОЛНЯЕМ ЗАПРОС>
                    SoapResponse result = postSoap(w.build());
                    // A negative bonus sum is stored as 0.
                    long tmp = StringUtils.parseMoney(result.get("FCH_Bonussum")); if (StringUtils.error) throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));
                    AppContext.checkSession.barcode.bonusSum = tmp < 0 ? 0 : tmp;
                    // Sum_Ok is parsed the same way and is also clamped to 0 before being passed
                    // on.
                    tmp = StringUtils.parseMoney(result.get("Sum_Ok")); if (StringUtils.error) throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));
                    MainController.unlock();
                    final long addCounter = tmp < 0 ? 0 : tmp;
                    // The screen callback runs on the main thread with the caller's flag and the
                    // allowed sum; on error no callback is posted.
                    MainController.postToMain(new Runnable(){public void run() {AppContext.currentScreen.onStateChanged(predefinedOK, addCounter);}});
                } catch (Exception e)
                {
                    MainController.unlock();
                    Dialogs.showErrorFromException(e);
                }
            }
        }).start();
    }

    /**
     * Структура полученного ответа - набор строковых пар
     */
    static final class SoapResponse
    {
        /**
         * Local name of the first element inside Body, set once by the handler chain.
         */
        String rootName = null;
        /**
         * Local name of the first element inside rootName's element.
         */
        String innerName = null;
        /**
         * Maps tag name to text for each child of the inner element; a later tag with the same
         * name overwrites the earlier one.
         */
        TreeMap<String, String> values = new TreeMap<String, String>();
        /**
         * Unlike values.get, a missing key throws the "bad server answer" error instead of
         * returning null.
         */
        final String get(String key) throws Exception
        {
            if (!values.containsKey(key)) throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));
            return values.get(key);
        }
    }
    /**
     * Выполняет синхронное обращение к веб-службе. Протокол: SOAP.
     */
    static final SoapResponse postSoap(final String content) throws Exception
    {
        URL url = null;
        HttpURLConnection urlConn = null;
        // Holds the HTTP status message once it is known, so the outer catch can report it in
        // place of the exception.
        String response = "";
        int received;
        // Fixed 16 KiB reply buffer, and the whole reply must fit in it.
        byte[] data = new byte[1024 * 16];
        try
        {
            try
            {
                // - - - < Формируем SOAP-конверт > - - -
                String head = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\">"
                        + "<soapenv:Header/>"
                        + "<soapenv:Body>";
                // The caller's body is placed inside soapenv:Body, with the tem prefix declared on
                // the envelope.
                String xml = head + content;
                xml = xml + "</soapenv:Body>";
                xml = xml + "</soapenv:Envelope>";
                // - - - < Строим HTTP-пакет > - - -
                url = new URL("http://bonus-server.example:707/PaymentOFbonuses.asmx");
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setUseCaches(false);
                urlConn.setAllowUserInteraction(false);
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");
                // Declares UTF-8, matching the encoding used for the body bytes below.
                urlConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                // - - - < Посылаем пакет > - - -
                urlConn.connect();
                // The body is written as UTF-8 to match the declared charset.
                urlConn.getOutputStream().write(xml.getBytes(UTF8));
                // Reading the status message completes the request and gives a reason phrase to
                // report if getInputStream then throws, as it does for HTTP error codes of 400 and
                // above.
                response = urlConn.getResponseMessage();
                // - - - < Считываем ответ > - - -
                InputStream is = urlConn.getInputStream();
                response = ""; // поток ответа получен - последующие ошибки отдаем как есть
                // Fills the buffer chunk by chunk until end of stream or until it is full.
                received = 0; do
                {
                    int p = is.read(data, received, data.length - received);
                    if (p <= 0) break; else received += p; // read returns -1 on end reaching
                } while (received < data.length);
                // A full buffer counts as too big, so a reply of exactly 16384 bytes is rejected
                // as well as longer ones, while a 16000-byte reply is read through and parsed.
                if (received == data.length) throw new Exception(AppContext.getResourceString(R.string.eet_err_response_too_big));
                urlConn.disconnect();
                // Setting the connection to null tells the finally block that it has already been
                // disconnected.
                urlConn = null;
            } finally
            {
                // Disconnects on every failure path, and errors while disconnecting are ignored.
                if (urlConn != null) try
                {
                    urlConn.disconnect();
                } catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
            // - - - если сервер прислал сообщение HTTP-ответа, отдаем его вместо исходной ошибки
            if (!response.isEmpty()) throw new Exception(response); else throw e;
        }

        // - - - < Парсим ответ > - - -
        return instance.parseResponse(new String(data, 0, received, UTF8));
    }

    /**
     * Builds XML as a string. A start tag stays without '>' until something follows, so an empty
     * element can become <name/>, and open names are kept on a stack for endElement and build.
     */
    static class XmlWriter
    {
        private boolean inTag = false; // true, пока открывающий тэг не закрыт символом '>'
        private boolean    pretty; // true - элемент всегда закрывается полным тэгом </tag>
        private StringBuilder       s = new StringBuilder();
        /**
         * Stack of open element names, innermost last.
         */
        private ArrayList<String> tags = new ArrayList<>();

        /**
         * Appends str escaped for text (quoutChar -1) or for an attribute quoted with quoutChar.
         * &, < and > always become entities, and a quote becomes &quot; or &apos; only when it
         * matches quoutChar. Tab, LF and CR are written as they are in text, or as references such
         * as &#10; otherwise. Any other char outside 0x20–0xD7FF and 0xE000–0xFFFD, surrogate
         * halves included, throws.
         */
        private void escape(String str, int quoutChar) throws Exception
        {
            for(int i=0; i<str.length(); i++)
            {
                char c = str.charAt(i);
                switch(c)
                {
                    // Following char sequences are allowed inside nodes:
                    //                                            0x9 | 0xA | 0xD | [0x20-0xD7FF] | [0xE000-0xFFFD] | [0x10000-0x10FFFF]
                    case '\t': case '\n': case '\r': {if (quoutChar == -1) s.append(c); else s.append("&#" + (int)c + ";"); break;}
                    case '&' : s.append("&amp;");  break;
                    case '<' : s.append("&lt;");   break;
                    case '>' : s.append("&gt;");   break;
                    case '"': case '\'':
                        if (c!= quoutChar) s.append(c);
                                      else s.append(c == '"' ? "&quot;" : "&apos;"); break;
                    default:
                        if ((c >=      0x20  && c <=     0xD7FF) ||
                            (c >=     0xE000 && c <=     0xFFFD))
                            s.append(c);
                        else
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        break;
                }
            }
        }

        /**
         * Closes every element still open and returns the text; e.g. startElement("a"),
         * startElement("b"), writeText("1"), build() gives <a><b>1</b></a>.
         */
        final String build()
        {
            while (tags.size() != 0) endElement();
            return s.toString();
        }
        /**
         * Finishes any pending start tag, pushes the name, and writes '<name' with the tag left
         * open.
         */
        final XmlWriter startElement(String name) {closeTag(); tags.add(new String(name)); s.append('<'); s.append(name); inTag = true; return this;}
        /**
         * Finishes any pending start tag and appends the text escaped; a disallowed character
         * throws.
         */
        final XmlWriter writeText(String text) throws Exception {closeTag(); escape(text, -1); return this;}
        private final void closeTag() {if (!inTag) return; inTag = false; s.append('>');}
        /**
         * In compact mode an element with nothing written after its start tag closes as <name/>.
         * Otherwise the pending tag is finished and </name> is written, so pretty mode gives
         * <name></name>. With no open element, remove(-1) throws an index exception.
         */
        final XmlWriter endElement()
        {
            if (!pretty && inTag)
            {
                inTag = false;
                                    tags
                    .remove(    tags.size()-1   );
                s.append('/');      // <name/>
                s.append('>');
            } else
            {
                closeTag();
                String name = tags
                             .remove(tags.size()-1);
                s.append('<');      // </name>
                s.append('/');
                s.append(name);
                s.append('>');
            }
            return this;
        }
        /**
         * useSpaces selects pretty mode; every caller shown passes false, which gives self-closing
         * empty elements.
         */
        XmlWriter(boolean useSpaces) {pretty = useSpaces;}

    }
}
