package se.jalmezo.jce.provider.ms;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * This class is part of the Java JCE provider for RSA keys in the Microsoft Key
 * Store which uses JNI.
 *
 * <br>
 * Class use: Used for public and private encryption and decryption of RSA keys
 * that are stored in the Microsoft's CryptoAPI key storage.
 * <br> Dependencies: None.
 *
 * Helper classes: If a RSA public or private key is retrieved or imported using
 * native resources (Java methods), the key and key specification will be
 * represented by the classes: java.security.PrivateKey,
 * java.security.PublicKey, java.security.spec.RSAPrivateCrtKeySpec and
 * java.security.spec.RSAPublicKeySpec. <br>
 * If the key is retrieved from the Microsoft's key store using this provider's
 * KeyStore API, the key and key specification will be represented by the
 * classes:
 * se.jalmezo.jce.provider.ms.MSRSAPrivateKey,
 * se.jalmezo.jce.provider.ms.MSRSAPublicKey,
 * se.jalmezo.jce.provider.ms.MSRSAPrivateKeySpec and
 * se.jalmezo.jce.provider.ms.MSRSAPublicKeySpec.
 *
 */
public final class MSCipherRSAJNI extends CipherSpi {

    /**
     * -1 never matches a Cipher mode constant (1 to 4) or key type constant (1 to 3), so it marks
     * "not yet initialised" for both fields.
     */
    private static final int UNINITIALIZED = -1;
    private int myMode = UNINITIALIZED;
    private int myKeyType = UNINITIALIZED;
    /**
     * Size in bytes of one RSA block. It is -1 until init.
     */
    private int myBlockSize = -1;
    /**
     * Encoded key from the last init. For store keys it serves as the container name.
     */
    private byte[] myKey = null;
    /**
     * Set only in encrypt and wrap modes.
     */
    private byte[] myRawPubKey = null;
    /**
     * CRT parts of a non-store private key. It is null for store keys, so the native code uses the
     * container name instead.
     */
    protected byte[][] myPrivateCRTKeyInfo = null;
    /**
     * Input held between update calls, always shorter than one chunk after an update. It is
     * emptied by init and by every final call.
     */
    private byte[] myBuffer = null;
    private AlgorithmParameters myAlgParams = null;

    /**
     * Decrypts the data following a reversed byte ordering.
     *
     * @param ptKeyInfo The key info that describes a RSA private key. It should
     * have the following order: ptKeyInfo[0] = Mudulus ptKeyInfo[1] = Prime P
     * ptKeyInfo[2] = Prime Q ptKeyInfo[3] = Prime exponent P (d mod (p-1))
     * ptKeyInfo[4] = Prime exponent Q (d mod (q-1)) ptKeyInfo[5] = Coefficient
     * (q^-1 mod p) ptKeyInfo[6] = Private exponent D (Private)
     * @param pwszContainerName The Microsoft's CryptoAPI key container name
     * that contains the RSA key that will be used for decryption. This value
     * can only be used if ptKeyInfo == null
     * @param pbData The data that will be decrypted.
     * @param isFinal True for the last, partial block of the data or a wrapped
     * key, false for a whole block.
     * @return Byte array of the decrypted data.
     */
    private native byte[] decrypt(byte[][] ptKeyInfo, byte[] pwszContainerName, byte[] pbData, boolean isFinal);

    /**
     * Encrypts the given data following a reversed byte ordering.
     *
     * @param pbRawPublicKey The encoded form of the RSA public key (as returned
     * from the DER encoding) that will be used for encryption.
     * @param pbData The data that will be encrypted.
     * @param isFinal True for the last, partial chunk of the data or a key to
     * wrap, false for a whole chunk.
     * @return Byte array of the encrypted data.
     */
    private native byte[] encrypt(byte[] pbRawPublicKey, byte[] pbData, boolean isFinal);

    /**
     * Returns the key size of a RSA key.
     *
     * @param ptKeyInfo If this value is not null then this array is considered
     * to describe a RSA private key. If null then a key can be spesified using
     * the next two parameters. See decrypt() method for details.
     * @param pwszContainerName The Microsoft's CryptoAPI key container name
     * where the key is stored. This parameter is used only if ptKeyInfo param
     * is null.
     * @param isPublicKey True if the key is a RSA public key, False if it is a
     * private key. This parameter is used only if ptKeyInfo param is null.
     * @return The RSA key size. Return -1 if the key could not be found.
     */
    private native int getKeyLength(byte[][] ptKeyInfo, byte[] pwszContainerName, boolean isPublicKey);

