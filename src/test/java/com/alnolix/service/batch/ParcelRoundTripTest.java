/*
 * Checks that Parcelable types survive writeToParcel followed by their CREATOR. The batch result
 * and request must come back equal to what was written. A ReceiptItem read from a hand-written
 * parcel must come back as the subclass its first string names, and stay that class after another
 * round trip.
 */
package com.alnolix.service.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ixrivik.core.receipt.ReceiptItem;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parcelables that cross Kotlin and Java, written to a Parcel and read back through their CREATOR. */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * Writes the value with flags 0, then rewinds to position 0. Without the rewind, the CREATOR
     * would start reading after the written data.
     */
    private static Parcel written(android.os.Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void kotlinBatchResultAndJavaBatchRequestSurviveAParcel() {
        Map<String, Integer> results = Collections.singletonMap("sale", 3);
        BatchCloseResult result = new BatchCloseResult("T100", results);
        BatchCloseResult back = BatchCloseResult.CREATOR.createFromParcel(written(result));
        // This rests on the class's equals, so the map lookup after it checks the result's value
        // directly.
        assertEquals(result, back);
        assertEquals(Integer.valueOf(3), back.getResults().get("sale"));

        // A LinkedHashSet keeps VISA ahead of MC, so the written order is the same on every run.
        Set<String> types = new LinkedHashSet<>();
        types.add("VISA");
        types.add("MC");
        BatchCloseRequest request = new BatchCloseRequest("T100", types);
        assertEquals(request, BatchCloseRequest.CREATOR.createFromParcel(written(request)));
    }

    @Test
    public void receiptItemIsRebuiltAsTheSubclassItsTypeNameNames() {
        // Laid out by hand in the order ReceiptItem.CREATOR is expected to read it: the type name,
        // another string, two null strings and three null parcelables. A change to that read order
        // breaks this test.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("TextItem");
        parcel.writeString("Total 12.50");
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.writeParcelable(null, 0);
        parcel.writeParcelable(null, 0);
        parcel.writeParcelable(null, 0);
        parcel.setDataPosition(0);
        ReceiptItem item = ReceiptItem.CREATOR.createFromParcel(parcel);
        assertTrue(item instanceof com.ixrivik.core.receipt.TextItem);
        // Writing the rebuilt item and reading it back checks that what its writeToParcel emits
        // leads CREATOR to the same subclass again.
        ReceiptItem again = ReceiptItem.CREATOR.createFromParcel(written(item));
        assertEquals(com.ixrivik.core.receipt.TextItem.class, again.getClass());
    }
}
