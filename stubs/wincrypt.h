/*
 * Stand-in for the Windows CryptoAPI header wincrypt.h, for building
 * MSKeyStoreJNI on Linux. It declares only what MSKeyStoreJNI.c uses;
 * wincrypt.c implements it over OpenSSL and nettle.
 */
#ifndef STUB_WINCRYPT_H
#define STUB_WINCRYPT_H

#include <windows.h>

#define X509_ASN_ENCODING 0x00000001
#define PKCS_7_ASN_ENCODING 0x00010000

typedef ULONG_PTR HCRYPTPROV_LEGACY;
typedef void *HCERTSTORE;

typedef struct _CRYPTOAPI_BLOB {
	DWORD cbData;
	BYTE *pbData;
} CRYPT_INTEGER_BLOB, CERT_NAME_BLOB, *PCERT_NAME_BLOB;

typedef struct _CERT_INFO {
	CRYPT_INTEGER_BLOB SerialNumber;
	CERT_NAME_BLOB Issuer;
	CERT_NAME_BLOB Subject;
} CERT_INFO, *PCERT_INFO;

typedef struct _CERT_CONTEXT {
	DWORD dwCertEncodingType;
	BYTE *pbCertEncoded;
	DWORD cbCertEncoded;
	PCERT_INFO pCertInfo;
	HCERTSTORE hCertStore;
} CERT_CONTEXT;
typedef const CERT_CONTEXT *PCCERT_CONTEXT;

HCERTSTORE WINAPI CertOpenSystemStoreA(HCRYPTPROV_LEGACY hProv, LPCSTR szSubsystemProtocol);
BOOL WINAPI CertCloseStore(HCERTSTORE hCertStore, DWORD dwFlags);
PCCERT_CONTEXT WINAPI CertEnumCertificatesInStore(HCERTSTORE hCertStore, PCCERT_CONTEXT pPrevCertContext);
BOOL WINAPI CertFreeCertificateContext(PCCERT_CONTEXT pCertContext);

#endif
