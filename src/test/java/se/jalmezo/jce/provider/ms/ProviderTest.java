/*
 * Expects a non-Windows system and checks that MSProvider's static initialiser refuses to start
 * there, and that Environment's text dump carries the refusal, the Java and OS properties and the
 * numbered list of installed providers.
 */
package se.jalmezo.jce.provider.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

import org.junit.Test;

public class ProviderTest {
	private static final String REFUSAL = "The Jalmezo JCE Provider can only be executed on a windows operating system.";

	@Test
	public void providerRefusesNonWindowsSystem() throws Exception {
		// A class loader of its own runs MSProvider's static initialiser afresh.
		URL classes = MSProvider.class.getProtectionDomain().getCodeSource().getLocation();
		// The null parent leaves only the bootstrap loader above it, so MSProvider is defined anew
		// from its class location instead of being found already loaded.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
			Class.forName(MSProvider.class.getName(), true, loader);
			fail("MSProvider started on " + System.getProperty("os.name"));
		} catch (ExceptionInInitializerError e) {
			assertTrue(e.getCause() instanceof ProviderException);
			// The refusal must be the last line of the exception's message.
			assertTrue(e.getCause().getMessage().endsWith("\n" + REFUSAL));
		}
	}

	@Test
	public void environmentDumpsRefusalPropertiesAndProviders() {
		String dump = new Environment().toString();
		assertTrue(dump.startsWith("***** Start of environment dump *****\n"));
		assertTrue(dump.contains("Oops, could not initiate the Jalmezo JCE Provider. Fatal error:\n"));
		assertTrue(dump.contains(REFUSAL));
		assertTrue(dump.contains("\nJava version: " + System.getProperty("java.version") + "\n"));
		assertTrue(dump.contains("\nOS name: " + System.getProperty("os.name") + "\n"));
		Provider[] providers = Security.getProviders();
		assertTrue(dump.contains("\n1. " + providers[0].getName() + ", version " + providers[0].getVersion() + "\n"));
		String last = "\n" + providers.length + ". " + providers[providers.length - 1].getName();
		assertTrue(dump.contains(last));
		// No entry is numbered one past the provider count, so the list stops at the last
		// provider.
		assertEquals(-1, dump.indexOf("\n" + (providers.length + 1) + ". "));
		assertTrue(dump.endsWith("***** End of environment dump *****\n"));
	}
}
