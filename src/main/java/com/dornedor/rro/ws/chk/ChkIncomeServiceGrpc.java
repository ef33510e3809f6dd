/*
 * Provides the client side of a gRPC service with four unary calls. Each call's MethodDescriptor
 * is built on first use and then cached in a volatile static field. newStub wraps a Channel in a
 * ChkIncomeServiceStub. Each stub method fetches its descriptor, sends one request and blocks
 * until a single ChkResponse arrives. delLastChk and lastChk send a RroSignMessage, while ping and
 * sendChkV2 send a ChkRequest. All stubs share the cached descriptors, and each stub holds only
 * its channel and call options.
 */
package com.dornedor.rro.ws.chk;

import io.grpc.MethodDescriptor;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ServiceDescriptor;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;

public abstract class ChkIncomeServiceGrpc {
    /**
     * The same literal is repeated in every generateFullMethodName call below, so renaming the
     * service means changing each of those calls too.
     */
    public static final String SERVICE_NAME = "com.dornedor.rro.ws.chk.ChkIncomeService";
    private static final int METHODID_LAST_CHK = 2;
    private static final int METHODID_PING = 3;
    private static final int METHODID_SEND_CHK = 0;
    private static final int METHODID_SEND_CHK_V2 = 1;
    /**
     * The getters below read these caches without holding the lock. Marking them volatile ensures
     * a descriptor published inside the synchronized block is seen fully built by other threads.
     */
    private static volatile MethodDescriptor getDelLastChkMethod;
    private static volatile MethodDescriptor getLastChkMethod;
    private static volatile MethodDescriptor getPingMethod;
    private static volatile MethodDescriptor getSendChkMethod;
    private static volatile MethodDescriptor getSendChkV2Method;
    private static volatile ServiceDescriptor serviceDescriptor;

