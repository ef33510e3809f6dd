/*
 * Maps a signature algorithm name to an X.509 AlgorithmIdentifier using static tables. The static
 * block is the only place entries are added, and the only one is "SHA1WITHRSA". Any spelling of
 * that name, such as "sha1WithRSA", is upper-cased and found. It is not in noParamAlgorithms or
 * paramSpecs, so it yields the SHA-1-with-RSA OID with DERNull parameters. createSigner is an
 * instance entry point that delegates to buildSigner.
 */
package signing;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;

import org.bouncycastle.util.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SignerFactory
{
    private static Map algorithms = new HashMap();
    private static Set noParamAlgorithms = new HashSet();
    private static Map paramSpecs = new HashMap();
    private static Set pssAlgorithms = new HashSet();
    private static Map hashNames = new HashMap();

    static
    {
        algorithms.put("SHA1WITHRSA", PKCSObjectIdentifiers.sha1WithRSAEncryption);
    }

    /**
     * The name goes through Strings.toUpperCase before lookup, so keys such as "SHA1WITHRSA" must match its
     * result. Unknown names throw. Others get no parameters, their paramSpecs entry, or DERNull.INSTANCE.
     */
    private static AlgorithmIdentifier buildSigner(String signerName)
    {
        String algo = Strings.toUpperCase(signerName);
        ASN1ObjectIdentifier sigId = (ASN1ObjectIdentifier)algorithms.get(algo);
        if (sigId == null) throw new IllegalArgumentException("Unknown signature type requested: " + algo);
        if (noParamAlgorithms.contains(sigId)) return new AlgorithmIdentifier(sigId);
        if (paramSpecs.containsKey(algo))
            return new AlgorithmIdentifier(sigId, (ASN1Encodable)paramSpecs.get(algo));

        return new AlgorithmIdentifier(sigId, DERNull.INSTANCE);
    }

    /**
     * Uses no instance state; the result depends only on the static tables.
     */
    public AlgorithmIdentifier createSigner(String algorithm)
    {
        return buildSigner(algorithm);
    }
}
