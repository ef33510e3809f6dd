package com.ixrivik.core.receipt;

import android.os.Parcel;

/**
 * A receipt item that arrives in a parcel under the type name "TextItem"; the fields are the base's.
 */
public class TextItem extends ReceiptItem {

    protected TextItem(Parcel in) {
        super(TextItem.class, in);
    }

}
