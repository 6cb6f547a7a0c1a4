/*
 * Signs and verifies RSA signatures by collecting all data passed to update in a byte buffer and
 * handing the whole buffer to a native call along with a digest name such as "SHA1", which a
 * subclass constructor supplies. For signing, engineInitSign stores the key in one of two forms:
 * the alias bytes of a store-held MSRSAPrivateKey, or the CRT key parts from Util. For verifying,
 * engineInitVerify stores an RSA public key whose raw form is extracted when verify is called.
 * Signature bytes are reversed on the way out of sign and on the way into verify. Every init, and
 * every sign or verify that reaches its native call, starts a fresh buffer.
 */
package se.jalmezo.jce.provider.ms;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * a wrapper over the Microsoft native RSA implementation
 * <p>Every action that fails will/should result in an instance of
 * 'java.security.SignatureException'.
 * <p>The native signature buffers use the reversed byte order, so signatures
 * are reversed in the sign/verify methods.
 */
class MSSignatureJNI extends java.security.SignatureSpi
{
    //state used when making the native call
    protected String myAlgorithm = null;
    /**
     * Alias bytes of a key held in the native store; after engineInitSign, exactly one of this and
     * myPrivateCRTKeyInfo is non-null.
     */
    protected byte[] myMSRSAPrivateKey = null;
    /**
     * CRT parts of a software RSA key, used when the key is not a store handle.
     */
    protected byte[][] myPrivateCRTKeyInfo = null;
    protected PublicKey myPublicKey = null;
    /**
     * Every byte given to engineUpdate since the last reset; it is not hashed here, so all data is
     * kept in memory until sign or verify.
     */
    protected ByteArrayOutputStream myData = new ByteArrayOutputStream();

    //native signing of the buffered data
    protected native byte[] sign(byte[][] privateCRTKey, byte[] msrsaPrivateKey, String algorithm, byte[] buffer);

    //native verification of a signature over the buffered data
    protected native boolean verify(byte[] pk, String algorithm, byte[] signature, byte[] buffer);

    protected MSSignatureJNI(){}

    protected MSSignatureJNI(String algorithm)
    {
        // The name is passed unchanged to the native sign and verify calls.
        this.myAlgorithm = algorithm;
    }

    protected Object engineGetParameter(java.lang.String param)
    {
        return null;
    }

    protected java.security.AlgorithmParameters engineGetParameters()
    {
        throw new UnsupportedOperationException();
    }

    protected void engineInitSign(java.security.PrivateKey privateKey) throws java.security.InvalidKeyException
    {
        if (privateKey == null)
            throw new InvalidKeyException("The given private key is null.");

        // Both key fields are cleared first so that a key from an earlier init cannot be sent to
        // the native call alongside the new one.
        this.myPrivateCRTKeyInfo = null;
        this.myMSRSAPrivateKey = null;
        // A store-held key passes only its alias bytes, so the key material stays in the native
        // store.
        if (privateKey instanceof MSRSAPrivateKey)
            this.myMSRSAPrivateKey = privateKey.getEncoded();
        else if(privateKey instanceof RSAPrivateCrtKey)
            this.myPrivateCRTKeyInfo = Util.getRSAPrivateCRTKeyInfo((RSAPrivateCrtKey)privateKey);
        else
            throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateCrtKey interface.");
        // Discards any data buffered for a previous operation.
        this.myData = new ByteArrayOutputStream();
    }

    /**
     * The random source is ignored; otherwise this matches the one-argument form.
     */
    protected void engineInitSign(java.security.PrivateKey privateKey, java.security.SecureRandom random) throws java.security.InvalidKeyException
    {
        if (privateKey == null)
            throw new InvalidKeyException("The given private key is null.");

        this.myPrivateCRTKeyInfo = null;
        this.myMSRSAPrivateKey = null;
        if (privateKey instanceof MSRSAPrivateKey)
            this.myMSRSAPrivateKey = privateKey.getEncoded();
        else if(privateKey instanceof RSAPrivateCrtKey)
            this.myPrivateCRTKeyInfo = Util.getRSAPrivateCRTKeyInfo((RSAPrivateCrtKey)privateKey);
        else
            throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateCrtKey interface.");
        this.myData = new ByteArrayOutputStream();
    }

    protected void engineInitVerify(java.security.PublicKey publicKey) throws java.security.InvalidKeyException
    {
        if (publicKey == null)
            throw new InvalidKeyException("The private key is null.");
        if (publicKey.getAlgorithm().equals("RSA") == false)
            throw new InvalidKeyException("This provider can only handle RSA keys.");
        // The format is upper-cased before comparing, so "x.509", "X509" and "X.509" are all
        // accepted.
        if (publicKey.getFormat().toUpperCase().equals("X509") == false && publicKey.getFormat().toUpperCase().equals("X.509") == false)
            throw new InvalidKeyException("Invalid public key format. Only supporting X509 and X.509. Your key format is: " + publicKey.getFormat());

        this.myPublicKey = publicKey;
        this.myData = new ByteArrayOutputStream();
    }

