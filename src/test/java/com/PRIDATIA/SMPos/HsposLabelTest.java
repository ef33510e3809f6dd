package com.PRIDATIA.SMPos;

/** LabelPrintTest on HSPOS: the picture at 0,0, 464 x 240 dots, then its bits. */
public class HsposLabelTest extends LabelPrintTest {

    public HsposLabelTest() {
        super("HSPOS", null, "(?s)\\x00{4}\\xd0\\x01\\xf0\\x00.+");
    }
}
