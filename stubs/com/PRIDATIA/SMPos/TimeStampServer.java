// Stand-in for the time-stamp server (RFC 3161 over HTTP) that KeyStoreLoader.requestTimestamp
// calls at its fixed address http://acskidd.gov.ua/services/tsp/. It listens on 127.0.0.1 port 80
// (the host name resolves there through the hosts file of a run; binding port 80 needs root) and
// answers each TimeStampReq with a granted TimeStampResp whose token (BouncyCastle's TSP
// generator) holds the request's imprint, this server's next serial number and its time, signed
// with a key of its own and digested with GOST 34.311, the digest the program's parser knows.
package com.PRIDATIA.SMPos;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Hex;

/**
 * Answers RFC 3161 requests over HTTP: each body posted under /services/tsp/ goes to stamp, which
 * records its imprint in received and returns a DER TimeStampResp holding a token from the one
 * generator built at construction. stamp is synchronized, so each request gets the next serial
 * number, starting at 1.
 */
final class TimeStampServer {

    static final int PORT = 80;

    /** GOST 34.311 under the Ukrainian OID, as KeyStoreLoader names it. */
    private static final ASN1ObjectIdentifier GOST_DIGEST = new ASN1ObjectIdentifier("1.2.804.2.1.1.1.1.2.1");

    /** The imprints (hex) it stamped, in order. */
    final List<String> received = new ArrayList<>();

    private final HttpServer server;
    private final TimeStampTokenGenerator generator;
    private long serial = 0;

    private TimeStampServer() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        KeyPair pair = kpg.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate());
        X500Name name = new X500Name("CN=Time-stamp stand-in");
        long now = System.currentTimeMillis();
        // The signing certificate is self-signed, made anew with a fresh EC key at each start and
        // valid one day either side of it, so tokens chain to no public authority.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
                new Date(now + 86400000L), name, pair.getPublic())
                .addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)).build(signer);
        DigestCalculatorProvider gost = algorithm -> gostDigest();
        generator = new TimeStampTokenGenerator(new SignerInfoGeneratorBuilder(gost).build(signer, cert), gostDigest(),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 8);
        server.createContext("/services/tsp/", exchange -> {
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = stamp(in.readAllBytes());
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                exchange.sendResponseHeaders(200, reply.length);
            } catch (Exception ex) {
                reply = String.valueOf(ex).getBytes();
                exchange.sendResponseHeaders(400, reply.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    static TimeStampServer start() throws Exception {
        return new TimeStampServer();
    }

    void stop() {
        server.stop(0);
    }

    private synchronized byte[] stamp(byte[] request) throws Exception {
        TimeStampRequest req = new TimeStampRequest(request);
        received.add(Hex.toHexString(req.getMessageImprintDigest()));
        TimeStampToken token = generator.generate(req, BigInteger.valueOf(++serial), new Date());
        return new TimeStampResp(new PKIStatusInfo(PKIStatus.granted), token.toCMSSignedData().toASN1Structure())
                .getEncoded(ASN1Encoding.DER);
    }

    private static DigestCalculator gostDigest() {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        return new DigestCalculator() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(GOST_DIGEST);
            }

            // the signer-info generator keeps one calculator for every token it signs
            @Override
            public OutputStream getOutputStream() {
                data.reset();
                return data;
            }

            @Override
            public byte[] getDigest() {
                GOST3411Digest d = new GOST3411Digest(CipherTables.sBox);
                byte[] in = data.toByteArray();
                d.update(in, 0, in.length);
                byte[] out = new byte[d.getDigestSize()];
                d.doFinal(out, 0);
                return out;
            }
        };
    }
}
