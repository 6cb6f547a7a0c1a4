/*
 * MSKeyStoreJNI: the native half of the Jalmezo JCE provider.
 * It wraps the Windows CryptoAPI (advapi32, crypt32) for the provider's
 * key store, signature, cipher and certificate store classes.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <windows.h>
#include <wincrypt.h>

#include "se_jalmezo_jce_provider_ms_Environment.h"
#include "se_jalmezo_jce_provider_ms_MSCertStoreJNI.h"
#include "se_jalmezo_jce_provider_ms_MSCipherRSAJNI.h"
#include "se_jalmezo_jce_provider_ms_MSKeyStoreJNI.h"
#include "se_jalmezo_jce_provider_ms_MSSignatureJNI.h"

#define DLL_VERSION "1.31"
/* The longest certificate chain that getCertificateChain follows. */
#define MAX_CHAIN 16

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

/* A malloc'd copy of a Java byte array, followed by a NUL. */
static BYTE *copyBytes(JNIEnv *env, jbyteArray array, DWORD *len)
{
	jsize n = (*env)->GetArrayLength(env, array);
	BYTE *bytes = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) bytes);
	bytes[n] = '\0';
	if (len != NULL)
		*len = (DWORD) n;
	return bytes;
}

/* A PRIVATEKEYBLOB from the parts of a Java RSA CRT key (Util.getRSAPrivateCRTKeyInfo). */
static BYTE *privateKeyBlob(JNIEnv *env, jobjectArray parts, DWORD *len)
{
	BLOBHEADER header = { PRIVATEKEYBLOB, CUR_BLOB_VERSION, 0, CALG_RSA_KEYX };
	RSAPUBKEY rsaPubKey = { 0x32415352, 0, 0 }; /* "RSA2" */
	jbyteArray part[8];
	BYTE exponent[4], *blob, *p;
	int i;
	*len = sizeof header + sizeof rsaPubKey;
	for (i = 0; i < 8; i++) {
		part[i] = (*env)->GetObjectArrayElement(env, parts, i);
		if (i < 7)
			*len += (*env)->GetArrayLength(env, part[i]);
	}
	(*env)->GetByteArrayRegion(env, part[7], 0, 4, (jbyte *) exponent);
	rsaPubKey.bitlen = (*env)->GetArrayLength(env, part[0]) * 8;
	rsaPubKey.pubexp = exponent[0] | exponent[1] << 8 | exponent[2] << 16 | (DWORD) exponent[3] << 24;
	blob = malloc(*len);
	memcpy(blob, &header, sizeof header);
	memcpy(blob + sizeof header, &rsaPubKey, sizeof rsaPubKey);
	p = blob + sizeof header + sizeof rsaPubKey;
	for (i = 0; i < 7; i++) {
		jsize n = (*env)->GetArrayLength(env, part[i]);
		(*env)->GetByteArrayRegion(env, part[i], 0, n, (jbyte *) p);
		p += n;
	}
	return blob;
}

