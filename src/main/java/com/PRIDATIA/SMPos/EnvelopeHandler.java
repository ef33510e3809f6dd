/*
 * Turns a SOAP reply into a flat key/value map. The envelope passes Body to BodyHandler, and the
 * first element in Body is recorded as rootName. The first element inside that one is recorded as
 * innerName, and each child of that inner element stores its tag name and text in result.values.
 * Later siblings at those two levels are walked with IgnoreHandler and add nothing.
 */
package com.PRIDATIA.SMPos;

class EnvelopeHandler extends XmlHandler
{
    /** Конечный результат разбора ответа - набор пар ключей и значений */
    SoapClient.SoapResponse result = new SoapClient.SoapResponse();

    EnvelopeHandler(final SoapClient mClient)
    {
        super(mClient);
    }

    XmlHandler child(String namespace, String name)
    {
        // Body is matched by local name, ignoring case and prefix. Any other envelope child gets
        // the default handler, and its contents are ignored.
        if (name.equalsIgnoreCase("Body")) return new BodyHandler();
        return super.child(namespace, name);
    }

    class BodyHandler extends XmlHandler
    {
        final EnvelopeHandler envelope() {return EnvelopeHandler.this;};

        BodyHandler(){super(EnvelopeHandler.this.client);}
        void start(String namespace, String name) {}
        XmlHandler child(String namespace, String name)
        {
            // Only the first child of Body is used, because rootName is non-null from then on.
            if (envelope().result.rootName == null){envelope().result.rootName = name; return new ResponseNameHandler();}
            return new IgnoreHandler();
        }

        class IgnoreHandler extends XmlHandler
        {
            IgnoreHandler() {super(envelope().client);}
            void start(String namespace, String name) {}
            void attribute(String namespace, String name, String value) {}
            XmlHandler child(String namespace, String name) {return new IgnoreHandler();}
        }

        class ResponseNameHandler extends IgnoreHandler
        {
            ResponseNameHandler() {super();}
            XmlHandler child(String namespace, String name)
            {
                // Same rule one level down: only the first child of the response element becomes
                // the inner element.
                if (envelope().result.innerName == null){envelope().result.innerName = name; return new InnerNameHandler();}
                return new IgnoreHandler();
            }

            class InnerNameHandler extends IgnoreHandler
            {
                InnerNameHandler() {super();}
                XmlHandler child(String namespace, String name) // каждый дочерний тэг - пара "имя тэга / текст"
                {
                    return new ValueHandler(name);
                }

                class ValueHandler extends IgnoreHandler
                {
                    /** Полученный тэг */
                    String key;

                    ValueHandler(String key) {this.key = key;}
                    /**
                     * A value element with no text stores nothing, so SoapResponse.get for that
                     * name then fails.
                     */
                    void text(String text) {envelope().result.values.put(key, text);}
                }
            }
        }
    }
}
