package com.PRIDATIA.SMPos;

/** LabelPrintTest on XPrinter, paired over Bluetooth: a TSPL program, the picture between CLS and PRINT. */
public class XPrinterLabelTest extends LabelPrintTest {

    public XPrinterLabelTest() {
        super("XPrinter", "Label BT", "(?s).*CLS.*BITMAP.*PRINT.*");
    }
}
