/*
 * Builds ACLs with AclIssuer and checks which of their permission lines SPAcl keeps for device
 * ABCD. It runs under Robolectric, which supplies the android.util.Base64 that SPRSAPublicKey
 * uses.
 */
package ricoh.rxop.rxsp.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ricoh.rxop.rxsp.SPException;
import rxspstub.AclIssuer;

@RunWith(RobolectricTestRunner.class)
public class SPAclTest {

	@Test
	public void keepsOnlyTheLinesForAnyDeviceAndThisDevice() throws Exception {
		// The device ID abcd matches ABCD although its case differs, and the empty line is
		// accepted. A CRLF inside one argument makes two lines: the EF01 line is dropped, while
		// the ABCD write line is kept.
		SPAcl acl = new SPAcl(AclIssuer.issue("read,*,X-12-34-5", "read,abcd,X-12-34-6",
				"", "read,EF01,X-12-34-7\r\nwrite,ABCD,X-12-34-8"), "ABCD");
		assertTrue(acl.allowRead(1234, 5));
		assertTrue(acl.allowRead(1234, 6));
		assertFalse(acl.allowRead(1234, 7));
		assertNotNull(acl.allowWrite(1234, 8, new byte[] { 1 }));
	}

	@Test
	public void oneInvalidLineRefusesTheWholeAcl() throws Exception {
		try {
			// X-12-34 lacks the sub-number, and that one bad line makes the whole ACL fail, even
			// though the line before it is valid.
			new SPAcl(AclIssuer.issue("read,*,X-12-34-5", "read,*,X-12-34"), "ABCD");
			fail("an invalid line was accepted");
		} catch (SPException expected) {
		}
	}

}
