/* Stand-in for the host, Katalon Studio: encodes a secret value with the host's default key (AES, Base64 text). */
package com.kms.katalon.util

import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class CryptoUtil {
	private static final String DEFAULT_PASSPHRASE = 'katalon-stand-in-default-key'

	static class CryptoInfo {
		String rawValue
		String passphrase
	}

	static CryptoInfo getDefault(String rawValue) {
		return new CryptoInfo(rawValue: rawValue, passphrase: DEFAULT_PASSPHRASE)
	}

	static String encode(CryptoInfo info) {
		byte[] key = MessageDigest.getInstance('SHA-256').digest(info.passphrase.getBytes('UTF-8'))
		Cipher cipher = Cipher.getInstance('AES/ECB/PKCS5Padding')
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, 'AES'))
		return Base64.getEncoder().encodeToString(cipher.doFinal(info.rawValue.getBytes('UTF-8')))
	}
}
