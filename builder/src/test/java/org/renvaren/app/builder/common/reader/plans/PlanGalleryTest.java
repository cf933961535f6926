/*
 * Takes a reading plan from the plans gallery dialog into a built app. A project with a one-verse
 * John book is created through ScriptureAppBuilder.main with the extra arguments BuildTestInputs
 * derives from the inputs folder, then loaded through Core. The dialog's first table row is ticked
 * and confirmed, and saving must put the plan file in the data folder and a plan element in the
 * appDef. The appDef is then edited to turn compression off and the project is built; the test
 * passes only if output.log reports BUILD SUCCESSFUL.
 */
package org.renvaren.app.builder.common.reader.plans;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.BuildTestInputs;
import org.renvaren.app.builder.scripture.ScriptureAppBuilder;
import org.renvaren.app.builder.scripture.ScriptureAppBuilderCore;
import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Reading plans: a plan of the program folder's plans gallery, ticked in the Plans panel's
 * gallery dialog, is copied into the project's data and config and built.
 */
public class PlanGalleryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String mUserHome;

	@Before
	public void setUp() throws Exception {
		// user.home is redirected so the project is created and found under the temporary folder,
		// then restored in tearDown.
		mUserHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mUserHome);
	}

	/** The core, with its project loading open to the test. */
	private static class Core extends ScriptureAppBuilderCore {
		Core() {
			super(new SabSettings(), false);
		}

		@Override
		public AppDefinition loadApp(String appDefFilename) {
			return super.loadApp(appDefFilename);
		}
	}

	@Test
	public void galleryPlanReachesTheBuild() throws Exception {
		File inputs = tmp.newFolder("inputs");
		File book = new File(inputs, "jhn.usfm");
		Files.write(book.toPath(), "\\id JHN\n\\h John\n\\c 1\n\\p\n\\v 1 In the beginning was the Word.\n"
				.getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<>(Arrays.asList("-new", "-n", "Plan App", "-p", "org.test.plans",
				"-b", book.getPath()));
		// BuildTestInputs.createArgs adds the arguments it derives from the inputs folder to the
		// -new command.
		args.addAll(BuildTestInputs.createArgs(inputs));
		ScriptureAppBuilder.main(args.toArray(new String[0]));
		File appDefFile = new File(System.getProperty("user.home"),
				"App Builder/Scripture Apps/App Projects/Plan App/Plan App.appDef");

		Core core = new Core();
		AppLibrary library = (AppLibrary)core.loadApp(appDefFile.getPath());
		PlanGalleryDialog dialog = new PlanGalleryDialog(null, core.getSabSettings(), library);
		// The dialog's first content component is a PlansTablePane whose viewport shows the table;
		// these casts fail if that layout changes.
		JTable table = (JTable)((PlansTablePane)dialog.getContentPane().getComponent(0)).getViewport().getView();
		// Column 0 holds the tick box, and row 0 is expected to be the gospel-of-john plan with 21
		// days.
		table.getModel().setValueAt(Boolean.TRUE, 0, 0);
		// confirm applies the ticked plans to the library before saveApp writes the plan file and
		// the appDef.
		dialog.confirm();
		dialog.dispose();
		core.saveApp(library);
		assertTrue(new File(library.getDataDir(), "plans/plan-gospel-of-john.txt").isFile());
		String appDef = new String(Files.readAllBytes(appDefFile.toPath()), StandardCharsets.UTF_8);
		assertTrue(appDef.contains("<plan id=\"gospel-of-john\" days=\"21\">"));

		// data compression off (the native library is not on these machines), then the build
		Files.write(appDefFile.toPath(), appDef.replace("</app-name>", "</app-name><compression enabled=\"false\"/>")
				.getBytes(StandardCharsets.UTF_8));
		// The build runs on the saved project, with the folder arguments BuildTestInputs derives
		// from the same inputs folder.
		args = new ArrayList<>(Arrays.asList("-load", "Plan App", "-build"));
		args.addAll(BuildTestInputs.buildFolderArgs(inputs));
		ScriptureAppBuilder.main(args.toArray(new String[0]));
		// findAndroidProject locates the generated project under inputs; a null result fails here,
		// before output.log is read.
		File project = BuildTestInputs.findAndroidProject(inputs);
		assertNotNull(project);
		assertTrue(new String(Files.readAllBytes(new File(project, "output.log").toPath()), StandardCharsets.UTF_8)
				.contains("BUILD SUCCESSFUL"));
	}
}
