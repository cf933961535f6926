/*
 * Settings for the dictionary builder program. It extends the shared Settings with this program's
 * file names, colours, document names and version data, and hands out a single DabObjectBuilder.
 * The constructor registers four default folder names. The two editing flags are stored as boolean
 * preferences that default to false. Each setter also passes the new value to LexiconEditManager.
 */
package org.renvaren.app.builder.dictionary.settings;

import java.awt.Color;
import java.util.List;

import org.renvaren.app.builder.common.settings.ObjectBuilder;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.dictionary.editor.LexiconEditManager;
import org.renvaren.app.lib.common.AppBuilderProgram;

public class DabSettings extends Settings {
	/**
	 * Returned by getDefaultAppsFolderName.
	 */
	private static final String APPS_FOLDER_NAME = "Dictionary Apps";
	private static final String WEBSITE_URL = "http://downloads.example/tool";
	public static final String DEFAULT_FONT_NAME = "DejaVu Sans Condensed";
	public static final String DOCUMENT_INSTALL = "Dictionary-App-Builder-01-Installation-Instructions.pdf";
	public static final String DOCUMENT_BUILDING_APPS = "Dictionary-App-Builder-02-Building-Apps.pdf";
	public static final String DOCUMENT_INSTALL_BUILD_MAC = "Dictionary-App-Builder-03-Installing-and-Building-on-Mac.pdf";
	public static final String DOCUMENT_DISTRIBUTING_APPS = "Dictionary-App-Builder-04-Distributing-Apps.pdf";
	private static final String PREF_FIELDWORKS_EDITING = "fieldworks-editing";
	private static final String PREF_LIFT_EDITING = "lift-editing";
	/**
	 * Created once in the constructor, so getObjectBuilder always returns the same instance.
	 */
	private final ObjectBuilder mDabObjectBuilder;

	public DabSettings() {
		mDabObjectBuilder = new DabObjectBuilder();

		// Appends four folder names to the list returned by getDefaultFolders.
		getDefaultFolders().add("audio");
		getDefaultFolders().add("fonts");
		getDefaultFolders().add("images");
		getDefaultFolders().add("lexicon");
	}

	@Override
	public String getSettingsFilename() {
		return FileUtils.fileSep(getAppDataDir(), "dab-settings.xml");
	}

	@Override
	public AppBuilderProgram getProgram() {
		return AppBuilderProgram.DAB;
	}

	@Override
	public String getVersion() {
		return getPackageVersion(DabSettings.class.getPackage());
	}

	@Override
	public String getVersionBuild() {
		return getPackageVersionBuild(DabSettings.class.getPackage());
	}

	@Override
	public String getWebsiteUrl() {
		return WEBSITE_URL;
	}

	@Override
	protected String getDistributingAppsFilename() { return DOCUMENT_DISTRIBUTING_APPS; }

	@Override
	public String getAppStringsFilename() {
		return FileUtils.fileSep(getInfoDir(), "dab-strings.txt");
	}

	@Override
	public List<String> getInterfaceStringsFilenames() {
		// Takes the base class's list and appends the dictionary interface file, so that file
		// comes after the inherited entries.
		List<String> filenames = super.getInterfaceStringsFilenames();
		filenames.add(FileUtils.fileSep(getInfoDir(), "dab-interface.txt"));
		return filenames;
	}

	@Override
	public String getChangesGalleryFilename() {
		return FileUtils.fileSep(getInfoDir(), "dab-changes-gallery.xml");
	}

	@Override
	public String getIconsDir() {
		// Returns null when there is no images directory, instead of building a path from null.
		String imagesDir = getImagesDir();
		return imagesDir != null ? FileUtils.fileSep(imagesDir, "icons", "dab") : null;
	}

	@Override
	public String getDefaultAppsFolderName() {
		return APPS_FOLDER_NAME;
	}

	@Override
	public String getAcknowledgements() {
		return "Android is a trademark of Google Inc.";
	}

	@Override
	public Color getProgramColor() {
		return Color.decode("#0068a6");
	}

	@Override
	public Color getProgramColorDark() {
		return Color.decode("#2d4e6b");
	}

	@Override
	public String getRepoDirForAndroidAppProject() {
		return FileUtils.fileSep(getRepoDir(), "source", "projects", "apps", "app-project-dictionary");
	}

	@Override
	public ObjectBuilder getObjectBuilder() {
		return mDabObjectBuilder;
	}

	/**
	 * Reads false when the preference has never been set.
	 */
	public boolean isFieldWorksEditingEnabled() {
		return getBooleanPreference(PREF_FIELDWORKS_EDITING, false);
	}

	/**
	 * Saves the preference and also passes the value to LexiconEditManager, so the stored setting
	 * and the editor's flag change together; setLiftEditingEnabled follows the same pattern.
	 */
	public void setFieldWorksEditingEnabled(boolean value) {
		setPreference(PREF_FIELDWORKS_EDITING, value);
		LexiconEditManager.setFieldWorksEditingEnabled(value);
	}

	public boolean isLiftEditingEnabled() {
		return getBooleanPreference(PREF_LIFT_EDITING, false);
	}

	public void setLiftEditingEnabled(boolean value) {
		setPreference(PREF_LIFT_EDITING, value);
		LexiconEditManager.setLiftEditingEnabled(value);
	}
}
