package se.jalmezo.jce.provider.ms;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

/**
 * This class is the superclass of all certificate stores implemented with CertStoreSpi
 * for the Microsoft Certificate stores.<BR>
 *
 * @see java.security.CertStore
 *
 */
class MSCertStoreJNI extends CertStoreSpi {
    // JNI prototypes
    private native byte [][] getAllCertificates(String storeType);
    
    /**
     * Set only by the protected constructor; it names the Windows store that the native call
     * reads.
     */
    private String myStoreType = null;
    
    /**
     * Blocks construction without a store type.
     */
    private MSCertStoreJNI() throws InvalidAlgorithmParameterException {
        super(null);
    }
    
    /**
     * Creates a store that reads the Microsoft certificate store of the given type.
     *
     * @param             storeType The type of this Certstore, such as "MY" or "ROOT"
     * @param              params The parameters for this Certstore (not used)
     *
     */
    protected MSCertStoreJNI(String storeType, CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(null);
        myStoreType = storeType;
    }
    
    /**
     * Returns a Collection of the certificates in this store which match a given selector,
     * or all of them if the selector is null.
     *
     *
     * @param              certselect  A selector describing which certificates to return
     * @exception         java.security.cert.CertStoreException Thrown if a certificate cannot be created while no selector is given
     * @see java.security.cert.CertSelector
     * @return        A Collection of matching certificates
     */
    public synchronized Collection engineGetCertificates(CertSelector certselect) throws java.security.cert.CertStoreException   {
        Vector v = new Vector();
        X509Certificate cert;
        
        byte [][] certs;
        // A null result from native code yields an empty collection rather than an error.
        if ((certs = getAllCertificates(myStoreType)) == null) {
            return v;
        }
        
        int cnt = certs.length;
        try {
            // Without a selector, one unparsable certificate fails the whole call; with a
            // selector, bad entries are skipped instead.
            if (certselect == null) {
                // Get all certificates
                for (int i = 0; i < cnt; i++) {
                    ByteArrayInputStream instream=new ByteArrayInputStream(certs[i]);
                    // A new factory is fetched per certificate; the same X.509 factory type is
                    // used each time.
                    CertificateFactory cf=CertificateFactory.getInstance("X.509");
                    v.addElement(cf.generateCertificate(instream));
                    instream.close();
                }
            } else {
                // Get requested certificates
                for (int i = 0; i < cnt; i++) {
                    try {
                        ByteArrayInputStream instream=new ByteArrayInputStream(certs[i]);
                        CertificateFactory cf=CertificateFactory.getInstance("X.509");
                        cert = ((X509Certificate)cf.generateCertificate(instream));
                        instream.close();
                        
                        if (certselect.match(cert)) {
                            // Add to the result
                            v.addElement(cert);
                        }
                    } catch (Exception ex2) {
                        // Certificates that cannot be parsed are skipped
                    }
                }
            }
            
            
            // The Vector is returned as is, and each call builds a new one from a fresh native
            // read.
            return v;
        } catch (Exception ex1) {
            // Only reached in the no-selector path, since the selector loop swallows its own
            // exceptions.
            throw new java.security.cert.CertStoreException("Could not create a X509Certificate instance from DER data.\n" +
                    "Note: SUN's JCE provider only accepts a maximum RSA key length of 2048 bits, and the public key of this certificate might be longer. You can solve this by installing another JCE provider that supports larger key sizes.\n" +
                    "The underlying error message was: " + ex1.getMessage());
        }
    }
    
    
    /**
     * Returns a Collection of CRLs which match a given CRL Selector<BR>
     * <BR>
     * This store holds no CRLs, so the collection is always empty.
     *
     * @param              crlselect  A selector describing which CRLs to return
     * @return        An empty Collection
     */
    public synchronized Collection engineGetCRLs(CRLSelector crlselect) throws java.security.cert.CertStoreException {
        // A new empty Vector is returned on every call, whatever the selector.
        return new Vector();
    }
}
