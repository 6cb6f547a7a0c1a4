package se.jalmezo.jce.provider.ms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;

/**
 * This class implements the CertStoreSpi for the Microsoft Certificate store.
 * <BR>
 * The type of the certificate store is "ROOT"<BR>
 *
 * @see java.security.CertStore
 * @see se.jalmezo.jce.provider.ms.MSCertStoreJNI
 *
 */
public final class MSCertStoreROOTJNI extends MSCertStoreJNI {
    /**
     * Creates the store for "ROOT".
     *
     * @param              params The parameters for this Certstore (not used)
     *
     */
    public MSCertStoreROOTJNI(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        // The store type string is passed to native code to pick the Windows store; params are
        // ignored.
        super("ROOT",params);
    }
}
