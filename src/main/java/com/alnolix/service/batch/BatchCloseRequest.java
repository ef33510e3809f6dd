package com.alnolix.service.batch;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Set;

import l2.i0_2;
import l2.m_2;

import u2.e_2;
import u2.i_2;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class BatchCloseRequest implements Parcelable {
    private String tid;
    private Set types;

    // Mask 3 sets both default bits, so the null arguments are never used: tid becomes "" and
    // types comes from i0_2.d().
    public BatchCloseRequest() {
        this(null, null, 3, null);
    }

    public BatchCloseRequest(String tid, Set types) {
        i_2.e(tid, "tid");
        i_2.e(types, "types");
        this.tid = tid;
        this.types = types;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public BatchCloseRequest(String tid, Set types, int mask, e_2 marker) {
        this((mask & 1) != 0 ? "" : tid,
                (mask & 2) != 0 ? i0_2.d() : types);
    }

    // Starts from the defaults, then overwrites both fields from the parcel.
    public BatchCloseRequest(Parcel in) {
        this(null, null, 3, null);
        readFromParcel(in);
    }

    // Reads must follow the order of writeToParcel: the tid string first, then the string list.
    private void readFromParcel(Parcel in) {
        final String tid = in.readString();
        this.tid = tid != null ? tid : "";

        final ArrayList<String> types = in.createStringArrayList();
        // A missing list falls back to the same default set as the no-argument constructor.
        final Set set = types != null ? m_2.n(types) : null;
        this.types = set != null ? set : i0_2.d();
    }

    public final void setTid(String tid) {
        this.tid = tid;
    }

    public final void setTypes(Set types) {
        this.types = types;
    }

    // Compares the same two fields that hashCode combines, so equal requests always hash equally.
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof BatchCloseRequest)
                    || !i_2.a(tid, ((BatchCloseRequest) other).tid)
                    || !i_2.a(types, ((BatchCloseRequest) other).types)) {
                return false;
            }
        }
        return true;
    }

    // Example: tid "" hashes to 0, so the result is just types.hashCode().
    @Override
    public int hashCode() {
        return (tid != null ? tid.hashCode() : 0) * 31
                + (types != null ? types.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "BatchCloseRequest(tid=" + tid + ", types=" + types + ")";
    }

    // <editor-fold desc=" Parcelable ">

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        i_2.e(dest, "dest");

        // Write order must match readFromParcel.
        dest.writeString(tid);
        dest.writeStringList(m_2.k(types));
    }

    public static final Creator<BatchCloseRequest> CREATOR = new Creator<BatchCloseRequest>() {
        @Override
        public BatchCloseRequest createFromParcel(Parcel in) {
            i_2.e(in, "in");
            return new BatchCloseRequest(in);
        }

        @Override
        public BatchCloseRequest[] newArray(int size) {
            return new BatchCloseRequest[size];
        }
    };

    // </editor-fold>

    public static final class Companion {
        public Companion(e_2 marker) {
            this();
        }

        private Companion() {
        }
    }

    public static final BatchCloseRequest.Companion Companion = new BatchCloseRequest.Companion(null);
}
