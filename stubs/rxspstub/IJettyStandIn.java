package rxspstub;

import android.app.Application;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Stand-in for i-jetty (Jetty on the panel's Android), and the start of this project: under
 * Robolectric, the Android host here, it serves the web app of src/main/webapp at
 * /rxspServletSop on 127.0.0.1 over https (self-signed keystore rxsp-keystore.p12 of the test
 * resources) and plain http, hands the servlet the Application as i-jetty does, and registers
 * the SOP app stand-in on that Application. It serves until the command is stopped:
 * mvn -q test -Dtest=IJettyStandIn -Dsurefire.failIfNoSpecifiedTests=false
 *     -Drxsp.port=8443 -Drxsp.httpPort=8080
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class IJettyStandIn {

	public static final String KEYSTORE_PASSWORD = "rxspstub";

	/** Starts the server; port 0 takes a free port. */
	public static Server start(Application application, SopAppStandIn sop, int port, int httpPort)
			throws Exception {
		sop.register(application);
		Server server = new Server();
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStoreType("PKCS12");
		ssl.setKeyStorePath(IJettyStandIn.class.getResource("/rxsp-keystore.p12").toExternalForm());
		ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
		HttpConfiguration https = new HttpConfiguration();
		https.addCustomizer(new SecureRequestCustomizer());
		ServerConnector secure = new ServerConnector(server,
				new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
		secure.setHost("127.0.0.1");
		secure.setPort(port);
		ServerConnector plain = new ServerConnector(server);
		plain.setHost("127.0.0.1");
		plain.setPort(httpPort);
		server.addConnector(secure);
		server.addConnector(plain);

		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/rxspServletSop");
		webapp.setResourceBase("src/main/webapp");
		webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute("org.mortbay.ijetty.context", application);
		server.setHandler(webapp);
		server.start();
		return server;
	}

	@Test
	public void serve() throws Exception {
		Server server = start(RuntimeEnvironment.getApplication(), new SopAppStandIn(),
				Integer.getInteger("rxsp.port", 8443), Integer.getInteger("rxsp.httpPort", 8080));
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		int httpPort = ((ServerConnector) server.getConnectors()[1]).getLocalPort();
		System.out.println("rxspServletSop serves on https://127.0.0.1:" + port
				+ "/rxspServletSop/ and http://127.0.0.1:" + httpPort + "/rxspServletSop/");
		server.join();
	}

}