    /**
     * Returns the block size used by a RSA cipher object that performs
     * decryption or encryption.
     *
     * @param ptKeyInfo If this value is not null then this array is considered
     * to describe a RSA private key. If null then a key can be spesified using
     * the next two parameters. See decrypt() method for details.
     * @param pwszContainerName The Microsoft's CryptoAPI key container name
     * where the key is stored. This parameter is used only if ptKeyInfo param
     * is null.
     * @param isPublicKey True if the key is a RSA public key, False if it is a
     * private key. This parameter is used only if ptKeyInfo param is null.
     * @return The RSA block size used during encryption and decryption. Return
     * -1 if the block size could not be determined.
     */
    private native int getBlockSize(byte[][] ptKeyInfo, byte[] pwszContainerName, boolean isPublicKey);

    /**
     * Finishes a multiple-part operation. The data is encrypted or decrypted,
     * depending on how this cipher was initialized.
     * <p>
     *
     * The data that is recorded in the last <code>input</code> buffer, the
     * data that has been passed in the previous <code>update</code> operations,
     * and padding, if needed, is encrypted or decrypted, using the encryption
     * algorithm (and padding, if required) specified by the arguments given to
     * the <code>init</code> methods.
     * <p>
     *
     * This cipher is finally reset to the state it was in when previously
     * initialized via a call to <code>init</code>. That is, the cipher is
     * reset and available to encrypt or decrypt (depending on the operation
     * mode that was specified in the call to <code>init</code>) more
     * data.
     * <p>
     * Note: if any exception is thrown, this cipher should have need to be
     * reset before it can be used again.
     * <p>
     *
     * @param input the input buffer
     * @param offset the offset in <code>input</code> where the input
     * starts
     * @param length the input length
     *
     * @return the new buffer with the result
     */
    @Override
    public byte[] engineDoFinal(byte[] input, int offset, int length) throws BadPaddingException {

        // Make sure that the total input data is a multiple of block size.
        if (((this.myMode == Cipher.DECRYPT_MODE) || (this.myMode == Cipher.UNWRAP_MODE))
                && ((length + myBuffer.length) % myBlockSize != 0)) {
            // For decryption, the buffered bytes plus this input must be whole blocks. With
            // 256-byte blocks, 512 bytes pass and 500 are rejected before any native call.
            throw new BadPaddingException("The total input data is not a multiple of block size. The block size is: " + myBlockSize);
        }
        // Encryption has no length rule. The last partial chunk is padded by the native code.
        return this.decryptEncrypt(input, offset, length, true);
    }

    /**
     * Finishes a multiple-part operation. The data is encrypted or decrypted,
     * depending on how this cipher was initialized.
     * <p>
     *
     * The data that is recorded in the last <code>input</code> buffer, the
     * data that has been passed in the previous <code>update</code> operations,
     * and padding, if needed, is encrypted or decrypted, using the encryption
     * algorithm (and padding, if required) specified by the arguments given to
     * the <code>init</code> methods.
     * <p>
     *
     * The result is stored in <code>output</code>, starting at
     * <code>outputOffset</code> inclusive.
     * <p>
     *
     * If the <code>output</code> byte buffer is too small to hold the result,
     * a ShortBufferException is thrown. In this case, repeat this call with a
     * larger output buffer. Use <code>getOutputSize</code> to determine how
     * big the output buffer should be.
     * <p>
     *
     * This cipher is finally reset to the state it was in when previously
     * initialized via a call to <code>init</code>. That is, the cipher is
     * reset and available to encrypt or decrypt (depending on the operation
     * mode that was specified in the call to <code>init</code>) more
     * data.
     * <p>
     *
     * Note: if any exception is thrown, this cipher should have need to be
     * reset before it can be used again.
     * <p>
     *
     * @param input the input buffer
     * @param offset the offset in <code>input</code> where the input
     * starts
     * @param length the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>output</code>
     */
    @Override
    public int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
            throws ShortBufferException, BadPaddingException {

        // Make sure that the total input data is a multiple of block size.
        if (((this.myMode == Cipher.DECRYPT_MODE) || (this.myMode == Cipher.UNWRAP_MODE))
                && ((length + myBuffer.length) % myBlockSize != 0)) {
            throw new BadPaddingException("The total input data is not a multiple of block size. The block size is: " + myBlockSize);
        }
        return this.decryptEncrypt(input, offset, length, output, outputOffset, true);
    }

