/*
 * Runs a publishing round trip against a local HTTP server that listens on a free port. setUp
 * points the builder's production and storage URL properties at that server and makes a keyboard
 * project core whose data folder is temporary. login signs in the way a browser would, using a
 * fixed PKCE verifier, and the ID token it returns goes to an AppPublishingWorker. With that token
 * the worker sends the saved project and downloads it into a new folder; with a bad token it
 * receives nothing but one error. A Callback records what each exchange reports, and the checks
 * read it after the worker's call has returned.
 */
package org.renvaren.app.builder.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.publish.AppPublishingWorker;
import org.renvaren.app.builder.common.publish.AppRepositoryCallback;
import org.renvaren.app.builder.common.publish.ScriptoriaEndpoint;
import org.renvaren.app.builder.keyboard.KeyboardAppBuilderCore;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.common.AppDefinition;

import com.sun.net.httpserver.HttpServer;

import standin.server.PublishingService;
import standin.server.StandInServer;

/**
 * A project exchanged with the publishing service (the stand-in server of stubs/ and its
 * storage): browser sign-in with PKCE, send, then download into an empty folder, which comes back
 * whole; a wrong token is refused with the service's message and the exchange still ends.
 */
public class PublishingExchangeTest {
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private String mSavedUserHome;
	private HttpServer mServer;
	private AppBuilderCore mCore;

	@Before
	public void setUp() throws Exception {
		// user.home moves into the temporary folder for the test and is restored in tearDown, so
		// anything the core writes under the home folder stays there.
		mSavedUserHome = System.getProperty("user.home");
		System.setProperty("user.home", mTemp.newFolder("home").getPath());
		File data = mTemp.newFolder("standin");
		// Port 0 lets the system pick a free port, which is read back from the server's address to
		// build the production URL.
		mServer = StandInServer.start(0, data, false);
		// Storage folder for project 42, the number that the test's project URL ends with.
		new File(data, "scriptoria/projects/42").mkdirs();
		System.setProperty("scriptoria.production.url", "http://127.0.0.1:" + mServer.getAddress().getPort());
		System.setProperty("scriptoria.s3.url", PublishingService.getS3Endpoint());
		File dataDir = mTemp.newFolder("settings");
		// Only the app data folder is overridden, so that it lies inside the temporary folder.
		mCore = new KeyboardAppBuilderCore(new KabSettings() {
			@Override
			public String getAppDataDir() {
				return dataDir.getPath();
			}
		}, false);
	}

	@After
	public void tearDown() {
		// stop(0) ends the server without waiting for exchanges still in progress.
		mServer.stop(0);
		// Clears the URL properties, so no later test picks up this server's address.
		System.clearProperty("scriptoria.production.url");
		System.clearProperty("scriptoria.s3.url");
		System.setProperty("user.home", mSavedUserHome);
	}

