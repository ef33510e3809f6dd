/*
 * Base receipt element carrying a text string, two extra strings and formatting attributes, and
 * the Parcelable entry point for every item type. writeToParcel puts the simple class name first.
 * CREATOR reads that name, picks the matching subclass, and hands the rest of the parcel to that
 * subclass's Parcel constructor, which ends in the field-reading constructor here. Field order in
 * writeToParcel and in the Parcel constructor must stay identical.
 */
package com.ixrivik.core.receipt;

import android.os.Parcel;
import android.os.Parcelable;

public class ReceiptItem implements Parcelable {
    /**
     * Simple class name of the concrete item; CREATOR uses it as the key to choose which class to
     * rebuild.
     */
    protected String typeName;
    protected String text;
    protected String extra1;
    protected String extra2;
    protected SizeAttribute size = SizeAttribute.small;
    protected WeightAttribute weight = WeightAttribute.normal;
    protected DarknessAttribute darkness = DarknessAttribute.normal;
    protected AlignAttribute align = AlignAttribute.center;

    /**
     * Expects CREATOR to have already consumed typeName, so it starts reading at text; typeName
     * comes from type, not from the parcel.
     */
    protected ReceiptItem(Class type, Parcel in) {
        typeName = type.getSimpleName();
        text = in.readString();
        extra1 = in.readString();
        extra2 = in.readString();
        align = in.readParcelable(AlignAttribute.class.getClassLoader());
        size = in.readParcelable(SizeAttribute.class.getClassLoader());
        weight = in.readParcelable(WeightAttribute.class.getClassLoader());
    }

    /**
     * Leaves align, size and weight at their field defaults of center, small and normal.
     */
    protected ReceiptItem(Class type, String text) {
        this.typeName = type.getSimpleName();
        this.text = text;
    }

    protected ReceiptItem(Class type, String text, AlignAttribute align, SizeAttribute size, WeightAttribute weight) {
        this.typeName = type.getSimpleName();
        this.text = text;
        this.align = align;
        this.size = size;
        this.weight = weight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(typeName);
        dest.writeString(text);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeParcelable(align, flags);
        dest.writeParcelable(size, flags);
        dest.writeParcelable(weight, flags);

    }

    public static final Creator<ReceiptItem> CREATOR = new Creator<ReceiptItem>() {
        @Override
        public ReceiptItem createFromParcel(Parcel in) {
            // An unrecognised name, null included, falls through to a plain ReceiptItem whose
            // typeName becomes ReceiptItem, so the name that was sent is not kept.
            String typeName = in.readString();


            if (TextItem.class.getSimpleName().equals(typeName))
                return new TextItem(in);
            if (ImageItem.class.getSimpleName().equals(typeName))
                return new ImageItem(in);
            if (DynamicImageItem.class.getSimpleName().equals(typeName))
                return new DynamicImageItem(in);
            if (NewLinetItem.class.getSimpleName().equals(typeName))
                return new NewLinetItem(in);
            if (NewLinetX2Item.class.getSimpleName().equals(typeName))
                return new NewLinetX2Item(in);
            if (NewLinetX4Item.class.getSimpleName().equals(typeName))
                return new NewLinetX4Item(in);
            if (FeedIItem.class.getSimpleName().equals(typeName))
                return new FeedIItem(in);

            return new ReceiptItem(ReceiptItem.class, in);
        }

        @Override
        public ReceiptItem[] newArray(int size) {
            return new ReceiptItem[size];
        }
    };
}
