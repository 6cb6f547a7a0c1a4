/*
 * Stand-in for the Windows CryptoAPI (advapi32, crypt32) on Linux, so that
 * MSKeyStoreJNI.c runs in tests. Key containers and system stores are kept
 * on disk under $CAPI_STORE_DIR (default $HOME/.capi-store); RSA, SHA-1,
 * MD5 and X.509 parsing come from OpenSSL's libcrypto, MD2 from nettle.
 */
#include <windows.h>
#include <wincrypt.h>
