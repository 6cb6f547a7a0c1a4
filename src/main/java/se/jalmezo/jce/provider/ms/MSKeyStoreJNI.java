package se.jalmezo.jce.provider.ms;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Enumeration;
import java.util.Vector;

/**
 * a wrapper over the Microsoft native key store.
 * <p>Aliases of new entries are created by the native store, so a null alias
 * must be given when adding certificates or keys.
 */
public final class MSKeyStoreJNI extends java.security.KeyStoreSpi
{
	/**
	 * Replaced on every engineAliases call, so an enumeration handed out earlier keeps iterating
	 * its own vector.
	 */
	Vector aliasesVector = new Vector();

	//number of entries in the native store
	private native int size();

	//aliases of all entries in the native store
	private native String[] aliases();

	//checks if an alias identifies a certificate or a key in the native store
	private native boolean containsAlias(String name);

	//DER encoded certificate for the alias, or null if there is none
	private native byte[] getCertificate(String name);

	//alias of the stored certificate matching the DER encoded certificate
	private native String getCertificateAlias(byte[] certEncoded);

	//native key lookup by alias and password
	private native byte[] getKey(String alias, String password);

	//DER encoded certificate chain of a key entry
	private native byte[][] getCertificateChain(String alias);

	//stores the private key parts together with the DER encoded certificate chain
	private native boolean setKeyEntry(byte[][] privateKey, byte[] password, byte[][] chain);

	//stores a DER encoded certificate
	private native boolean setCertificateEntry(byte[] certEncoded);

	//deletes the certificate or key entry identified by the alias
	private native boolean deleteEntry(String alias);

	//checks if an alias identifies a certificate in the native store
	private native boolean isCertificateEntry(String alias);

	//checks if an alias identifies a key in the native store
	private native boolean isKeyEntry(String alias);

	/**
	 * Rebuilds the alias list from the native store on each call; a null array from the native
	 * side gives an empty enumeration.
	 */
	public Enumeration engineAliases()
	{
		//for each entry in the alias string array, insert in Java vector
		aliasesVector = new Vector();
		String[] aliases = this.aliases();
		if (aliases != null)
		{
			for (int i = 0; i < aliases.length; i++)
				aliasesVector.add(aliases[i]);
		}
		return aliasesVector.elements();
	}

	public boolean engineContainsAlias(String alias)
	{
		// A null or empty alias counts as absent without asking the native store.
		if (alias == null || alias.equals(""))
			return false;
		return this.containsAlias(alias);
	}

	public void engineDeleteEntry(String alias) throws java.security.KeyStoreException
	{
		if (alias == null || alias.equals(""))
			throw new java.security.KeyStoreException("You must specify an alias.");
		// The native call gives only success or failure, so no cause is available for the message.
		if ( this.deleteEntry(alias) == false)
			throw new java.security.KeyStoreException("Could not delete entry '" + alias + "'. Unknown error occurred.");
	}

