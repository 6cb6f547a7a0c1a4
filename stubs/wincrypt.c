/*
 * Stand-in for the Windows CryptoAPI (advapi32, crypt32) on Linux, so that
 * MSKeyStoreJNI.c runs in tests. Key containers and system stores are kept
 * on disk under $CAPI_STORE_DIR (default $HOME/.capi-store): a system store
 * is a folder of DER certificates, one a file ending ".cer". RSA, SHA-1,
 * MD5 and X.509 parsing come from OpenSSL's libcrypto, MD2 from nettle.
 */
#define _GNU_SOURCE
#define OPENSSL_SUPPRESS_DEPRECATED
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <nettle/md2.h>
#include <windows.h>
#include <wincrypt.h>

/* A certificate context and what the stand-in keeps beside it. */
typedef struct {
	CERT_CONTEXT context;
	CERT_INFO info;
	X509 *x509;
	char *path;
} StubCert;

#define PUBLICKEYBLOB 0x6

/* A system store: its folder. */
typedef struct {
	char *dir;
} StubStore;

/* $CAPI_STORE_DIR/name, the root folder made when it is missing. */
static char *storePath(const char *name)
{
	const char *root = getenv("CAPI_STORE_DIR");
	char *path;
	if (root == NULL) {
		const char *home = getenv("HOME");
		if (asprintf(&path, "%s/.capi-store", home == NULL ? "." : home) < 0)
			return NULL;
	} else
		path = strdup(root);
	mkdir(path, 0700);
	root = path;
	if (asprintf(&path, "%s/%s", root, name) < 0)
		path = NULL;
	free((char *) root);
	return path;
}

static BYTE *readFile(const char *path, DWORD *len)
{
	FILE *f = fopen(path, "rb");
	BYTE *data = NULL;
	long size;
	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
			&& (data = malloc(size + 1)) != NULL && fread(data, 1, size, f) == (size_t) size)
		*len = (DWORD) size;
	else {
		free(data);
		data = NULL;
	}
	fclose(f);
	return data;
}

static BOOL writeFile(const char *path, const BYTE *data, DWORD len)
{
	FILE *f = fopen(path, "wb");
	BOOL ok = f != NULL && fwrite(data, 1, len, f) == len;
	if (f != NULL && fclose(f) != 0)
		ok = FALSE;
	return ok;
}

static void toHex(char *out, const BYTE *data, size_t len)
{
	size_t i;
	for (i = 0; i < len; i++)
		sprintf(out + 2 * i, "%02x", data[i]);
	out[2 * len] = '\0';
}

/* A context for a DER certificate, kept in the file at path (NULL when in no store). */
static PCCERT_CONTEXT newCert(const BYTE *der, DWORD len, const char *path)
{
	const unsigned char *p = der;
	X509 *x509 = d2i_X509(NULL, &p, len);
	StubCert *cert;
	const ASN1_INTEGER *serial;
	const unsigned char *name;
	size_t nameLen;
	int i, serialLen;
	if (x509 == NULL)
		return NULL;
	cert = calloc(1, sizeof *cert);
	cert->x509 = x509;
	cert->path = path == NULL ? NULL : strdup(path);
	cert->context.dwCertEncodingType = X509_ASN_ENCODING;
	cert->context.pbCertEncoded = malloc(len);
	memcpy(cert->context.pbCertEncoded, der, len);
	cert->context.cbCertEncoded = len;
	cert->context.pCertInfo = &cert->info;
	X509_NAME_get0_der(X509_get_issuer_name(x509), &name, &nameLen);
	cert->info.Issuer.pbData = (BYTE *) name;
	cert->info.Issuer.cbData = (DWORD) nameLen;
	X509_NAME_get0_der(X509_get_subject_name(x509), &name, &nameLen);
	cert->info.Subject.pbData = (BYTE *) name;
	cert->info.Subject.cbData = (DWORD) nameLen;
	/* As in CryptoAPI, the serial number is least significant byte first. */
	serial = X509_get0_serialNumber(x509);
	serialLen = ASN1_STRING_length(serial);
	cert->info.SerialNumber.pbData = malloc(serialLen + 1);
	cert->info.SerialNumber.cbData = serialLen;
	for (i = 0; i < serialLen; i++)
		cert->info.SerialNumber.pbData[i] = ASN1_STRING_get0_data(serial)[serialLen - 1 - i];
	return &cert->context;
}

