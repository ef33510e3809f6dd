package com.dornedor.rro.ws.chk;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.Internal;

public final class ChkRequest extends GeneratedMessageLite<ChkRequest, ChkRequest.ChkRequestBuilder>
        implements MessageLiteOrBuilder {
    public static final int CHECK_SIGN_FIELD_NUMBER = 3;
    public static final int CHECK_TYPE_FIELD_NUMBER = 5;

    public static final int DATE_TIME_FIELD_NUMBER = 2;
    public static final int ID_CANCEL_FIELD_NUMBER = 7;

    public static final int ID_OFFLINE_FIELD_NUMBER = 6;
    public static final int LOCAL_NUMBER_FIELD_NUMBER = 4;
    public static final int RRO_FN_FIELD_NUMBER = 1;
    private static final ChkRequest DEFAULT_INSTANCE;
    private static volatile Parser<ChkRequest> PARSER;
    private ByteString checkSign_;
    private int checkType_;
    private long dateTime_;
    private String idCancel_;
    private String idOffline_;
    private int localNumber_;
    private String rroFn_;

    static {
        DEFAULT_INSTANCE = new ChkRequest();
        GeneratedMessageLite.registerDefaultInstance(ChkRequest.class, DEFAULT_INSTANCE);
    }

    private ChkRequest() {
        this.rroFn_ = "";
        this.checkSign_ = ByteString.EMPTY;
        this.idOffline_ = "";
        this.idCancel_ = "";
    }

    public static ChkRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ChkRequestBuilder newBuilder() {
        return (ChkRequestBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    private void setCheckSign(ByteString value) {
        value.getClass();
        this.checkSign_ = value;
    }

    private void setCheckType(CheckType value) {
        this.checkType_ = value.getNumber();
    }

    private void setDateTime(long value) {
        this.dateTime_ = value;
    }

    private void setIdOffline(String value) {
        value.getClass();
        this.idOffline_ = value;
    }

    private void setRroFn(String value) {
        value.getClass();
        this.rroFn_ = value;
    }



    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ChkRequest();
            case NEW_BUILDER:
                return new ChkRequestBuilder();
            case BUILD_MESSAGE_INFO: {
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0007\u0000\u0000\u0001\u0007\u0007\u0000\u0000\u0000\u0001\u0208\u0002\u0002\u0003\n\u0004\u0004\u0005\f\u0006\u0208\u0007\u0208",
                        new Object[]{"rroFn_", "dateTime_", "checkSign_", "localNumber_", "checkType_", "idOffline_", "idCancel_"});
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<ChkRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (ChkRequest.class) {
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

    public enum CheckType implements Internal.EnumLite {
        /**
         * <code>UNKNOWN = 0;</code>
         */
        UNKNOWN(0),
        /**
         * <code>CHK = 1;</code>
         */
        CHK(1),
        /**
         * <code>ZREPORT = 2;</code>
         */
        ZREPORT(2),
        /**
         * <code>SERVICECHK = 3;</code>
         */
        SERVICECHK(3),
        UNRECOGNIZED(-1);

        /**
         * <code>CHK = 1;</code>
         */
        public static final int CHK_VALUE = 1;
        /**
         * <code>SERVICECHK = 3;</code>
         */
        public static final int SERVICECHK_VALUE = 3;
        /**
         * <code>UNKNOWN = 0;</code>
         */
        public static final int UNKNOWN_VALUE = 0;
        /**
         * <code>ZREPORT = 2;</code>
         */
        public static final int ZREPORT_VALUE = 2;
        private static final Internal.EnumLiteMap internalValueMap;
        private final int value;

        static {
            internalValueMap = new Internal.EnumLiteMap() {
                @Override
                public Internal.EnumLite findValueByNumber(int number) {
                    for (CheckType type : values()) {
                        if (type.value == number) return type;
                    }
                    return null;
                }
            };
        }

        CheckType(int value) {
            this.value = value;
        }

        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return this.value;
        }

    }

    public static final class ChkRequestBuilder extends GeneratedMessageLite.Builder<ChkRequest, ChkRequestBuilder>
            implements MessageLiteOrBuilder {
        private ChkRequestBuilder() {
            super(ChkRequest.DEFAULT_INSTANCE);
        }

        public ChkRequestBuilder setRroFn(String value) {
            this.copyOnWrite();
            ((ChkRequest) this.instance).setRroFn(value);
            return this;
        }

        public ChkRequestBuilder setCheckSign(ByteString value) {
            this.copyOnWrite();
            ((ChkRequest) this.instance).setCheckSign(value);
            return this;
        }

        public ChkRequestBuilder setCheckType(CheckType value) {
            this.copyOnWrite();
            ((ChkRequest) this.instance).setCheckType(value);
            return this;
        }

        public ChkRequestBuilder setDateTime(long value) {
            this.copyOnWrite();
            ((ChkRequest) this.instance).setDateTime(value);
            return this;
        }

        public ChkRequestBuilder setIdOffline(String value) {
            this.copyOnWrite();
            ((ChkRequest) this.instance).setIdOffline(value);
            return this;
        }

    }
}
