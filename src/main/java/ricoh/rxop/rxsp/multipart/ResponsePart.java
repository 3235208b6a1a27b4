/*
 * Base for the parts of a multipart answer: each subclass reports its data length and writes that
 * data to a stream, and it can build its header lines from the shared prefixes.
 */
package ricoh.rxop.rxsp.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a {@link MultipartResponse}: its headers and data as written after a delimiter.
 */
public abstract class ResponsePart {

	protected static final String CONTENT_DISPOSITION = "Content-Disposition: form-data; name=";

	protected static final String CONTENT_TYPE = "Content-Type: ";

	protected static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding: ";

	public abstract long lengthOfData() throws IOException;

	public abstract void sendData(OutputStream out) throws IOException;

}
