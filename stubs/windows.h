/*
 * Stand-in for the Windows SDK's windows.h, for building MSKeyStoreJNI on
 * Linux against the CryptoAPI stand-in (wincrypt.h, wincrypt.c). It declares
 * only the types and constants that MSKeyStoreJNI.c uses.
 */
#ifndef STUB_WINDOWS_H
#define STUB_WINDOWS_H

#include <stdint.h>

#define WINAPI
#define TRUE 1
#define FALSE 0

typedef int BOOL;
typedef unsigned char BYTE;
typedef uint16_t WORD;
typedef uint32_t DWORD;
typedef uintptr_t ULONG_PTR;
typedef char *LPSTR;
typedef const char *LPCSTR;
typedef uint16_t WCHAR;
typedef WCHAR *LPWSTR;

#endif