    protected void engineSetParameter(java.security.spec.AlgorithmParameterSpec params)
    {
    }

    protected void engineSetParameter(java.lang.String paramName, java.lang.Object param)
    {
    }

    protected byte[] engineSign() throws java.security.SignatureException
    {
        // An empty buffer is refused before the native call.
        if ( this.myData.size() == 0)
            throw new SignatureException("There is no data to sign.");
        byte[] buffer = this.sign(this.myPrivateCRTKeyInfo, this.myMSRSAPrivateKey, this.myAlgorithm, this.myData.toByteArray());
        if (buffer == null || buffer.length == 0)
            throw new SignatureException("Could not sign data.");

        // Reverses the native result, so native bytes 01 02 03 are returned as 03 02 01.
        buffer = Util.reverse( buffer );

        // The key is kept, so the same object can sign new data without another init.
        this.myData = new ByteArrayOutputStream();
        return buffer;
    }

    protected int engineSign(byte[] buffer, int offset, int length) throws java.security.SignatureException
    {
        if ( this.myData.size() == 0)
            throw new SignatureException("There is no data to sign. Use the update() method.");
        if (buffer == null || buffer.length == 0)
            throw new SignatureException("No byte array given. Zero bytes");
        if (offset < 0 || length <= 0)
            throw new SignatureException("Invalid offset or length values.");
        // For example, a 10-byte buffer with offset 4 and length 8 needs 12 bytes and is refused.
        if (offset + length > buffer.length)
            throw new SignatureException("offset + length is larger than the given byte array.");

        byte[] signature = this.sign(this.myPrivateCRTKeyInfo, this.myMSRSAPrivateKey, this.myAlgorithm, this.myData.toByteArray());
        if (signature == null || signature.length == 0)
            throw new SignatureException("Could not sign data.");
        // The check runs only after signing, so a 256-byte signature with length 128 still calls
        // the native code before failing.
        if (length < signature.length)
            throw new SignatureException("The length of the signature is greater than the given length 'len'.");

        signature = Util.reverse( signature );

        // Copies the whole signature starting at offset and returns its real length, which may be
        // smaller than the length given.
        int counter = 0;
        int len = signature.length;
        for (int i = offset; i < offset + len; i++)
        {
            buffer[i] = signature[counter];
            counter++;
        }

        this.myData = new ByteArrayOutputStream();
        return len;
    }

    protected void engineUpdate(byte b) throws java.security.SignatureException
    {
        this.myData.write(b);
    }

    protected void engineUpdate(byte[] buffer, int offset, int length) throws java.security.SignatureException
    {
        // An empty array or zero length throws instead of adding nothing.
        if (buffer == null || buffer.length == 0)
            throw new SignatureException("No byte array given. Zero bytes");
        if (offset < 0 || length <= 0)
            throw new SignatureException("Invalid offset or length values.");
        if (offset + length > buffer.length)
            throw new SignatureException("offset + length is larger than the byte array.");

        this.myData.write(buffer, offset, length);
    }

    protected boolean engineVerify(byte[] signature) throws java.security.SignatureException
    {
        boolean ok = false;
        if (signature == null || signature.length == 0)
            throw new SignatureException("Invalid signature byte array. No bytes available.");

        // The caller's order is reversed into the order the native code expects.
        signature = Util.reverse(signature);
        try
        {
            // Failures in key extraction or in the native call become a SignatureException; a
            // false result means the signature did not match.
            ok = this.verify( Util.getRawX509PublicKey(this.myPublicKey.getEncoded()), this.myAlgorithm, signature, this.myData.toByteArray());
        }
        catch(Exception e)
        {
            throw new SignatureException("Could not verify signature.\n" + e.getMessage());
        }
        // The buffer is cleared whether the signature matched or not.
        this.myData = new ByteArrayOutputStream();
        return ok;
    }

    protected boolean engineVerify(byte[] signature, int offset, int len) throws java.security.SignatureException
    {
        boolean ok = false;
        byte[] buffer;
        if (signature == null || signature.length == 0)
            throw new SignatureException("Invalid signature byte array. No bytes available.");
        if (offset < 0 || len <= 0)
            throw new SignatureException("Invalid offset or length values.");
        if (offset + len > signature.length)
            throw new SignatureException("offset + length is larger than the given byte array.");

        // Copies the slice out of the caller's array; counter starts at -1 and is increased before
        // each write, so offset 2 and len 3 copy signature[2..4] into buffer[0..2].
        buffer = new byte[len];
        int counter = -1;
        int end = offset + len;
        for (int i = offset; i < end; i++)
        {
            counter++;
            buffer[counter] = signature[i];
        }

        // Only the copied slice is reversed; the caller's array is left as it was.
        buffer = Util.reverse(buffer);
        try
        {
            ok = this.verify(Util.getRawX509PublicKey(this.myPublicKey.getEncoded()), this.myAlgorithm, buffer, this.myData.toByteArray());
        }
        catch(Exception e)
        {
            throw new SignatureException("Could not verify signature.\n" + e.getMessage());
        }
        this.myData = new ByteArrayOutputStream();
        return ok;
    }
}