    /**
     * Helper method that performes encryption and decryption and copies the
     * result into the given output buffer.
     *
     * @param input The data that will be decrypted or encrypted.
     * @param offset The offset that points to the first byte in the input array
     * that will be considered as part of the data.
     * @param length The data length that will be decrypted or encrypted.
     * @param output The buffer for the result.
     * @param outputOffset The offset in output where the result is stored.
     * @param isFinal True if this method is the last call that will be made to
     * encrypt or decrypt data.
     * @return The number of bytes stored in output, or 0 if there was no result.
     * @throw BadPaddingException is the total number of collected bytes is not
     * a multiple of the key size, or it was not possible to decrypt or encrypt
     * a block.
     */
    private int decryptEncrypt(byte[] input, int offset, int length, byte[] output, int outputOffset, boolean isFinal)
            throws ShortBufferException, BadPaddingException {
        // The input is consumed before the output capacity is checked, so the buffered input is
        // put back when the output does not fit, and the call can be repeated.
        byte[] buffered = this.myBuffer;
        byte[] decBytes = this.decryptEncrypt(input, offset, length, isFinal);
        if (decBytes == null) {
            // Less than one chunk was buffered, or nothing at all, so nothing is written.
            return 0;
        } else if (decBytes.length > (output.length - outputOffset)) {
            this.myBuffer = buffered;
            throw new ShortBufferException("Output buffer is too small. It cannot hold the resulting data.");
        }
        // Copy the decBytes over to 'output'
        int byteCount = 0;
        // Copies decBytes into output, starting at outputOffset.
        int maxCount = outputOffset + decBytes.length;
        for (int i = outputOffset; i < maxCount; i++) {
            output[i] = decBytes[byteCount++];
        }
        return decBytes.length;
    }


