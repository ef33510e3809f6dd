/*
 * Receipt item whose fixed text is four newline characters, keeping the default alignment, size
 * and weight.
 */
package com.ixrivik.core.receipt;

import android.os.Parcel;

public class NewLinetX4Item extends ReceiptItem {

    public NewLinetX4Item() {
        super(NewLinetX4Item.class, "\n\n\n\n");
    }

    protected NewLinetX4Item(Parcel in) {
        super(NewLinetX4Item.class, in);
    }

}
