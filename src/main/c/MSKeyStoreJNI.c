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
#include "se_jalmezo_jce_provider_ms_MSCertStoreJNI.h"

#define DLL_VERSION "1.31"

JNIEXPORT jstring JNICALL Java_se_jalmezo_jce_provider_ms_Environment_getDLLVersion(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, DLL_VERSION);
}

static jbyteArray newBytes(JNIEnv *env, const BYTE *data, DWORD len)
{
	jbyteArray array = (*env)->NewByteArray(env, (jsize) len);
	if (array != NULL)
		(*env)->SetByteArrayRegion(env, array, 0, (jsize) len, (const jbyte *) data);
	return array;
}

static HCERTSTORE openStore(JNIEnv *env, jstring storeType)
{
	const char *name = (*env)->GetStringUTFChars(env, storeType, NULL);
	HCERTSTORE store = CertOpenSystemStoreA(0, name);
	(*env)->ReleaseStringUTFChars(env, storeType, name);
	return store;
}

JNIEXPORT jobjectArray JNICALL Java_se_jalmezo_jce_provider_ms_MSCertStoreJNI_getAllCertificates(JNIEnv *env, jobject self, jstring storeType)
{
	HCERTSTORE store = openStore(env, storeType);
	PCCERT_CONTEXT cert = NULL;
	jobjectArray result;
	jsize count = 0, i = 0;
	if (store == NULL)
		return NULL;
	while ((cert = CertEnumCertificatesInStore(store, cert)) != NULL)
		count++;
	result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
	while (result != NULL && i < count && (cert = CertEnumCertificatesInStore(store, cert)) != NULL) {
		jbyteArray der = newBytes(env, cert->pbCertEncoded, cert->cbCertEncoded);
		(*env)->SetObjectArrayElement(env, result, i++, der);
		(*env)->DeleteLocalRef(env, der);
	}
	CertFreeCertificateContext(cert);
	CertCloseStore(store, 0);
	return result;
}
