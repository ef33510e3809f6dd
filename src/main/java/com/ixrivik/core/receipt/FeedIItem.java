/*
 * Receipt item whose fixed text is two newline characters, with default formatting.
 */
package com.ixrivik.core.receipt;

import android.os.Parcel;

public class FeedIItem extends ReceiptItem {

    public FeedIItem() {
        super(FeedIItem.class, "\n\n");
    }

    protected FeedIItem(Parcel in) {
        super(FeedIItem.class, in);
    }

}
