/*
 * Stand-in for the Windows CryptoAPI (advapi32, crypt32) on Linux, so that
 * MSKeyStoreJNI.c runs in tests. Key containers and system stores are kept
 * on disk under $CAPI_STORE_DIR (default $HOME/.capi-store): a system store
 * is a folder of DER certificates, one a file ending ".cer". RSA, SHA-1,
 * MD5 and X.509 parsing come from OpenSSL's libcrypto, MD2 from nettle.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/x509.h>
#include <windows.h>
#include <wincrypt.h>

/* A certificate context and what the stand-in keeps beside it. */
typedef struct {
	CERT_CONTEXT context;
	CERT_INFO info;
	X509 *x509;
	char *path;
} StubCert;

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
