/*
 * MSKeyStoreJNI: the native half of the Jalmezo JCE provider.
 * It wraps the Windows CryptoAPI (advapi32, crypt32) for the provider's
 * key store, signature, cipher and certificate store classes.
 */
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <windows.h>
#include <wincrypt.h>

#include "se_jalmezo_jce_provider_ms_Environment.h"

#define DLL_VERSION "1.31"

JNIEXPORT jstring JNICALL Java_se_jalmezo_jce_provider_ms_Environment_getDLLVersion(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, DLL_VERSION);
}
