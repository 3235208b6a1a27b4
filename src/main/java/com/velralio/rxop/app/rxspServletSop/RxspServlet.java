/*
 * Serves HTTP requests that read or write numbered SP entries. It turns each request into JSON and
 * hands it to TransmissionManager under an application-wide lock; TransmissionManager relays it by
 * broadcast and waits for the reply. A GET with no spnumber answers a connection test, and a GET
 * with hyphen-separated numbers builds a read request and echoes the raw result text. A POST must
 * arrive over https and is parsed from multipart parts numbered sp1..spN, spsub1..spsubN, data and
 * type, each entry checked against an SPAcl. The decoded SPReturnData is written back as multipart
 * parts in the same numbering, and every path that takes the lock releases it in a finally block.
 */
package com.velralio.rxop.app.rxspServletSop;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

import ricoh.rxop.rxsp.multipart.MultipartRequest;
import ricoh.rxop.rxsp.multipart.MultipartResponse;
import ricoh.rxop.rxsp.multipart.ResponseStringPart;
import ricoh.rxop.rxsp.provider.SPAcl;

/**
 * Servlet implementation that receives rxsp requests from rxop
 */
public class RxspServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "RXSPServlet";

	/**
	 * Android context read from the servlet context attribute in init; it stays null if that
	 * attribute is not a Context, and it is passed to every TransmissionManager call.
	 */
	private Context mContext;
	/**
	 * Process-wide singleton, so all requests share its lock and broadcast channel.
	 */
	private TransmissionManager mTransmissionManager;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Log.d(TAG, "init method started");
		Object obj = config.getServletContext().getAttribute(
				"org.mortbay.ijetty.context");
		if (obj instanceof Context) {
			mContext = (Context) obj;
		}
		mTransmissionManager = TransmissionManager.getInstance();
		Log.d(TAG, "init method ended");
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request,
	 *      HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Log.d(TAG, "doGet method started");
		String authorization = request.getHeader("Authorization");
		// Keeps everything after the first six characters of the header, or an empty string when
		// the header is absent; this remainder is what TransmissionManager forwards as the
		// authorization.
		String authString = authorization == null ? "" : authorization.substring(6);
		String strSp = request.getParameter("spnumber");
		// An empty spnumber is treated like a missing one, and this branch takes no lock.
		if (strSp == null || strSp.isEmpty()) {
			// means connection test
			PrintWriter writer = response.getWriter();
			final StringBuilder sb = new StringBuilder();
			sb.append("result : ").append("connect OK.");
			response.setContentType("application/json; charset=utf-8");
			// The declared length includes the separator that println appends, so it matches the
			// bytes written; "result : connect OK." is 20 bytes plus the separator.
			response.setContentLength((sb + System.lineSeparator()).getBytes("utf-8").length);
			writer.println(sb.toString());
			writer.flush();
			writer.close();
		} else {
			// need to get information from SP
			Log.d(TAG, "spNumber in get request = " + strSp);
			// If the lock is refused or its reply times out, the request ends with status 500 and
			// an empty body.
			if (mTransmissionManager.lockBeforeHttpRequest(mContext)) {
				try {
				SPData spData = new SPData();
				// For example, spnumber "12-34" yields two entries "12" and "34", each with an
				// empty value; a value without a hyphen yields one entry.
				if (strSp.indexOf("-") == -1) {
					// means for one sp
					SPData.SP sp = new SPData.SP(strSp, "");
					spData.setSps(new SPData.SP[] { sp });
				} else {
					String spArray[] = strSp.split("-");
					SPData.SP[] spNodeArray = new SPData.SP[spArray.length];
					for (int i = 0; i < spArray.length; i++) {
						SPData.SP sp = new SPData.SP(spArray[i], "");
						spNodeArray[i] = sp;
					}
					spData.setSps(spNodeArray);
				}
				spData.setFunction("read");
				String jsonString = "";
				// If encoding fails, the empty string is still relayed rather than the request
				// being rejected.
				try {
					jsonString = JSON.encode(spData);
					Log.d(TAG, "get json String : " + jsonString);
				} catch (Exception e) {
					Log.e(TAG, "get Json String error ", e);
				}
				// Blocks until the reply broadcast arrives or TransmissionManager stops waiting;
				// the result is either the returned sp text or the failure reason.
				String result = mTransmissionManager.sendGetRequest(mContext,
						jsonString, authString);
				Log.d(TAG, "reason string : " + result);
				// response to rxop
				PrintWriter writer = response.getWriter();
				final StringBuilder sb = new StringBuilder();
				// The relay result is appended as text, not re-encoded.
				sb.append("result : ").append(result);
				response.setContentType("application/json; charset=utf-8");
				response.setContentLength((sb + System.lineSeparator()).getBytes("utf-8").length);
				writer.println(sb.toString());
				writer.flush();
				writer.close();
				} finally {
				// Runs even if writing the response throws, so a lock once taken is always
				// released.
				mTransmissionManager.unlockAfterHttpRequest(mContext);
				}
			} else {
				response.setStatus(500);
			}
		}

		Log.d(TAG, "doGet method ended");
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request,
	 *      HttpServletResponse response)
	 */

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Log.d(TAG, "doPost method started");

		if (mTransmissionManager.lockBeforeHttpRequest(mContext)) {
			try {
			// Plain http requests are refused with 403 before any authorization or ACL parsing;
			// the finally below still releases the lock.
			if (!"https".equals(request.getScheme())) {
				// for security protocol
				Log.i(TAG, "protocol is not https, return Forbidden message.");
				try {
					// If building the multipart request throws, the exception is only logged and
					// no error status is sent.
					new MultipartRequest(request);
					response.sendError(HttpServletResponse.SC_FORBIDDEN,
							"Forbidden");
				} catch (IOException e) {
					e.printStackTrace();
					Log.i(TAG, "IOException:" + e.getMessage());
				}
				return;
			}

			String authorization = request.getHeader("Authorization");
			String authString = authorization == null ? "" : authorization.substring(6);

			ParseReqResult parseResult;
			try {
				// ACL, permission and data-type refusals inside the parser arrive here as
				// IOException and become a 403 carrying the message.
				parseResult = parsePostrequest(request);
			} catch (IOException e) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN,
						"Forbidden : " + e.getMessage());
				return;
			}

			// Empty when the acl, sp-count or sp-command part is missing, or when the command is
			// neither read nor write; the empty string is still relayed.
			String jsonReq = parseResult.getRequestJsonString();
			Log.d(TAG, "jsonReq String  : " + jsonReq);
			request.setCharacterEncoding("utf-8");
			// On relay failure or timeout this returns the request JSON itself, which then goes
			// through the decode below.
			String result = mTransmissionManager.sendPostRequest(mContext,
					jsonReq, authString);

			Log.d(TAG, "post result : " + result);
			// from string to Object
			SPReturnData resultData;
			try {
				// A reply that does not decode into SPReturnData gets status 417, with the raw
				// text in the message.
				resultData = JSON.decode(result, SPReturnData.class);
			} catch (Exception e2) {
				Log.d(TAG, "failed to parse result String : " + result);
				response.sendError(417, "Failed to parse result String： "
						+ result);
				return;

			}
			// Only the exact lowercase "read" selects read formatting here; every other command
			// gets values formatted as returned.
			if ("read".equals(parseResult.getFunction())) {
				createPostResponse(resultData, response, true);
			} else {
				createPostResponse(resultData, response, false);
			}
			} finally {
			mTransmissionManager.unlockAfterHttpRequest(mContext);
			}
		} else {
	            response.setStatus(500);
        }
		Log.d(TAG, "doPost method ended");
	}

	/**
	 * @see Servlet#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
		Log.d(TAG, "destroy method started");
	}

	/**
	 * Builds the relay JSON from the multipart request and records the command, enforcing the ACL
	 * per entry. For each i from 1 to sp-count, parts spi and spsubi are normalized and
	 * concatenated: one leading zero is removed from the sp number and the sub number is
	 * left-padded to three digits. For example, sp "01234" and spsub "5" become "1234005". Any
	 * refusal is thrown as IOException so the caller can answer 403.
	 */
	private ParseReqResult parsePostrequest(HttpServletRequest request)
			throws IOException {
		ParseReqResult parseResult = new ParseReqResult();
		String jsonString = "";
		SPData requestJson = new SPData();
		MultipartRequest multiPartReq = new MultipartRequest(request);
		MultipartRequest.Part aclPart = multiPartReq.getParameter("acl");
		MultipartRequest.Part spCountPart = multiPartReq.getParameter("sp-count");
		MultipartRequest.Part spCommand = multiPartReq
				.getParameter("sp-command");
		MultipartRequest.Part deviceIDPart = multiPartReq
				.getParameter("deviceID");

		// without these parts an empty request string is returned
        if (aclPart != null && spCountPart != null
                && spCommand != null) {
            // deviceID is optional and reaches SPAcl as null when its part is absent.
            String deviceID = deviceIDPart == null ? null : deviceIDPart.getValue();
            String acl = aclPart.getValue();
            SPAcl spAcl;
            // Any Throwable from SPAcl, errors included, is rewrapped, so an unusable acl surfaces
            // as an IOException.
            try {
            	spAcl = new SPAcl(acl, deviceID);
            }
            catch (Throwable e) {
            	throw new IOException("Invalid ACL: " + e.getMessage());
            }
            String spCount = spCountPart.getValue();
            String function = spCommand.getValue();
            requestJson.setFunction(function);
            parseResult.setFunction(function);
            // The command is matched case-insensitively here but stored unchanged for the caller.
            if ("read".equalsIgnoreCase(function)) {
                List<SPData.SP> spList = new ArrayList<SPData.SP>();
                int iSpCount = Integer.parseInt(spCount);
                for (int i = 1; i <= iSpCount; i++) {
                    String sId = "sp" + i;
                    String sSubId = "spsub" + i;
                    MultipartRequest.Part currentSp = multiPartReq
                            .getParameter(sId);
                    MultipartRequest.Part currentSpSub = multiPartReq
                            .getParameter(sSubId);
                    String spString = currentSp.getValue();
                    String spSubString = currentSpSub.getValue();
                    // The check uses numeric values, so the leading zero removed below does not
                    // change what is checked; one refused entry fails the whole request.
                    boolean acl_allow_read = spAcl.allowRead(
                            Long.parseLong(spString),
                            Integer.parseInt(spSubString));
                			Log.i(TAG, "requst has permission to get sp : "
                        + acl_allow_read);
                    if (!acl_allow_read) {
                    	throw new IOException("SP read not permitted.");
                    }
                    // Only a single leading zero is dropped; "001234" would become "01234".
                    if (spString.startsWith("0")) {
                        spString = spString.substring(1);
                    }
                    // Sub numbers of three or more characters are kept as given; shorter ones are
                    // padded, e.g. "7" becomes "007".
                    if (spSubString.length() < 3) {
                        int subint = Integer.parseInt(spSubString);
                        spSubString = String.format("%03d", subint);
                    }
                    // Read entries carry an empty value; only the combined number is sent.
                    SPData.SP rxspSP = new SPData.SP(spString + spSubString, "");
                    spList.add(rxspSP);
                }
                requestJson.setSps(spList.toArray(new SPData.SP[spList
                        .size()]));
                jsonString = JSON.encode(requestJson);
            }

            if ("write".equalsIgnoreCase(function)) {
                List<SPData.SP> spList = new ArrayList<SPData.SP>();
                int iSpCount = Integer.parseInt(spCount);
                for (int i = 1; i <= iSpCount; i++) {
                    String sId = "sp" + i;
                    String sSubId = "spsub" + i;
                    String dataId = "data" + i;
                    String typeId = "type" + i;
                    MultipartRequest.Part currentSp = multiPartReq
                            .getParameter(sId);
                    MultipartRequest.Part currentSpSub = multiPartReq
                            .getParameter(sSubId);
                    MultipartRequest.Part currentData = multiPartReq
                            .getParameter(dataId);
                    MultipartRequest.Part currentType = multiPartReq
                            .getParameter(typeId);
                    String spString = currentSp.getValue();
                    String spSubString = currentSpSub.getValue();
                    // data type is required
                    String dataType = currentType == null ? null : currentType.getValue();
                    if (dataType == null || dataType.isEmpty()) {
                                                throw new IOException("No data type in request. ");
                    }
                    if (spString.startsWith("0")) {
                        spString = spString.substring(1);
                    }
                    if (spSubString.length() < 3) {
                        int subint = Integer.parseInt(spSubString);
                        spSubString = String.format("%03d", subint);
                    }
                    String dataString = currentData.getValue();
                    // Values arrive base64 encoded; the decoded bytes are what the ACL checks and
                    // what createValue converts.
                    byte[] bytedata = Base64.decode(dataString,
                               Base64.DEFAULT);
                    // A null from allowWrite counts as refusal; any non-null result lets the entry
                    // through.
                    if ((spAcl.allowWrite(Long.parseLong(spString),
                            Integer.parseInt(spSubString), bytedata)) == null) {
                    	throw new IOException("SP write not permitted.");
                    }
                    // Type exactly "BASE64" keeps the original encoded text; any other type sends
                    // the decoded bytes as a decimal string.
                    if ("BASE64".equals(dataType)) {
                        Log.i(TAG, "data Type is Base64 : data is "
                                + dataString);
                    } else {
                        // convert the decoded binary value to
                        // a decimal string
                        dataString = createValue(bytedata);
                    }
                    SPData.SP rxspSP = new SPData.SP(spString + spSubString,
                            dataString);
                    spList.add(rxspSP);
                }
                requestJson.setSps(spList.toArray(new SPData.SP[spList
                        .size()]));
                jsonString = JSON.encode(requestJson);
                Log.i(TAG, "jsonString send to sop is : " + jsonString);
            }


		}
		// Set even when no branch built JSON, so the caller always gets the empty-string default
		// at least.
		parseResult.setRequestJsonString(jsonString);
		return parseResult;

	}

	// data is base64 decoded byte data
	private String createValue(byte[] data) {
		// Reads the bytes as one signed big-endian number, the ByteBuffer default order, picking
		// byte, short, int or long by length. For example, {0x01, 0x00} gives 256 and {0xFF} gives
		// -1. Any other length, including zero, yields an empty string.
		String result = "";
		if (data.length == 1) {
			// for byte type
			result = String.valueOf(data[0]);
		} else if (data.length == 4) {
			// for int type
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.put(data);
			// flip sets the position back to zero so the following get reads the bytes just put
			// rather than past them.
			buffer.flip();// need flip
			result = String.valueOf(buffer.getInt());
		} else if (data.length == 2) {
			// for short type
			ByteBuffer buffer = ByteBuffer.allocate(2);
			buffer.put(data);
			buffer.flip();// need flip
			result = String.valueOf(buffer.getShort());
		} else if (data.length == 8) {
			// for long type
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.put(data);
			buffer.flip();// need flip
			result = String.valueOf(buffer.getLong());
		}

		return result;
	}

	/**
	 * Reverses the request-side concatenation. A seven-character number is padded to eight with a
	 * leading zero, then the first five characters become the sp number and the rest, stripped of
	 * leading zeros, the sub number. For example, "1234005" gives "01234" and "5", and "12345000"
	 * gives "12345" and an empty sub number; shorter inputs return null.
	 */
	private static String[] splitSP(String SPstring) {
		String[] resultString = new String[2];
		int length = SPstring.length();
		if (length < 7) {
			resultString = null;
		} else if (length == 7) {
			SPstring = '0' + SPstring;
			resultString[0] = SPstring.substring(0, 5);
			resultString[1] = SPstring.substring(5).replaceFirst("^0*", "");
		} else {
			resultString[0] = SPstring.substring(0, 5);
			resultString[1] = SPstring.substring(5).replaceFirst("^0*", "");
		}
		return resultString;
	}

	/**
	 * for mulitpart
	 * 
	 * @param object
	 * @param resp
	 * @throws IOException
	 */
	private void createPostResponse(Object object, HttpServletResponse resp,
			boolean is_read) throws IOException {
		// Writes five parts per returned entry, numbered from 1 in reply order: spN, spsubN,
		// typeN, endianN, dataN. Fixed empty endian and model parts follow them. An object that is
		// not SPReturnData produces no output at all.
		if (object instanceof SPReturnData) {
			SPReturnData spReturnData = (SPReturnData) object;
			MultipartResponse rspParts = new MultipartResponse();
			SPReturnData.ReturnSP[] spInfoArray = spReturnData.getSpInfo();
			for (int i = 0; i < spInfoArray.length; i++) {
				String order = "";
				String sId = "sp" + (i + 1);
				String sSubId = "spsub" + (i + 1);
				String dataId = "data" + (i + 1);
				String typeId = "type" + (i + 1);
				String endianId = "endian" + (i + 1);
				SPReturnData.ReturnSP spInfo = spInfoArray[i];
				String[] spSplitResult = splitSP(spInfo.getNumber());
				ResponseStringPart sp = new ResponseStringPart(sId,
						spSplitResult[0]);
				rspParts.addPart(sp);
				ResponseStringPart spSub = new ResponseStringPart(sSubId,
						spSplitResult[1]);
				rspParts.addPart(spSub);
				ResponseStringPart type = new ResponseStringPart(typeId,
						spInfo.datatype);
				rspParts.addPart(type);

				Log.i(TAG, "splitSP = " + spSplitResult[0] + ";"
						+ spSplitResult[1] + "dataType" + spInfo.datatype);

				String answer = "";
				// For reads, base64 or empty types pass through tagged little; other types are
				// converted by SOPResult to bytes, base64 encoded, and tagged with SOPResult's
				// byte order.
				if (is_read) {
					// need to deal with result for read function
					if ("base64".equalsIgnoreCase(spInfo.getDatatype())
							|| "".equalsIgnoreCase(spInfo.getDatatype())) {
						Log.i(TAG, "#####################base64 data ");
						// do nothing here
						answer = spInfo.getValue();
						order = "little"; // for rxop connector
					} else {
						Log.i(TAG, "#####################SOP value = "
								+ spInfo.getValue());
						// get value
						SOPResult sopResult = new SOPResult(spInfo.getValue(),
								spInfo.datatype);
						// get byte data
						byte[] spValue = sopResult.getByteResult();
						// get endian infomation
						ByteOrder byteorder = sopResult.getOrder();
						// add to answer string , encode in base64 format
						answer = Base64.encodeToString(spValue, Base64.DEFAULT);
						if (byteorder.equals(ByteOrder.BIG_ENDIAN)) {
							order = "big";
						} else {
							order = "little";
						}
					}
				} else {
					// Write replies send the returned value unchanged and leave endianN empty,
					// since order is only set for reads.
					answer = spInfo.getValue();
				}
				// Base64.DEFAULT ends its output with a newline, which trim removes before the
				// value is sent.
				answer = answer.trim();
				ResponseStringPart endian = new ResponseStringPart(
						endianId, order);
				rspParts.addPart(endian);
				Log.i(TAG, "Result sent back to rxop = " + answer
						+ "order : = " + order);
				ResponseStringPart data = new ResponseStringPart(dataId,
						answer);
				rspParts.addPart(data);
			}
                        // These unnumbered parts are added once after all entries, always with
                        // empty values.
                        ResponseStringPart endian =
                            new ResponseStringPart("endian", "");
                        rspParts.addPart(endian);
                        ResponseStringPart model =
                            new ResponseStringPart("model", "");
                        rspParts.addPart(model);
			rspParts.write(resp);
		}
	}

	/**
	 * Carries the parsed command and request JSON from parsePostrequest to doPost; both default to
	 * empty strings.
	 */
	private class ParseReqResult {

		private String function = "";

		private String requestJsonString = "";

		public String getFunction() {
			return function;
		}

		public String getRequestJsonString() {
			return requestJsonString;
		}

		public void setFunction(String function) {
			this.function = function;
		}

		public void setRequestJsonString(String requestJsonString) {
			this.requestJsonString = requestJsonString;
		}

	}
	// for mulitpart end
}
