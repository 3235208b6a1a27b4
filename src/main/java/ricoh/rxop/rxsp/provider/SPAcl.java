/*
 * Decrypts an ACL string and keeps the permissions that apply to one device. The first 172
 * characters are a Base64 encrypted AES key, opened with the static key. The rest is Base64 data
 * opened with that AES key into text holding one permission per line. Each line is parsed by
 * SPPermission and kept only if its device is "*" or equals deviceHexCode. allowRead and
 * allowWrite then scan the kept list in order, and the first match wins.
 */
package ricoh.rxop.rxsp.provider;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.Vector;

import ricoh.rxop.rxsp.SPException;

public final class SPAcl {

	private static final int AES_LENGTH = 172;
	
	/**
	 * One key object shared by every instance.
	 */
	protected static final SPRSAPublicKey key = new SPRSAPublicKey();
	
	protected Vector<SPPermission> permissions = new Vector<SPPermission>();
	
	/**
	 * With a null or empty code no permission is kept, so every check denies. SPPermission
	 * upper-cases its device, so the given code matches only in upper case.
	 */
	private String deviceHexCode = "";
	
	public SPAcl(String acl, String deviceHexCode) throws GeneralSecurityException, SPException {
		if (deviceHexCode != null)
			this.deviceHexCode = deviceHexCode;
		String text = decryptAcl(acl);
		extractPermissions(text);
	}

	/** Return true if access is allowed to the Service Provider (read-only). */
	public boolean allowRead(long sp, int sub) {
		boolean result = false;
		for (int i = 0; i < permissions.size(); i++) {
			SPPermission p = permissions.get(i);
			if (p.allowRead(sp, sub)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/** Return the corresponding permission if write access is allowed for the Service Provider. */
	public SPPermission allowWrite(long sp, int sub, byte[] value)
	{
		SPPermission result = null;
		for (int i = 0; i < permissions.size(); i++) {
			SPPermission p = permissions.get(i);
			if (p.allowWrite(sp, sub, value)) {
				result = p;
				break;
			}
		}
		// Returns the first matching permission, or null when writing is denied.
		return result;
	}
	
	// ------- PRIVATE -------
	
	private String decryptAcl(String data) throws GeneralSecurityException {
		// decrypt AES key with the RSA public key
		byte[] aes = Base64.decode(getAes(data), Base64.DEFAULT);
		byte[] decodedAes = key.decrypt(aes);
		SPAESKey aesKey = new SPAESKey(decodedAes);
		// decrypt ACL
		byte[] acl = aesKey.decrypt(Base64.decode(getAcl(data), Base64.DEFAULT));
		// The decrypted bytes are read with the platform default charset.
		return new String(acl);
	}
	
	private void extractPermissions(String text) throws SPException {
		StringBuffer sb = new StringBuffer();
		// Lines end at CR or LF, and blank lines produce nothing. A line that fails to parse
		// throws SPException and aborts construction.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r' || c == '\n') {
				if (sb.length() > 0) {
					String permStr = sb.toString();
					SPPermission permission = new SPPermission(permStr);
					if (!"".equalsIgnoreCase(deviceHexCode)) {
						if ("*".equals(permission.device) || deviceHexCode.equals(permission.device))
							permissions.add(permission);
					}
			
					sb = new StringBuffer();					
				}
			} else {
				sb.append(c);
			}
		}
		// Handles a last line that has no trailing line break.
		if (sb.length() > 0) {
			String permStr = sb.toString();
			SPPermission permission = new SPPermission(permStr);
			if (!"".equalsIgnoreCase(deviceHexCode)) {
				if ("*".equals(permission.device) || deviceHexCode.equals(permission.device))
					permissions.add(permission);
			}
		}
	}
	
	private String getAes(String str) {
		// Input shorter than 172 characters throws StringIndexOutOfBoundsException.
		return str.substring(0, AES_LENGTH);
	}

	private String getAcl(String str) {
		return str.substring(AES_LENGTH);
	}
	
}