    /**
     * Helper method that performes encryption and decryption. This method does
     * NOT do something with the decrypted or encrypted data.
     *
     * @param input The data that will be decrypted or encrypted.
     * @param offset The offset that points to the first byte in the input array
     * that will be considered as part of the data.
     * @param length The data length that will be decrypted or encrypted.
     * @param isFinal True if this method is the last call that will be made to
     * encrypt or decrypt data.
     * @return The result array from the the last decryption or encryption call.
     * Returns null if the number of collected bytes can not form a multiple of
     * the key size.
     * @throw BadPaddingException is the total number of collected bytes is not
     * a multiple of the key size, or it was not possible to decrypt or encrypt
     * a block.
     */
    private byte[] decryptEncrypt(byte[] input, int offset, int length, boolean isFinal)
            throws BadPaddingException {

        // Checks only the mode. myBuffer stays null until an init method has run.
        if (this.myMode == UNINITIALIZED) {
            throw new RuntimeException("You must first initialize this object with one of the init() methods.");
        }
        byte[] toProcess = null;
        // Length of the buffer once this input has been appended. The checks below use it even
        // though the append happens afterwards.
        int totalLength = length + myBuffer.length;
        // Check that we can perform encryption/decryption on at least one block.
        int msbPadding = 0; // Number of bytes required by PKCS1 padding. 0 = no padding.
        if (this.myMode == Cipher.ENCRYPT_MODE || this.myMode == Cipher.WRAP_MODE) {
            // PKCS#1 v1.5 padding takes at least 11 bytes of every block, so each encrypt chunk is
            // myBlockSize - 11 bytes. Decrypt chunks are whole blocks.
            msbPadding = 11;
        }
        // Total bytes that fill whole chunks, counted before the append below. For example, with a
        // 2048-bit key (256-byte blocks) encrypting 600 bytes, the chunk is 256 - 11 = 245 and
        // this is 490.
        int newLength = ((totalLength / (this.myBlockSize - msbPadding)) * (this.myBlockSize - msbPadding));
        // Append the input to the buffer.
        if (length > 0) {
            this.myBuffer = Util.appendArray(this.myBuffer, this.myBuffer.length,
                    input, offset, length);
        }
        if (!isFinal) {
            if (totalLength < this.myBlockSize - msbPadding) {
                // It is not possible to perform ecryption/decryption until
                // we have at least 1 block.
                return null;
            }
            // Brake off the important part and keep the rest (negative residue) in the buffer.
            // If no residue, the buffer will be empty.
            toProcess = Util.appendArray(new byte[0], 0, myBuffer, 0, newLength);
            // The residue, which is shorter than one chunk, stays buffered for the next call. It
            // is empty when the data divides exactly.
            myBuffer = Util.appendArray(new byte[0], 0, myBuffer,
                    newLength, this.myBuffer.length - newLength);
        } else {
            // Last block. Use all bytes.
            toProcess = this.myBuffer;
        }
        // Clear the settings from this point if it is the final call.
        if (isFinal) {
            // The final call always empties the buffer, so the next operation starts fresh even
            // when nothing is returned. toProcess still refers to the old array here.
            myBuffer = new byte[0];
        }
        // Perform the actual decryption or encryption.
        byte[] decBytes = null;
        if (toProcess.length > 0) {
            int numBlocks = toProcess.length / (this.myBlockSize - msbPadding);
            // A positive residue length means that we might have extra data to decrypt.
            // If we do not know if it is the final call, than that data is not important
            // and the user have to call update again to process that data.
            int residualLength = toProcess.length % (this.myBlockSize - msbPadding);
            byte[] blockData = null;
            int blockCount = 0;
            decBytes = new byte[0];
            for (blockCount = 0; blockCount < numBlocks; blockCount++) {
                if (this.myMode == Cipher.DECRYPT_MODE || this.myMode == Cipher.UNWRAP_MODE) {
                    // The ciphertext chunk is byte-reversed before the native call, so decryption
                    // expects the byte order opposite to what the encrypt path produces. The final
                    // flag is false for every full block.
                    blockData = this.decrypt(this.myPrivateCRTKeyInfo,
                            this.myKey,
                            Util.reverse(Util.subArray(toProcess,
                            blockCount * (this.myBlockSize - msbPadding),
                            this.myBlockSize - msbPadding)), false);
                    // A single byte 0x01 returned by the JNI code signals
                    // that the block could not be decrypted.
                    if ((blockData == null) || (blockData.length == 0)) {
                        throw new BadPaddingException("Could not decrypt.");
                    } else if (blockData.length == 1 && blockData[0] == 0x01) {
                        throw new BadPaddingException("Invalid block");
                    }
                    decBytes = Util.appendArray(decBytes, decBytes.length,
                            blockData,
                            0,
                            blockData.length);
                } else {
                    // Plaintext chunks go to the native routine unreversed. Full chunks use the
                    // false flag, and the last partial chunk below uses true.
                    blockData = this.encrypt(this.myRawPubKey,
                            Util.subArray(toProcess,
                            blockCount * (this.myBlockSize - msbPadding),
                            this.myBlockSize - msbPadding), false);
                    if ((blockData == null) || (blockData.length == 0)) {
                        throw new BadPaddingException("Could not encrypt.");
                    }
                    // Each encrypted block is placed in front of the blocks before it. Together
                    // with the single reversal of the whole result at the end, this gives the
                    // blocks in input order, each one in reversed byte order. For example, blocks
                    // B1,B2 are collected as B2B1, and reversing that yields rev(B1)rev(B2).
                    decBytes = Util.appendArray(blockData, blockData.length,
                            decBytes, 0, decBytes.length);
                }
                // Check and see if everything is ok.
                if (decBytes == null || decBytes.length == 0) {
                    throw new RuntimeException("Internal error. Could not perform partial encrypt/decrypt.");
                }
            }
            // Process the last, partial block.
            if (isFinal && residualLength != 0) {
                if (this.myMode == Cipher.DECRYPT_MODE || this.myMode == Cipher.UNWRAP_MODE) {
                    // Unlike the full blocks, the residue is passed without reversal and with the
                    // flag set to true. engineDoFinal rejects decrypt input that is not a whole
                    // number of blocks, so a doFinal call reaches this branch only when
                    // encrypting.
                    blockData = decrypt(this.myPrivateCRTKeyInfo, this.myKey,
                            Util.subArray(toProcess,
                            blockCount * (this.myBlockSize - msbPadding),
                            residualLength), true);
                    if ((blockData == null) || (blockData.length == 0)) {
                        throw new BadPaddingException("Could not decrypt.");
                    } else if (blockData.length == 1 && blockData[0] == 0x01) {
                        throw new BadPaddingException("Invalid block");
                    }
                    decBytes = Util.appendArray(decBytes, decBytes.length,
                            blockData, 0, blockData.length);
                } else {
                    blockData = encrypt(this.myRawPubKey,
                            Util.subArray(toProcess,
                            blockCount * (this.myBlockSize - msbPadding),
                            residualLength), true);
                    if ((blockData == null) || (blockData.length == 0)) {
                        throw new BadPaddingException("Could not encrypt.");
                    }
                    decBytes = Util.appendArray(blockData, blockData.length,
                            decBytes, 0, decBytes.length);
                }
                // Check and see if everything is ok.
                if (decBytes == null || decBytes.length == 0) {
                    throw new RuntimeException("Internal error. Could not finalize encrypt/decrypt.");
                }
            }
            // Do we have a result?
            if (decBytes.length == 0) {
                // Nothing was processed, so callers get null. The int-returning overload turns
                // this into 0 bytes written.
                decBytes = null;
            } else if (this.myMode == Cipher.ENCRYPT_MODE || this.myMode == Cipher.WRAP_MODE) {
                // Reverse the byte array of our resulting encrypted byte array.
                decBytes = Util.reverse(decBytes);
            }
        }
        return decBytes;
    }

    /**
     * Returns the block size for this cipher.
     * <p>
     * @return the block size for this cipher, or 0 if the underlying algorithm
     * is not a block cipher
     */
    @Override
    public int engineGetBlockSize() {
        // Reports the key's full block size in bytes in both modes, not the smaller encrypt chunk.
        // It is -1 before init.
        return myBlockSize;
    }

