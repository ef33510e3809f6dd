// Stand-in for the tax server's chk service (gRPC ChkIncomeService) that FiscalServerClient sends
// its documents to at FiscalServerClient.HOST:PORT; the server is not in the tree. It listens on
// 127.0.0.1 at that port (the host name resolves there through the hosts file of a run) over TLS,
// with a self-signed certificate for that host (SelfSignedTls; its trust store is TRUST_STORE), and
// serves the service's sendChkV2 method, reading and writing the chk messages by their field
// numbers. Each document's CMS signature is checked with the program's own parser
// (KeyStoreLoader.CmsSigner.parseInput, which also checks the time-stamp token inside); its XML
// gives the type (OPEN, CHECK, REFUND, IN, OUT, X, Z) and the local number. Per register fiscal
// number it keeps whether a shift is open, the next fiscal number and the last local number: it
// refuses a document other than OPEN with no open shift and a local number that does not rise,
// closes the shift on Z, and takes documents sent later from the offline queue (idOffline) alike.
package com.PRIDATIA.SMPos;

import com.dornedor.rro.ws.chk.ChkIncomeServiceGrpc;
import com.dornedor.rro.ws.chk.ChkRequest;
import com.dornedor.rro.ws.chk.ChkResponse;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.okhttp.SslSocketFactoryServerCredentials;
import io.grpc.stub.ServerCalls;

import standin.SelfSignedTls;

final class TaxServer {

    /** The trust store holding the certificate; one certificate serves every start of a run. */
    static final File TRUST_STORE = new File("target/taxserver-truststore.p12");
    private static SSLContext tls;

    /** What it keeps per register fiscal number. */
    static final class Register {
        boolean shiftOpen;
        long nextNumber = 1;
        int lastLocal;
    }

    final Map<String, Register> registers = new HashMap<>();

    /** One line per document received: type, local number, offline id, and the answer. */
    final List<String> received = new ArrayList<>();

    private final ServerServiceDefinition service;
    private Server server;

    private TaxServer() throws Exception {
        MethodDescriptor.Marshaller<byte[]> bytes = new MethodDescriptor.Marshaller<byte[]>() {
            @Override
            public InputStream stream(byte[] value) {
                return new ByteArrayInputStream(value);
            }

            @Override
            public byte[] parse(InputStream stream) {
                try {
                    return stream.readAllBytes();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }
        };
        MethodDescriptor<byte[], byte[]> send = MethodDescriptor.<byte[], byte[]>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(ChkIncomeServiceGrpc.SERVICE_NAME, "sendChkV2"))
                .setRequestMarshaller(bytes)
                .setResponseMarshaller(bytes)
                .build();
        service = ServerServiceDefinition.builder(ChkIncomeServiceGrpc.SERVICE_NAME)
                .addMethod(send, ServerCalls.asyncUnaryCall((request, reply) -> {
                    reply.onNext(answer(request));
                    reply.onCompleted();
                }))
                .build();
        listen();
    }

    static TaxServer start() throws Exception {
        return new TaxServer();
    }

    /** Listens (again, after stop) with the state it has. */
    void listen() throws Exception {
        if (tls == null) {
            tls = SelfSignedTls.serverContext(TRUST_STORE, FiscalServerClient.HOST);
        }
        server = OkHttpServerBuilder.forPort(new InetSocketAddress(InetAddress.getLoopbackAddress(), FiscalServerClient.PORT),
                SslSocketFactoryServerCredentials.create(tls.getSocketFactory())).addService(service).build().start();
    }

    void stop() throws Exception {
        server.shutdownNow().awaitTermination();
    }

    private synchronized byte[] answer(byte[] request) {
        String fn = "", idOffline = "";
        byte[] signed = new byte[0];
        String id = "", error = "";
        ChkResponse.ChkStatus status;
        String type = "?", localNumber = "?";
        try {
            CodedInputStream in = CodedInputStream.newInstance(request);
            for (int tag; (tag = in.readTag()) != 0; ) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case ChkRequest.RRO_FN_FIELD_NUMBER:
                        fn = in.readString();
                        break;
                    case ChkRequest.CHECK_SIGN_FIELD_NUMBER:
                        signed = in.readByteArray();
                        break;
                    case ChkRequest.ID_OFFLINE_FIELD_NUMBER:
                        idOffline = in.readString();
                        break;
                    default:
                        in.skipField(tag);
                }
            }
            KeyStoreLoader.CmsSigner parser = new KeyStoreLoader().newCmsSigner();
            try {
                parser.parseInput(signed);
            } catch (Exception ex) {
                throw new Refusal(ChkResponse.ChkStatus.ERROR_VEREFY, "signature: " + ex.getMessage());
            }
            org.w3c.dom.Element doc = StringUtils.parseXml(new String(parser.getContentDigest(), StandardCharsets.UTF_8));
            if (doc == null || !fn.equals(doc.getAttribute("FN"))) {
                throw new Refusal(ChkResponse.ChkStatus.ERROR_XML, "document of another register");
            }
            type = doc.getAttribute("TYPE");
            localNumber = doc.getAttribute("LN");
            Register r = registers.computeIfAbsent(fn, k -> new Register());
            int ln = Integer.parseInt(localNumber);
            if (ln <= r.lastLocal) {
                throw new Refusal(ChkResponse.ChkStatus.ERROR_CHECK, "local number " + ln + " after " + r.lastLocal);
            }
            if (type.equals("OPEN")) {
                r.shiftOpen = true;
            } else if (!r.shiftOpen) {
                throw new Refusal(ChkResponse.ChkStatus.ERROR_NOT_OPEN_SHIFT, "no open shift");
            } else if (type.equals("Z")) {
                r.shiftOpen = false;
            }
            r.lastLocal = ln;
            id = String.valueOf(r.nextNumber++);
            status = ChkResponse.ChkStatus.OK;
        } catch (Refusal refusal) {
            status = refusal.status;
            error = refusal.getMessage();
        } catch (Exception ex) {
            status = ChkResponse.ChkStatus.ERROR_UNKNOWN;
            error = String.valueOf(ex);
        }
        received.add(type + " " + localNumber + (idOffline.isEmpty() ? "" : " offline " + idOffline) + " -> " + (id.isEmpty() ? status + " " + error : id));
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(buf);
            if (!id.isEmpty()) {
                out.writeString(ChkResponse.ID_FIELD_NUMBER, id);
            }
            out.writeEnum(ChkResponse.STATUS_FIELD_NUMBER, status.getNumber());
            if (!error.isEmpty()) {
                out.writeString(ChkResponse.ERROR_MESSAGE_FIELD_NUMBER, error);
            }
            out.flush();
            return buf.toByteArray();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static final class Refusal extends Exception {
        final ChkResponse.ChkStatus status;

        Refusal(ChkResponse.ChkStatus status, String message) {
            super(message);
            this.status = status;
        }
    }
}
