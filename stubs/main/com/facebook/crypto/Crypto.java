/* Stand-in for Facebook Conceal's Crypto: Conceal's cipher is native code built only for Android
 * devices, which the JVM under Robolectric can't load. This one does AES-GCM with javax.crypto:
 * a fresh random IV leads each cipher text, and the Entity's name is bound as associated data. */
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	private static final int IV_LENGTH = 12;
	private final SharedPrefsBackedKeyChain keyChain;
	private final SecureRandom random = new SecureRandom();

	/**
	 * nativeLibrary is ignored here; Conceal's Crypto uses it to load its native cipher.
	 */
	public Crypto(SharedPrefsBackedKeyChain keyChain, SystemNativeCryptoLibrary nativeLibrary) {
		this.keyChain = keyChain;
	}

	public byte[] encrypt(byte[] plainText, Entity entity) throws IOException, CryptoInitializationException, KeyChainException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, entity, plainText, 0);
		// Output is the IV, then the GCM text and tag, with none of the two header bytes that
		// Conceal writes ahead of the IV.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return out;
	}

	public byte[] decrypt(byte[] cipherText, Entity entity) throws IOException, CryptoInitializationException, KeyChainException {
		if (cipherText.length < IV_LENGTH)
			throw new IOException("cipher text too short");
		return run(Cipher.DECRYPT_MODE, Arrays.copyOf(cipherText, IV_LENGTH), entity, cipherText, IV_LENGTH);
	}

	private byte[] run(int mode, byte[] iv, Entity entity, byte[] data, int offset) throws IOException, CryptoInitializationException, KeyChainException {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/GCM/NoPadding");
		} catch (GeneralSecurityException e) {
			throw new CryptoInitializationException(e);
		}
		try {
			cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(128, iv));
			cipher.updateAAD(entity.name.getBytes(StandardCharsets.UTF_8));
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (GeneralSecurityException e) {
			throw new IOException("AES-GCM failed", e);
		}
	}
}
