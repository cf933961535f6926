/*
 * Exercises AquiferManager's asynchronous calls against a local StandInServer serving a repository
 * tree and a resource API folder built in the temporary folder. setUp writes one English notes
 * set, made of metadata and one content file for John, plus a bare French folder, then points
 * github.api.url and aquifer.api.url at the server; tearDown clears both and stops it. Every
 * manager call goes through call, which blocks until the listener reports and returns null for an
 * error or failure. Because of that, each refused request in the test shows up as a null result.
 */
package org.renvaren.app.builder.common.reader.aquifer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResponse;
import org.renvaren.app.builder.common.reader.aquifer.wizard.AddAquiferResourceInfo;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.scripture.resources.AquiferCollections;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * With aquifer.api.url and github.api.url pointing at the stand-in server, Resource
 * Collections > Add lists a collection's languages and writes the chosen language's resources
 * file from the repository's metadata and content files; a language the repository lacks, and the
 * resource API refusing the key, end in the manager's failure.
 */
public class AquiferStandInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer mServer;
	private File mData;

	@Before
	public void setUp() throws Exception {
		// The data root is kept in a field so the test can add a keys file to the resource API
		// folder partway through.
		File data = mData = tmp.newFolder("standin");
		File eng = new File(data, "github/BibleAquifer/AquiferOpenStudyNotes/eng");
		new File(eng, "json").mkdirs();
		// The French folder is empty, yet it still counts as a language, giving the listing "eng
		// fra".
		new File(data, "github/BibleAquifer/AquiferOpenStudyNotes/fra").mkdirs();
		// The metadata's ingredients name json/43.json with scope JHN; the content file written at
		// that path supplies the single resource, id 501, with its title, HTML content and passage
		// reference.
		Files.writeString(new File(eng, "metadata.json").toPath(), "{\"resource_metadata\":{\"title\":\"Open Study Notes\","
				+ "\"collection_title\":\"Aquifer Open Study Notes\",\"license_info\":{\"copyright\":{\"dates\":\"2024\","
				+ "\"holder\":{\"name\":\"Notes Group\"}}}},\"scripture_burrito\":{\"ingredients\":{\"json/43.json\":"
				+ "{\"mimeType\":\"application/json\",\"scope\":{\"JHN\":[]}}}}}");
		Files.writeString(new File(eng, "json/43.json").toPath(), "[{\"content_id\":\"501\",\"reference_id\":0,"
				+ "\"title\":\"The Word\",\"content\":\"<p>The Word was with God.</p>\",\"associations\":{\"passage\":"
				+ "[{\"start_ref_usfm\":\"JHN 1:1\",\"end_ref_usfm\":\"JHN 1:1\"}]}}]");
		// The resource API folder holds one language, eng, and no keys file yet.
		new File(data, "aquifer/BiblicaStudyNotes/eng").mkdirs();
		mServer = StandInServer.start(0, data, false);
		String address = "http://127.0.0.1:" + mServer.getAddress().getPort();
		System.setProperty("github.api.url", address + "/github/repos");
		System.setProperty("aquifer.api.url", address + "/aquifer/");
	}

	@After
	public void tearDown() {
		System.clearProperty("github.api.url");
		System.clearProperty("aquifer.api.url");
		mServer.stop(0);
	}

	@Test
	public void collectionLanguagesAreListedAndResourcesWritten() throws Exception {
		AquiferManager manager = new AquiferManager(new SabSettings());
		assertEquals("eng fra", languages(manager, AquiferCollections.AQUIFER_OPEN_STUDY_NOTES));
		// The resource API takes the program's key, unless its keys file lists only others.
		assertEquals("eng", languages(manager, AquiferCollections.BIBLICA_STUDY_NOTES));
		// Once this keys file names only another key, the same languages request is refused and
		// call returns null.
		Files.writeString(new File(mData, "aquifer/keys.txt").toPath(), "another-key\n");
		assertEquals(null, call(listener -> manager.getLanguagesForResourceCollection(
				AquiferCollections.BIBLICA_STUDY_NOTES, listener)));

		AddAquiferResourceInfo info = new AddAquiferResourceInfo();
		info.setLanguage("eng");
		File resourcesDir = tmp.newFolder("resources");
		// Writing the eng resources produces Aquifer-AOSN-eng.txt in resourcesDir; the checks look
		// for the content_id as \rid, the title as \rname and the content text.
		AquiferResponse response = call(listener -> manager.writeAquiferResources(
				AquiferCollections.AQUIFER_OPEN_STUDY_NOTES, info, listener, resourcesDir.getPath()));
		assertEquals(1, response.getResourceResponses().size());
		String text = Files.readString(new File(resourcesDir, "Aquifer-AOSN-eng.txt").toPath());
		assertTrue(text, text.contains("\\rid 501") && text.contains("\\rname The Word") && text.contains("The Word was with God."));

		// The repository has no deu folder, so writing resources for that language ends in failure
		// and a null result.
		info.setLanguage("deu");
		assertEquals(null, call(listener -> manager.writeAquiferResources(
				AquiferCollections.AQUIFER_OPEN_STUDY_NOTES, info, listener, resourcesDir.getPath())));
	}

	/**
	 * Joins the available language codes with single spaces; the length check keeps a space from
	 * leading the first code, so two folders give "eng fra".
	 */
	private static String languages(AquiferManager manager, String collection) throws Exception {
		AquiferResponse response = call(listener -> manager.getLanguagesForResourceCollection(collection, listener));
		StringBuilder codes = new StringBuilder();
		response.getLanguagesForResourceCollection().getAvailableLanguages().forEach(
				language -> codes.append(codes.length() > 0 ? " " : "").append(language.getLanguageCode()));
		return codes.toString();
	}

	/**
	 * Lets each call site pass a lambda that starts one manager request with the listener call
	 * supplies.
	 */
	private interface Request {
		void send(AquiferResponseListener listener);
	}

	/** The response, or null after an error or failure. */
	private static AquiferResponse call(Request request) throws Exception {
		// The AtomicReference carries the response back from the listener's thread. The latch is
		// released on success, error and failure alike, so await returns at once when the request
		// is refused. If no callback arrives within 20 seconds, the assertion fails.
		AtomicReference<AquiferResponse> result = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		request.send(new AquiferResponseListener() {
			public void onResponseSuccess(AquiferResponse response) {
				result.set(response);
				done.countDown();
			}
			public void onResponseError(String errorMessage) {
				done.countDown();
			}
			public void onFailure(String errorMessage) {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return result.get();
	}
}
