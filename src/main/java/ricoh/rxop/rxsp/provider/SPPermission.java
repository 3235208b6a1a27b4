/*
 * Parses one ACL line of the form "access,device,id[,constraint]" and answers read checks and
 * one-byte write checks. The id is split on "-": the first piece is skipped, the second and third
 * are joined into sp, and the fourth is sub. For example, "write,*,x-12-34-5,1:3" gives sp 1234,
 * sub 5 and RANGE 1..3. Any parsing failure becomes an SPException.
 */
package ricoh.rxop.rxsp.provider;

import java.util.StringTokenizer;

import ricoh.rxop.rxsp.SPException;

public final class SPPermission {

	protected static boolean debug = false;
	
	static final protected int ANY = 0;

	static final protected int RANGE = 1;

	static final protected int MASK = 2;

	static final protected int ONLY = 3;
	
	protected boolean write = false;
	
	protected String device = "";
	
	protected long sp = 0L;
	
	protected long sub = 0L;
	
	protected int type = 0;
	
	protected int onlyValue = 0;
	
	protected int start = 0;
	
	protected int end = 0;
	
	protected int mask = 0;
	
	public SPPermission(String permission) throws SPException {
		try {
			StringTokenizer first = new StringTokenizer(permission, ",");
			// Any access token other than exactly "write" gives a read permission.
			this.write = "write".equals(first.nextToken());
			this.device = first.nextToken().toUpperCase();
			StringTokenizer second = new StringTokenizer(first.nextToken(), "-");
			second.nextToken();
			this.sp = Long.parseLong(second.nextToken() + second.nextToken()); // second and third fields joined
			this.sub = Long.parseLong(second.nextToken());
			// no more token => type == ANY
			if (!first.hasMoreTokens()) {
				type = ANY;
			} else {
				// only one more token => RANGE || MASK || ONLY
				if (first.countTokens() == 1) {
					String third = first.nextToken();
					// For example, "0x0f" gives mask 15.
					if (third.startsWith("0x")) { // pp
						type = MASK;
						mask = Integer.parseInt(third.substring(2), 16); // hexa
					} else {
						int n = third.indexOf(":");
						if (n == -1) { // n
							type = ONLY;
							onlyValue = Integer.parseInt(third);
						} else { // nn:mm
							type = RANGE;
							start = Integer.parseInt(third.substring(0, n));
							end = Integer.parseInt(third.substring(n + 1));
						}
					}
				}
			}
		} catch (Throwable t) {
			throw new SPException("Invalid ACL (" + permission + ").");
		}
		if (debug) {
			System.out.println("-- permission --");
			System.out.println("sp: " + sp);
			System.out.println("sub: " + sub);
			System.out.println("access: " + (write ? "write" : "read"));
			System.out.println("device: " + device);
			System.out.println("type: " + getType());
			System.out.println("only: " + onlyValue);
			System.out.println("start: " + start);
			System.out.println("end: " + end);
			System.out.println("mask: " + mask);
		}
	}
	
	private String getType() {
		String result = "";
		switch (type) {
			case ANY:
				result = "ANY";
				break;
			case RANGE:
				result = "RANGE";
				break;
			case MASK:
				result = "MASK";
				break;
			case ONLY:
				result = "ONLY";
				break;
		}
		return result;
	}
	
	/** return true if read access is granted */
	public boolean allowRead(long sp, int sub) {
		boolean result = false;
		// A write permission never grants read.
		if (!this.write && sp == this.sp && sub == this.sub) {
			result = true;
		}
		return result;
	}

	/** return true if write access is granted with the given data */
	public boolean allowWrite(long sp, int sub, byte[] value) {
		boolean result = false;
		if (!this.write || sp != this.sp || sub != this.sub)
			return result;
		switch (type) {
		case ANY:
			result = true;
			break;
		default:
			// Constrained types accept only a value of exactly one byte.
			if (value.length == 1) {
				byte data = value[0];
				switch (type) {
				case RANGE:
					// data is a signed byte, so 0x80..0xFF compare as -128..-1. For example, 0xFF
					// fails range 0:255 because -1 < 0.
					if (data >= start && data <= end) {
						result = true;
					}
					break;
				case MASK:
					// Passes when no bit outside the mask is set. With mask 0x0F, 0x05 passes and
					// 0x15 fails.
					if ((value[0] & 0xFF | mask) == mask) {
						result = true;
					}
					break;
				case ONLY:
					// This is also a signed compare, so onlyValue above 127 never matches.
					if (data == onlyValue) {
						result = true;
					}
					break;
				}
			}
			break;
		}
		return result;
	}
	
}
