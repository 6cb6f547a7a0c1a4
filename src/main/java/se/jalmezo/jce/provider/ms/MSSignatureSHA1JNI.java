package se.jalmezo.jce.provider.ms;

/**
 * an SHA1 with RSA signature implementation with the standard native MS CAPI
 */
public final class MSSignatureSHA1JNI extends MSSignatureJNI
{
	/**
	 * "SHA1" is the hash name passed to the native sign and verify calls.
	 */
	public MSSignatureSHA1JNI(){super("SHA1");}
}
