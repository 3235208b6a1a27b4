/*
 * Wraps raw key bytes as an AES key and decrypts whole buffers with AES in ECB mode and PKCS5
 * padding.
 */
package ricoh.rxop.rxsp.provider;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES key that the ACL's permission lines are encrypted with.
 */
public final class SPAESKey {

	private final SecretKeySpec key;

	public SPAESKey(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		// A new Cipher on each call means no cipher state is shared between calls; a wrong key
		// length, bad padding or an input length that is not a multiple of 16 throws
		// GeneralSecurityException.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

}