    /**
     * Returns the key's block size in bytes. Throws InvalidKeyException when it cannot be found.
     */
    private int getBlockSize() throws InvalidKeyException {
        int blockSize = 0;
        try {
            if (this.myKeyType == Cipher.PUBLIC_KEY) {
                // The raw public key goes in the container-name slot, and true marks it as a
                // public key.
                blockSize = getBlockSize(null, this.myRawPubKey, true);
            } else if (this.myKeyType == Cipher.PRIVATE_KEY) {
                blockSize = getBlockSize(this.myPrivateCRTKeyInfo, this.myKey, false);
            } else {
                throw new InvalidKeyException("Cannot determine block size. "
                        + "Invalid key. Must be a PRIVATE_KEY ot PUBLIC_KEY.");
            }
        } catch (Exception e) {
            // Let the following statement decide how things will turn out.
        }
        // The native call reports bits. For example, 2048 becomes 256, and a failure result of -1
        // becomes 0 under integer division.
        blockSize = blockSize / 8;
        if (blockSize <= 0) {
            throw new InvalidKeyException("Cannot determine block size of the key.");
        }
        return blockSize;
    }

    /**
     * Returns the initialization vector (IV) used when initializing this
     * cipher. This RSA cipher uses no IV, so null is always returned.
     * <p>
     * @return null
     */
    @Override
    public byte[] engineGetIV() {
        // Feature not supported. This is because it is a RSA block cipher.
        // This makes no sense, but for good practice return null (according to
        // the class specifications).
        return null;
    }

