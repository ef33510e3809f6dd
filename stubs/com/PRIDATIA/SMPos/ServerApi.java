// Stand-in for ServerApi, the client of the discount-info server that CheckEntryScreen asks
// (feature TabachnikGetAndDisplayDiscountInfo, a code entered with quantity 1000 or -1000) to
// show the discount information for a code. That server's host and protocol are not in this
// tree, so this stand-in has no information for any code: it answers false, and the screen goes
// on to its other handlers (ScreenLoader, bonus and coupon masks).
package com.PRIDATIA.SMPos;

final class ServerApi {

    private ServerApi() {
    }

    /**
     * Shows the discount information for the code and tells whether there was any.
     */
    static boolean showDiscountInfo(String code) {
        return false;
    }
}