    public static MethodDescriptor getDelLastChkMethod() {
        // Double-checked locking reads the volatile field once into a local and takes the class
        // lock only while it is still null, so calls after the first skip synchronization.
        MethodDescriptor method = getDelLastChkMethod;
        if (method == null) {
            synchronized (ChkIncomeServiceGrpc.class) {
                // The field is checked again under the lock because another thread may have built
                // the descriptor between the first check and acquiring the lock; without this
                // check a second descriptor could replace the first.
                method = getDelLastChkMethod;
                if (method == null) {
                    // The full name is the service name, a slash, then the method, for example
                    // com.dornedor.rro.ws.chk.ChkIncomeService/delLastChk. The default instances
                    // act as prototypes for the protobuf-lite marshallers.
                    getDelLastChkMethod = method =
                            MethodDescriptor.<RroSignMessage, ChkResponse>newBuilder()
                                    .setType(MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(MethodDescriptor.generateFullMethodName("com.dornedor.rro.ws.chk.ChkIncomeService", "delLastChk"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(ProtoLiteUtils.marshaller(RroSignMessage.getDefaultInstance()))
                                    .setResponseMarshaller(ProtoLiteUtils.marshaller(ChkResponse.getDefaultInstance()))
                                    .build();
                }
            }
        }
        return method;
    }

    public static MethodDescriptor getLastChkMethod() {
        MethodDescriptor method = getLastChkMethod;
        if (method == null) {
            synchronized (ChkIncomeServiceGrpc.class) {
                method = getLastChkMethod;
                if (method == null) {
                    // This has the same shape as delLastChk, with RroSignMessage in and
                    // ChkResponse out; only the method name on the wire differs.
                    getLastChkMethod = method =
                            MethodDescriptor.<RroSignMessage, ChkResponse>newBuilder()
                                    .setType(MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(MethodDescriptor.generateFullMethodName("com.dornedor.rro.ws.chk.ChkIncomeService", "lastChk"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(ProtoLiteUtils.marshaller(RroSignMessage.getDefaultInstance()))
                                    .setResponseMarshaller(ProtoLiteUtils.marshaller(ChkResponse.getDefaultInstance()))
                                    .build();
                }
            }
        }
        return method;
    }

    public static MethodDescriptor getPingMethod() {
        MethodDescriptor method = getPingMethod;
        if (method == null) {
            synchronized (ChkIncomeServiceGrpc.class) {
                method = getPingMethod;
                if (method == null) {
                    // Unlike the two signed-message calls, ping takes a ChkRequest.
                    getPingMethod = method =
                            MethodDescriptor.<ChkRequest, ChkResponse>newBuilder()
                                    .setType(MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(MethodDescriptor.generateFullMethodName("com.dornedor.rro.ws.chk.ChkIncomeService", "ping"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(ProtoLiteUtils.marshaller(ChkRequest.getDefaultInstance()))
                                    .setResponseMarshaller(ProtoLiteUtils.marshaller(ChkResponse.getDefaultInstance()))
                                    .build();
                }
            }
        }
        return method;
    }

    public static MethodDescriptor getSendChkV2Method() {
        MethodDescriptor method = getSendChkV2Method;
        if (method == null) {
            synchronized (ChkIncomeServiceGrpc.class) {
                method = getSendChkV2Method;
                if (method == null) {
                    // The request and response types match ping, so the two calls differ only in
                    // the method name sent to the server.
                    getSendChkV2Method = method =
                            MethodDescriptor.<ChkRequest, ChkResponse>newBuilder()
                                    .setType(MethodDescriptor.MethodType.UNARY)
                                    .setFullMethodName(MethodDescriptor.generateFullMethodName("com.dornedor.rro.ws.chk.ChkIncomeService", "sendChkV2"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(ProtoLiteUtils.marshaller(ChkRequest.getDefaultInstance()))
                                    .setResponseMarshaller(ProtoLiteUtils.marshaller(ChkResponse.getDefaultInstance()))
                                    .build();
                }
            }
        }
        return method;
    }

    public static ChkIncomeServiceStub newStub(Channel channel) {
        // AbstractStub.newStub calls this factory with default CallOptions. The same constructor
        // serves build when the options change.
        AbstractStub.StubFactory factory = new AbstractStub.StubFactory() {
            @Override
            public ChkIncomeServiceStub newStub(Channel channel, CallOptions callOptions) {
                return new ChkIncomeServiceStub(channel, callOptions);
            }
        };
        // The cast narrows the generic stub returned by AbstractStub.newStub to the concrete type
        // this factory creates.
        return (ChkIncomeServiceStub) AbstractStub.newStub(factory, channel);
    }

    public static final class ChkIncomeServiceStub extends AbstractStub<ChkIncomeServiceStub> {
        private ChkIncomeServiceStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }



        /**
         * AbstractStub's with-methods, such as withDeadlineAfter, call this to return a new stub
         * carrying the changed options, leaving this one as it was.
         */
        @Override
        protected ChkIncomeServiceStub build(Channel channel, CallOptions callOptions) {
            return new ChkIncomeServiceStub(channel, callOptions);
        }

        /**
         * This blocks the calling thread until the server replies. A non-OK gRPC status is thrown
         * as a StatusRuntimeException, while service-level outcomes arrive in the response's
         * status field.
         */
        public ChkResponse delLastChk(RroSignMessage request) {
            return (ChkResponse) ClientCalls.blockingUnaryCall(getChannel(), ChkIncomeServiceGrpc.getDelLastChkMethod(), getCallOptions(), request);
        }

        public ChkResponse lastChk(RroSignMessage request) {
            return (ChkResponse) ClientCalls.blockingUnaryCall(getChannel(), ChkIncomeServiceGrpc.getLastChkMethod(), getCallOptions(), request);
        }

        public ChkResponse ping(ChkRequest request) {
            return (ChkResponse) ClientCalls.blockingUnaryCall(getChannel(), ChkIncomeServiceGrpc.getPingMethod(), getCallOptions(), request);
        }

        public ChkResponse sendChkV2(ChkRequest request) {
            return (ChkResponse) ClientCalls.blockingUnaryCall(getChannel(), ChkIncomeServiceGrpc.getSendChkV2Method(), getCallOptions(), request);
        }
    }
}
