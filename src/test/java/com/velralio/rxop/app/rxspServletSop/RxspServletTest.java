/*
 * Starts the web app in Jetty under Robolectric, with a SopAppStandIn registered as the SOP app,
 * and drives the servlet over real HTTP and HTTPS through java.net.http. startServer and
 * stopServer give each test a fresh server and a fresh SP table read from the seed file, so the
 * values that one test writes never reach another. GETs answer "result : ..." text lines, and
 * POSTs answer multipart bodies that parts() reads back with the web app's own MultipartRequest.
 * send waits for the SOP app's lock to be released between requests, because the servlet unlocks
 * only after it has answered.
 */
package com.velralio.rxop.app.rxspServletSop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import ricoh.rxop.rxsp.multipart.MultipartRequest;
import rxspstub.AclIssuer;
import rxspstub.IJettyStandIn;
import rxspstub.SopAppStandIn;

/** The servlet's GET and POST requests, sent over HTTP to the web app that the i-jetty stand-in serves. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class RxspServletTest {

	/**
	 * Every delimiter line starts with CRLF and "--", which no Base64 or numeric field value
	 * contains, so a field value can't be taken for a part boundary.
	 */
	private static final String BOUNDARY = "rxspTestBoundary";

	private SopAppStandIn sop;
	private Server server;
	private HttpClient client;
	/**
	 * send adds this header to every request unless a test sets it to null; the value is sent
	 * exactly as given.
	 */
	private String authorization = "Basic YWRtaW46";

	@Before
	public void startServer() throws Exception {
		sop = new SopAppStandIn();
		// Ports 0 and 0 let the system pick free ports, and url() reads back the real ones;
		// connector 0 is the https one and connector 1 the plain http one, in the order that start
		// adds them.
		server = IJettyStandIn.start(RuntimeEnvironment.getApplication(), sop, 0, 0);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The PKCS12 file that holds the server's self-signed certificate is loaded as the
		// client's trust store, so the TLS handshake validates against that certificate and
		// nothing else.
		keyStore.load(getClass().getResourceAsStream("/rxsp-keystore.p12"),
				IJettyStandIn.KEYSTORE_PASSWORD.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// There are no key managers, so the client presents no certificate of its own.
		ssl.init(null, trust.getTrustManagers(), null);
		client = HttpClient.newBuilder().sslContext(ssl).build();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private String url(int connector) {
		int port = ((ServerConnector) server.getConnectors()[connector]).getLocalPort();
		return (connector == 0 ? "https" : "http") + "://127.0.0.1:" + port + "/rxspServletSop/";
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// The servlet unlocks the SOP app after it has answered: let that land first.
		for (int i = 0; i < 50 && sop.isLocked(); i++) {
			// The wait gives up after 50 tries of 20 ms, about one second, and then sends anyway,
			// so a lock that is never freed shows up as a 500 answer rather than a hang.
			Thread.sleep(20);
		}
		// A null authorization sends no header at all, which
		// postWithoutAuthorizationIsHandedToTheSopApp relies on.
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> get(String query) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url(0) + query)));
	}

	/** A multipart/form-data POST of name, value pairs, as curl -F sends it. */
	private HttpResponse<String> post(int connector, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// Fields alternate between name and value, so an odd count throws
		// ArrayIndexOutOfBoundsException. For example, ("sp1", "01234") becomes
		// --rxspTestBoundary, CRLF, Content-Disposition: form-data; name="sp1", CRLF, CRLF, 01234,
		// CRLF.
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"")
					.append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The final delimiter carries the trailing "--" that ends the multipart body.
		body.append("--" + BOUNDARY + "--\r\n");
		return send(HttpRequest.newBuilder(URI.create(url(connector)))
				.header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	/** The answer's multipart body, read with the web app's own parser. */
	private static MultipartRequest parts(HttpResponse<String> response) throws Exception {
		// Asserting 200 first, with the body as the message, shows the servlet's refusal text when
		// a POST fails, instead of a parse error further on.
		assertEquals(response.body(), 200, response.statusCode());
		// The boundary is taken from the answer's Content-Type header and given a "--" prefix,
		// because MultipartRequest takes the delimiter itself, as in MultipartRequestTest.
		String boundary = MultipartRequest.getBoundary(response.headers().firstValue("Content-Type").get());
		return new MultipartRequest(new ByteArrayInputStream(response.body().getBytes(StandardCharsets.UTF_8)),
				"--" + boundary);
	}

	private static String value(MultipartRequest parts, String name) {
		return parts.getParameter(name).getValue();
	}

	@Test
	public void connectionTest() throws Exception {
		// A GET with no query is the connection check; the lock test below shows that it is
		// answered even while the SOP app is locked.
		HttpResponse<String> response = get("");
		assertEquals(200, response.statusCode());
		assertEquals("result : connect OK.", response.body().trim());
	}

	@Test
	public void getReadsOneSpAndARange() throws Exception {
		// 1234005 is an int SP that holds 100 in the seed table, and a range "a-b" returns several
		// SPs in one answer. Only the start of that answer and the entry for 1234009 are checked,
		// so SPs in between may also appear.
		assertEquals("result : {\"spInfo\":[{\"number\":\"1234005\",\"value\":\"100\",\"datatype\":\"int\"}]}",
				get("?spnumber=1234005").body().trim());
		String both = get("?spnumber=1234005-1234009").body();
		assertTrue(both, both.startsWith("result : {\"spInfo\":[{\"number\":\"1234005\",\"value\":\"100\""));
		assertTrue(both, both.contains("{\"number\":\"1234009\",\"value\":\"SGVsbG8gU1A=\",\"datatype\":\"base64\"}"));
		// An unknown SP is not rejected by the servlet itself: the SOP app's refusal reason comes
		// back as the result text.
		assertEquals("result : SOP request refused: unknown SP 1234999", get("?spnumber=1234999").body().trim());
	}

	@Test
	public void getWhileTheSopAppIsLockedAnswers500AndLeavesTheLockHeld() throws Exception {
		sop.lock();
		// The GETs go through client.send rather than send(), which would spend its full second
		// waiting on the lock taken just above.
		HttpRequest.Builder read = HttpRequest.newBuilder(URI.create(url(0) + "?spnumber=1234005"))
				.header("Authorization", authorization);
		assertEquals(500, client.send(read.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		// neither that GET nor a connection test frees the lock that another request holds
		assertEquals("result : connect OK.", client.send(HttpRequest.newBuilder(URI.create(url(0)))
				.header("Authorization", authorization).build(), HttpResponse.BodyHandlers.ofString()).body().trim());
		// The second GET still gets 500, so the refused GET did not release a lock that it never
		// held.
		assertEquals(500, client.send(read.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	public void postReadsANumericAndABase64Sp() throws Exception {
		// The ACL grants read of 1234-5 to any device (*) and of 1234-9 only to ABCD, which is the
		// deviceID sent. Each SP is sent as an sp and an spsub field, so sp1 01234 with spsub1 5
		// asks for the int SP that the GET tests read as 1234005.
		MultipartRequest parts = parts(post(0, "acl", AclIssuer.issue("read,*,X-12-34-5", "read,ABCD,X-12-34-9"),
				"deviceID", "ABCD", "sp-count", "2", "sp-command", "read",
				"sp1", "01234", "spsub1", "5", "sp2", "01234", "spsub2", "9"));
		assertEquals("01234", value(parts, "sp1"));
		assertEquals("5", value(parts, "spsub1"));
		// The int SP is answered as type int, big-endian, with its bytes in Base64, while the
		// base64 SP is reported little-endian and keeps its stored text as its data.
		assertEquals("int", value(parts, "type1"));
		assertEquals("big", value(parts, "endian1"));
		assertEquals("AAAAZA==", value(parts, "data1"));
		assertEquals("9", value(parts, "spsub2"));
		assertEquals("base64", value(parts, "type2"));
		assertEquals("little", value(parts, "endian2"));
		assertEquals("SGVsbG8gU1A=", value(parts, "data2"));
		// The answer also carries a model part, which is empty in this setup.
		assertEquals("", value(parts, "model"));
	}

	@Test
	public void postWithoutAuthorizationIsHandedToTheSopApp() throws Exception {
		authorization = null;
		// Without an Authorization header the POST still succeeds: in this test, access rests on
		// the ACL alone.
		assertEquals("AAAAZA==", value(parts(post(0, "acl", AclIssuer.issue("read,*,X-12-34-5"), "deviceID", "ABCD",
				"sp-count", "1", "sp-command", "read", "sp1", "01234", "spsub1", "5")), "data1"));
	}

	@Test
	public void refusedPostsAreForbiddenAndReleaseTheLock() throws Exception {
		String acl = AclIssuer.issue("read,*,X-12-34-5");
		String[] readSp6 = { "acl", acl, "deviceID", "ABCD", "sp-count", "1", "sp-command", "read",
				"sp1", "01234", "spsub1", "6" };
		// plain http
		assertEquals(403, post(1, "acl", acl, "deviceID", "ABCD", "sp-count", "1", "sp-command", "read",
				"sp1", "01234", "spsub1", "5").statusCode());
		// an SP that the ACL does not name
		HttpResponse<String> response = post(0, readSp6);
		assertEquals(403, response.statusCode());
		assertTrue(response.body(), response.body().contains("Forbidden : SP read not permitted."));
		// an ACL that can't be read
		readSp6[1] = acl.substring(0, 180);
		assertTrue(post(0, readSp6).body().contains("Forbidden : Invalid ACL"));
		// no deviceID: no ACL line is kept
		assertTrue(post(0, "acl", acl, "sp-count", "1", "sp-command", "read", "sp1", "01234", "spsub1", "5")
				.body().contains("Forbidden : SP read not permitted."));
		// the SOP app refuses an unknown SP
		assertEquals(500, post(0, "acl", AclIssuer.issue("read,*,X-12-34-999"), "deviceID", "ABCD",
				"sp-count", "1", "sp-command", "read", "sp1", "01234", "spsub1", "999").statusCode());
		// the next request still gets the lock
		assertEquals("AAAAZA==", value(parts(post(0, "acl", acl, "deviceID", "ABCD", "sp-count", "1",
				"sp-command", "read", "sp1", "01234", "spsub1", "5")), "data1"));
	}

	@Test
	public void postWritesANumericAndABase64SpThatAreThenRead() throws Exception {
		// A write sends a type and Base64 data for each SP, and the type is matched ignoring case,
		// as BASE64 shows. The answer echoes each value as the SOP app stored it: the int comes
		// back as the decimal text "200", the base64 SP as the same text that was sent.
		MultipartRequest parts = parts(post(0, "acl", AclIssuer.issue("write,*,X-12-34-5", "write,*,X-12-34-9"),
				"deviceID", "ABCD", "sp-count", "2", "sp-command", "write",
				"sp1", "01234", "spsub1", "5", "type1", "int", "data1", "AAAAyA==",
				"sp2", "01234", "spsub2", "9", "type2", "BASE64", "data2", "QUJD"));
		assertEquals("200", value(parts, "data1"));
		assertEquals("QUJD", value(parts, "data2"));
		// Reading the range back shows that both writes reached the SOP app's table and not just
		// the answer.
		String read = get("?spnumber=1234005-1234009").body();
		assertTrue(read, read.contains("\"value\":\"200\""));
		assertTrue(read, read.contains("\"value\":\"QUJD\""));
	}

	@Test
	public void writesWithoutATypeOrOutsideTheConstraintAreForbidden() throws Exception {
		// The fourth field, 0:10, limits what may be written to 1234-7.
		String acl = AclIssuer.issue("write,*,X-12-34-7,0:10");
		// This first post has no type1, and it is refused before any value is checked.
		HttpResponse<String> response = post(0, "acl", acl, "deviceID", "ABCD", "sp-count", "1",
				"sp-command", "write", "sp1", "01234", "spsub1", "7", "data1", "BQ==");
		assertEquals(403, response.statusCode());
		assertTrue(response.body(), response.body().contains("No data type in request."));
		// This second post names a type, but its value falls outside 0:10, so the ACL refuses it.
		response = post(0, "acl", acl, "deviceID", "ABCD", "sp-count", "1", "sp-command", "write",
				"sp1", "01234", "spsub1", "7", "type1", "byte", "data1", "FA==");
		assertEquals(403, response.statusCode());
		assertTrue(response.body(), response.body().contains("SP write not permitted."));
		// 1234-7 still holds its seeded value, so neither refused write reached the SOP app.
		assertTrue(get("?spnumber=1234007").body().contains("\"value\":\"7\""));
	}

}
