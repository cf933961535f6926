/*
 * Creates and builds a dictionary app from the example-before-domain.lift resource with
 * DictionaryAppBuilderCommandLine.run, then reads the built semantic-domains.idx. Between the -new
 * and the -load -build runs it rewrites the saved .appDef, so the edits take effect only because
 * they fall after creation and before the build. user.home is redirected to a temporary folder for
 * the test's length.
 */
package org.renvaren.app.builder.dictionary;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.BuildTestInputs;

/**
 * A LIFT sense whose semantic-domain trait follows a translated example (the order FieldWorks
 * writes, four levels deeper than the sense) keeps its domain in the built semantic-domains.idx.
 */
public class SemanticDomainAfterExampleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;

	@Before
	public void setUp() throws Exception {
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	@Test
	public void domainAfterExampleIsIndexed() throws Exception {
		File inputs = tmp.newFolder("inputs");
		String lift = new File(getClass().getResource("example-before-domain.lift").toURI()).getPath();
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Sun", "-p", "org.example.sun",
				"-lexicon", lift));
		args.addAll(BuildTestInputs.createArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		File appDefFile = new File(System.getProperty("user.home"),
				"App Builder/Dictionary Apps/App Projects/Sun/Sun.appDef");
		// Two text edits: a compression element with enabled false goes just before the about
		// element, and browse-semantic-domains is switched from false to true; each replace
		// silently does nothing if its target text is absent.
		String appDef = new String(Files.readAllBytes(appDefFile.toPath()), StandardCharsets.UTF_8)
				.replace("<about ", "<compression enabled=\"false\"/>\n    <about ")
				.replace("\"browse-semantic-domains\" value=\"false\"", "\"browse-semantic-domains\" value=\"true\"");
		Files.write(appDefFile.toPath(), appDef.getBytes(StandardCharsets.UTF_8));

		args = new ArrayList<>(Arrays.asList("-load", "Sun", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		File assets = new File(BuildTestInputs.findAndroidProject(inputs), "assets");
		List<String> domains = Files.readAllLines(new File(assets, "semantic-domains.idx").toPath());
		// The expected line is tab-separated: domain number, name and a third field of 0. The
		// whole list is the message, so a failure shows every line.
		assertTrue(domains.toString(), domains.contains("1.1.1\tSun\t0"));
	}
}