BOOL WINAPI CertFreeCertificateContext(PCCERT_CONTEXT pCertContext)
{
	StubCert *cert = (StubCert *) pCertContext;
	if (cert != NULL) {
		X509_free(cert->x509);
		free(cert->path);
		free(cert->context.pbCertEncoded);
		free(cert->info.SerialNumber.pbData);
		free(cert);
	}
	return TRUE;
}

HCERTSTORE WINAPI CertOpenSystemStoreA(HCRYPTPROV_LEGACY hProv, LPCSTR szSubsystemProtocol)
{
	struct stat st;
	StubStore *store;
	char *dir = storePath(szSubsystemProtocol);
	if (dir == NULL)
		return NULL;
	mkdir(dir, 0700);
	if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
		free(dir);
		return NULL;
	}
	store = malloc(sizeof *store);
	store->dir = dir;
	return store;
}

BOOL WINAPI CertCloseStore(HCERTSTORE hCertStore, DWORD dwFlags)
{
	StubStore *store = hCertStore;
	if (store != NULL) {
		free(store->dir);
		free(store);
	}
	return TRUE;
}

static int isCertificateFile(const struct dirent *entry)
{
	size_t len = strlen(entry->d_name);
	return len > 4 && strcmp(entry->d_name + len - 4, ".cer") == 0;
}

static int byName(const struct dirent **a, const struct dirent **b)
{
	return strcmp((*a)->d_name, (*b)->d_name);
}

/* The store's certificate files in name order; the one after the previous context is next. */
PCCERT_CONTEXT WINAPI CertEnumCertificatesInStore(HCERTSTORE hCertStore, PCCERT_CONTEXT pPrevCertContext)
{
	StubStore *store = hCertStore;
	const char *after = pPrevCertContext == NULL ? NULL : strrchr(((StubCert *) pPrevCertContext)->path, '/') + 1;
	PCCERT_CONTEXT next = NULL;
	struct dirent **names;
	int i, count = scandir(store->dir, &names, isCertificateFile, byName);
	for (i = 0; i < count; i++) {
		if (next == NULL && (after == NULL || strcmp(names[i]->d_name, after) > 0)) {
			char *path;
			BYTE *der;
			DWORD len;
			if (asprintf(&path, "%s/%s", store->dir, names[i]->d_name) >= 0) {
				if ((der = readFile(path, &len)) != NULL)
					next = newCert(der, len, path);
				free(der);
				free(path);
			}
		}
		free(names[i]);
	}
	if (count >= 0)
		free(names);
	CertFreeCertificateContext(pPrevCertContext);
	return next;
}

PCCERT_CONTEXT WINAPI CertCreateCertificateContext(DWORD dwCertEncodingType, const BYTE *pbCertEncoded, DWORD cbCertEncoded)
{
	return newCert(pbCertEncoded, cbCertEncoded, NULL);
}

/* A certificate's file is named by the SHA-1 of its encoding, so an existing one is found again. */
BOOL WINAPI CertAddEncodedCertificateToStore(HCERTSTORE hCertStore, DWORD dwCertEncodingType, const BYTE *pbCertEncoded,
	DWORD cbCertEncoded, DWORD dwAddDisposition, PCCERT_CONTEXT *ppCertContext)
{
	StubStore *store = hCertStore;
	BYTE sha1[EVP_MAX_MD_SIZE];
	char name[2 * EVP_MAX_MD_SIZE + 1], *path;
	unsigned int len;
	struct stat st;
	PCCERT_CONTEXT cert;
	BOOL ok;
	if (!EVP_Digest(pbCertEncoded, cbCertEncoded, sha1, &len, EVP_sha1(), NULL))
		return FALSE;
	toHex(name, sha1, len);
	if (asprintf(&path, "%s/%s.cer", store->dir, name) < 0)
		return FALSE;
	cert = newCert(pbCertEncoded, cbCertEncoded, path);
	ok = cert != NULL && (stat(path, &st) == 0 || writeFile(path, pbCertEncoded, cbCertEncoded));
	free(path);
	if (ok && ppCertContext != NULL)
		*ppCertContext = cert;
	else
		CertFreeCertificateContext(cert);
	return ok;
}

