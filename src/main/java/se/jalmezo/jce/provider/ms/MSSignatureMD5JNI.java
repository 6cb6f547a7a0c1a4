package se.jalmezo.jce.provider.ms;

/**
 * an MD5 with RSA signature implementation with the standard native MS CAPI
 */
public final class MSSignatureMD5JNI extends MSSignatureJNI
{
	/**
	 * "MD5" is the hash name passed to the native sign and verify calls.
	 */
	public MSSignatureMD5JNI(){super("MD5");}
}
