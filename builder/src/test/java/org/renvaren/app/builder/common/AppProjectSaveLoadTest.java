/*
 * Tests run a keyboard builder core against a throwaway home folder and settings folder, so saving
 * and loading touch only files under the temporary folder. setUp points the user.home property at
 * a temporary folder before building the core, and tearDown puts the saved value back. Each test
 * makes an app through the core, then either reloads it from disk or shows it in a settings panel
 * on the event thread, and checks the definition afterwards.
 */
package org.renvaren.app.builder.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.builder.common.components.AppInstallLocationComboBox;
import org.renvaren.app.builder.common.panel.AppApkPanel;
import org.renvaren.app.builder.common.panel.AppIosIpaPanel;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.keyboard.KeyboardAppBuilderCore;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppInstallLocation;
import org.renvaren.app.lib.common.config.StoreListing;

/**
 * An app project as the builders keep it: a new app saved by AppBuilderCore into the projects
 * folder, then loaded back from its .appDef file with its publishing files; a copy of a project
 * made the way File > Copy makes it; and the Android and iOS settings panels showing and editing
 * an app.
 */
public class AppProjectSaveLoadTest {

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so projects saved by one
	 * test are not seen by the next.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private String mSavedUserHome;
	private AppBuilderCore mCore;

	@Before
	public void setUp() throws Exception {
		// Saved before the override so that tearDown can restore it. Without this, the property
		// would stay pointed at a deleted folder for later tests in the same JVM.
		mSavedUserHome = System.getProperty("user.home");
		File home = mTemp.newFolder("home");
		System.setProperty("user.home", home.getPath());
		File dataDir = mTemp.newFolder("settings");
		// The anonymous subclass only moves the app data directory into the temporary folder.
		// Every other setting comes from KabSettings.
		KabSettings settings = new KabSettings() {
			@Override
			public String getAppDataDir() {
				return dataDir.getPath();
			}
		};
		// The core is made after user.home is changed, so any folder it derives from that property
		// lies under the temporary folder.
		mCore = new KeyboardAppBuilderCore(settings, false);
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", mSavedUserHome);
	}

	@Test
	public void newAppIsSavedAndLoadedBack() {
		String projectsDir = mCore.getSettings().getDefaultFolder("app.def");
		// This guard keeps the save below from writing into the real user folder.
		assertTrue(projectsDir.startsWith(System.getProperty("user.home")));

		AppDefinition app = mCore.createAppDefinition();
		app.setAppName("Test Keyboard");
		app.setPackageName("org.example.keyboard.test");
		app.setVersionCode(7);
		app.setVersionName("1.2.3");
		StoreListing listing = app.getPublishing().getStoreListings().addForLanguage("en-US");
		listing.setTitle("Test Keyboard");
		listing.setShortDescription("A keyboard for testing");
		mCore.setCurrentApp(app);
		assertTrue(mCore.saveNewApp(app, null));

		File appDefFile = new File(app.getFilename());
		assertTrue(appDefFile.exists());
		// The file is named after the app name, not the package name: "Test Keyboard" plus the
		// project extension.
		assertEquals("Test Keyboard" + BuildEnvironment.APP_PROJECT_EXT, appDefFile.getName());
		assertTrue(new File(app.getDataDir(), "publish/play-listing/en-US/title.txt").exists());

		AppDefinition loaded = mCore.loadApp(app.getFilename());
		// assertNotSame shows that loadApp gives a new object rather than the one passed to
		// saveNewApp, so the equal values below come from the saved files.
		assertNotSame(app, loaded);
		assertEquals("Test Keyboard", loaded.getAppName());
		assertEquals("org.example.keyboard.test", loaded.getPackageName());
		assertEquals(7, loaded.getVersionCode());
		assertEquals("1.2.3", loaded.getVersionName());
		StoreListing loadedListing = loaded.getPublishing().getStoreListings().getForLanguage("en-US");
		assertEquals("Test Keyboard", loadedListing.getTitle());
		assertEquals("A keyboard for testing", loadedListing.getShortDescription());
	}

	@Test
	public void copiedAppIsANewProjectWithItsData() throws Exception {
		AppDefinition app = mCore.createAppDefinition();
		app.setAppName("Original");
		app.setPackageName("org.example.keyboard.original");
		assertTrue(mCore.saveNewApp(app, null));
		File images = new File(app.getDataDir(), "images");
		images.mkdirs();
		Files.write(new File(images, "icon.png").toPath(), new byte[] { 1, 2, 3 });

		// AppBuilderFrame.copyApp once CopyProjectDialog gives the new name
		String newName = "Original Copy";
		// The copy is made in this order: make the new project directory, copy the .appDef file,
		// copy the data folder as "<name>_data", load the copy, then rename it, clear its
		// publishing URL and save it.
		String projsDir = mCore.makeAppDirectory(newName);
		String newAppFilename = mCore.fileSep(projsDir, newName + BuildEnvironment.APP_PROJECT_EXT);
		FileUtils.copy(app.getFilename(), newAppFilename);
		FileUtils.copyFolders(app.getDataDir(), mCore.fileSep(projsDir, newName + "_data"));
		AppDefinition copy = mCore.loadApp(newAppFilename);
		copy.setProjectName(newName);
		copy.getPublishing().setUrl("");
		mCore.saveApp(copy);

		AppDefinition loaded = mCore.loadApp(newAppFilename);
		assertEquals(newName, loaded.getProjectName());
		assertEquals("org.example.keyboard.original", loaded.getPackageName());
		assertEquals(new File(projsDir, newName + "_data").getPath(), new File(loaded.getDataDir()).getPath());
		// Three bytes match the icon written above, so the file content came across with the data
		// folder.
		assertEquals(3, new File(loaded.getDataDir(), "images/icon.png").length());
		assertTrue(new File(app.getFilename()).exists());
	}

	@Test
	public void androidAndIosPanelsShowAnAppUnchangedAndSaveEdits() throws Exception {
		AppDefinition app = mCore.createAppDefinition();
		app.setAppName("Test Keyboard");
		// Above the panel's list of platforms, as a project from a newer builder may hold.
		app.setMinSdkVersion(36);
		app.setBundleId("org.example.keyboard");
		// Cleared so that the check after the iOS panel shows that setAppDefinition and update()
		// leave the app unmodified.
		app.setModified(false);

		// Swing panels are built on the event thread. invokeAndWait blocks the test until the
		// lambda ends, so the assertions that follow see its result.
		EventQueue.invokeAndWait(() -> {
			AppIosIpaPanel ios = new AppIosIpaPanel(mCore.getSettings());
			ios.setAppDefinition(app);
			ios.update();
		});
		assertFalse(app.isModified());
		assertEquals("org.example.keyboard", app.getBundleId());

		// The combo box is a private field, reached by reflection so the test can change it as a
		// user would.
		Field location = AppApkPanel.class.getDeclaredField("cbxInstallLocation");
		location.setAccessible(true);
		EventQueue.invokeAndWait(() -> {
			AppApkPanel apk = new AppApkPanel(mCore.getSettings());
			apk.setAppDefinition(app);
			apk.update();
			try {
				((AppInstallLocationComboBox) location.get(apk)).setSelectedInstallLocation(AppInstallLocation.PREFER_EXTERNAL);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// Choosing the location in the combo box changes the app with no save call, while the min
		// SDK of 36, above the panel's list, stays as it was.
		assertEquals(AppInstallLocation.PREFER_EXTERNAL, app.getInstallLocation());
		assertEquals(36, app.getMinSdkVersion());
	}
}