static jsize certificateCount(HCERTSTORE store)
{
	PCCERT_CONTEXT cert = NULL;
	jsize count = 0;
	while ((cert = CertEnumCertificatesInStore(store, cert)) != NULL)
		count++;
	return count;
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
	jsize count, i = 0;
	if (store == NULL)
		return NULL;
	count = certificateCount(store);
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

/* "<issuer DN>,<serial number>", the alias of a certificate; malloc'd. */
static char *aliasOf(PCCERT_CONTEXT cert)
{
	CERT_INFO *info = cert->pCertInfo;
	DWORD type = CERT_X500_NAME_STR | CERT_NAME_STR_REVERSE_FLAG;
	DWORD len = CertNameToStrA(X509_ASN_ENCODING, &info->Issuer, type, NULL, 0);
	char *alias = malloc(len + 1 + 2 * info->SerialNumber.cbData), *p;
	DWORD i;
	CertNameToStrA(X509_ASN_ENCODING, &info->Issuer, type, alias, len);
	p = alias + strlen(alias);
	*p++ = ',';
	*p = '\0';
	/* The serial number is least significant byte first. */
	for (i = info->SerialNumber.cbData; i > 0; i--)
		p += sprintf(p, "%02x", info->SerialNumber.pbData[i - 1]);
	return alias;
}

/* The certificate of the MY store with the given alias, or NULL. */
static PCCERT_CONTEXT findEntry(JNIEnv *env, HCERTSTORE my, jstring alias)
{
	const char *name;
	PCCERT_CONTEXT cert = NULL;
	if (my == NULL)
		return NULL;
	name = (*env)->GetStringUTFChars(env, alias, NULL);
	while ((cert = CertEnumCertificatesInStore(my, cert)) != NULL) {
		char *certAlias = aliasOf(cert);
		int found = strcmp(certAlias, name) == 0;
		free(certAlias);
		if (found)
			break;
	}
	(*env)->ReleaseStringUTFChars(env, alias, name);
	return cert;
}

static BOOL hasKey(PCCERT_CONTEXT cert)
{
	DWORD len = 0;
	return CertGetCertificateContextProperty(cert, CERT_KEY_PROV_INFO_PROP_ID, NULL, &len);
}

/* 0 when there is no such entry, 1 for a certificate entry, 2 for a key entry. */
static int entryType(JNIEnv *env, jstring alias)
{
	HCERTSTORE my = CertOpenSystemStoreA(0, "MY");
	PCCERT_CONTEXT cert = findEntry(env, my, alias);
	int type = cert == NULL ? 0 : hasKey(cert) ? 2 : 1;
	CertFreeCertificateContext(cert);
	if (my != NULL)
		CertCloseStore(my, 0);
	return type;
}

JNIEXPORT jint JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_size(JNIEnv *env, jobject self)
{
	HCERTSTORE my = CertOpenSystemStoreA(0, "MY");
	jint count;
	if (my == NULL)
		return 0;
	count = certificateCount(my);
	CertCloseStore(my, 0);
	return count;
}

JNIEXPORT jobjectArray JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_aliases(JNIEnv *env, jobject self)
{
	HCERTSTORE my = CertOpenSystemStoreA(0, "MY");
	PCCERT_CONTEXT cert = NULL;
	jobjectArray result;
	jsize count, i = 0;
	if (my == NULL)
		return NULL;
	count = certificateCount(my);
	result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	while (result != NULL && i < count && (cert = CertEnumCertificatesInStore(my, cert)) != NULL) {
		char *alias = aliasOf(cert);
		jstring name = (*env)->NewStringUTF(env, alias);
		(*env)->SetObjectArrayElement(env, result, i++, name);
		(*env)->DeleteLocalRef(env, name);
		free(alias);
	}
	CertFreeCertificateContext(cert);
	CertCloseStore(my, 0);
	return result;
}

JNIEXPORT jboolean JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_containsAlias(JNIEnv *env, jobject self, jstring alias)
{
	return entryType(env, alias) != 0;
}

JNIEXPORT jboolean JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_isCertificateEntry(JNIEnv *env, jobject self, jstring alias)
{
	return entryType(env, alias) == 1;
}

JNIEXPORT jboolean JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_isKeyEntry(JNIEnv *env, jobject self, jstring alias)
{
	return entryType(env, alias) == 2;
}

JNIEXPORT jbyteArray JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_getCertificate(JNIEnv *env, jobject self, jstring alias)
{
	HCERTSTORE my = CertOpenSystemStoreA(0, "MY");
	PCCERT_CONTEXT cert = findEntry(env, my, alias);
	jbyteArray result = NULL;
	if (cert != NULL)
		result = newBytes(env, cert->pbCertEncoded, cert->cbCertEncoded);
	CertFreeCertificateContext(cert);
	if (my != NULL)
		CertCloseStore(my, 0);
	return result;
}

JNIEXPORT jstring JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_getCertificateAlias(JNIEnv *env, jobject self, jbyteArray certEncoded)
{
	HCERTSTORE my = CertOpenSystemStoreA(0, "MY");
	PCCERT_CONTEXT cert = NULL;
	jstring result = NULL;
	DWORD len;
	BYTE *der;
	if (my == NULL)
		return NULL;
	der = copyBytes(env, certEncoded, &len);
	while ((cert = CertEnumCertificatesInStore(my, cert)) != NULL) {
		if (cert->cbCertEncoded == len && memcmp(cert->pbCertEncoded, der, len) == 0) {
			char *alias = aliasOf(cert);
			result = (*env)->NewStringUTF(env, alias);
			free(alias);
			CertFreeCertificateContext(cert);
			break;
		}
	}
	free(der);
	CertCloseStore(my, 0);
	return result;
}

/* The issuer of a certificate from the CA or ROOT store, or NULL. */
static PCCERT_CONTEXT findIssuer(PCCERT_CONTEXT cert)
{
	const char *storeNames[] = { "CA", "ROOT" };
	PCCERT_CONTEXT issuer = NULL;
	int i;
	for (i = 0; i < 2 && issuer == NULL; i++) {
		HCERTSTORE store = CertOpenSystemStoreA(0, storeNames[i]);
		if (store == NULL)
			continue;
		while ((issuer = CertEnumCertificatesInStore(store, issuer)) != NULL
				&& !CertCompareCertificateName(X509_ASN_ENCODING, &cert->pCertInfo->Issuer, &issuer->pCertInfo->Subject))
			;
		CertCloseStore(store, 0);
	}
	return issuer;
}

JNIEXPORT jobjectArray JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_getCertificateChain(JNIEnv *env, jobject self, jstring alias)
{
	HCERTSTORE my = CertOpenSystemStoreA(0, "MY");
	PCCERT_CONTEXT chain[MAX_CHAIN];
	jobjectArray result = NULL;
	int count = 1, i;
	chain[0] = findEntry(env, my, alias);
	if (my != NULL)
		CertCloseStore(my, 0);
	if (chain[0] == NULL)
		return NULL;
	/* Issuers up to a self-signed certificate or one whose issuer is not there. */
	while (count < MAX_CHAIN
			&& !CertCompareCertificateName(X509_ASN_ENCODING, &chain[count - 1]->pCertInfo->Issuer, &chain[count - 1]->pCertInfo->Subject)
			&& (chain[count] = findIssuer(chain[count - 1])) != NULL)
		count++;
	result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
	for (i = 0; i < count; i++) {
		if (result != NULL)
			(*env)->SetObjectArrayElement(env, result, i, newBytes(env, chain[i]->pbCertEncoded, chain[i]->cbCertEncoded));
		CertFreeCertificateContext(chain[i]);
	}
	return result;
}

/* Adds a DER certificate from a Java byte array to a system store; the new context when cert is not NULL. */
static BOOL addCertificate(JNIEnv *env, const char *storeName, jbyteArray certEncoded, PCCERT_CONTEXT *cert)
{
	HCERTSTORE store = CertOpenSystemStoreA(0, storeName);
	DWORD len;
	BYTE *der;
	BOOL ok;
	if (store == NULL)
		return FALSE;
	der = copyBytes(env, certEncoded, &len);
	ok = CertAddEncodedCertificateToStore(store, X509_ASN_ENCODING, der, len, CERT_STORE_ADD_USE_EXISTING, cert);
	free(der);
	CertCloseStore(store, 0);
	return ok;
}

/* A key container named by the alias of chain[0] receives the key; chain[0] goes to MY, linked to
 * the container, and the rest of the chain to CA. */
JNIEXPORT jboolean JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_setKeyEntry(JNIEnv *env, jobject self, jobjectArray privateKey, jbyteArray password, jobjectArray chain)
{
	jbyteArray first = (*env)->GetObjectArrayElement(env, chain, 0);
	jsize count = (*env)->GetArrayLength(env, chain), i;
	HCRYPTPROV prov;
	HCRYPTKEY key;
	PCCERT_CONTEXT cert;
	CRYPT_KEY_PROV_INFO info;
	DWORD len;
	BYTE *bytes = copyBytes(env, first, &len), *blob;
	char *alias;
	WCHAR *container;
	BOOL ok;
	cert = CertCreateCertificateContext(X509_ASN_ENCODING, bytes, len);
	free(bytes);
	if (cert == NULL)
		return JNI_FALSE;
	alias = aliasOf(cert);
	CertFreeCertificateContext(cert);
	ok = CryptAcquireContextA(&prov, alias, NULL, PROV_RSA_FULL, CRYPT_NEWKEYSET)
		|| CryptAcquireContextA(&prov, alias, NULL, PROV_RSA_FULL, 0);
	if (ok) {
		blob = privateKeyBlob(env, privateKey, &len);
		ok = CryptImportKey(prov, blob, len, 0, 0, &key);
		free(blob);
		if (ok)
			CryptDestroyKey(key);
		CryptReleaseContext(prov, 0);
	}
	if (ok && (ok = addCertificate(env, "MY", first, &cert))) {
		len = (DWORD) strlen(alias);
		container = malloc((len + 1) * sizeof(WCHAR));
		for (i = 0; i <= (jsize) len; i++)
			container[i] = (unsigned char) alias[i];
		memset(&info, 0, sizeof info);
		info.pwszContainerName = container;
		info.dwProvType = PROV_RSA_FULL;
		info.dwKeySpec = AT_KEYEXCHANGE;
		ok = CertSetCertificateContextProperty(cert, CERT_KEY_PROV_INFO_PROP_ID, 0, &info);
		free(container);
		CertFreeCertificateContext(cert);
	}
	for (i = 1; ok && i < count; i++)
		ok = addCertificate(env, "CA", (*env)->GetObjectArrayElement(env, chain, i), NULL);
	free(alias);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_setCertificateEntry(JNIEnv *env, jobject self, jbyteArray certEncoded)
{
	return addCertificate(env, "MY", certEncoded, NULL) ? JNI_TRUE : JNI_FALSE;
}

/* Removes the certificate from MY and, for a key entry, deletes its key container. */
JNIEXPORT jboolean JNICALL Java_se_jalmezo_jce_provider_ms_MSKeyStoreJNI_deleteEntry(JNIEnv *env, jobject self, jstring alias)
{
	HCERTSTORE my = CertOpenSystemStoreA(0, "MY");
	PCCERT_CONTEXT cert = findEntry(env, my, alias);
	HCRYPTPROV prov;
	BOOL ok = FALSE;
	if (cert != NULL) {
		BOOL keyed = hasKey(cert);
		char *container = aliasOf(cert);
		ok = CertDeleteCertificateFromStore(cert);
		if (ok && keyed)
			ok = CryptAcquireContextA(&prov, container, NULL, PROV_RSA_FULL, CRYPT_DELETEKEYSET);
		free(container);
	}
	if (my != NULL)
		CertCloseStore(my, 0);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* The private key for sign and decrypt: imported from the parts of a Java CRT key when there are
 * any, else the exchange key of the named key container. The context, or 0 when there is no key. */
static HCRYPTPROV privateKey(JNIEnv *env, jobjectArray parts, jbyteArray container, HCRYPTKEY *key)
{
	HCRYPTPROV prov;
	BOOL ok;
	if (parts != NULL) {
		DWORD len;
		BYTE *blob;
		if (!CryptAcquireContextA(&prov, NULL, NULL, PROV_RSA_FULL, CRYPT_VERIFYCONTEXT))
			return 0;
		blob = privateKeyBlob(env, parts, &len);
		ok = CryptImportKey(prov, blob, len, 0, 0, key);
		free(blob);
	} else if (container != NULL) {
		char *name = (char *) copyBytes(env, container, NULL);
		ok = CryptAcquireContextA(&prov, name, NULL, PROV_RSA_FULL, 0);
		free(name);
		if (!ok)
			return 0;
		ok = CryptGetUserKey(prov, AT_KEYEXCHANGE, key);
	} else
		return 0;
	if (!ok) {
		CryptReleaseContext(prov, 0);
		return 0;
	}
	return prov;
}

/* A public key from a DER RSAPublicKey (Util.getRawX509PublicKey). The context, or 0. */
static HCRYPTPROV publicKey(JNIEnv *env, jbyteArray rawPublicKey, HCRYPTKEY *key)
{
	HCRYPTPROV prov;
	DWORD derLen, blobLen = 0;
	BYTE *der, *blob = NULL;
	BOOL ok;
	if (rawPublicKey == NULL || !CryptAcquireContextA(&prov, NULL, NULL, PROV_RSA_FULL, CRYPT_VERIFYCONTEXT))
		return 0;
	der = copyBytes(env, rawPublicKey, &derLen);
	ok = CryptDecodeObject(X509_ASN_ENCODING | PKCS_7_ASN_ENCODING, RSA_CSP_PUBLICKEYBLOB, der, derLen, 0, NULL, &blobLen)
		&& (blob = malloc(blobLen)) != NULL
		&& CryptDecodeObject(X509_ASN_ENCODING | PKCS_7_ASN_ENCODING, RSA_CSP_PUBLICKEYBLOB, der, derLen, 0, blob, &blobLen)
		&& CryptImportKey(prov, blob, blobLen, 0, 0, key);
	free(der);
	free(blob);
	if (!ok) {
		CryptReleaseContext(prov, 0);
		return 0;
	}
	return prov;
}

static void releaseKey(HCRYPTPROV prov, HCRYPTKEY key)
{
	CryptDestroyKey(key);
	CryptReleaseContext(prov, 0);
}

/* A hash of the data with "SHA1", "MD5" or "MD2"; 0 on failure. */
static HCRYPTHASH hashOf(JNIEnv *env, HCRYPTPROV prov, jstring algorithm, jbyteArray data)
{
	const char *name = (*env)->GetStringUTFChars(env, algorithm, NULL);
	ALG_ID alg = strcmp(name, "SHA1") == 0 ? CALG_SHA1 : strcmp(name, "MD5") == 0 ? CALG_MD5 : strcmp(name, "MD2") == 0 ? CALG_MD2 : 0;
	HCRYPTHASH hash = 0;
	DWORD len;
	BYTE *bytes = copyBytes(env, data, &len);
	(*env)->ReleaseStringUTFChars(env, algorithm, name);
	if (!CryptCreateHash(prov, alg, 0, 0, &hash))
		hash = 0;
	else if (!CryptHashData(hash, bytes, len, 0)) {
		CryptDestroyHash(hash);
		hash = 0;
	}
	free(bytes);
	return hash;
}

JNIEXPORT jbyteArray JNICALL Java_se_jalmezo_jce_provider_ms_MSSignatureJNI_sign(JNIEnv *env, jobject self, jobjectArray privateCRTKey, jbyteArray msrsaPrivateKey, jstring algorithm, jbyteArray buffer)
{
	HCRYPTKEY key;
	HCRYPTPROV prov = privateKey(env, privateCRTKey, msrsaPrivateKey, &key);
	HCRYPTHASH hash;
	DWORD len = 0;
	BYTE *signature = NULL;
	jbyteArray result = NULL;
	if (prov == 0)
		return NULL;
	hash = hashOf(env, prov, algorithm, buffer);
	if (hash != 0 && CryptSignHashA(hash, AT_KEYEXCHANGE, NULL, 0, NULL, &len) && (signature = malloc(len)) != NULL
			&& CryptSignHashA(hash, AT_KEYEXCHANGE, NULL, 0, signature, &len))
		result = newBytes(env, signature, len);
	free(signature);
	if (hash != 0)
		CryptDestroyHash(hash);
	releaseKey(prov, key);
	return result;
}

JNIEXPORT jboolean JNICALL Java_se_jalmezo_jce_provider_ms_MSSignatureJNI_verify(JNIEnv *env, jobject self, jbyteArray pk, jstring algorithm, jbyteArray signature, jbyteArray buffer)
{
	HCRYPTKEY key;
	HCRYPTPROV prov = publicKey(env, pk, &key);
	HCRYPTHASH hash;
	DWORD len;
	BYTE *bytes;
	BOOL ok;
	if (prov == 0)
		return JNI_FALSE;
	hash = hashOf(env, prov, algorithm, buffer);
	bytes = copyBytes(env, signature, &len);
	ok = hash != 0 && CryptVerifySignatureA(hash, bytes, len, key, NULL, 0);
	free(bytes);
	if (hash != 0)
		CryptDestroyHash(hash);
	releaseKey(prov, key);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* One block of at most block size - 11 bytes, encrypted with PKCS #1 v1.5 padding. */
JNIEXPORT jbyteArray JNICALL Java_se_jalmezo_jce_provider_ms_MSCipherRSAJNI_encrypt(JNIEnv *env, jobject self, jbyteArray pbRawPublicKey, jbyteArray pbData, jboolean isFinal)
{
	HCRYPTKEY key;
	HCRYPTPROV prov = publicKey(env, pbRawPublicKey, &key);
	DWORD len, size;
	BYTE *data, *buffer = NULL;
	jbyteArray result = NULL;
	if (prov == 0)
		return NULL;
	data = copyBytes(env, pbData, &len);
	size = len;
	if (CryptEncrypt(key, 0, TRUE, 0, NULL, &size, 0) && (buffer = malloc(size > len ? size : len)) != NULL) {
		memcpy(buffer, data, len);
		if (CryptEncrypt(key, 0, TRUE, 0, buffer, &len, size))
			result = newBytes(env, buffer, len);
	}
	free(data);
	free(buffer);
	releaseKey(prov, key);
	return result;
}

/* The plaintext of one block; the single byte 0x01 when CryptDecrypt refuses it, null without a key. */
JNIEXPORT jbyteArray JNICALL Java_se_jalmezo_jce_provider_ms_MSCipherRSAJNI_decrypt(JNIEnv *env, jobject self, jobjectArray ptKeyInfo, jbyteArray pwszContainerName, jbyteArray pbData, jboolean isFinal)
{
	HCRYPTKEY key;
	HCRYPTPROV prov = privateKey(env, ptKeyInfo, pwszContainerName, &key);
	DWORD len;
	BYTE *data, invalid = 0x01;
	jbyteArray result;
	if (prov == 0)
		return NULL;
	data = copyBytes(env, pbData, &len);
	if (CryptDecrypt(key, 0, TRUE, 0, data, &len))
		result = newBytes(env, data, len);
	else
		result = newBytes(env, &invalid, 1);
	free(data);
	releaseKey(prov, key);
	return result;
}

/* A key parameter in bits of the key from the CRT parts, else of the public key or the named container. */
static jint keyParam(JNIEnv *env, jobjectArray parts, jbyteArray nameOrRawPublicKey, jboolean isPublic, DWORD param)
{
	HCRYPTKEY key;
	HCRYPTPROV prov = parts == NULL && isPublic ? publicKey(env, nameOrRawPublicKey, &key) : privateKey(env, parts, nameOrRawPublicKey, &key);
	DWORD value, len = sizeof value;
	jint result = -1;
	if (prov == 0)
		return -1;
	if (CryptGetKeyParam(key, param, (BYTE *) &value, &len, 0))
		result = (jint) value;
	releaseKey(prov, key);
	return result;
}

JNIEXPORT jint JNICALL Java_se_jalmezo_jce_provider_ms_MSCipherRSAJNI_getKeyLength(JNIEnv *env, jobject self, jobjectArray ptKeyInfo, jbyteArray pwszContainerName, jboolean isPublicKey)
{
	return keyParam(env, ptKeyInfo, pwszContainerName, isPublicKey, KP_KEYLEN);
}

JNIEXPORT jint JNICALL Java_se_jalmezo_jce_provider_ms_MSCipherRSAJNI_getBlockSize(JNIEnv *env, jobject self, jobjectArray ptKeyInfo, jbyteArray pwszContainerName, jboolean isPublicKey)
{
	return keyParam(env, ptKeyInfo, pwszContainerName, isPublicKey, KP_BLOCKLEN);
}
