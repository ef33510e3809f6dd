/*
 * Carries a tid string and a report type string through Binder for BatchService.getReport. Instead
 * of writing the fields directly, it packs them into a Bundle under fixed keys and reads that
 * Bundle back. A missing Bundle or key therefore falls back to the defaults "" and "SHORT". The
 * Parcel constructor applies those defaults first and then overwrites them from the Bundle.
 */
package com.alnolix.service.batch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ReportParameters implements Parcelable {
    private String tid;
    private String reportType;

    public ReportParameters() {
        // Mask 3 selects both defaults, tid "" and reportType "SHORT", so the null arguments are
        // never used.
        this(null, null, 3, null);
    }

    /**
     * Both arguments must be non-null; the Kotlin check throws before either field is assigned.
     */
    public ReportParameters(String _tid, String _type) {
        Intrinsics.checkNotNullParameter(_tid, "_tid");
        Intrinsics.checkNotNullParameter(_type, "_type");
        this.tid = _tid;
        this.reportType = _type;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public ReportParameters(String tid, String reportType, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : tid,
             (mask & 2) != 0 ? "SHORT" : reportType);
    }

    public ReportParameters(Parcel _in) {
        this(null, null, 3, null);
        readFromParcel(_in);
    }

    private void readFromParcel(Parcel _in) {
        // The class loader given here is the one the Bundle uses when its contents are
        // unparcelled.
        Bundle args = _in.readBundle(Bundle.class.getClassLoader());
        if (args == null) {
            // A null Bundle is replaced by the shared empty Bundle, so the lookups below return
            // null and the defaults apply.
            args = Bundle.EMPTY;
        }
        final String tid = args.getString("extra_tid");
        this.tid = tid != null ? tid : "";
        final String reportType = args.getString("extra_report_type");
        // For example, a Bundle holding only extra_tid = "7" yields tid "7" and reportType
        // "SHORT".
        this.reportType = reportType != null ? reportType : "SHORT";
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof ReportParameters)
                    || !Intrinsics.areEqual(tid, ((ReportParameters) other).tid)
                    || !Intrinsics.areEqual(reportType, ((ReportParameters) other).reportType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (tid != null ? tid.hashCode() : 0) * 31
                + (reportType != null ? reportType.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ReportParameters(_tid=" + tid + ", _type=" + reportType + ")";
    }

    // <editor-fold desc=" Parcelable ">

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");

        // These keys must match the ones readFromParcel looks up; renaming a key on one side only
        // makes reads silently return the default.
        Bundle args = new Bundle();
        args.putString("extra_tid", tid);
        args.putString("extra_report_type", reportType);

        dest.writeBundle(args);
    }

    /**
     * createFromParcel hands off to the Parcel constructor, which applies the defaults before
     * reading the Bundle.
     */
    public static final Parcelable.Creator<ReportParameters> CREATOR =
        new Parcelable.Creator<ReportParameters>() {
            @Override
            public ReportParameters createFromParcel(Parcel in) {
                Intrinsics.checkNotNullParameter(in, "in");
                return new ReportParameters(in);
            }

            @Override
            public ReportParameters[] newArray(int size) {
                return new ReportParameters[size];
            }
        };

    // </editor-fold>

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public static final ReportParameters.Companion Companion = new ReportParameters.Companion(null);
}
