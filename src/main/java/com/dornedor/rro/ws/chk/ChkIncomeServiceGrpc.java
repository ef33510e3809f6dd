package com.dornedor.rro.ws.chk;

import d2.q0_2;
import d2.y0_2;

public abstract class ChkIncomeServiceGrpc {
    public static final String SERVICE_NAME = "com.dornedor.rro.ws.chk.ChkIncomeService";
    private static final int METHODID_LAST_CHK = 2;
    private static final int METHODID_PING = 3;
    private static final int METHODID_SEND_CHK = 0;
    private static final int METHODID_SEND_CHK_V2 = 1;
    private static volatile q0_2 getDelLastChkMethod;
    private static volatile q0_2 getLastChkMethod;
    private static volatile q0_2 getPingMethod;
    private static volatile q0_2 getSendChkMethod;
    private static volatile q0_2 getSendChkV2Method;
    private static volatile y0_2 serviceDescriptor;

    public static q0_2 getDelLastChkMethod() {
        q0_2 method = getDelLastChkMethod;
        if (method == null) {
            synchronized (ChkIncomeServiceGrpc.class) {
                method = getDelLastChkMethod;
                if (method == null) {
                    getDelLastChkMethod = method =
                            q0_2.g()
                                    .f(q0_2.d_2.UNARY)
                                    .b(q0_2.b("com.dornedor.rro.ws.chk.ChkIncomeService", "delLastChk"))
                                    .e(true)
                                    .c(h2.b_2.b(RroSignMessage.getDefaultInstance()))
                                    .d(h2.b_2.b(ChkResponse.getDefaultInstance()))
                                    .a();
                }
            }
        }
        return method;
    }

    public static q0_2 getLastChkMethod() {
        q0_2 method = getLastChkMethod;
        if (method == null) {
            synchronized (ChkIncomeServiceGrpc.class) {
                method = getLastChkMethod;
                if (method == null) {
                    getLastChkMethod = method =
                            q0_2.g()
                                    .f(q0_2.d_2.UNARY)
                                    .b(q0_2.b("com.dornedor.rro.ws.chk.ChkIncomeService", ""))
                                    .e(true)
                                    .c(h2.b_2.b(RroSignMessage.getDefaultInstance()))
                                    .d(h2.b_2.b(ChkResponse.getDefaultInstance()))
                                    .a();
                }
            }
        }
        return method;
    }

    public static q0_2 getPingMethod() {
        q0_2 method = getPingMethod;
        if (method == null) {
            synchronized (ChkIncomeServiceGrpc.class) {
                method = getPingMethod;
                if (method == null) {
                    getPingMethod = method =
                            q0_2.g()
                                    .f(q0_2.d_2.UNARY)
                                    .b(q0_2.b("com.dornedor.rro.ws.chk.ChkIncomeService", "ping"))
                                    .e(true)
                                    .c(h2.b_2.b(ChkRequest.getDefaultInstance()))
                                    .d(h2.b_2.b(ChkResponse.getDefaultInstance()))
                                    .a();
                }
            }
        }
        return method;
    }

    public static q0_2 getSendChkV2Method() {
        q0_2 method = getSendChkV2Method;
        if (method == null) {
            synchronized (ChkIncomeServiceGrpc.class) {
                method = getSendChkV2Method;
                if (method == null) {
                    getSendChkV2Method = method =
                            q0_2.g()
                                    .f(q0_2.d_2.UNARY)
                                    .b(q0_2.b("com.dornedor.rro.ws.chk.ChkIncomeService", ""))
                                    .e(true)
                                    .c(h2.b_2.b(ChkRequest.getDefaultInstance()))
                                    .d(h2.b_2.b(ChkResponse.getDefaultInstance()))
                                    .a();
                }
            }
        }
        return method;
    }

    public static ChkIncomeServiceStub newStub(d2.d_2 channel) {
        io.grpc.stub.b_2.a_2 factory = new io.grpc.stub.b_2.a_2() {
            @Override
            public ChkIncomeServiceStub a(d2.d_2 channel, d2.c_2 callOptions) {
                return new ChkIncomeServiceStub(channel, callOptions);
            }
        };
        return (ChkIncomeServiceStub) io.grpc.stub.a_2.e(factory, channel);
    }

    public static final class ChkIncomeServiceStub extends io.grpc.stub.a_2 {
        private ChkIncomeServiceStub(d2.d_2 channel, d2.c_2 callOptions) {
            super(channel, callOptions);
        }



        @Override
        protected ChkIncomeServiceStub a(d2.d_2 channel, d2.c_2 callOptions) {
            return new ChkIncomeServiceStub(channel, callOptions);
        }

        public ChkResponse delLastChk(RroSignMessage request) {
            return (ChkResponse) io.grpc.stub.c_2.b(c(), ChkIncomeServiceGrpc.getDelLastChkMethod(), b(), request);
        }

        public ChkResponse lastChk(RroSignMessage request) {
            return (ChkResponse) io.grpc.stub.c_2.b(c(), ChkIncomeServiceGrpc.getLastChkMethod(), b(), request);
        }

        public ChkResponse ping(ChkRequest request) {
            return (ChkResponse) io.grpc.stub.c_2.b(c(), ChkIncomeServiceGrpc.getPingMethod(), b(), request);
        }

        public ChkResponse sendChkV2(ChkRequest request) {
            return (ChkResponse) io.grpc.stub.c_2.b(c(), ChkIncomeServiceGrpc.getSendChkV2Method(), b(), request);
        }
    }
}
