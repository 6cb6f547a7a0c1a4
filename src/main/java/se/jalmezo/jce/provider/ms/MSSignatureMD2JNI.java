package se.jalmezo.jce.provider.ms;

/**
 * an MD2 with RSA signature implementation with the standard native MS CAPI
 */
public final class MSSignatureMD2JNI extends MSSignatureJNI
{
	/**
	 * "MD2" is the hash name passed to the native sign and verify calls.
	 */
	public MSSignatureMD2JNI(){super("MD2");}
}
