/*
 * Builds a dictionary app from the small.lift resource in two command-line runs, -new then -load
 * -build, with the saved .appDef edited in between to turn compression off and semantic-domain
 * browsing on. It then reads two index files from the generated project's assets and checks lines
 * by their exact text, so a change of separators or field order breaks it.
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
 * A LIFT lexicon whose senses carry DDP4 semantic domains, with browsing by semantic domain on
 * (Lexicon > Semantic Domains), builds index files in which the parent domains have the standard
 * names and the info file holds their descriptions and example words.
 */
public class SemanticDomainsBuildTest {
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
	public void buildWritesNamedParentDomains() throws Exception {
		File inputs = tmp.newFolder("inputs");
		String lift = new File(getClass().getResource("small.lift").toURI()).getPath();
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Domains", "-p", "org.example.domains",
				"-lexicon", lift));
		args.addAll(BuildTestInputs.createArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		File appDefFile = new File(System.getProperty("user.home"),
				"App Builder/Dictionary Apps/App Projects/Domains/Domains.appDef");
		// replace leaves the text unchanged where its target is missing, so a differently worded
		// .appDef would reach the build with compression and domain browsing as created.
		String appDef = new String(Files.readAllBytes(appDefFile.toPath()), StandardCharsets.UTF_8)
				.replace("<about ", "<compression enabled=\"false\"/>\n    <about ")
				.replace("\"browse-semantic-domains\" value=\"false\"", "\"browse-semantic-domains\" value=\"true\"");
		Files.write(appDefFile.toPath(), appDef.getBytes(StandardCharsets.UTF_8));

		args = new ArrayList<>(Arrays.asList("-load", "Domains", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		DictionaryAppBuilderCommandLine.run(args.toArray(new String[0]));

		File assets = new File(BuildTestInputs.findAndroidProject(inputs), "assets");
		List<String> domains = Files.readAllLines(new File(assets, "semantic-domains.idx").toPath());
		// Parent domains such as 6 and 6.5 appear with two tab-separated fields, number and name,
		// while 6.5.1 and 5.7 have a third; contains matches whole lines only.
		assertTrue(domains.contains("6\tWork and occupation"));
		assertTrue(domains.contains("6.5\tWorking with buildings"));
		assertTrue(domains.contains("6.5.1\tBuilding\t0"));
		assertTrue(domains.contains("5.7\tSleep\t1"));
		// The info file is read whole, not by lines, because the expected text starts with a
		// newline: then domain 5, an empty second field and the description.
		String info = new String(Files.readAllBytes(new File(assets, "semantic-domain-info.idx").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(info.contains("\n5\t\tWords for the everyday life of a household"));
	}
}
