package com.ixrivik.core.receipt;

import android.os.Parcel;

/**
 * A receipt item that arrives in a parcel under the type name "ImageItem"; the fields are the base's.
 */
public class ImageItem extends ReceiptItem {

    protected ImageItem(Parcel in) {
        super(ImageItem.class, in);
    }

}
