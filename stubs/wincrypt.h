/*
 * Stand-in for the Windows CryptoAPI header wincrypt.h, for building
 * MSKeyStoreJNI on Linux. It declares only what MSKeyStoreJNI.c uses;
 * wincrypt.c implements it over OpenSSL and nettle.
 */
#ifndef STUB_WINCRYPT_H
#define STUB_WINCRYPT_H

#include <windows.h>

#endif