	public Certificate engineGetCertificate(String alias)
	{
		X509Certificate cert = null;
		// Gives null for a null or empty alias and for an alias with no certificate.
		if (alias == null || alias.equals(""))
			return null;
		byte[] certBytes = this.getCertificate(alias);
		if (certBytes == null)
			return null;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)factory.generateCertificate(bais);
			bais.close();
		}
		catch (Exception e)
		{
			// Parse failures are rethrown unchecked because this method declares no checked
			// exception; only the message is kept.
			throw new RuntimeException(e.getMessage());
		}
		return cert;
	}

	public String engineGetCertificateAlias(Certificate cert)
	{
		// Certificates that are not X.509 give null without a native lookup.
		if (cert == null || cert instanceof X509Certificate == false)
			return null;
		String alias = null;
		try
		{
			alias = this.getCertificateAlias(cert.getEncoded());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
		return alias;
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		X509Certificate[] chain = null;
		if (alias == null || alias.equals(""))
			return null;
		// Only key entries carry a chain; certificate entries and unknown aliases give null.
		if ( this.engineIsKeyEntry(alias) == false)
			return null;
		try
		{
			// A null array from the native side fails on the length read below and surfaces as a
			// RuntimeException.
			byte[][] baChain = this.getCertificateChain(alias);
			int chainLength = baChain.length;
			ByteArrayInputStream bais;
			CertificateFactory factory;
			chain = new X509Certificate[chainLength];
			for (int i = 0 ; i < chainLength; i++)
			{
				bais = new ByteArrayInputStream(baChain[i]);
				factory = CertificateFactory.getInstance("X.509");
				chain[i] = (X509Certificate)factory.generateCertificate(bais);
				bais.close();
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
		return chain;
	}

	public java.util.Date engineGetCreationDate(String alias)
	{
		if (this.engineContainsAlias(alias) == false)
			return null;
		// No creation date is kept; any existing alias reports the current time.
		return new java.util.Date();
	}

	public java.security.Key engineGetKey(String alias, char[] password) throws java.security.UnrecoverableKeyException
	{
		if (alias == null || alias.equals(""))
			throw new java.security.UnrecoverableKeyException("Invalid alias given: " + alias);
		if (this.engineIsKeyEntry(alias) == false)
			return null;

		// The password is not checked here; the key is a handle whose encoded form is the alias
		// bytes in the platform default charset.
		return new MSRSAPrivateKey(alias.getBytes());
	}

	public boolean engineIsCertificateEntry(String alias)
	{
		if (alias == null || alias.length() == 0)
			return false;
		return (this.isCertificateEntry(alias));
	}

	public boolean engineIsKeyEntry(String alias)
	{
		if (alias == null || alias.length() == 0)
			return false;
		return (this.isKeyEntry(alias));
	}

	/**
	 * The native store is always live, so stream and password are ignored.
	 */
	public void engineLoad(java.io.InputStream is, char[] pass)
	{
		//do nothing
	}

	public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) throws java.security.KeyStoreException
	{
		if (cert == null)
			throw new java.security.KeyStoreException("Invalid certificate. Cannot be null.");
		if ( (cert instanceof java.security.cert.X509Certificate) == false)
			throw new java.security.KeyStoreException("This key store can only store X509 certificates.");
		// The alias must be null because the native store names the new entry.
		if (alias != null)
			throw new java.security.KeyStoreException("You can not specify an alias when creating a new key entry.\nThe alias is automatically created during this operation (alias will be <ISSUER_DN>,<SERIALNUMBER>).\nUse null as parameter.");
		if ( (cert.getPublicKey() instanceof java.security.interfaces.RSAPublicKey) == false)
			throw new java.security.KeyStoreException("This key store can only store certificates containing an RSA public key.");

		if (cert.getPublicKey().getEncoded() == null || cert.getPublicKey().getEncoded().length == 0)
			throw new java.security.KeyStoreException("Your public key is empty.");
		try
		{
			// A KeyStoreException thrown here is caught below and rethrown with the same message.
			if (this.setCertificateEntry(cert.getEncoded()) == false)
				throw new java.security.KeyStoreException("Could not create new certificate entry. Unknown error occurred.");
		}
		catch (Exception e)
		{
			throw new java.security.KeyStoreException(e.getMessage());
		}
	}

	public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) throws java.security.KeyStoreException
	{
		//Not supported, since the raw key bytes do not tell what kind of key
		//is involved. The other setKeyEntry() signature must be used.
		throw new java.security.KeyStoreException("Unsupported method. Use 'setKeyEntry(String,Key,char[],Certificate[])' instead.");
	}

	public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, java.security.cert.Certificate[] chain) throws java.security.KeyStoreException
	{
		if (chain == null)
			throw new java.security.KeyStoreException("This key store can only store X.509 certificates.");
		if (alias != null)
			throw new java.security.KeyStoreException("You can not specify an alias when creating a new key entry.\nThe alias is automatically created during this operation (alias will be <ISSUER_DN>,<SERIALNUMBER>).\nUse null as parameter.");
		// A handle key holds only an alias, so it cannot be stored again; CRT keys are required
		// because their parts are extracted below.
		if ( (key instanceof RSAPrivateCrtKey) == false || key instanceof MSRSAPrivateKey == true)
			throw new java.security.KeyStoreException("This key store can only store RSA keys. Use the KeyPairGenerator class with the RSA algorithm.");
		if (key.getEncoded() == null || key.getEncoded().length == 0)
			throw new java.security.KeyStoreException("Your private key is empty.");
		int chainLength = chain.length;
		if (chainLength == 0)
			throw new java.security.KeyStoreException("You must supply one or more X.509 certificates in the chain.");
		for (int i = 0; i < chainLength; i++)
		{
			if (chain[i] == null)
				throw new java.security.KeyStoreException("Element " + i + " in the certificate array is null.");
			if ( (chain[i] instanceof X509Certificate) == false)
				throw new java.security.KeyStoreException("This key store can only store X.509 certificates.");
		}
		// Each row starts empty and is replaced by the DER encoding of the matching certificate.
		byte[][] certs = new byte[chainLength][0];
		try
		{
			for (int i = 0; i < chainLength; i++)
				certs[i] = chain[i].getEncoded();
		}
		catch(CertificateEncodingException e)
		{
			throw new java.security.KeyStoreException("Could not encode certificates. Corrupt certificate.");
		}
		byte[][] privateKey = Util.getRSAPrivateCRTKeyInfo((RSAPrivateCrtKey)key);
		byte[] passwordBytes = null;
		if (password != null)
			passwordBytes = (new String(password)).getBytes();
		if (this.setKeyEntry(privateKey, passwordBytes, certs) == false)
			throw new java.security.KeyStoreException("Could not store key entry in Microsoft's key store.");
	}

	public int engineSize()
	{
		return this.size();
	}

	/**
	 * Always fails, since the native store persists every change itself.
	 */
	public void engineStore(java.io.OutputStream os, char[] pass) throws java.io.IOException
	{
		throw new java.io.IOException("Unsupported action. You can not store the MS key store. It is automatically stored persistently whenever changed.");
	}
}
