/*
 * Parses a multipart request body into named parts, pulling bytes through read(), which serves a
 * one-byte push-back slot first, and readLine(), which ends a line at CR, LF or CRLF. The
 * constructors store the stream and delimiter and at once call process(), which requires the first
 * line to equal the delimiter and then calls processPart() until a closing delimiter ending in
 * "--" sets done. Each part's header lines become tables of a main value plus attributes. Form
 * fields keep a one-line string value, while parts with a filename are streamed into a temporary
 * file. For GET requests nothing is parsed, and getParameter reads the servlet's own parameters
 * instead.
 */
package ricoh.rxop.rxsp.multipart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class MultipartRequest {
	
	public interface Match {
		public boolean match(String name, Part part);
	}	
	
	public class Part {
		
		protected String name = null;
		protected String value = null;
		protected String filename = null;
		protected File file = null;
		
		protected Part(String new_name, String new_value, String new_filename, File new_file) {
			name = new_name;
			value = new_value;
			filename = new_filename;
			file = new_file;
		}
		
		public String getName() {
			return name;
		}
		
		public String getValue() {
			return value;
		}
		
		public String getFileName() {
			return filename;
		}
		
		public File getFile() {
			return file;
		}
		
		/**
		 * The contents are copied in 8 KB chunks before the old file is deleted, so if the copy
		 * throws, the old file stays and file is unchanged.
		 */
		public void move(File new_file) throws IOException {
			FileInputStream in = new FileInputStream(file);
			FileOutputStream out = null;
			try {
			out = new FileOutputStream(new_file);
			byte[] b = new byte[8*1024];
			int r = in.read(b);
			while( r >= 0 ) {
				if( r > 0 ) {
					out.write(b, 0, r);
				}
				r = in.read(b);
			}
			} finally {
				in.close();
				if( out != null ) {
					out.close();
				}
			}
			file.delete();
			file = new_file;
		}
		
	}
	
	protected InputStream in = null;
	/**
	 * Holds one byte for the next read(). The value -2 marks it empty because -1, the
	 * end-of-stream result, must itself be storable here.
	 */
	protected int push_back = -2;
	
	protected String boundary = null;
	protected boolean done = false;
	
	/**
	 * Maps each part name to its Part, so a later part with the same name replaces the earlier
	 * one.
	 */
	protected Hashtable parts = new Hashtable();
	
	protected HttpServletRequest request = null;
	
	protected OutputStream debug = null;
	
	public MultipartRequest(InputStream in, String boundary) throws IOException {
		this(in, boundary, null);
	}
	
	public MultipartRequest(InputStream in, String boundary, OutputStream debug) throws IOException {
		this.in = in;
		this.boundary = boundary;
		this.debug = debug;
		process();
	}
	
	public MultipartRequest(HttpServletRequest request) throws IOException {
		this(request, null);
	}
	
	public MultipartRequest(HttpServletRequest request, OutputStream debug) throws IOException {
		this.debug = debug;
		if( request.getMethod().equalsIgnoreCase("GET") ) {
			this.request = request;
		} else {
			this.in = new BufferedInputStream(request.getInputStream(), 8*1024);
			// Delimiter lines in the body start with two dashes, e.g. boundary=abc gives "--abc".
			// getBoundary returns everything after "boundary=", including any later parameters.
			this.boundary = "--" + getBoundary(request.getContentType());
			process();
		}
	}
	
	/**
	 * After parsing, this returns the stored Part or null. For GET, a new value-only Part is built
	 * on each call.
	 */
	public Part getParameter(String name) {
		if( request == null ) {
			return (Part)parts.get(name);
		}
		return new Part(name, request.getParameter(name), null, null);
	}
	
	/**
	 * Parts come back in Hashtable key order, not body order. For GET, parts is empty, so the
	 * array is empty.
	 */
	public Part[] getParameters(Match m) {
		ArrayList arr = new ArrayList();
		Enumeration e = parts.keys();
		while( e.hasMoreElements() ) {
			String k = (String)e.nextElement();
			Part p = (Part)parts.get(k);
			if( m.match(k, p) ) {
				arr.add(p);
			}
		}
		Part[] p = new Part[arr.size()];
		for( int i = 0; i < arr.size(); i++ ) {
			p[i] = (Part)arr.get(i);
		}
		return p;
	}
	
	protected void process() throws IOException {
		String line = readLine();
		// The body must begin with the exact delimiter line. Any preamble text fails here.
		if( !line.equals(boundary) ) {
			throw new IOException("<br />" + line + "<br />" + boundary + "<br />");
		}
		Part p = processPart();
		parts.put(p.getName(), p);
		while( !done ) {
			p = processPart();
			parts.put(p.getName(), p);
		}
	}
	
	protected Part processPart() throws IOException {
		Part part = null;
		Hashtable cd = null;
		Hashtable headers = new Hashtable();
		String line = readLine();
		// Headers run until the first empty line. For example, `form-data; name="a"` becomes a
		// table with value=form-data and name=a.
		while( !line.equals("") ) {
			int i = line.indexOf(":");
			if( i != -1 ) {
				String key = line.substring(0, i).trim();
				String value = line.substring(i+1).trim();
				String[] values = split(value, ";");
				Hashtable t = new Hashtable();
				if( values.length >= 2 ) {
					value = values[0];
					for( int j = 1; j < values.length; j++ ) {
						i = values[j].indexOf("=");
						if( i > 0 ) {
							String k = values[j].substring(0, i).trim();
							String v = values[j].substring(i+1).trim();
							int begin = v.indexOf('"');
							int end = v.lastIndexOf('"');
							// Keeps only the text between the first and last double quote.
							if( begin != -1 && end != -1 ) {
								v = v.substring(begin+1, end);
							}
							t.put(k, v);
						}
					}
				}
				t.put("value", value);
				headers.put(key, t);
			}
			line = readLine();
		}
		// A part without Content-Disposition yields null.
		if( (cd = (Hashtable)headers.get("Content-Disposition")) != null ) {
			String name = (String)cd.get("name");
			String filename = null;
			File file = null;
			String value = null;
			if( cd.containsKey("filename") ) {
				file = File.createTempFile("tmp", null);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8*1024);
				try {
				// Bytes are written as read until a line break (CRLF or lone LF) is followed by
				// the full delimiter. That break is not written. On a partial match, the break and
				// the matched bytes are written, and the mismatching byte is kept in c to be
				// re-examined, since it may start another break.
				int r, i, c = read();
				while( c != -1 ) {
					byte[] bb = null;
					byte[] b = null;
					r = 0;
					i = 0;
					// next: write the current byte and advance; check: a line break was seen, look for the boundary
					boolean next = true;
					boolean check = false;
					if( c == 13 ) {	
						b = new byte[2];
						b[0] = (byte)c;
						i = 1;
						c = read();
						if( c == 10 ) {
							b[1] = (byte)c;
							i = 2;
							check = true;
						} else {
							next = false;
						}
					} else if( c == 10 ) {
						b = new byte[1];
						b[0] = (byte)c;
						i = 1;
						check = true;
					}
					if( check ) {
						bb = new byte[boundary.length()];
						for( ; r < boundary.length(); r++ ) {
							c = read();
							if( c != boundary.charAt(r) ) {
								break;
							}
							bb[r] = (byte)c;
						}
						if( r == boundary.length() ) {
							// Rebuilds the whole delimiter line, e.g. "--abc--" for the closing
							// one.
							line = boundary + readLine();
							break;
						}
						next = false;
					}
					if( b != null ) {
						for( int j = 0; j < i; j++ ) {
							out.write(b[j]);
						}
					}
					if( bb != null ) {
						for( int j = 0; j < r; j++ ) {
							out.write(bb[j]);
						}
					}
					if( next ) {
						out.write(c);
						c = read();
					}
				}
				} catch( IOException e ) {
					out.close();
					file.delete();
					throw e;
				}
				out.close();
				filename = (String)cd.get("filename");
			} else {
				// A plain field's value is exactly one line, and the line after it must be a
				// delimiter.
				value = readLine();
				line = readLine();
			}
			if( line.startsWith(boundary) ) {
				// Only the closing form ending in "--" stops the loop in process().
				done = line.endsWith("--");
				part = new Part(name, value, filename, file);
			} else {
				throw new IOException("no boundary2");
			}
		}
		return part;
	}
	
	protected int read() throws IOException {
		int c = push_back;
		push_back = -2;
		if( c == -2 ) {
			// Each byte taken from the stream is also copied to debug when one is given.
			c = in.read();
			if( debug != null ) {
				debug.write(c);
			}
		}
		return c;
	}
	
	protected String readLine() throws IOException {
		StringBuffer sb = new StringBuffer(1024);
		int c = read();
		while( c != -1 && c != 13 && c != 10 ) {
			sb.append((char)c);
			c = read();
		}
		// A CR not followed by LF ends the line, and the byte after it is pushed back, e.g. "a\rb"
		// reads as "a" then "b".
		if( c == 13 ) {
			c = read();
			if( c != 10 ) {
				push_back = c;
			}
		}
		return sb.toString();
	}
	
	// utility
	
	public static String[] split(String s, String r) {
		// Splits on the literal string r, not a pattern, and keeps empty pieces: split("a;;b",
		// ";") gives ["a", "", "b"].
		ArrayList arr = new ArrayList();
		int i = s.indexOf(r);
		while( i != -1 ) {
			arr.add(s.substring(0, i));
			s = s.substring(i+r.length());
			i = s.indexOf(r);
		}
		arr.add(s);
		String[] v = new String[arr.size()];
		for( int j = 0; j < arr.size(); j++ ) {
			v[j] = (String)arr.get(j);
		}
		return v;
	}
	
	public static String getBoundary(String s) {
		// The search ignores case. The result is empty when no boundary parameter is present.
		int i = s.toLowerCase().indexOf("boundary=");
		if( i != -1 ) {
			return s.substring(i+"boundary=".length());
		}
		return "";
	}
	
}
