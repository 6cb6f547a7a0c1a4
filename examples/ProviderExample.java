import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;

import se.jalmezo.jce.provider.ms.Environment;
import se.jalmezo.jce.provider.ms.MSProvider;

/**
 * Registers the Jalmezo provider, lists the aliases of the Windows key store
 * "msks" and signs and verifies a line with SHA1withRSA and its first key
 * entry. Where the provider cannot start, it prints the environment dump.
 */
public class ProviderExample {
	/**
	 * Catching Throwable also covers the ExceptionInInitializerError that MSProvider's static
	 * initialiser throws off Windows, so the example prints the dump instead of a stack trace.
	 */
	public static void main(String[] args) throws Exception {
		try {
			Security.addProvider(new MSProvider());
		} catch (Throwable t) {
			System.out.println(new Environment());
			return;
		}
		KeyStore store = KeyStore.getInstance("msks", "jalmezo");
		store.load(null, null);
		String keyAlias = null;
		// Every alias is printed, but only the first key entry is kept for signing.
		for (String alias : Collections.list(store.aliases())) {
			System.out.println(alias);
			if (keyAlias == null && store.isKeyEntry(alias))
				keyAlias = alias;
		}
		if (keyAlias == null) {
			System.out.println("The store has no key entry to sign with.");
			return;
		}
		byte[] line = "A line signed with the first key entry.".getBytes("UTF-8");
		Signature signer = Signature.getInstance("SHA1withRSA", "jalmezo");
		signer.initSign((PrivateKey) store.getKey(keyAlias, null));
		signer.update(line);
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA1withRSA", "jalmezo");
		// Verifying against the entry's certificate ties the signing key to that certificate's
		// public key.
		verifier.initVerify(store.getCertificate(keyAlias));
		verifier.update(line);
		System.out.println("Signed with " + keyAlias + ", verified: " + verifier.verify(signature));
	}
}