/* The file beside a certificate's that holds its key link. */
static char *propertyPath(PCCERT_CONTEXT pCertContext, DWORD dwPropId)
{
	const char *path = ((StubCert *) pCertContext)->path;
	char *property;
	if (path == NULL || dwPropId != CERT_KEY_PROV_INFO_PROP_ID || asprintf(&property, "%s.prov", path) < 0)
		return NULL;
	return property;
}

BOOL WINAPI CertDeleteCertificateFromStore(PCCERT_CONTEXT pCertContext)
{
	char *property = propertyPath(pCertContext, CERT_KEY_PROV_INFO_PROP_ID);
	BOOL ok = property != NULL && unlink(((StubCert *) pCertContext)->path) == 0;
	if (ok)
		unlink(property);
	free(property);
	CertFreeCertificateContext(pCertContext);
	return ok;
}

/* The key link is kept as the provider type, the key spec and the wide container name. */
BOOL WINAPI CertSetCertificateContextProperty(PCCERT_CONTEXT pCertContext, DWORD dwPropId, DWORD dwFlags, const void *pvData)
{
	const CRYPT_KEY_PROV_INFO *info = pvData;
	char *path = propertyPath(pCertContext, dwPropId);
	BOOL ok = FALSE;
	if (path != NULL) {
		DWORD len = 0;
		BYTE *data;
		while (info->pwszContainerName[len] != 0)
			len++;
		len = 2 * sizeof(DWORD) + (len + 1) * sizeof(WCHAR);
		data = malloc(len);
		memcpy(data, &info->dwProvType, sizeof(DWORD));
		memcpy(data + sizeof(DWORD), &info->dwKeySpec, sizeof(DWORD));
		memcpy(data + 2 * sizeof(DWORD), info->pwszContainerName, len - 2 * sizeof(DWORD));
		ok = writeFile(path, data, len);
		free(data);
	}
	free(path);
	return ok;
}

BOOL WINAPI CertGetCertificateContextProperty(PCCERT_CONTEXT pCertContext, DWORD dwPropId, void *pvData, DWORD *pcbData)
{
	char *path = propertyPath(pCertContext, dwPropId);
	DWORD len = 0, need;
	BYTE *data = path == NULL ? NULL : readFile(path, &len);
	BOOL ok = data != NULL && len > 2 * sizeof(DWORD);
	if (ok) {
		need = sizeof(CRYPT_KEY_PROV_INFO) + len - 2 * sizeof(DWORD);
		if (pvData != NULL && *pcbData < need)
			ok = FALSE;
		else if (pvData != NULL) {
			CRYPT_KEY_PROV_INFO *info = pvData;
			memset(info, 0, sizeof *info);
			memcpy(&info->dwProvType, data, sizeof(DWORD));
			memcpy(&info->dwKeySpec, data + sizeof(DWORD), sizeof(DWORD));
			info->pwszContainerName = (LPWSTR) (info + 1);
			memcpy(info + 1, data + 2 * sizeof(DWORD), len - 2 * sizeof(DWORD));
		}
		*pcbData = need;
	}
	free(data);
	free(path);
	return ok;
}

