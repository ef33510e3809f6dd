/*
 * Receipt item whose fixed text is one newline, with default alignment, size and weight.
 */
package com.ixrivik.core.receipt;

import android.os.Parcel;

public class NewLinetItem extends ReceiptItem {

    public NewLinetItem() {
        super(NewLinetItem.class, "\n");
    }

    protected NewLinetItem(Parcel in) {
        super(NewLinetItem.class, in);
    }

}
