package com.dornedor.rro.ws.chk;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class RroSignMessage extends GeneratedMessageLite<RroSignMessage, RroSignMessage.RroSignMessageBuilder>
        implements MessageLiteOrBuilder {
    private static final RroSignMessage DEFAULT_INSTANCE;
    public static final int RRO_FN_SIGN_FIELD_NUMBER = 3;
    private static volatile Parser<RroSignMessage> PARSER;
    private ByteString rroFnSign_;

    static {
        DEFAULT_INSTANCE = new RroSignMessage();
        GeneratedMessageLite.registerDefaultInstance(RroSignMessage.class, DEFAULT_INSTANCE);
    }

    private RroSignMessage() {
        this.rroFnSign_ = ByteString.EMPTY;
    }

    public static RroSignMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static RroSignMessageBuilder newBuilder() {
        return (RroSignMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    private void setRroFnSign(ByteString value) {
        value.getClass();
        this.rroFnSign_ = value;
    }



    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new RroSignMessage();
            case NEW_BUILDER:
                return new RroSignMessageBuilder();
            case BUILD_MESSAGE_INFO: {
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                        "\u0000\u0001\u0000\u0000\u0003\u0003\u0001\u0000\u0000\u0000\u0003\n",
                        new Object[]{"rroFnSign_"});
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser<RroSignMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (RroSignMessage.class) {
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

    public static final class RroSignMessageBuilder extends GeneratedMessageLite.Builder<RroSignMessage, RroSignMessageBuilder>
            implements MessageLiteOrBuilder {
        private RroSignMessageBuilder() {
            super(RroSignMessage.DEFAULT_INSTANCE);
        }

        /**
         * <code>bytes rro_fn_sign = 3;</code>
         */
        public RroSignMessageBuilder setRroFnSign(ByteString value) {
            copyOnWrite();
            ((RroSignMessage) instance).setRroFnSign(value);
            return this;
        }

    }
}
