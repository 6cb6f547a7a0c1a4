package se.jalmezo.jce.provider.ms;

import java.math.BigInteger;

//Handle to a private key in the MS key store; the encoded form is the entry's alias
public class MSRSAPrivateKey implements java.security.interfaces.RSAPrivateKey
{
	byte[] myPrivateKey = null;

	/**
	 * The alias array is kept without copying, and getEncoded returns that same array.
	 */
	MSRSAPrivateKey(byte[] alias)
	{
		myPrivateKey = alias;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public byte[] getEncoded()
	{
		return myPrivateKey;
	}

	public String getFormat()
	{
		return "MS_HANDLE";
	}

	/**
	 * The handle holds no key material, so exponent and modulus are zero.
	 */
	public BigInteger getPrivateExponent()
	{
		return BigInteger.ZERO;
	}

	public BigInteger getModulus()
	{
		return BigInteger.ZERO;
	}
}
