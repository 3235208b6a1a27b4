package rxspstub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Stand-in for the maker's ACL issuing, which can't be had here. It holds the private half of the
 * key pair whose public half is in SPRSAPublicKey, and makes an ACL as SPAcl reads it: the Base64
 * of a fresh AES key encrypted with the private key (172 characters), then the Base64 of the
 * permission lines encrypted with that AES key.
 * Run: java stubs/rxspstub/AclIssuer.java 'read,*,X-12-34-5' 'write,*,X-12-34-7,0:10'
 */
public final class AclIssuer {

	/** PKCS#8 encoding of the private key, in Base64. */
	private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAKP0K/ObMKjO4RpiKnADychVZLHv55VU9GWtZk31AAwz5mGYf208wiuZQH3TvRE24YZin/KoOCejhLjwN6+M0mCBaAax2RjTHCklDSMTsqMZw62MdDvqNPf5fqFYZOwEnj8/NAv+GdlNaG2CI15c/LKfYlKqV5BDNGB6q58R695bAgMBAAECgYABBKgtOB6CPd6qAkgPMAbVxqn8bOf8Rm3KH9yNyWK5sKzSmFbaP9FY4ffDkEgRTkzyP7SMljzbCint2BgQcAhybGZ9giPeigEq8ObnOO30jrnu06rbciMu6Knh7ox/biqwpFAYFD4AVtNLvTPImyD10Wm6C2xi7H0EJHAWS8eqaQJBAKzngrza50L5PWAaXc7uk0wwMcwGj7pqm8nBqpWzd861WINo8CX6t8wawuvODdaahw7zLwKIOOpGGXeqdGps8U8CQQDyv3jeHJZH/JYut5Eq3YtJLd4gO+kzzDfNHhVPUTsu6keYvGU5kJzlivPdtavIs1f86D88nCynl7VtyfuQP0c1AkBJRHUfB/e1Zp4+ag3UUT5zq3x+g01GZkSLsxhRBVLAchIG5WHWBi76O2DbwV4V0Tdn+16xSP4tL/U8wys/qdh7AkAv6x4n8kq0MSdQV4o/hPY+3uAPSuRRBkoponugaa+eJj815lKxF1vxcAmNxZQAjW6cDRiWlVm3R5pX7txK8ELVAkEApmOsbBcUNgxqvJHDDOsANLWCj01gFSVnuokbrDfDYzgekZ7VBs2jEO3FTWc5UYQirstmM5/3EmSxYyCBKiFgvg==";

	public static String issue(String... lines) throws GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		SecretKey aes = generator.generateKey();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, aes);
		byte[] text = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
		return Base64.getEncoder().encodeToString(rsa.doFinal(aes.getEncoded()))
				+ Base64.getEncoder().encodeToString(cipher.doFinal(text));
	}

	public static void main(String[] args) throws GeneralSecurityException {
		System.out.println(issue(args));
	}

}
