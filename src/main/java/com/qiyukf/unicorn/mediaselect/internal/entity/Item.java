/*
 * A value holder for one media file that can travel between activities inside a Parcel.
 */
package com.qiyukf.unicorn.mediaselect.internal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media file handed between the pickers and the preview.
 */
public class Item implements Parcelable {
    public final long id;
    public final String mimeType;
    public final Uri uri;
    public final long size;
    public final long duration;

    public Item(long id, String mimeType, Uri uri, long size, long duration) {
        this.id = id;
        this.mimeType = mimeType;
        this.uri = uri;
        this.size = size;
        this.duration = duration;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, mimeType, uri, size,
     * duration. Changing one side without the other misreads every later field.
     */
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, which keeps this read order matched to
            // the constructor's parameter order.
            return new Item(in.readLong(), in.readString(), in.readParcelable(Uri.class.getClassLoader()),
                    in.readLong(), in.readLong());
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeParcelable(uri, flags);
        dest.writeLong(size);
        dest.writeLong(duration);
    }
}
