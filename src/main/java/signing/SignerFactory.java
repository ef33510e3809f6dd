package signing;

import b3.e_2;
import b3.o_2;
import b3.w0_2;

import e5.i_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import m3.j_2;

import t3.a_2;

public class SignerFactory
{
    private static Map algorithms = new HashMap();
    private static Set noParamAlgorithms = new HashSet();
    private static Map paramSpecs = new HashMap();
    private static Set pssAlgorithms = new HashSet();
    private static Map hashNames = new HashMap();

    static
    {
        algorithms.put("SHA1WITHRSA", j_2.f);
    }

    /**
     * The name goes through i_2.j before lookup, so keys such as "SHA1WITHRSA" must match its
     * result. Unknown names throw. Others get no parameters, their paramSpecs entry, or w0_2.z3.
     */
    private static a_2 buildSigner(String signerName)
    {
        String algo = i_2.j(signerName);
        o_2 sigId = (o_2)algorithms.get(algo);
        if (sigId == null) throw new IllegalArgumentException("Unknown signature type requested: " + algo);
        if (noParamAlgorithms.contains(sigId)) return new a_2(sigId);
        if (paramSpecs.containsKey(algo))
            return new a_2(sigId, (e_2)paramSpecs.get(algo));

        return new a_2(sigId, w0_2.z3);
    }

    public a_2 createSigner(String algorithm)
    {
        return buildSigner(algorithm);
    }
}
