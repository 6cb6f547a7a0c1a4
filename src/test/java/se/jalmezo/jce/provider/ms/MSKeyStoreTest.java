/*
 * Exercises MSKeyStoreJNI on the MY and CA stores, which the @Before method empties before each
 * test so sizes start at zero. Entries are added with a null alias and the store names them from
 * the issuer's DN and the serial in hex; the tests check lookup, entry kinds, chains and deletion,
 * and the refusal of caller-chosen or unknown aliases.
 */
package se.jalmezo.jce.provider.ms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class MSKeyStoreTest {
	static final String CA_DN = "CN=Test CA, O=Jalmezo";

	private KeyPair caKeys;
	private X509Certificate ca;

	@Before
	public void emptyStores() throws Exception {
		Fixtures.emptyStore("MY");
		Fixtures.emptyStore("CA");
		caKeys = Fixtures.keyPair();
		ca = Fixtures.certificate(CA_DN, caKeys, 0x1a);
	}

	@Test
	public void keyAndCertificateEntriesAreStoredFoundAndDeleted() throws Exception {
		KeyPair leafKeys = Fixtures.keyPair();
		X509Certificate leaf = Fixtures.certificate("CN=Leaf, O=Jalmezo", leafKeys.getPublic(), CA_DN, caKeys.getPrivate(), 0x2b3c);
		MSKeyStoreJNI store = new MSKeyStoreJNI();
		// The password given here is not needed later, as engineGetKey with a null password still
		// returns the key.
		store.engineSetKeyEntry(null, leafKeys.getPrivate(), "secret".toCharArray(), new Certificate[] { leaf, ca });

		// Issuer DN, a comma and serial 0x2b3c in lowercase hex; the leaf is issued by the CA, so
		// the CA's DN forms the alias, not the leaf's own subject.
		String keyAlias = CA_DN + ",2b3c";
		// Only the key entry is listed; the CA certificate in the chain gets no alias of its own.
		assertEquals(Arrays.asList(keyAlias), Collections.list(store.engineAliases()));
		assertTrue(store.engineIsKeyEntry(keyAlias));
		assertFalse(store.engineIsCertificateEntry(keyAlias));
		assertEquals(leaf, store.engineGetCertificate(keyAlias));
		assertArrayEquals(new Certificate[] { leaf, ca }, store.engineGetCertificateChain(keyAlias));
		assertTrue(store.engineGetKey(keyAlias, null) instanceof MSRSAPrivateKey);
		// A fresh instance sees the entry, so it is kept in the store and not only in the first
		// object.
		assertTrue(new MSKeyStoreJNI().engineIsKeyEntry(keyAlias));

		X509Certificate other = Fixtures.certificate("CN=Other", Fixtures.keyPair(), 0x4d);
		store.engineSetCertificateEntry(null, other);
		String certAlias = store.engineGetCertificateAlias(other);
		// Self-signed, so issuer and subject are both CN=Other, and serial 0x4d gives the suffix
		// 4d.
		assertEquals("CN=Other,4d", certAlias);
		assertTrue(store.engineIsCertificateEntry(certAlias));
		assertFalse(store.engineIsKeyEntry(certAlias));
		assertEquals(2, store.engineSize());

		store.engineDeleteEntry(keyAlias);
		assertFalse(store.engineContainsAlias(keyAlias));
		assertEquals(1, store.engineSize());
		store.engineDeleteEntry(certAlias);
		assertEquals(0, store.engineSize());
	}

	@Test
	public void refusesAnAliasWhenAddingAndAnUnknownAliasWhenDeleting() throws Exception {
		MSKeyStoreJNI store = new MSKeyStoreJNI();
		assertThrows(KeyStoreException.class, () -> store.engineSetCertificateEntry("mine", ca));
		assertThrows(KeyStoreException.class,
			() -> store.engineSetKeyEntry("mine", caKeys.getPrivate(), null, new X509Certificate[] { ca }));
		assertEquals(0, store.engineSize());
		KeyStoreException e = assertThrows(KeyStoreException.class, () -> store.engineDeleteEntry("CN=Nobody,01"));
		assertEquals("Could not delete entry 'CN=Nobody,01'. Unknown error occurred.", e.getMessage());
	}
}