/* The name as "CN=..., O=...", in encoded order or, with CERT_NAME_STR_REVERSE_FLAG, reversed. */
DWORD WINAPI CertNameToStrA(DWORD dwCertEncodingType, PCERT_NAME_BLOB pName, DWORD dwStrType, LPSTR psz, DWORD csz)
{
	const unsigned char *p = pName->pbData;
	X509_NAME *name = d2i_X509_NAME(NULL, &p, pName->cbData);
	BIO *bio = BIO_new(BIO_s_mem());
	unsigned long flags = XN_FLAG_SEP_CPLUS_SPC | ASN1_STRFLGS_UTF8_CONVERT;
	char *text;
	long len;
	if (dwStrType & CERT_NAME_STR_REVERSE_FLAG)
		flags |= XN_FLAG_DN_REV;
	if (name != NULL)
		X509_NAME_print_ex(bio, name, 0, flags);
	len = BIO_get_mem_data(bio, &text);
	if (psz != NULL && csz > 0) {
		if ((DWORD) len >= csz)
			len = csz - 1;
		memcpy(psz, text, len);
		psz[len] = '\0';
	}
	BIO_free(bio);
	X509_NAME_free(name);
	return (DWORD) len + 1;
}

BOOL WINAPI CertCompareCertificateName(DWORD dwCertEncodingType, PCERT_NAME_BLOB pCertName1, PCERT_NAME_BLOB pCertName2)
{
	return pCertName1->cbData == pCertName2->cbData && memcmp(pCertName1->pbData, pCertName2->pbData, pCertName1->cbData) == 0;
}

/* A key context: the file of its key container (NULL for CRYPT_VERIFYCONTEXT) and the
 * PRIVATEKEYBLOB of its exchange key, if it has one. A key handle is an OpenSSL RSA. */
typedef struct {
	char *path;
	BYTE *blob;
	DWORD blobLen;
} StubProv;

BOOL WINAPI CryptAcquireContextA(HCRYPTPROV *phProv, LPCSTR szContainer, LPCSTR szProvider, DWORD dwProvType, DWORD dwFlags)
{
	StubProv *prov;
	char *path = NULL;
	if (!(dwFlags & CRYPT_VERIFYCONTEXT)) {
		char *dir = storePath("containers"), *name = malloc(2 * strlen(szContainer) + 1);
		struct stat st;
		BOOL exists;
		toHex(name, (const BYTE *) szContainer, strlen(szContainer));
		mkdir(dir, 0700);
		if (asprintf(&path, "%s/%s", dir, name) < 0)
			path = NULL;
		free(dir);
		free(name);
		if (path == NULL)
			return FALSE;
		exists = stat(path, &st) == 0;
		if (dwFlags & CRYPT_DELETEKEYSET) {
			exists = unlink(path) == 0;
			free(path);
			return exists;
		}
		if ((dwFlags & CRYPT_NEWKEYSET) ? exists || !writeFile(path, (const BYTE *) "", 0) : !exists) {
			free(path);
			return FALSE;
		}
	}
	prov = calloc(1, sizeof *prov);
	prov->path = path;
	if (path != NULL)
		prov->blob = readFile(path, &prov->blobLen);
	*phProv = (HCRYPTPROV) prov;
	return TRUE;
}

BOOL WINAPI CryptReleaseContext(HCRYPTPROV hProv, DWORD dwFlags)
{
	StubProv *prov = (StubProv *) hProv;
	free(prov->path);
	free(prov->blob);
	free(prov);
	return TRUE;
}

