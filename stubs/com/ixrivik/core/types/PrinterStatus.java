// Stand-in for com.ixrivik.core.types.PrinterStatus, the printer-status type of the vendor register
// service that com.ixrivik.register.aidl.IPrinterAPI returns from getStatus(); the vendor's package is
// served by no registry. A Parcelable enum, written and read by its name, with the one constant
// the callers test (OK).
package com.ixrivik.core.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum PrinterStatus implements Parcelable {
    OK;

    public static final Creator<PrinterStatus> CREATOR = new Creator<PrinterStatus>() {
        @Override
        public PrinterStatus createFromParcel(Parcel in) {
            return PrinterStatus.valueOf(in.readString());
        }

        @Override
        public PrinterStatus[] newArray(int size) {
            return new PrinterStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
