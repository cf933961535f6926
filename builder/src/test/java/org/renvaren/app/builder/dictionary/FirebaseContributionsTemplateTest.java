/*
 * Exports the contributions server template with FirebaseContributionsTemplateManager, starts its
 * functions/index.js under node with a fresh self-signed certificate, and drives it over HTTPS.
 * The steps run in order: check the exported files, make a PKCS12 keystore with keytool, start
 * node, read its port from the first output line, trust the keystore for HttpsURLConnection, probe
 * with FirebaseFunctionTester, post a zip to /upload, then remove the storage folder and probe
 * again. The default SSL socket factory is JVM-wide state, so the finally block restores it and
 * stops node.
 */
package org.renvaren.app.builder.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.lib.dictionary.contribution.ContributionJson;

/**
 * "Create Firebase files" exports the contributions server's template; its function, run with
 * node over https, answers the builder's Test function (GET /health) and stores a contributions
 * package posted to /upload as the app sends it.
 */
public class FirebaseContributionsTemplateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportedFunctionAnswersHealthAndUpload() throws Exception {
		Path folder = tmp.newFolder("firebase").toPath();
		new FirebaseContributionsTemplateManager().export(folder, "en");
		for (String name : new String[] { "firebase.json", "README.md", "functions/package.json", "functions/index.js" }) {
			assertTrue(name, Files.isRegularFile(folder.resolve(name)));
		}
		String guide = new String(Files.readAllBytes(folder.resolve("START-HERE.html")), StandardCharsets.UTF_8);
		// The guide must carry its title and no {{ anywhere in the page; the whole page is the
		// message, so a failure shows it.
		assertTrue(guide, guide.contains("<title>Set up the online contributions server</title>") && !guide.contains("{{"));

		File keystore = new File(tmp.getRoot(), "local.p12");
		new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret", "-alias", "local",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor();
		File storage = new File(tmp.getRoot(), "storage");
		ProcessBuilder pb = new ProcessBuilder("node", "functions/index.js").directory(folder.toFile())
				.redirectErrorStream(true);
		// The test fixes no port of its own; it learns the port only from the first line node
		// prints.
		pb.environment().put("PORT", "0");
		pb.environment().put("CONTRIBUTIONS_DIR", storage.getPath());
		pb.environment().put("TLS_PFX", keystore.getPath());
		pb.environment().put("TLS_PASSPHRASE", "secret");
		Process node = pb.start();
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		try {
			// Only the first output line is read; String.valueOf turns a null line, as when node
			// exits without printing, into the text null, so the assert below fails with a message
			// instead of throwing.
			String line = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8)).readLine();
			Matcher port = Pattern.compile("https://localhost:(\\d+)").matcher(String.valueOf(line));
			assertTrue(line, port.find());
			String url = "https://127.0.0.1:" + port.group(1);
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(keystore)) {
				trusted.load(in, "secret".toCharArray());
			}
			// A trust manager built from the same keystore makes the self-signed certificate
			// trusted; as the default factory it affects every HttpsURLConnection in the JVM until
			// the finally block.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

			assertEquals(FirebaseFunctionTester.Outcome.WORKING, FirebaseFunctionTester.test(url + "/").getOutcome());

			// the package the app's ContributionManager posts: a zip holding contributions.json
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry(ContributionJson.ENVELOPE_FILENAME));
				out.write("{\"contributions\":[]}".getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url + "/upload").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/zip");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(zip.toByteArray());
			}
			assertEquals(200, conn.getResponseCode());
			// The server must have made a contributions folder under CONTRIBUTIONS_DIR holding
			// exactly one file, whose bytes equal the posted zip.
			File[] stored = new File(storage, "contributions").listFiles();
			assertEquals(1, stored.length);
			assertTrue(java.util.Arrays.equals(zip.toByteArray(), Files.readAllBytes(stored[0].toPath())));

			// Storage gone: the Test function tells the user to set it up
			Files.delete(stored[0].toPath());
			Files.delete(stored[0].getParentFile().toPath());
			Files.delete(storage.toPath());
			assertEquals(FirebaseFunctionTester.Outcome.STORAGE_MISSING, FirebaseFunctionTester.test(url).getOutcome());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
			node.destroy();
		}
	}
}