	/** Signs in as the browser would: follows the sign-in page's redirect to the loopback listener. */
	private String login() throws Exception {
		String verifier = "test-verifier-0123456789-0123456789-0123456789";
		// Overriding code_verifier fixes the verifier, so the test can compute the matching
		// challenge itself.
		ScriptoriaEndpoint endpoint = new ScriptoriaEndpoint(mCore.getSettings().getAppPublishing()) {
			@Override
			protected String code_verifier() {
				return verifier;
			}
		};
		// The S256 challenge is the SHA-256 of the verifier's ASCII bytes, base64url-encoded
		// without padding.
		String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
		CountDownLatch signedIn = new CountDownLatch(1);
		// countDown is the endpoint's callback for a finished sign-in, and the latch is what the
		// test waits on.
		endpoint.requestV2Token(signedIn::countDown);
		// The sign-in request carries the challenge and the URL-encoded loopback redirect address;
		// a 200 after fetching it means the redirect was followed.
		String signInUrl = String.format("%s/api/auth/token?challenge=%s&redirect_uri=%s",
				System.getProperty("scriptoria.production.url"), challenge,
				URLEncoder.encode("http://localhost:9094/oauth2", "UTF-8"));
		// Retries after each IOException with 100 ms sleeps and throws once tries is above 100, so
		// there are at most 102 attempts, about 10 s in all. It stops early if the latch has
		// already been counted down.
		for (int tries = 0; ; tries++) {
			try {
				HttpURLConnection browser = (HttpURLConnection) new URL(signInUrl).openConnection();
				assertEquals(200, browser.getResponseCode());
				break;
			} catch (IOException e) {
				// the listener is not up yet (or a browser of this machine has signed in already)
				if (signedIn.getCount() == 0) {
					break;
				}
				if (tries > 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Waits up to 30 s for the callback; the endpoint must then hold an ID token.
		assertTrue(signedIn.await(30, TimeUnit.SECONDS));
		assertNotNull(endpoint.getToken().IdToken);
		return endpoint.getToken().IdToken;
	}

	/**
	 * Gathers what one exchange reports: status messages, errors in order, and whether onComplete
	 * ran. Timeouts are ignored, and shouldIncludeFile accepts every path it is asked about.
	 */
	private static class Callback implements AppRepositoryCallback {
		final List<String> messages = new ArrayList<>();
		final List<Exception> errors = new ArrayList<>();
		boolean completed;

		public void onStatus(String message) { messages.add(message); }
		public void onError(Exception e) { errors.add(e); }
		public void onTimeout() { }
		public void onComplete() { completed = true; }
		public boolean shouldIncludeFile(Path filepath) { return true; }
	}

	@Test
	public void projectIsSentAndDownloadedWhole() throws Exception {
		AppDefinition app = mCore.createAppDefinition();
		app.setAppName("Published Keys");
		app.setPackageName("org.example.published");
		mCore.setCurrentApp(app);
		// Saving the app as a new project first gives it a data folder and project file on disk.
		assertTrue(mCore.saveNewApp(app, null));
		File dataDir = new File(app.getDataDir());
		// 20000 lines of 9 bytes make a 180,000-byte file, which must come back byte for byte.
		Files.write(new File(dataDir, "notes.txt").toPath(), "big text\n".repeat(20000).getBytes(StandardCharsets.UTF_8));
		String projectUrl = System.getProperty("scriptoria.production.url") + "/projects/42";
		// The project URL is saved with the app, so both the send and the download address project
		// 42.
		app.getPublishing().setProjectUrl(projectUrl);
		mCore.saveApp(app);

		AppPublishingWorker worker = new AppPublishingWorker(mCore.getSettings());
		worker.setIdToken(login());
		Callback sent = new Callback();
		worker.sendApp(app, false, sent);
		// Both conditions are checked together, and the error list is the failure message.
		assertTrue(sent.errors.toString(), sent.completed && sent.errors.isEmpty());

		File download = new File(mTemp.getRoot(), "download/42");
		Callback received = new Callback();
		// The number must be read from the end of the URL.
		assertEquals("42", worker.verifyUrlAndGetProjectNumber(projectUrl));
		worker.getApp(projectUrl, download.getPath(), received);
		assertTrue(received.errors.toString(), received.completed && received.errors.isEmpty());
		assertEquals("Published Keys", worker.getProjectName(download.getPath()));
		// The local project folder is the parent of the app's project file. Each regular file
		// under it must sit at the same relative path in the download with the same bytes; files
		// found only in the download are not checked.
		File local = new File(app.getFilename()).getParentFile();
		try (java.util.stream.Stream<Path> files = Files.walk(local.toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				File copy = new File(download, local.toPath().relativize(file).toString());
				assertArrayEquals(copy.getPath(), Files.readAllBytes(file), Files.readAllBytes(copy.toPath()));
			}
		}

		// a wrong token: refused with the service's message, and the exchange ends
		worker.setIdToken("not.a.token");
		// Even when refused, receiveApp must call onComplete and report exactly one error that
		// carries the service's text.
		Callback refused = new Callback();
		worker.receiveApp(app, refused);
		assertTrue(refused.completed);
		assertEquals(1, refused.errors.size());
		assertTrue(refused.errors.get(0).getMessage(), refused.errors.get(0).getMessage().contains("Invalid or expired token"));
	}
}
