/*
 * Tests MSCipherRSAJNI against the JDK's RSA/ECB/PKCS1Padding cipher with one shared 1024-bit key
 * pair. Ciphertext made once in encrypt() is decrypted by the JDK block by block, by this cipher
 * through update and doFinal, and with a key read back from the key store. Further tests cover key
 * wrapping, reported sizes, short output buffers and refused input.
 */
package se.jalmezo.jce.provider.ms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import org.junit.BeforeClass;
import org.junit.Test;

public class MSCipherRSATest {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static KeyPair keys;
	/**
	 * Three hundred bytes need more than two blocks, since a PKCS#1 v1.5 block of a 128-byte key
	 * carries at most 128 - 11 = 117 bytes, and 2 * 117 = 234.
	 */
	private static byte[] plain = new byte[300];
	/**
	 * Shared by every test; the test that corrupts ciphertext works on a copy so this array stays
	 * intact.
	 */
	private static byte[] encrypted;

	@BeforeClass
	public static void encrypt() throws Exception {
		keys = Fixtures.keyPair();
		RANDOM.nextBytes(plain);
		MSCipherRSAJNI cipher = new MSCipherRSAJNI();
		cipher.engineInit(Cipher.ENCRYPT_MODE, keys.getPublic(), RANDOM);
		encrypted = cipher.engineDoFinal(plain, 0, plain.length);
	}

	@Test
	public void encryptsBlocksTheJdkDecryptsAndDecryptsThemThroughUpdates() throws Exception {
		assertEquals(3 * 128, encrypted.length);
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		// The JDK decrypts each 128-byte block on its own, so the blocks are independent and their
		// plaintexts joined give back the input.
		for (int offset = 0; offset < encrypted.length; offset += 128)
			decrypted.write(jdk.doFinal(encrypted, offset, 128));
		assertArrayEquals(plain, decrypted.toByteArray());

		MSCipherRSAJNI cipher = new MSCipherRSAJNI();
		cipher.engineInit(Cipher.DECRYPT_MODE, keys.getPrivate(), RANDOM);
		decrypted.reset();
		// 200 bytes hold one whole block plus 72 bytes; doFinal then adds the remaining 184,
		// making 72 + 184 = 256 bytes, two more blocks.
		decrypted.write(cipher.engineUpdate(encrypted, 0, 200));
		decrypted.write(cipher.engineDoFinal(encrypted, 200, encrypted.length - 200));
		assertArrayEquals(plain, decrypted.toByteArray());
	}

	@Test
	public void reportsTheSizesOfTheKey() throws Exception {
		MSCipherRSAJNI cipher = new MSCipherRSAJNI();
		cipher.engineInit(Cipher.ENCRYPT_MODE, keys.getPublic(), RANDOM);
		assertEquals(128, cipher.engineGetBlockSize());
		assertEquals(1024, cipher.engineGetKeySize(keys.getPublic()));
		assertEquals(3 * 128, cipher.engineGetOutputSize(plain.length));
	}

	@Test
	public void decryptsWithAKeyFromTheStore() throws Exception {
		Fixtures.emptyStore("MY");
		X509Certificate cert = Fixtures.certificate("CN=Decrypter", keys, 0x6f);
		MSKeyStoreJNI store = new MSKeyStoreJNI();
		store.engineSetKeyEntry(null, keys.getPrivate(), null, new X509Certificate[] { cert });
		// With a null alias the store names the entry itself, so the alias is found through the
		// certificate.
		Key key = store.engineGetKey(store.engineGetCertificateAlias(cert), null);

		MSCipherRSAJNI cipher = new MSCipherRSAJNI();
		cipher.engineInit(Cipher.DECRYPT_MODE, key, RANDOM);
		assertEquals(1024, cipher.engineGetKeySize(key));
		assertArrayEquals(plain, cipher.engineDoFinal(encrypted, 0, encrypted.length));
	}

	@Test
	public void wrapsASecretKeyThatUnwrapsHereAndInTheJdk() throws Exception {
		SecretKey aes = KeyGenerator.getInstance("AES").generateKey();
		MSCipherRSAJNI cipher = new MSCipherRSAJNI();
		cipher.engineInit(Cipher.WRAP_MODE, keys.getPublic(), RANDOM);
		byte[] wrapped = cipher.engineWrap(aes);

		cipher.engineInit(Cipher.UNWRAP_MODE, keys.getPrivate(), RANDOM);
		// The same wrapped bytes unwrap both here and in the JDK, so the wrap output is ordinary
		// PKCS#1 v1.5 ciphertext.
		assertArrayEquals(aes.getEncoded(), cipher.engineUnwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(Cipher.UNWRAP_MODE, keys.getPrivate());
		assertEquals(aes, jdk.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
	}

	@Test
	public void keepsTheInputWhenTheOutputBufferIsTooShort() throws Exception {
		MSCipherRSAJNI cipher = new MSCipherRSAJNI();
		cipher.engineInit(Cipher.DECRYPT_MODE, keys.getPrivate(), RANDOM);
		byte[] decrypted = new byte[plain.length];
		// A 10-byte output cannot hold the plaintext of the first block; the next line repeats the
		// same input and succeeds, showing the failed call consumed nothing.
		assertThrows(ShortBufferException.class, () -> cipher.engineUpdate(encrypted, 0, 200, new byte[10], 0));
		int length = cipher.engineUpdate(encrypted, 0, 200, decrypted, 0);
		// Offset 250 leaves 50 bytes, while at least 300 - 117 = 183 plaintext bytes remain, so
		// doFinal must throw and keep its input for the retry at offset length.
		assertThrows(ShortBufferException.class, () -> cipher.engineDoFinal(encrypted, 200, encrypted.length - 200, decrypted, 250));
		length += cipher.engineDoFinal(encrypted, 200, encrypted.length - 200, decrypted, length);
		assertEquals(plain.length, length);
		assertArrayEquals(plain, decrypted);
	}

	@Test
	public void refusesPartialBlocksChangedCiphertextAndAKeyWithoutCrtParts() throws Exception {
		MSCipherRSAJNI cipher = new MSCipherRSAJNI();
		Key noCrt = Fixtures.withoutCrt(keys.getPrivate());
		assertThrows(InvalidKeyException.class, () -> cipher.engineInit(Cipher.DECRYPT_MODE, noCrt, RANDOM));
		cipher.engineInit(Cipher.DECRYPT_MODE, keys.getPrivate(), RANDOM);
		// 200 bytes are not a whole number of 128-byte blocks.
		assertThrows(BadPaddingException.class, () -> cipher.engineDoFinal(encrypted, 0, 200));
		byte[] changed = Arrays.copyOf(encrypted, encrypted.length);
		// Flips one bit in the second block, bytes 128 to 255.
		changed[130] ^= 1;
		BadPaddingException e = assertThrows(BadPaddingException.class, () -> cipher.engineDoFinal(changed, 0, changed.length));
		assertEquals("Invalid block", e.getMessage());
		// CipherSpi's engineUpdate declares no BadPaddingException, so a corrupt block met during
		// update must come out as ProviderException in both update forms.
		assertThrows(ProviderException.class, () -> cipher.engineUpdate(changed, 0, 256));
		assertThrows(ProviderException.class, () -> cipher.engineUpdate(changed, 0, 256, new byte[256], 0));
	}
}
