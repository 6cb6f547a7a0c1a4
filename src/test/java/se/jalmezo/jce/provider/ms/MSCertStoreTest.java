/*
 * Checks that the ROOT and ADDRESSBOOK certificate stores read the DER certificate files placed in
 * the folders that Fixtures.emptyStore clears, returning every certificate for a null selector and
 * only the matching ones otherwise.
 */
package se.jalmezo.jce.provider.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MSCertStoreTest {
	@Test
	public void rootStoreListsTheCertificatesInItsFolder() throws Exception {
		File root = Fixtures.emptyStore("ROOT");
		KeyPair keys = Fixtures.keyPair();
		X509Certificate first = Fixtures.certificate("CN=First Root, O=Jalmezo", keys, 1);
		X509Certificate second = Fixtures.certificate("CN=Second Root, O=Jalmezo", keys, 2);
		Files.write(new File(root, "first.cer").toPath(), first.getEncoded());
		Files.write(new File(root, "second.cer").toPath(), second.getEncoded());

		MSCertStoreROOTJNI store = new MSCertStoreROOTJNI(null);
		// Compared as sets because the test fixes no order for the folder's entries; the two
		// certificates share one key pair and differ only in subject and serial.
		assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<Object>(store.engineGetCertificates(null)));
		X509CertSelector selector = new X509CertSelector();
		selector.setSubject(second.getSubjectX500Principal());
		// Selecting on the second certificate's subject must leave out the first.
		assertEquals(Arrays.asList(second), new ArrayList<Object>(store.engineGetCertificates(selector)));
	}

	@Test
	public void emptyStoreGivesEmptyCollection() throws Exception {
		Fixtures.emptyStore("ADDRESSBOOK");
		// An empty folder must give an empty collection, not null and not an exception.
		assertTrue(new MSCertStoreADDRESSBOOKJNI(null).engineGetCertificates(null).isEmpty());
	}
}