    /**
     * Returns the key size of the given key object.
     * <p>
     * @param key the key object (RSAPublicKey or MSRSAPrivateKey).
     * @return key size of the given key object, or 0 if it could not be
     * determined.
     */
    @Override
    public int engineGetKeySize(Key key)
            throws InvalidKeyException {
        int keySize = 0;
        try {
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                byte[] rawPubKey = Util.getRawX509PublicKey(key.getEncoded());
                keySize = this.getKeyLength(null, rawPubKey, true);
            } else if (key instanceof MSRSAPrivateKey) {
                keySize = this.getKeyLength(null,
                        key.getEncoded(), false);
            } else {
                throw new InvalidKeyException("Invalid key. Must be of RSAPublicKey or MSRSAPrivateKey object type.");
            }
        } catch (Exception e) {
            // Let the following statement decide how things will turn out.
        }
        return keySize;
    }

    /**
     * Returns the length in bytes that an output buffer would need to be in
     * order to hold the result of the next <code>update</code> or
     * <code>doFinal</code> operation, given the input length
     * <code>inputLen</code> (in bytes).
     * <p>
     * This call takes into account any buffered data from a previous
     * <code>update</code> call and padding.
     * <p>
     * The actual output length of the next <code>update</code> or
     * <code>doFinal</code> call may be smaller than the length returned by
     * this method.
     * <p>
     * @param inputLen the input length (in bytes)
     * @return the required output buffer size (in bytes)
     */
    @Override
    public int engineGetOutputSize(int inputLen) {
        // Get the block size. It is safe to do this since
        // computed only from a valid key.
        int totalLength = inputLen + this.myBuffer.length;
        int outputSize = 0;
        int residual = 0;
        int msbPadding = 0; // Number of bytes required by PKCS1 padding. 0 = no padding.
        if (this.myMode == Cipher.ENCRYPT_MODE || this.myMode == Cipher.WRAP_MODE) {
            msbPadding = 11;
        }
        // Every chunk, whole or partial, yields one full block. For example, encrypting 600 bytes
        // with 256-byte blocks gives 2 * 256 = 512, plus 256 for the 110-byte residue, for 768 in
        // all. Decrypting 512 bytes gives 512, an upper bound on the plaintext.
        outputSize = (totalLength / (this.myBlockSize - msbPadding)) * myBlockSize;
        residual = totalLength % (this.myBlockSize - msbPadding);
        // If no data: Size will be the block size.
        if (totalLength == 0) {
            // With no input, room for one block is still reported.
            outputSize = this.myBlockSize;
        } else if (residual > 0) {
            outputSize += this.myBlockSize;
        }
        return outputSize;
    }

    /**
     * Returns the parameters used with this cipher.
     * <p>
     * @return the parameters that were used to initialize this cipher, or null
     * if none were given.
     */
    @Override
    public AlgorithmParameters engineGetParameters() {
        return this.myAlgParams;
    }

    /**
     * Initializes this cipher with a key and a source of randomness. The cipher
     * is initialized for one of the following four operations: encryption,
     * decryption, key wrapping or key unwrapping, depending on the value of
     * <code>opmode</code>.
     * <p>
     * Note that when a Cipher object is initialized, it loses all previously-acquired state.
     * <p>
     * @param opmode the operation mode of this cipher (this is one of the
     * following:
     * <code>ENCRYPT_MODE</code> or <code>DECRYPT_MODE</code>,
     * <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
     * @param key the encryption key
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if the given key is not of
     * MSRSAPrivateKey, MSRSAPublicKey, RSAPrivateCrtKey or RSAPublicKey instance.
     */
    @Override
    public void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Key is null.");
        } else if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.ENCRYPT_MODE
                && opmode != Cipher.UNWRAP_MODE && opmode != Cipher.WRAP_MODE) {
            // An unknown mode ends in an unchecked RuntimeException rather than
            // InvalidKeyException.
            throw new RuntimeException("Invalid operation mode.");
        }
        // Get and save the raw public key
        this.myPrivateCRTKeyInfo = null;
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            // One of the decryption modes is in place. Get a private key.
            if (key instanceof MSRSAPrivateKey || key instanceof RSAPrivateCrtKey) {
                // Keys from this provider's store are used through their container name, so
                // myPrivateCRTKeyInfo stays null. Any other private key must be an
                // RSAPrivateCrtKey, or it is refused below.
                if (key instanceof MSRSAPrivateKey) {
                    this.myKeyType = Cipher.PRIVATE_KEY;
                } else {
                    // Only for private JAVA keys.
                    this.myPrivateCRTKeyInfo = Util.getRSAPrivateCRTKeyInfo(
                            (RSAPrivateCrtKey) key);
                    this.myKeyType = Cipher.PRIVATE_KEY;
                }
            } else {
                throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateCrtKey interface.");
            }
        } else if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
            // We require a public key for encryption
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                this.myKeyType = Cipher.PUBLIC_KEY;
                try {
                    // Any failure to pull the raw key out of the X.509 encoding is reported as
                    // InvalidKeyException carrying the original message.
                    this.myRawPubKey = Util.getRawX509PublicKey(key.getEncoded());
                } catch (Throwable e) {
                    throw new InvalidKeyException(e.getMessage());
                }
            } else {
                throw new InvalidKeyException("You must use a RSA public key for encryption.");
            }
        } else {
            throw new InvalidKeyException("This provider implementation only supports "
                    + "private and public RSA keys from the Microsft key store.");
        }
        // We have a valid state if we have come this far.
        // Lets save the current operation mode.
        this.myMode = opmode;
        // For keys from this provider's store, the encoded form is passed to the native calls as
        // the container name.
        this.myKey = key.getEncoded();
        // Must run after myKeyType, myRawPubKey and myPrivateCRTKeyInfo are set, because
        // getBlockSize reads all three.
        this.myBlockSize = getBlockSize();
        // Re-initialising drops any bytes still buffered from an earlier update.
        this.myBuffer = new byte[0];
        // This overload keeps no parameters, so engineGetParameters returns null afterwards.
        this.myAlgParams = null;
    }

    /**
     * Initializes this cipher with a key, a set of algorithm parameters, and a
     * source of randomness. The cipher is initialized for one of the following
     * four operations: encryption, decryption, key wrapping or key unwrapping,
     * depending on the value of <code>opmode</code>.
     * <p>
     * Note that when a Cipher object is initialized, it loses all previously-acquired state.
     * <p>
     * @param opmode the operation mode of this cipher (this is one of the
     * following:
     * <code>ENCRYPT_MODE</code> or <code>DECRYPT_MODE</code>,
     * <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
     * @param key the encryption key
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if the given key is not of
     * MSRSAPrivateKey, MSRSAPublicKey, RSAPrivateCrtKey or RSAPublicKey instance.
     */
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random)
            throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Key is null.");
        } else if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.ENCRYPT_MODE
                && opmode != Cipher.UNWRAP_MODE && opmode != Cipher.WRAP_MODE) {
            throw new RuntimeException("Invalid operation mode.");
        }
        // Get and save the raw public key
        this.myPrivateCRTKeyInfo = null;
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            // One of the decryption modes is in place. Get a private key.
            if (key instanceof MSRSAPrivateKey || key instanceof RSAPrivateCrtKey) {
                // Same key handling as the other init methods. A non-CRT, non-store private key
                // is refused below.
                if (key instanceof MSRSAPrivateKey) {
                    this.myKeyType = Cipher.PRIVATE_KEY;
                } else {
                    // Only for private JAVA keys.
                    this.myPrivateCRTKeyInfo = Util.getRSAPrivateCRTKeyInfo(
                            (RSAPrivateCrtKey) key);
                    this.myKeyType = Cipher.PRIVATE_KEY;
                }
            } else {
                throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateCrtKey interface.");
            }
        } else if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
            // We require a public key for encryption
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                this.myKeyType = Cipher.PUBLIC_KEY;
                try {
                    this.myRawPubKey = Util.getRawX509PublicKey(key.getEncoded());
                } catch (Throwable e) {
                    throw new InvalidKeyException(e.getMessage());
                }
            } else {
                throw new InvalidKeyException("You must use a RSA public key for encryption.");
            }
        } else {
            throw new InvalidKeyException("This provider implementation only supports "
                    + "private and public RSA keys from the Microsft key store.");
        }
        // We have a valid state if we have come this far.
        // Lets save the current operation mode.
        this.myMode = opmode;
        this.myKey = key.getEncoded();
        this.myBlockSize = getBlockSize();
        this.myBuffer = new byte[0];
        // The given parameters are only stored and returned by engineGetParameters. They do not
        // affect processing.
        this.myAlgParams = params;
    }

    /**
     * Initializes this cipher with a key, a set of algorithm parameters, and a
     * source of randomness.
     * <p>
     * @param opmode the operation mode of this cipher (this is one of the
     * following:
     * <code>ENCRYPT_MODE</code> or <code>DECRYPT_MODE</code>,
     * <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
     * @param key the encryption key
     * @param params *not used*
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if the given key is not of
     * MSRSAPrivateKey, MSRSAPublicKey, RSAPrivateCrtKey or RSAPublicKey instance.
     */
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random)
            throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Key is null.");
        } else if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.ENCRYPT_MODE
                && opmode != Cipher.UNWRAP_MODE && opmode != Cipher.WRAP_MODE) {
            throw new RuntimeException("Invalid operation mode.");
        }
        // Get and save the raw public key
        this.myPrivateCRTKeyInfo = null;
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            // One of the decryption modes is in place. Get a private key.
            if (key instanceof MSRSAPrivateKey || key instanceof RSAPrivateCrtKey) {
                // Same key handling as the other init methods. A non-CRT, non-store private key
                // is refused below.
                if (key instanceof MSRSAPrivateKey) {
                    this.myKeyType = Cipher.PRIVATE_KEY;
                } else {
                    // Only for private JAVA keys.
                    this.myPrivateCRTKeyInfo = Util.getRSAPrivateCRTKeyInfo(
                            (RSAPrivateCrtKey) key);
                    this.myKeyType = Cipher.PRIVATE_KEY;
                }
            } else {
                throw new InvalidKeyException("Invalid private key given. It must implement the RSAPrivateCrtKey interface.");
            }
        } else if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
            // We require a public key for encryption
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                this.myKeyType = Cipher.PUBLIC_KEY;
                try {
                    this.myRawPubKey = Util.getRawX509PublicKey(key.getEncoded());
                } catch (Throwable e) {
                    throw new InvalidKeyException(e.getMessage());
                }
            } else {
                throw new InvalidKeyException("You must use a RSA public key for encryption.");
            }
        } else {
            throw new InvalidKeyException("This provider implementation only supports "
                    + "private and public RSA keys.");
        }
        // We have a valid state if we have come this far.
        // Lets save the current operation mode.
        this.myMode = opmode;
        this.myKey = key.getEncoded();
        this.myBlockSize = getBlockSize();
        this.myBuffer = new byte[0];
        // The AlgorithmParameterSpec is ignored, and no parameters are kept.
        this.myAlgParams = null;
    }

    /**
     * Sets the mode of this cipher.
     * <p>
     * @param mode the cipher mode
     * @exception NoSuchAlgorithmException if the mode is not ECB
     */
    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Only "ECB" in any letter case is accepted. A null mode throws NullPointerException.
        if (mode.equalsIgnoreCase("ECB") == false) {
            throw new NoSuchAlgorithmException("This RSA provider supports only ECB mode");
        }
    }

    /**
     * Set the padding of this cipher. Since this implemention is RSA padding ,
     * only one padding scheme is supported: Public-Key Crytography Standard
     * PKCS#1.
     *  <p>
     *
     * @param padding the padding mechanism
     */
    @Override
    public void engineSetPadding(String padding)
            throws NoSuchPaddingException {

        // These four names, in any letter case, all select the same PKCS#1 padding. Any other name
        // is refused.
        if (!(padding.equalsIgnoreCase("PKCS1")
                || padding.equalsIgnoreCase("PKCS#1")
                || padding.equalsIgnoreCase("PKCS1Padding")
                || padding.equalsIgnoreCase("PKCS1Type2Padding"))) {
            throw new NoSuchPaddingException("Unsupported padding ' + padding + '. "
                    + "This RSA provider supports only " + "PKCS1Type2Padding.");
        }
    }

    /**
     * Unwraps a key that was previously wrapped with <code>wrap</code>. Only
     * secret (symmetric) keys can be unwrapped.
     *
     * @param wrappedKey the bytes of the key to be unwrapped
     *
     * @param wrappedKeyAlgorithm the algorithm associated with the wrapped key
     *
     * @param wrappedKeyType the type of the wrapped key. This is one of
     * <code>SECRET_KEY</code>, <code>PRIVATE_KEY</code>, or
     * <code>PUBLIC_KEY</code>
     *
     * @return the unwrapped key
     *
     * @exception InvalidKeyException if <code>wrappedKey</code> does not
     * represent a key of type <code>wrappedKeyType</code> for the the
     * <code>wrappedKeyAlgorithm</code>
     */
    @Override
    public Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {

        // Checked before the key type, so an empty input fails the same way in every state.
        if (wrappedKey == null || wrappedKey.length == 0) {
            throw new InvalidKeyException("The wrapped key is null or zero length.");
        } else if (this.myKeyType != Cipher.PRIVATE_KEY) {
            throw new InvalidKeyException("You must initialize this cipher object with a "
                    + "private RSA key in order to be able to unwrap your wrapped key.");
        }
        SecretKeySpec thisSecretKeySpec = null;
        // Only SECRET_KEY is accepted. Private and public key types end in InvalidKeyException.
        if (wrappedKeyType == Cipher.SECRET_KEY) {
            // The whole wrapped key is reversed and decrypted in one native call with the final
            // flag set. It must therefore fit in a single RSA block.
            byte[] thisDecryptedKey = this.decrypt(this.myPrivateCRTKeyInfo, this.myKey,
                    Util.reverse(wrappedKey), true);
            // A single byte 0x01 returned by the JNI code signals that the block could not be
            // decrypted.
            if (thisDecryptedKey != null && thisDecryptedKey.length == 1 && thisDecryptedKey[0] == 0x01) {
                throw new InvalidKeyException("Could not unwrap the key. Invalid block");
            }
            try {
                // SecretKeySpec rejects null or empty key bytes and a null algorithm with
                // IllegalArgumentException, which becomes InvalidKeyException here.
                thisSecretKeySpec = new SecretKeySpec(thisDecryptedKey, wrappedKeyAlgorithm);
            } catch (Exception e) {
                e.printStackTrace();
                throw new InvalidKeyException("Could not unwrap the key. Invalid key specification. "
                        + "Make sure that your symmetric key type implements the key specification SecretKeySpec.");
            }
        } else {
            throw new InvalidKeyException("This provider implementation only support unwrapping "
                    + "of secret (symmetric) keys.");
        }
        return thisSecretKeySpec;
    }

    /**
     * Continues a multiple-part encryption or decryption operation (depending on
     * how this cipher was initialized), processing another data part.
     * <p>
     *
     * The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code> inclusive, are processed,
     * and the result is stored in a new buffer.
     * <p>
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     * @return the new buffer with the result
     */
    @Override
    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        try {
            // A failed block cannot be declared here, so it is thrown as a ProviderException.
            return this.decryptEncrypt(
                    input,
                    inputOffset,
                    inputLen,
                    false);
        } catch (BadPaddingException e) {
            throw new ProviderException(e.getMessage(), e);
        }
    }

    /**
     * Continues a multiple-part encryption or decryption operation (depending on
     * how this cipher was initialized), processing another data part.
     * <p>
     *
     * The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code> inclusive, are processed,
     * and the result is stored in the <code>output</code> buffer.
     * <p>
     *
     * If the <code>output</code> buffer is too small to hold the result, a
     * ShortBufferException is thrown.
     * <p>
     *
     * @param input the input buffer
     * @param inputOffset the offset in <code>input</code> where the input
     * starts
     * @param inputLen the input length
     * @param output the buffer for the result
     * @param outputOffset the offset in <code>output</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>output</code>
     */
    @Override
    public int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset)
            throws ShortBufferException {
        try {
            // A failed block is thrown as a ProviderException, as in the other update.
            return this.decryptEncrypt(
                    input,
                    inputOffset,
                    inputLen,
                    output,
                    outputOffset,
                    false);
        } catch (BadPaddingException b) {
            throw new ProviderException(b.getMessage(), b);
        }
    }

    /**
     * Wraps a key. Only secret (symmetric) keys can be wrapped.
     * <p>
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key.
     *
     * @exception InvalidKeyException if it is impossible or unsafe to wrap the
     * key with this cipher (e.g., a hardware protected key is being passed to a
     * software only cipher).
     */
    @Override
    public byte[] engineWrap(Key key)
            throws InvalidKeyException {
        // First things first. Do not allow to wrap any keys stored in the
        // Microsoft key store.
        if (key instanceof MSRSAPrivateKey) {
            // instanceof is false for null, so this test may come before the null check.
            throw new InvalidKeyException("It is not possible to wrap a private key "
                    + "that is stored in the Microsoft's key store.");
        } else if (key == null) {
            throw new InvalidKeyException("The key to be wrapped is null.");
        } else if (this.myKeyType != Cipher.PUBLIC_KEY) {
            throw new InvalidKeyException("You must initialize this cipher object with a "
                    + "public RSA key in order to be able to unwrap your wrapped key.");
        }

        byte[] thisWrappedKey = null;
        // Only SecretKey instances are wrapped. Any other key type raises InvalidKeyException.
        if (key instanceof javax.crypto.SecretKey) {
            // The whole encoded secret key is encrypted in one native call with the final flag
            // set, then reversed like block output. It must fit in blockSize - 11 bytes.
            thisWrappedKey = this.encrypt(this.myRawPubKey, key.getEncoded(), true);
            // Reverse the byte array of our resulting encrypted byte array.
            thisWrappedKey = Util.reverse(thisWrappedKey);
        } else {
            throw new InvalidKeyException("This provider implementation only support "
                    + "wrapping of secret (symmetric) keys.");
        }
        return thisWrappedKey;
    }
}
