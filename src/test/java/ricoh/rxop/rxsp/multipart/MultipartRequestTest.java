/*
 * Checks MultipartRequest against a body shaped like curl's -F output: a text field, then a file
 * part whose content holds a line that starts like a delimiter, as well as a lone CR and LF.
 */
package ricoh.rxop.rxsp.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class MultipartRequestTest {

	@Test
	public void readsTextAndFilePartsAsCurlSendsThem() throws Exception {
		// None of these lines may end the file part: it ends only at CRLF followed by --xyz, and
		// that CRLF belongs to the delimiter, not to the content.
		String content = "line 1\r\n--not the boundary\r\n\rline 3\n";
		String body = "--xyz\r\nContent-Disposition: form-data; name=\"deviceID\"\r\n\r\nABCD\r\n"
				+ "--xyz\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--xyz--\r\n";
		// ISO-8859-1 turns each char into exactly one byte, so the expected file bytes are the
		// content's chars one for one.
		MultipartRequest request = new MultipartRequest(
				new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)), "--xyz");
		assertEquals("ABCD", request.getParameter("deviceID").getValue());
		// A plain field has no file, while the part that has a filename is stored in a temporary
		// file.
		assertNull(request.getParameter("deviceID").getFile());

		MultipartRequest.Part[] files = request.getParameters(new MultipartRequest.Match() {
			public boolean match(String name, MultipartRequest.Part part) {
				return part.getFile() != null;
			}
		});
		assertEquals(1, files.length);
		assertEquals("a.bin", files[0].getFileName());
		File old = files[0].getFile();
		File moved = File.createTempFile("moved", null);
		files[0].move(moved);
		// After move the old path is gone, and the moved file must hold exactly the content's
		// bytes, without the CRLF that comes before the closing delimiter.
		assertFalse(old.exists());
		assertArrayEquals(content.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(moved.toPath()));
		moved.delete();
	}

}
