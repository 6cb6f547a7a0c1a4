/*
 * Checks the MSSignatureJNI subclasses against the JDK's Signature: each signs what the JDK
 * verifies and verifies what the JDK signs, for SHA1, MD5 and MD2 with RSA, using keys made once
 * in makeKeys. Further tests sign with a key read back from MSKeyStoreJNI, sign into a buffer at
 * an offset, and refuse signing with no data or with a private key that lacks CRT parts.
 */
package se.jalmezo.jce.provider.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

public class MSSignatureTest {
	private static final byte[] DATA = "A line to sign.".getBytes(StandardCharsets.UTF_8);
	private static KeyPair keys;

	@BeforeClass
	public static void makeKeys() throws Exception {
		keys = Fixtures.keyPair();
	}

	@Test
	public void signaturesMeetTheJdksForEachAlgorithm() throws Exception {
		// Signers and algorithm names pair up by index.
		MSSignatureJNI[] signers = { new MSSignatureSHA1JNI(), new MSSignatureMD5JNI(), new MSSignatureMD2JNI() };
		String[] algorithms = { "SHA1withRSA", "MD5withRSA", "MD2withRSA" };
		byte[] changed = DATA.clone();
		changed[3] ^= 1;
		for (int i = 0; i < signers.length; i++) {
			MSSignatureJNI signer = signers[i];
			signer.engineInitSign(keys.getPrivate());
			signer.engineUpdate(DATA, 0, DATA.length);
			Signature jdk = Signature.getInstance(algorithms[i]);
			jdk.initVerify(keys.getPublic());
			jdk.update(DATA);
			assertTrue(algorithms[i], jdk.verify(signer.engineSign()));

			jdk.initSign(keys.getPrivate());
			jdk.update(DATA);
			byte[] signature = jdk.sign();
			// The signer used for signing is re-initialised for verifying, so one object serves
			// both modes.
			signer.engineInitVerify(keys.getPublic());
			signer.engineUpdate(DATA, 0, DATA.length);
			assertTrue(algorithms[i], signer.engineVerify(signature));
			// No re-init here: after engineVerify the object is back in its verify state with the
			// same key, so this checks the changed data, one bit flipped in byte 3.
			signer.engineUpdate(changed, 0, changed.length);
			assertFalse(algorithms[i], signer.engineVerify(signature));
		}
	}

	@Test
	public void signsWithAKeyFromTheStore() throws Exception {
		Fixtures.emptyStore("MY");
		X509Certificate cert = Fixtures.certificate("CN=Signer", keys, 0x5e);
		MSKeyStoreJNI store = new MSKeyStoreJNI();
		store.engineSetKeyEntry(null, keys.getPrivate(), null, new X509Certificate[] { cert });
		String alias = store.engineGetCertificateAlias(cert);

		MSSignatureJNI signer = new MSSignatureSHA1JNI();
		signer.engineInitSign((PrivateKey) store.engineGetKey(alias, null));
		signer.engineUpdate(DATA, 0, DATA.length);
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initVerify(store.engineGetCertificate(alias));
		jdk.update(DATA);
		assertTrue(jdk.verify(signer.engineSign()));
	}

	@Test
	public void signsIntoABufferAtAnOffsetAndRefusesNoDataOrAKeyWithoutCrtParts() throws Exception {
		MSSignatureJNI signer = new MSSignatureSHA1JNI();
		PrivateKey noCrt = Fixtures.withoutCrt(keys.getPrivate());
		assertThrows(InvalidKeyException.class, () -> signer.engineInitSign(noCrt));
		signer.engineInitSign(keys.getPrivate());
		// Signing before any update is refused.
		assertThrows(SignatureException.class, () -> signer.engineSign());
		signer.engineUpdate(DATA, 0, DATA.length);
		byte[] buffer = new byte[512];
		// Output goes to buffer[100..227]; 412 is the room left after offset 100 in 512 bytes, and
		// 128 is the length of a 1024-bit RSA signature.
		assertEquals(128, signer.engineSign(buffer, 100, 412));
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initVerify(keys.getPublic());
		jdk.update(DATA);
		assertTrue(jdk.verify(buffer, 100, 128));
	}
}
