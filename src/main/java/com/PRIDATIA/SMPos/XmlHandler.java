/*
 * No-op base handler for SoapClient's parser; child returns another no-op handler, so unknown
 * subtrees are discarded.
 */
package com.PRIDATIA.SMPos;

class XmlHandler
{
    final SoapClient client;

    void end() {}
    void text(String text) {}
    void start(String namespace, String name) {}
    void attribute(String namespace, String name, String value) {}
    XmlHandler child(String namespace, String name) {return new XmlHandler(client);}

    XmlHandler parent = null;
    XmlHandler(final SoapClient mClient) {client = mClient;}
}
