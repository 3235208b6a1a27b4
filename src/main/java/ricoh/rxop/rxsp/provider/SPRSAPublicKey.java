/*
 * Decrypts data with the built-in RSA public key and PKCS#1 v1.5 padding, which recovers what the
 * matching private key encrypted, such as the AES key at the head of an ACL.
 */
package ricoh.rxop.rxsp.provider;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The public half of the 1024-bit RSA key pair that ACLs are issued with: it decrypts the
 * 128-byte AES key at the head of an ACL.
 */
public final class SPRSAPublicKey {

	/** X.509 encoding of the public key, in Base64. */
	private static final String KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCj9CvzmzCozuEaYipwA8nIVWSx7+eVVPRlrWZN9QAMM+ZhmH9tPMIrmUB9070RNuGGYp/yqDgno4S48DevjNJggWgGsdkY0xwpJQ0jE7KjGcOtjHQ76jT3+X6hWGTsBJ4/PzQL/hnZTWhtgiNeXPyyn2JSqleQQzRgequfEeveWwIDAQAB";

	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		// The key is decoded from KEY again on every call, with android.util.Base64, so off a
		// device this needs an Android runtime such as the Robolectric one that SPAclTest runs
		// under.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(KEY, Base64.DEFAULT)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// doFinal accepts at most one key-sized block; a longer input, or one not encrypted with
		// the matching private key, fails the padding check and throws.
		return cipher.doFinal(data);
	}

}