/* An RSA key from a PUBLICKEYBLOB or PRIVATEKEYBLOB, whose numbers are least significant byte first. */
static RSA *blobKey(const BYTE *blob, DWORD len)
{
	const BLOBHEADER *header = (const BLOBHEADER *) blob;
	const RSAPUBKEY *key = (const RSAPUBKEY *) (header + 1);
	const BYTE *p = (const BYTE *) (key + 1);
	DWORD n, half;
	BIGNUM *e;
	RSA *rsa;
	if (len < sizeof *header + sizeof *key || (header->bType != PUBLICKEYBLOB && header->bType != PRIVATEKEYBLOB))
		return NULL;
	n = key->bitlen / 8;
	half = key->bitlen / 16;
	if (n == 0 || len < sizeof *header + sizeof *key + (header->bType == PRIVATEKEYBLOB ? 2 * n + 5 * half : n))
		return NULL;
	rsa = RSA_new();
	e = BN_new();
	BN_set_word(e, key->pubexp);
	if (header->bType == PUBLICKEYBLOB)
		RSA_set0_key(rsa, BN_lebin2bn(p, n, NULL), e, NULL);
	else {
		RSA_set0_key(rsa, BN_lebin2bn(p, n, NULL), e, BN_lebin2bn(p + n + 5 * half, n, NULL));
		RSA_set0_factors(rsa, BN_lebin2bn(p + n, half, NULL), BN_lebin2bn(p + n + half, half, NULL));
		RSA_set0_crt_params(rsa, BN_lebin2bn(p + n + 2 * half, half, NULL), BN_lebin2bn(p + n + 3 * half, half, NULL),
			BN_lebin2bn(p + n + 4 * half, half, NULL));
	}
	return rsa;
}

/* A private key becomes the context's exchange key, kept in its container if it has one. */
BOOL WINAPI CryptImportKey(HCRYPTPROV hProv, const BYTE *pbData, DWORD dwDataLen, HCRYPTKEY hPubKey, DWORD dwFlags, HCRYPTKEY *phKey)
{
	StubProv *prov = (StubProv *) hProv;
	RSA *rsa = blobKey(pbData, dwDataLen);
	if (rsa == NULL)
		return FALSE;
	if (pbData[0] == PRIVATEKEYBLOB) {
		if (prov->path != NULL && !writeFile(prov->path, pbData, dwDataLen)) {
			RSA_free(rsa);
			return FALSE;
		}
		free(prov->blob);
		prov->blob = malloc(dwDataLen);
		memcpy(prov->blob, pbData, dwDataLen);
		prov->blobLen = dwDataLen;
	}
	*phKey = (HCRYPTKEY) rsa;
	return TRUE;
}

BOOL WINAPI CryptDestroyKey(HCRYPTKEY hKey)
{
	RSA_free((RSA *) hKey);
	return TRUE;
}

/* The exchange key of a context, NULL when it has none. */
static RSA *exchangeKey(StubProv *prov, DWORD dwKeySpec)
{
	return dwKeySpec == AT_KEYEXCHANGE && prov->blob != NULL ? blobKey(prov->blob, prov->blobLen) : NULL;
}

BOOL WINAPI CryptGetUserKey(HCRYPTPROV hProv, DWORD dwKeySpec, HCRYPTKEY *phUserKey)
{
	RSA *rsa = exchangeKey((StubProv *) hProv, dwKeySpec);
	if (rsa == NULL)
		return FALSE;
	*phUserKey = (HCRYPTKEY) rsa;
	return TRUE;
}

/* A DER RSAPublicKey as a PUBLICKEYBLOB. */
BOOL WINAPI CryptDecodeObject(DWORD dwCertEncodingType, LPCSTR lpszStructType, const BYTE *pbEncoded, DWORD cbEncoded,
	DWORD dwFlags, void *pvStructInfo, DWORD *pcbStructInfo)
{
	const unsigned char *p = pbEncoded;
	RSA *rsa = lpszStructType == RSA_CSP_PUBLICKEYBLOB ? d2i_RSAPublicKey(NULL, &p, cbEncoded) : NULL;
	BLOBHEADER header = { PUBLICKEYBLOB, CUR_BLOB_VERSION, 0, CALG_RSA_KEYX };
	RSAPUBKEY key = { 0x31415352, 0, 0 }; /* "RSA1" */
	DWORD size, need;
	BOOL ok;
	if (rsa == NULL)
		return FALSE;
	size = RSA_size(rsa);
	need = sizeof header + sizeof key + size;
	ok = BN_num_bits(RSA_get0_e(rsa)) <= 32 && (pvStructInfo == NULL || *pcbStructInfo >= need);
	if (ok && pvStructInfo != NULL) {
		key.bitlen = size * 8;
		key.pubexp = (DWORD) BN_get_word(RSA_get0_e(rsa));
		memcpy(pvStructInfo, &header, sizeof header);
		memcpy((BYTE *) pvStructInfo + sizeof header, &key, sizeof key);
		BN_bn2lebinpad(RSA_get0_n(rsa), (BYTE *) pvStructInfo + sizeof header + sizeof key, size);
	}
	*pcbStructInfo = need;
	RSA_free(rsa);
	return ok;
}

