package signing;

import java.io.OutputStream;

import t3.a_2;

/**
 * Groups a writable output stream, its a_2 parameters and the digest bytes.
 */
public interface SignerStream
{
    OutputStream getOutputStream();

    a_2 getParameters();

    byte[] getDigest();
}
