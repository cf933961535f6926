/*
 * Runs FirebaseFunctionTester against a local HTTPS server from StandInServer.start and checks the
 * outcome it reports for three addresses. setUp starts the server on a free port, loads the
 * truststore the server writes into its data folder and installs a TLS socket factory trusting it
 * as the JVM-wide HttpsURLConnection default. tearDown restores the previous factory and stops the
 * server.
 */
package org.renvaren.app.builder.dictionary;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * The Contributions tester reports the (stand-in) contributions server over HTTPS as working,
 * and a mistyped address as not found. The JVM trusts the stand-in's certificate through the
 * truststore the server writes (what -Djavax.net.ssl.trustStore=... does for a run).
 */
public class FirebaseFunctionTesterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer mServer;
	private SSLSocketFactory mDefaultFactory;

	@Before
	public void setUp() throws Exception {
		File data = tmp.newFolder("standin");
		// Port 0 makes the server take any free port; the test reads the real one back from
		// getAddress.
		mServer = StandInServer.start(0, data, true);
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(data, "standin-truststore.p12"))) {
			trustStore.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		// The old default is saved before it is replaced, because the factory is static state
		// shared with every other test in the JVM.
		mDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	@After
	public void tearDown() {
		HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultFactory);
		mServer.stop(0);
	}

	@Test
	public void standInServerIsReportedWorking() {
		String url = "https://127.0.0.1:" + mServer.getAddress().getPort() + "/contributions/";
		assertEquals(FirebaseFunctionTester.Outcome.WORKING, FirebaseFunctionTester.test(url).getOutcome());
		// Appending contribute to the same base gives NOT_FOUND, and switching the scheme to http
		// gives INVALID_URL, so the tester tells a wrong path from a wrong scheme.
		assertEquals(FirebaseFunctionTester.Outcome.NOT_FOUND, FirebaseFunctionTester.test(url + "contribute").getOutcome());
		assertEquals(FirebaseFunctionTester.Outcome.INVALID_URL, FirebaseFunctionTester.test(url.replace("https", "http")).getOutcome());
	}
}
