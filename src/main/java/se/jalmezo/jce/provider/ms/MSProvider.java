package se.jalmezo.jce.provider.ms;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Implementation of the standard JCE Provider API.
 * The provider contains implementations of the following:
 * <P>Signers based on RSA (takes algorithms SHA1, MD5 and MD2 as input).<BR>
 * A KeyStore implementation over Microsoft's key/certificate store.<BR>
 * An RSA cipher and certificate stores (MY, ADDRESSBOOK, CA and ROOT).
 */
public final class MSProvider extends java.security.Provider
{
	/**
	 * Runs once when the class loads; an exception here fails class initialisation, and the
	 * provider class cannot be used afterwards.
	 */
	static
	{
		try
		{
			Loader.init();
		}
		catch(java.security.cert.CertificateException e)
		{
			// Certificate errors are also printed to standard error before the ProviderException
			// is thrown.
			System.err.println( "Fatal error during initialisation of Jalmezo JCE provider implementation." );
			System.err.println( e.getMessage() );
			throw new java.security.ProviderException( "Fatal error during initialisation of Jalmezo JCE provider implementation.\n" + e.getMessage() );
		}
		catch (Throwable t)
		{
			String message = "Error during initialisation of Jalmezo JCE provider implementation.\n" +
			t.getMessage();
			throw new java.security.ProviderException( message );
		}
	}

	private static final String message = "Jalmezo JCE provider, implements a JCE wrapper over Microsoft key/certificate stores, signature and cipher provider using JNI.";
	private static final double version = 1.31;
	/**
	 * Registers the provider's implementation classes.
	 */
	public MSProvider()
	{
		super("jalmezo", version, message);

		//put the provider in action
		AccessController.doPrivileged( new PrivilegedAction()
		{
			public Object run()
			{
				// "msks" is the type name to pass to KeyStore.getInstance.
				put( "KeyStore.msks", "se.jalmezo.jce.provider.ms.MSKeyStoreJNI" );
				put( "Signature.SHA1withRSA", "se.jalmezo.jce.provider.ms.MSSignatureSHA1JNI" );
				put( "Signature.MD5withRSA", "se.jalmezo.jce.provider.ms.MSSignatureMD5JNI" );
				put( "Signature.MD2withRSA", "se.jalmezo.jce.provider.ms.MSSignatureMD2JNI" );
				put( "Cipher.RSA", "se.jalmezo.jce.provider.ms.MSCipherRSAJNI" );
				//certificate store types for the MS certificate stores
				put( "CertStore.MY", "se.jalmezo.jce.provider.ms.MSCertStoreMYJNI" );
				put( "CertStore.ADDRESSBOOK", "se.jalmezo.jce.provider.ms.MSCertStoreADDRESSBOOKJNI" );
				put( "CertStore.CA", "se.jalmezo.jce.provider.ms.MSCertStoreCAJNI" );
				put( "CertStore.ROOT", "se.jalmezo.jce.provider.ms.MSCertStoreROOTJNI" );
				return null;
			}
		});
	}
}
