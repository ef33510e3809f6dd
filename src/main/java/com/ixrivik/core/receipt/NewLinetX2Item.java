/*
 * Receipt item whose fixed text is two newlines; its parcel constructor restores whatever text was
 * written.
 */
package com.ixrivik.core.receipt;

import android.os.Parcel;

public class NewLinetX2Item extends ReceiptItem {

    public NewLinetX2Item() {
        super(NewLinetX2Item.class, "\n\n");
    }

    protected NewLinetX2Item(Parcel in) {
        super(NewLinetX2Item.class, in);
    }

}
