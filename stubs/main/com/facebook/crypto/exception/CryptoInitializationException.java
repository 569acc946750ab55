/* Stand-in for Facebook Conceal's exception (see Crypto): the cipher is not available. */
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {
	public CryptoInitializationException(Throwable cause) {
		super(cause);
	}
}
