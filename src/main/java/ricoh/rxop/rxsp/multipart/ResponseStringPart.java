/*
 * Produces one named text part: disposition, type and encoding header lines, a blank line, then
 * the value and a newline. LF characters are removed from the value at construction and logged.
 */
package ricoh.rxop.rxsp.multipart;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class ResponseStringPart extends ResponsePart {

	private static final String TAG = "RXSPServlet";

	private String name;

	private String value;

	private String contentType = "text/plain";

	private String transferEncoding = "UTF-8";

	public ResponseStringPart(String name, String value) {
		this.name = name;
		// check value if it contains any \n entry
		if (value.indexOf("\n") != -1) {
			Log.i(TAG, "Found \\n in String \" " + value + " \", index ="
					+ value.indexOf("\n"));
			value = value.replace("\n", "");
		}
		this.value = value;
	}

	@Override
	public long lengthOfData() throws IOException {
		// Counts characters, which matches the bytes sendData writes only when the default charset
		// encodes each character as one byte.
		return getHeader().length() + value.length() + "\n".length();
	}

	@Override
	public void sendData(OutputStream out) throws IOException {
		String h = getHeader();
		String v = value + "\n";
		out.write(h.getBytes());
		out.write(v.getBytes());
	}

	protected String getHeader() {
		String result = "";
		result += CONTENT_DISPOSITION + name + "\n";
		result += CONTENT_TYPE + this.contentType + "\n";
		result += CONTENT_TRANSFER_ENCODING + this.transferEncoding + "\n";
		result += "\n";
		return result;
	}

}