/* A hash keeps the data until it is signed or verified. */
typedef struct {
	StubProv *prov;
	ALG_ID alg;
	BYTE *data;
	DWORD len;
} StubHash;

BOOL WINAPI CryptCreateHash(HCRYPTPROV hProv, ALG_ID Algid, HCRYPTKEY hKey, DWORD dwFlags, HCRYPTHASH *phHash)
{
	StubHash *hash;
	if (Algid != CALG_SHA1 && Algid != CALG_MD5 && Algid != CALG_MD2)
		return FALSE;
	hash = calloc(1, sizeof *hash);
	hash->prov = (StubProv *) hProv;
	hash->alg = Algid;
	*phHash = (HCRYPTHASH) hash;
	return TRUE;
}

BOOL WINAPI CryptHashData(HCRYPTHASH hHash, const BYTE *pbData, DWORD dwDataLen, DWORD dwFlags)
{
	StubHash *hash = (StubHash *) hHash;
	BYTE *data = realloc(hash->data, hash->len + dwDataLen + 1);
	if (data == NULL)
		return FALSE;
	memcpy(data + hash->len, pbData, dwDataLen);
	hash->data = data;
	hash->len += dwDataLen;
	return TRUE;
}

BOOL WINAPI CryptDestroyHash(HCRYPTHASH hHash)
{
	StubHash *hash = (StubHash *) hHash;
	free(hash->data);
	free(hash);
	return TRUE;
}

/* The DER DigestInfo of the hashed data, as PKCS #1 v1.5 signs it; out holds 64 bytes. */
static int digestInfo(StubHash *hash, BYTE *out)
{
	BYTE md[EVP_MAX_MD_SIZE];
	unsigned int mdLen = MD2_DIGEST_SIZE;
	X509_SIG *info = X509_SIG_new();
	X509_ALGOR *algorithm;
	ASN1_OCTET_STRING *digest;
	int len;
	if (hash->alg == CALG_MD2) {
		struct md2_ctx ctx;
		md2_init(&ctx);
		md2_update(&ctx, hash->len, hash->data);
		md2_digest(&ctx, MD2_DIGEST_SIZE, md);
	} else
		EVP_Digest(hash->data, hash->len, md, &mdLen, hash->alg == CALG_SHA1 ? EVP_sha1() : EVP_md5(), NULL);
	X509_SIG_getm(info, &algorithm, &digest);
	X509_ALGOR_set0(algorithm, OBJ_nid2obj(hash->alg == CALG_SHA1 ? NID_sha1 : hash->alg == CALG_MD5 ? NID_md5 : NID_md2),
		V_ASN1_NULL, NULL);
	ASN1_OCTET_STRING_set(digest, md, mdLen);
	len = i2d_X509_SIG(info, &out);
	X509_SIG_free(info);
	return len;
}

static void reverse(BYTE *data, DWORD len)
{
	DWORD i;
	for (i = 0; i < len / 2; i++) {
		BYTE b = data[i];
		data[i] = data[len - 1 - i];
		data[len - 1 - i] = b;
	}
}

/* A PKCS #1 v1.5 signature with the context's exchange key, least significant byte first. */
BOOL WINAPI CryptSignHashA(HCRYPTHASH hHash, DWORD dwKeySpec, LPCSTR szDescription, DWORD dwFlags, BYTE *pbSignature, DWORD *pdwSigLen)
{
	StubHash *hash = (StubHash *) hHash;
	RSA *rsa = exchangeKey(hash->prov, dwKeySpec);
	BYTE info[64];
	DWORD size;
	BOOL ok;
	if (rsa == NULL)
		return FALSE;
	size = RSA_size(rsa);
	ok = pbSignature == NULL || (*pdwSigLen >= size
		&& RSA_private_encrypt(digestInfo(hash, info), info, pbSignature, rsa, RSA_PKCS1_PADDING) == (int) size);
	if (ok && pbSignature != NULL)
		reverse(pbSignature, size);
	*pdwSigLen = size;
	RSA_free(rsa);
	return ok;
}

