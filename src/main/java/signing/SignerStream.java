package signing;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Groups a writable output stream, its AlgorithmIdentifier parameters and the digest bytes.
 */
public interface SignerStream
{
    OutputStream getOutputStream();

    AlgorithmIdentifier getParameters();

    byte[] getDigest();
}
