/* Stand-in for Facebook Conceal's key chain (see Crypto): an AES key made once at random
 * and kept in the app's SharedPreferences. */
package com.facebook.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.exception.KeyChainException;

import java.security.SecureRandom;

public class SharedPrefsBackedKeyChain {
	private static final String KEY = "cipher_key";
	private final SharedPreferences prefs;

	public SharedPrefsBackedKeyChain(Context context) {
		prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
	}

	public synchronized byte[] getCipherKey() throws KeyChainException {
		String saved = prefs.getString(KEY, null);
		if (saved != null)
			return Base64.decode(saved, Base64.NO_WRAP);
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		if (!prefs.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit())
			throw new KeyChainException("the key could not be saved");
		return key;
	}
}
