package se.jalmezo.jce.provider.ms;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * Loads the Linux build of MSKeyStoreJNI and makes JDK keys and certificates
 * for the tests, with the CryptoAPI stand-in's stores under CAPI_STORE_DIR.
 */
final class Fixtures {
	static {
		// Runs once per class loader, before any test reaches a JNI class; without the library on
		// java.library.path every test fails with UnsatisfiedLinkError.
		System.loadLibrary("MSKeyStoreJNI");
	}

	private Fixtures() {
	}

	/** Empties the folder of a system store of the stand-in and returns it. */
	static File emptyStore(String name) {
		// With CAPI_STORE_DIR unset the parent is null, and the folder resolves against the
		// working directory.
		File dir = new File(System.getenv("CAPI_STORE_DIR"), name);
		// Created first so that listFiles returns an array, not null, on a first run. Subfolders
		// are not removed, since delete fails on a non-empty folder.
		dir.mkdirs();
		for (File file : dir.listFiles())
			file.delete();
		return dir;
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 1024-bit keys give the 128-byte blocks and signatures the tests assert.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** The same private key with modulus and exponent alone, no CRT parts. */
	static PrivateKey withoutCrt(PrivateKey key) throws Exception {
		RSAPrivateKey rsa = (RSAPrivateKey) key;
		// Only the modulus and private exponent are kept, so the tests can check that the provider
		// refuses such a key.
		return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(rsa.getModulus(), rsa.getPrivateExponent()));
	}

	/** A certificate for subject and key, issued by issuer and signed with signer. */
	static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer, long serial) throws Exception {
		Date now = new Date();
		X509CertInfo info = new X509CertInfo();
		info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
		info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.valueOf(serial)));
		info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
		info.set(X509CertInfo.SUBJECT, new X500Name(subject));
		info.set(X509CertInfo.ISSUER, new X500Name(issuer));
		info.set(X509CertInfo.KEY, new CertificateX509Key(key));
		// Valid for one day: 86400000 ms = 24 × 60 × 60 × 1000.
		info.set(X509CertInfo.VALIDITY, new CertificateValidity(now, new Date(now.getTime() + 86400000L)));
		X509CertImpl cert = new X509CertImpl(info);
		cert.sign(signer, "SHA256withRSA");
		return cert;
	}

	/** A self-signed certificate. */
	static X509Certificate certificate(String subject, KeyPair keys, long serial) throws Exception {
		// Issuer is the subject, and the certificate is signed with its own private key.
		return certificate(subject, keys.getPublic(), subject, keys.getPrivate(), serial);
	}
}
