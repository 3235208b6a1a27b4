/*
 * Collects ResponsePart objects and writes them as one multipart body under a random boundary.
 * write(HttpServletResponse) first renders the whole body into memory through getLength() to set
 * Content-Length, then renders it again to the real stream. Each part's sendData must therefore
 * produce the same bytes both times. Each part is preceded by "--boundary" and a newline, and the
 * body ends with "--boundary--".
 */
package ricoh.rxop.rxsp.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.servlet.http.HttpServletResponse;

public class MultipartResponse {

	/**
	 * Shared by all instances and seeded from the current time.
	 */
	static Random r = new Random(new Date().getTime());

	ArrayList parts = new ArrayList();
	String boundary = "";
	String contentType = "";

	public MultipartResponse() {
		boundary = createBoundary();
		contentType = "multipart/form-data; boundary=" + boundary;
	}

	public void write(HttpServletResponse response) throws IOException {
		response.setContentType(contentType);
		response.setContentLength((int) getLength());
		OutputStream out = response.getOutputStream();
		ResponsePart[] p = new ResponsePart[parts.size()];
		parts.toArray(p);
		write(out, boundary, p);
		out.write(("--" + boundary + "--\n").getBytes());
		out.flush();
		out.close();
	}

	private long getLength() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ResponsePart[] p = new ResponsePart[parts.size()];
		parts.toArray(p);
		try {
			// Any IOException while rendering to memory is ignored, and the length written so far
			// is returned.
			write(bo, boundary, p);
			bo.write(("--" + boundary + "--\n").getBytes());
		} catch (IOException e) {
		}
		return bo.toByteArray().length;
	}

	public void addPart(ResponsePart p) {
		parts.add(p);
	}

	protected static String createBoundary() {
		return "-----" + r.nextInt(999999999) + "-----"
				+ r.nextInt(999999999);
	}

	protected void write(OutputStream out, String boundary, ResponsePart[] p)
			throws IOException {
		for (int i = 0; i < p.length; i++) {
			out.write(("--" + boundary + "\n").getBytes());
			p[i].sendData(out);
		}
	}

}
