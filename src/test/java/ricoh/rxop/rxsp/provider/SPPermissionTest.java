/*
 * Checks how a single permission line decides reads and writes of SP 1234-5, mostly through the
 * optional fourth field that limits the value being written.
 */
package ricoh.rxop.rxsp.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ricoh.rxop.rxsp.SPException;

public class SPPermissionTest {

	/**
	 * Keeps only the low eight bits of each int, so a test can write 0xC8 and get the signed byte
	 * -56.
	 */
	private static boolean write(String line, int... bytes) throws SPException {
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			value[i] = (byte) bytes[i];
		}
		return new SPPermission(line).allowWrite(1234, 5, value);
	}

	@Test
	public void constraintsAllowOneSignedByte() throws SPException {
		assertTrue(write("write,*,X-12-34-5,0:10", 10));
		assertFalse(write("write,*,X-12-34-5,0:10", 11));
		// 0xC8 is -56 as a signed byte
		assertFalse(write("write,*,X-12-34-5,0:200", 0xC8));
		assertTrue(write("write,*,X-12-34-5,0x0F", 0x05));
		assertFalse(write("write,*,X-12-34-5,0x0F", 0x15));
		assertTrue(write("write,*,X-12-34-5,-1", 0xFF));
		assertFalse(write("write,*,X-12-34-5,3", 4));
		// A constrained line refuses a two-byte value even when each byte is within range, while a
		// line with no constraint accepts four bytes.
		assertFalse(write("write,*,X-12-34-5,0:10", 0, 1));
		assertTrue(write("write,*,X-12-34-5", 1, 2, 3, 4));
		// A line for 1234-5 grants nothing for sub-number 6.
		assertFalse(new SPPermission("write,*,X-12-34-5").allowWrite(1234, 6, new byte[] { 1 }));
	}

	@Test
	public void readLinesGrantNoWriteAndWriteLinesNoRead() throws SPException {
		assertTrue(new SPPermission("read,*,X-12-34-5").allowRead(1234, 5));
		assertFalse(write("read,*,X-12-34-5", 1));
		assertFalse(new SPPermission("write,*,X-12-34-5").allowRead(1234, 5));
	}

}
