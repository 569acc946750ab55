/* Stand-in for Facebook Conceal's exception (see Crypto): the key can't be had. */
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
	public KeyChainException(String message) {
		super(message);
	}
}
