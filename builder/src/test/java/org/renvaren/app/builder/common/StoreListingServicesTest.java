/*
 * Tests two store-listing services against local data. For the language search, setUp writes a
 * three-row language table into the data folder of a local HTTP server and points the
 * scriptureearth.api.url property at it; the search test reads that table back through
 * ScriptureEarthEndpoint and PublishFilesManager. For the listing import, the test writes a
 * one-title Play listing folder and a key file and saves a keyboard app. PublishFilesManager then
 * writes the import script, which runs with a PATH that finds the fastlane command in
 * ../stubs/fastlane first. The title must end up in the app's output folder.
 */
package org.renvaren.app.builder.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.publish.ImportGooglePlayListing;
import org.renvaren.app.builder.common.publish.PublishFilesManager;
import org.renvaren.app.builder.common.publish.ScriptureEarthEndpoint;
import org.renvaren.app.builder.common.publish.ScriptureEarthSearchResults;
import org.renvaren.app.builder.keyboard.KeyboardAppBuilderCore;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.ScriptureEarthRecords;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * The App Store node's language search (the ScriptureEarth service of the stand-in server),
 * and the import of a Google Play listing through the script the builder writes for fastlane
 * (the stand-in of stubs/fastlane, reading a Play listing from a folder).
 */
public class StoreListingServicesTest {
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private String mSavedUserHome;
	private HttpServer mServer;

	@Before
	public void setUp() throws Exception {
		// user.home is moved into the temporary folder and restored in tearDown.
		mSavedUserHome = System.getProperty("user.home");
		System.setProperty("user.home", mTemp.newFolder("home").getPath());
		File data = mTemp.newFolder("standin");
		new File(data, "scriptureearth").mkdirs();
		// Tab-separated columns: index, ISO code, name, alternate names and countries, the last
		// two split by semicolons. Two rows share the code abc; the xyz row has no alternate
		// names.
		Files.write(new File(data, "scriptureearth/languages.tsv").toPath(), ("2040\tabc\tAbc Eastern\tAbc E\tPapua New Guinea\n"
				+ "17\tabc\tAbc\tAbe;Abec\tPapua New Guinea;Indonesia\n"
				+ "99\txyz\tXyz\t\tPeru\n").getBytes(StandardCharsets.UTF_8));
		// The server listens on a free port, and the API base URL built from it ends in /api.
		mServer = StandInServer.start(0, data, false);
		System.setProperty("scriptureearth.api.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api");
	}

	@After
	public void tearDown() {
		// Stops the server at once and clears its URL property, so later tests cannot reach it.
		mServer.stop(0);
		System.clearProperty("scriptureearth.api.url");
		System.setProperty("user.home", mSavedUserHome);
	}

	@Test
	public void languageSearchListsTheMatches() {
		// Only the two abc rows match, and the row with index 17 comes first although it is second
		// in the file.
		ScriptureEarthSearchResults results = ScriptureEarthSearchResults.fromRecords(
				new ScriptureEarthEndpoint().searchByIsoCode("abc"));
		assertEquals(2, results.size());
		assertEquals(17, results.get(0).LanguageIndex);
		// The name gets an "(en)" suffix, and the semicolon lists are joined with commas.
		assertEquals("Abc (en)", results.get(0).LanguageName);
		assertEquals("Abe, Abec", results.get(0).AlternateLanguageNames);
		assertEquals("Papua New Guinea, Indonesia", results.get(0).Country);
		assertEquals(2040, results.get(1).LanguageIndex);

		// the chosen language's record, as the App Store node keeps it
		ScriptureEarthRecords records = PublishFilesManager.requestScriptureEarthRecords("idx=99");
		// The row with index 99 comes back as the record keyed "0"; an index that no row has gives
		// null.
		assertEquals("xyz", records.get("0").attributes.iso);
		assertNull(PublishFilesManager.requestScriptureEarthRecords("idx=5"));
	}

	@Test
	public void playListingIsImported() throws Exception {
		File play = mTemp.newFolder("play");
		// Listing laid out as package, then locale, then title.txt; the folder reaches the command
		// through FASTLANE_STANDIN_PLAY.
		File listing = new File(play, "org.example.listed/en-US");
		listing.mkdirs();
		Files.write(new File(listing, "title.txt").toPath(), "Listed App".getBytes(StandardCharsets.UTF_8));
		File key = new File(mTemp.getRoot(), "key.json");
		// A minimal JSON key with client_email and private_key; its path goes into the import
		// settings.
		Files.write(key.toPath(), "{\"client_email\": \"a@b.c\", \"private_key\": \"k\"}".getBytes(StandardCharsets.UTF_8));

		File dataDir = mTemp.newFolder("settings");
		AppBuilderCore core = new KeyboardAppBuilderCore(new KabSettings() {
			@Override
			public String getAppDataDir() {
				return dataDir.getPath();
			}
		}, false);
		AppDefinition app = core.createAppDefinition();
		app.setAppName("Listed App");
		app.setPackageName("org.example.listed");
		core.setCurrentApp(app);
		core.saveNewApp(app, null);
		ImportGooglePlayListing importListing = new ImportGooglePlayListing();
		importListing.setPackageName(app.getPackageName());
		importListing.setJsonKeyFilepath(key.getPath());
		// Where the imported listing must appear: publish/play-listing in the app's data folder.
		File output = new File(app.getDataDir(), "publish/play-listing");
		importListing.setOutputDir(output.getPath());
		// The returned string is run directly as a command, so it names an executable script.
		String script = new PublishFilesManager(app).getImportFromGooglePlayScript(importListing);

		ProcessBuilder run = new ProcessBuilder(script).redirectErrorStream(true);
		// Putting ../stubs/fastlane, resolved from the working directory, at the front of PATH
		// makes its fastlane the one the script runs.
		run.environment().put("PATH", new File("../stubs/fastlane").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		run.environment().put("FASTLANE_STANDIN_PLAY", play.getPath());
		Process process = run.start();
		// All output is read before waitFor so a full pipe cannot stall the process; it also
		// serves as the failure message.
		String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(log, 0, process.waitFor());
		assertEquals("Listed App", new String(Files.readAllBytes(new File(output, "en-US/title.txt").toPath()), StandardCharsets.UTF_8));
	}
}