BOOL WINAPI CryptVerifySignatureA(HCRYPTHASH hHash, const BYTE *pbSignature, DWORD dwSigLen, HCRYPTKEY hPubKey,
	LPCSTR szDescription, DWORD dwFlags)
{
	RSA *rsa = (RSA *) hPubKey;
	DWORD size = RSA_size(rsa);
	BYTE *signature, *decrypted, info[64];
	int len, infoLen;
	BOOL ok;
	if (dwSigLen != size)
		return FALSE;
	signature = malloc(size);
	decrypted = malloc(size);
	memcpy(signature, pbSignature, size);
	reverse(signature, size);
	len = RSA_public_decrypt(size, signature, decrypted, rsa, RSA_PKCS1_PADDING);
	infoLen = digestInfo((StubHash *) hHash, info);
	ok = len == infoLen && memcmp(decrypted, info, infoLen) == 0;
	free(signature);
	free(decrypted);
	return ok;
}

/* KP_KEYLEN and KP_BLOCKLEN, in bits. */
BOOL WINAPI CryptGetKeyParam(HCRYPTKEY hKey, DWORD dwParam, BYTE *pbData, DWORD *pdwDataLen, DWORD dwFlags)
{
	RSA *rsa = (RSA *) hKey;
	DWORD value = dwParam == KP_KEYLEN ? (DWORD) RSA_bits(rsa) : (DWORD) RSA_size(rsa) * 8;
	if ((dwParam != KP_KEYLEN && dwParam != KP_BLOCKLEN) || *pdwDataLen < sizeof value)
		return FALSE;
	memcpy(pbData, &value, sizeof value);
	*pdwDataLen = sizeof value;
	return TRUE;
}

/* The data as one PKCS #1 v1.5 type 2 block, least significant byte first. */
BOOL WINAPI CryptEncrypt(HCRYPTKEY hKey, HCRYPTHASH hHash, BOOL Final, DWORD dwFlags, BYTE *pbData, DWORD *pdwDataLen, DWORD dwBufLen)
{
	RSA *rsa = (RSA *) hKey;
	DWORD size = RSA_size(rsa);
	BYTE *block;
	BOOL ok;
	if (pbData == NULL || dwBufLen < size) {
		*pdwDataLen = size;
		return pbData == NULL;
	}
	block = malloc(size);
	ok = RSA_public_encrypt(*pdwDataLen, pbData, block, rsa, RSA_PKCS1_PADDING) == (int) size;
	if (ok) {
		memcpy(pbData, block, size);
		reverse(pbData, size);
		*pdwDataLen = size;
	}
	free(block);
	return ok;
}

/* One block, least significant byte first, whose PKCS #1 v1.5 type 2 padding must hold. */
BOOL WINAPI CryptDecrypt(HCRYPTKEY hKey, HCRYPTHASH hHash, BOOL Final, DWORD dwFlags, BYTE *pbData, DWORD *pdwDataLen)
{
	RSA *rsa = (RSA *) hKey;
	DWORD size = RSA_size(rsa);
	BYTE *block, *decrypted;
	int len = -1;
	if (*pdwDataLen != size)
		return FALSE;
	block = malloc(size);
	decrypted = malloc(size);
	memcpy(block, pbData, size);
	reverse(block, size);
	if (RSA_private_decrypt(size, block, decrypted, rsa, RSA_NO_PADDING) == (int) size)
		len = RSA_padding_check_PKCS1_type_2(pbData, size, decrypted, size, size);
	free(block);
	free(decrypted);
	if (len < 0)
		return FALSE;
	*pdwDataLen = len;
	return TRUE;
}
