package com.dornedor.rro.ws.chk;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.Internal;

public final class ChkResponse extends GeneratedMessageLite<ChkResponse, ChkResponse.ChkResponseBuilder>
        implements MessageLiteOrBuilder {
    public static final int DATA_SIGN_FIELD_NUMBER = 4;
    public static final int ERROR_MESSAGE_FIELD_NUMBER = 5;
    public static final int ID_FIELD_NUMBER = 1;
    public static final int ID_SIGN_FIELD_NUMBER = 3;
    private static final ChkResponse DEFAULT_INSTANCE;
    public static final int STATUS_FIELD_NUMBER = 2;
    private static volatile Parser<ChkResponse> PARSER;
    private ByteString dataSign_;
    private String errorMessage_;
    private String id_;
    private ByteString idSign_;
    private int status_;

    static {
        DEFAULT_INSTANCE = new ChkResponse();
        GeneratedMessageLite.registerDefaultInstance(ChkResponse.class, DEFAULT_INSTANCE);
    }

    private ChkResponse() {
        this.id_ = "";
        this.idSign_ = ByteString.EMPTY;
        this.dataSign_ = ByteString.EMPTY;
        this.errorMessage_ = "";
    }

    public static ChkResponse getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public ByteString getDataSign() {
        return this.dataSign_;
    }

    public String getErrorMessage() {
        return this.errorMessage_;
    }

    public String getId() {
        return this.id_;
    }

    public ChkStatus getStatus() {
        ChkStatus result = ChkStatus.forNumber(this.status_);
        return result == null ? ChkStatus.UNRECOGNIZED : result;
    }



    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ChkResponse();
            case NEW_BUILDER:
                return new ChkResponseBuilder();
            case BUILD_MESSAGE_INFO: {
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u0208\u0002\f\u0003\n\u0004\n\u0005\u0208",
                        new Object[]{"id_", "status_", "idSign_", "dataSign_", "errorMessage_"});
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<ChkResponse> parser = PARSER;
                if (parser == null) {
                    synchronized (ChkResponse.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }

                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public enum ChkStatus implements Internal.EnumLite {
        /**
         * <code>UNKNOWN = 0;</code>
         */
        UNKNOWN(0),
        /**
         * <code>OK = 1;</code>
         */
        OK(1),
        /**
         * <code>ERROR_VEREFY = -1;</code>
         */
        ERROR_VEREFY(-1),
        /**
         * <code>ERROR_CHECK = -2;</code>
         */
        ERROR_CHECK(-2),
        /**
         * <code>ERROR_SAVE = -3;</code>
         */
        ERROR_SAVE(-3),
        /**
         * <code>ERROR_UNKNOWN = -4;</code>
         */
        ERROR_UNKNOWN(-4),
        /**
         * <code>ERROR_TYPE = -5;</code>
         */
        ERROR_TYPE(-5),
        /**
         * <code>ERROR_NOT_PREV_ZREPORT = -6;</code>
         */
        ERROR_NOT_PREV_ZREPORT(-6),
        /**
         * <code>ERROR_XML = -7;</code>
         */
        ERROR_XML(-7),
        /**
         * <code>ERROR_XML_DATE = -8;</code>
         */
        ERROR_XML_DATE(-8),
        /**
         * <code>ERROR_XML_CHK = -9;</code>
         */
        ERROR_XML_CHK(-9),
        /**
         * <code>ERROR_XML_ZREPORT = -10;</code>
         */
        ERROR_XML_ZREPORT(-10),
        /**
         * <code>ERROR_OFFLINE_168 = -11;</code>
         */
        ERROR_OFFLINE_168(-11),
        /**
         * <code>ERROR_BAD_HASH_PREV = -12;</code>
         */
        ERROR_BAD_HASH_PREV(-12),
        /**
         * <code>ERROR_NOT_REGISTERED_RRO = -13;</code>
         */
        ERROR_NOT_REGISTERED_RRO(-13),
        /**
         * <code>ERROR_NOT_REGISTERED_SIGNER = -14;</code>
         */
        ERROR_NOT_REGISTERED_SIGNER(-14),
        /**
         * <code>ERROR_NOT_OPEN_SHIFT = -15;</code>
         */
        ERROR_NOT_OPEN_SHIFT(-15),
        /**
         * <code>ERROR_OFFLINE_ID = -16;</code>
         */
        ERROR_OFFLINE_ID(-16),
        UNRECOGNIZED(-1);

        /**
         * <code>ERROR_BAD_HASH_PREV = -12;</code>
         */
        public static final int ERROR_BAD_HASH_PREV_VALUE = -12;
        /**
         * <code>ERROR_CHECK = -2;</code>
         */
        public static final int ERROR_CHECK_VALUE = -2;
        /**
         * <code>ERROR_NOT_OPEN_SHIFT = -15;</code>
         */
        public static final int ERROR_NOT_OPEN_SHIFT_VALUE = -15;
        /**
         * <code>ERROR_NOT_PREV_ZREPORT = -6;</code>
         */
        public static final int ERROR_NOT_PREV_ZREPORT_VALUE = -6;
        /**
         * <code>ERROR_NOT_REGISTERED_RRO = -13;</code>
         */
        public static final int ERROR_NOT_REGISTERED_RRO_VALUE = -13;
        /**
         * <code>ERROR_NOT_REGISTERED_SIGNER = -14;</code>
         */
        public static final int ERROR_NOT_REGISTERED_SIGNER_VALUE = -14;
        /**
         * <code>ERROR_OFFLINE_168 = -11;</code>
         */
        public static final int ERROR_OFFLINE_168_VALUE = -11;
        /**
         * <code>ERROR_OFFLINE_ID = -16;</code>
         */
        public static final int ERROR_OFFLINE_ID_VALUE = -16;
        /**
         * <code>ERROR_SAVE = -3;</code>
         */
        public static final int ERROR_SAVE_VALUE = -3;
        /**
         * <code>ERROR_TYPE = -5;</code>
         */
        public static final int ERROR_TYPE_VALUE = -5;
        /**
         * <code>ERROR_UNKNOWN = -4;</code>
         */
        public static final int ERROR_UNKNOWN_VALUE = -4;
        /**
         * <code>ERROR_VEREFY = -1;</code>
         */
        public static final int ERROR_VEREFY_VALUE = -1;
        /**
         * <code>ERROR_XML_CHK = -9;</code>
         */
        public static final int ERROR_XML_CHK_VALUE = -9;
        /**
         * <code>ERROR_XML_DATE = -8;</code>
         */
        public static final int ERROR_XML_DATE_VALUE = -8;
        /**
         * <code>ERROR_XML = -7;</code>
         */
        public static final int ERROR_XML_VALUE = -7;
        /**
         * <code>ERROR_XML_ZREPORT = -10;</code>
         */
        public static final int ERROR_XML_ZREPORT_VALUE = -10;
        /**
         * <code>OK = 1;</code>
         */
        public static final int OK_VALUE = 1;
        /**
         * <code>UNKNOWN = 0;</code>
         */
        public static final int UNKNOWN_VALUE = 0;
        private static final Internal.EnumLiteMap internalValueMap;
        private final int value;

        static {
            internalValueMap = new Internal.EnumLiteMap() {
                @Override
                public Internal.EnumLite findValueByNumber(int number) {
                    return forNumber(number);
                }
            };
        }

        ChkStatus(int value) {
            this.value = value;
        }

        public static ChkStatus forNumber(int value) {
            switch (value) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return OK;
                case -1:
                    return ERROR_VEREFY;
                case -2:
                    return ERROR_CHECK;
                case -3:
                    return ERROR_SAVE;
                case -4:
                    return ERROR_UNKNOWN;
                case -5:
                    return ERROR_TYPE;
                case -6:
                    return ERROR_NOT_PREV_ZREPORT;
                case -7:
                    return ERROR_XML;
                case -8:
                    return ERROR_XML_DATE;
                case -9:
                    return ERROR_XML_CHK;
                case -10:
                    return ERROR_XML_ZREPORT;
                case -11:
                    return ERROR_OFFLINE_168;
                case -12:
                    return ERROR_BAD_HASH_PREV;
                case -13:
                    return ERROR_NOT_REGISTERED_RRO;
                case -14:
                    return ERROR_NOT_REGISTERED_SIGNER;
                case -15:
                    return ERROR_NOT_OPEN_SHIFT;
                case -16:
                    return ERROR_OFFLINE_ID;
                default:
                    return null;
            }
        }

        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return this.value;
        }

    }

    public static final class ChkResponseBuilder extends GeneratedMessageLite.Builder<ChkResponse, ChkResponseBuilder>
            implements MessageLiteOrBuilder {
        private ChkResponseBuilder() {
            super(ChkResponse.DEFAULT_INSTANCE);
        }

    }
}
