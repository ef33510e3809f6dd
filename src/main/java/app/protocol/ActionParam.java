/*
 * Carries one string key and one string value across Android process boundaries as a Parcelable.
 * writeToParcel writes the key and then the value. The Parcel constructor, reached through
 * CREATOR, reads them back in the same order through readFromParcel. The nested FieldName enum
 * pairs each constant with a short text key, returned by getValue.
 */
package app.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ActionParam implements Parcelable {

    /**
     * Android calls this to rebuild instances from a Parcel; newArray only allocates an array of
     * nulls, used when arrays of this type are unmarshalled.
     */
    public static final Creator<ActionParam> CREATOR = new Creator<ActionParam>() {

        public ActionParam createFromParcel(Parcel parcel) {
            return new ActionParam(parcel);
        }

        public ActionParam[] newArray(int size) {
            return new ActionParam[size];
        }
    };

    /**
     * Not final because readFromParcel assigns them after construction; either may be null, since
     * Parcel string writing and reading carry null through.
     */
    private String key;
    private String value;

    public ActionParam(Parcel parcel) {
        readFromParcel(parcel);
    }

    public ActionParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Must read in exactly the order writeToParcel writes, key before value; changing the order on
     * only one side would swap the two strings. Being public, it can also overwrite the contents
     * of an existing instance.
     */
    public void readFromParcel(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    /**
     * Each constant wraps a fixed key string, and no two constants share a string. Several strings
     * differ from their constant names: POS_TRANS_ID is "receipt" and POS_TRANS_CODE is "rrn".
     * Code that needs the key must use getValue, not name().
     */
    public static enum FieldName {
        POS_AMOUNT("amount"),
        POS_TIPS("tips"),
        POS_CURRENCY("currency"),
        POS_PROFILE("profile"),
        POS_TRANS_ID("receipt"),
        POS_TRANS_CODE("rrn"),
        POS_TRANS_RECEIPT("trans_rcpt"),
        POS_TRANS_APPROVAL("approval"),
        POS_TRANS_STATUS("status"),
        POS_TRANS_PART_APPROVAL("part_apprvl"),
        POS_TRANS_RECORD("trans_rec"),
        POS_DATE_TIME("date_time"),
        POS_CARD_PAN("card_pan"),
        POS_CARD_PAN_SHA256("pan_sha256"),
        POS_CARD_EXPIRY("card_exp"),
        POS_CARD_HOLDER("card_holder"),
        POS_CARD_TRACK1("track1"),
        POS_CARD_TRACK2("track2"),
        POS_CARD_TRACK3("track3"),
        POS_CARD_VERIF_CODE("verif_code"),
        POS_CARD_NEW_VERIF_CODE("verif_ncode"),
        POS_CARD_ID_NUMBER("card_id_nmb"),
        POS_ENCRYPTION_SIGN("encrypt_sign"),
        POS_CARD_LOYALTY_CODE("loyal_code"),
        POS_CARD_TYPE("card_type"),
        POS_MERCHANT_ID("merchant_id"),
        POS_TERMINAL_ID("terminal_id"),
        POS_HOST_NAME("host_name"),
        POS_HOST_STATE("host_state"),
        POS_HOST_RECORD("host_rec"),
        POS_SOFT_VER("soft_ver"),
        POS_BANK_ACQUIRER("bank_acquir"),
        POS_CARD_PAYMENT_SYS("payment_sys"),
        POS_TRANS_ACTION_NAME("action_name"),
        POS_CLIENT_CHECK_TYPE("client_check"),
        POS_CARD_EMV_AID("emv_aid"),
        POS_CARD_CTLS_INFO("ctls_info"),
        POS_CASHBACK_AMOUNT("cshbk_amount"),
        POS_MSG_TITLE("msg_title"),
        POS_MSG_BODY("msg_body"),
        POS_MSG_BREAK("msg_break"),
        POS_MSG_STATE_ID("msg_sid"),
        POS_PRINT("print"),
        POS_TRANS_ACTION("action"),
        POS_TRANS_MSGCODE("mtid"),
        POS_STATUS("status_code"),
        POS_REVISION_SIGN("revision"),
        POS_REPORT("report"),
        POS_CLOSE_DAY_DATA("day_data"),
        NOT_LAST_MSG("not_last_msg"),
        POS_GOODS_ID("goods_id"),
        POS_GOODS_NAME("goods_name"),
        POS_GOODS_QUANTITY("goods_quant"),
        POS_GOODS_PRICE("goods_price"),
        POS_GOODS_AMOUNT("goods_amount"),
        POS_GOODS_RESP_CODE("goods_rcode"),
        POS_GOODS_RESP_DATA("goods_rdata"),
        POS_ADD_GOODS("add_goods"),
        POS_GOODS_DISCOUNT("goods_discnt"),
        POS_CARD_CVV2("card_cvv2"),
        POS_PRINT_RECEIPT("prn_receipt"),
        POS_ORIG_AMOUNT("orig_amount"),
        POS_CARD_PAYMENT("card_payment"),
        POS_PRINT_DATA("print_data"),
        POS_DATA("data"),
        POS_TIMEOUT("timeout"),
        POS_OPTION("option"),
        POS_MAC("mac"),
        POS_DOCUMENT("document"),
        POS_FONT_SIZE("fnt_size"),
        POS_SIGNATURE("signature"),
        POS_LICENSE("license"),
        POS_SERIAL_NUMBER("pos_serial"),
        POS_DEBIT_NUMBER("debit_nmb"),
        POS_DEBIT_AMOUNT("debit_amount"),
        POS_CREDIT_NUMBER("cred_nmb"),
        POS_CREDIT_AMOUNT("cred_amount"),
        POS_CANCELLED_NUMBER("cancl_nmb"),
        POS_CANCELLED_AMOUNT("cancl_amount"),
        POS_HOST_CODE("host_code");

        private String value;
        private FieldName(String val) { value = val; }
        public String getValue() { return value; }
    }
}
