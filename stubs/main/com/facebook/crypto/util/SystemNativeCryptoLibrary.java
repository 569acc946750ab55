/* Stand-in for Facebook Conceal's native library loader (see Crypto): nothing native is loaded. */
package com.facebook.crypto.util;

public class SystemNativeCryptoLibrary {
}
