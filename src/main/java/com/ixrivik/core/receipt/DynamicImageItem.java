package com.ixrivik.core.receipt;

import android.graphics.Bitmap;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;

/**
 * Carries a bitmap as the lowercase hex text of its PNG bytes, two characters per byte, in the
 * inherited text field.
 */
public class DynamicImageItem extends ReceiptItem {

    public DynamicImageItem(Bitmap img, AlignAttribute align, SizeAttribute size, WeightAttribute weight) {
        super(DynamicImageItem.class, "", align, size, weight);
        // Replaces the empty placeholder text handed to the superclass constructor.
        text = encodeBitmap(img);
    }

    protected DynamicImageItem(Parcel in) {
        super(DynamicImageItem.class, in);
    }

    private static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream ();
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        // PNG is lossless, so the compressor ignores this quality value.
        int quality = 100;
        bitmap.compress(compressFormat, quality, outputStream);
        byte[] bmData = outputStream.toByteArray();
        return toHex(bmData);
    }

    private static String toHex(byte[] bytes) {

        return toHex(bytes, 0, bytes.length);

    }

    private static String toHex(byte[] bytes, int offset, int count) {

        // An empty array fails this test because 0 <= 0, so zero-length input throws
        // IllegalArgumentException.
        if((bytes.length <= offset) || (bytes.length < offset + count)) {

            throw new IllegalArgumentException();

        }

        StringBuilder string = new StringBuilder(count * 2);

        appendHex(bytes, offset, count, string);

        return string.toString();

    }

    /**
     * Appends the ASCII encoding of the bytes provided as hexadecimal characters to a supplied StringBuilder.
     * @param bytes the bytes to encode
     * @param offset the starting offset
     * @param count the number of bytes to encode
     * @param builder the StringBuilder to append to
     * @throws IllegalArgumentException if the indexes are out of bounds
     */
    private static void appendHex(byte[] bytes, int offset, int count, StringBuilder builder) {


        if((bytes.length <= offset) || (bytes.length < offset + count)) {

            throw new IllegalArgumentException();

        }

        final int endIndex = offset + count;

        builder.ensureCapacity(builder.length() + count * 2);

        for(int i = offset; i < endIndex; ++i) {

            // The mask keeps four bits after the sign-extending shift, e.g. byte 0xA5 (-91) gives
            // 'a' then '5', so "a5".
            builder.append(Character.forDigit((bytes[i] >>> 4) & 0xF, 16));

            builder.append(Character.forDigit(bytes[i] & 0xF, 16));

        }


    }


}
