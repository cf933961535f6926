/*
 * Supplies this builder program's fixed values on top of the shared reader settings: folder names,
 * paths of its settings and string files, help document names, program colours, the default font
 * and the object builder that makes its video dialogs. File paths are joined onto the app data,
 * info and images directories that the base class provides. Most overrides return constants, while
 * getInterfaceStringsFilenames extends the superclass list.
 */
package org.renvaren.app.builder.reading.settings;

import java.awt.Color;
import java.util.List;

import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.ObjectBuilder;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppBuilderProgram;

/**
 * This class contains global settings for the Reading App Builder program.
 *
 */
public class RabSettings extends CommonReaderSettings {
	private static final String APPS_FOLDER_NAME = "Reading Apps";
	private static final String WEBSITE_URL = "http://software.example/readingappbuilder";
	private static final String RAB_FONTS_DEFAULT = "Andika Compact";
	/**
	 * Three of these document names are returned by the protected getters below; the others are
	 * only exposed here as public constants.
	 */
	public static final String DOCUMENT_INSTALL = "Reading-App-Builder-01-Installation-Instructions.pdf";
	public static final String DOCUMENT_BUILDING_APPS = "Reading-App-Builder-02-Building-Apps.pdf";
	public static final String DOCUMENT_INSTALL_BUILD_MAC = "Reading-App-Builder-03-Installing-and-Building-on-Mac.pdf";
	public static final String DOCUMENT_CHECKLIST = "Reading-App-Builder-04-App-Publishing-Checklist.pdf";
	public static final String DOCUMENT_DISTRIBUTING_APPS = "Reading-App-Builder-05-Distributing-Apps.pdf";
	public static final String DOCUMENT_AUDACITY = "Reading-App-Builder-06-Using-Audacity-for-Audio-Text-Synchronization.pdf";
	public static final String DOCUMENT_AENEAS = "Reading-App-Builder-07-Using-aeneas-for-Audio-Text-Synchronization.pdf";
	public static final String DOCUMENT_WORKSHOPS = "Reading-App-Builder-08-Running-Workshops.pdf";
	public static final String DOCUMENT_QUIZ = "Reading-App-Builder-09-Creating-Quizzes.pdf";
	public static final String DOCUMENT_QUIZ_FR = "Reading-App-Builder-09-Creating-Quizzes-FR.pdf";

	/**
	 * One builder per settings object, handed back on every getObjectBuilder call.
	 */
	private final ObjectBuilder mRabObjectBuilder = new RabObjectBuilder();

	public RabSettings() {
		super();
	}

	@Override
	public String getAcknowledgements() {
		return "Android is a trademark of Google Inc. EPUB is a registered trademark of the IDPF. "
				+ "aeneas is developed by Marek Olsen (http://www.readbeyond.it/aeneas). "
				+ "Fine Tune Timings is based on finetuneas by Tomas Brandt.";
	}

	@Override
	public String getSettingsFilename() {
		// The settings file sits in the app data directory, joined by FileUtils.fileSep.
		return FileUtils.fileSep(getAppDataDir(), "rab-settings.xml");
	}

	@Override
	public AppBuilderProgram getProgram() {
		return AppBuilderProgram.RAB;
	}

	@Override
	public String getVersion() {
		// Version and build are read from the metadata of this class's package, so they reflect
		// whatever the packaging recorded.
		return getPackageVersion(RabSettings.class.getPackage());
	}

	@Override
	public String getVersionBuild() {
		return getPackageVersionBuild(RabSettings.class.getPackage());
	}

	@Override
	public String getWebsiteUrl() {
		return WEBSITE_URL;
	}

	@Override
	public String getDefaultAppsFolderName() {
		return APPS_FOLDER_NAME;
	}

	@Override
	protected String getAeneasDocFilename() {
		return DOCUMENT_AENEAS;
	}

	@Override
	protected String getAudacityDocFilename() {
		return DOCUMENT_AUDACITY;
	}

	@Override
	protected String getDistributingAppsFilename() {
		return DOCUMENT_DISTRIBUTING_APPS;
	}

	@Override
	public List<String> getInterfaceStringsFilenames() {
		// Appends this program's interface strings file after the superclass entries, so it comes
		// last. The list the superclass returned is changed in place.
		List<String> filenames = super.getInterfaceStringsFilenames();
		filenames.add(FileUtils.fileSep(getInfoDir(), "rab-interface.txt"));
		return filenames;
	}

	@Override
	public String getAppStringsFilename() {
		return FileUtils.fileSep(getInfoDir(), "rab-strings.txt");
	}

	@Override
	public String getChangesGalleryFilename() {
		return FileUtils.fileSep(getInfoDir(), "rab-changes-gallery.xml");
	}

	@Override
	public String getIconsDir() {
		// Returns null when the images directory is unknown, rather than building a path from
		// nothing.
		String imagesDir = getImagesDir();
		return (imagesDir != null ? FileUtils.fileSep(imagesDir, "icons", "rab") : null);
	}

	@Override
	public Color getProgramColor() {
		// Parsed from a hex RGB string by Color.decode on every call; the dark variant is parsed
		// the same way.
		return Color.decode("#73264d");
	}

	@Override
	public Color getProgramColorDark() {
		return Color.decode("#4d1933");
	}

	@Override
	public String getDefaultFontFamily() {
		return RAB_FONTS_DEFAULT;
	}

	@Override
	public ObjectBuilder getObjectBuilder() {
		return mRabObjectBuilder;
	}
}
