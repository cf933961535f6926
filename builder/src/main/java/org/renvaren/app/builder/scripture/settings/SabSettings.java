/*
 * Configures the builder program for scripture apps: fixed names, paths, colours and document
 * filenames, plus the object builder that makes scripture-specific dialogs. Most getters join a
 * fixed filename onto a directory that comes from the parent settings, such as the info or app
 * data directory, so their results follow wherever those directories resolve. The constructor
 * creates one SabObjectBuilder and one Canons instance for the life of the settings object and
 * extends the default folder list. getCanonsFilename adds a fallback path for when the expected
 * file is missing.
 */
package org.renvaren.app.builder.scripture.settings;

import java.awt.Color;
import java.util.List;

import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Folders;
import org.renvaren.app.builder.common.settings.ObjectBuilder;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.scripture.library.Canons;

public class SabSettings extends CommonReaderSettings {

	private static final String APPS_FOLDER_NAME = "Scripture Apps";
	private static final String WEBSITE_URL = "http://software.renvaren.org/scriptureappbuilder";
	private static final String CANONS_XML = "Canons.xml";
	
	/**
	 * Filenames of the user guides; the protected doc getters below return four of them, and
	 * variants with an -FR suffix sit beside their base names.
	 */
	public static final String DOCUMENT_INSTALL = "Scripture-App-Builder-01-Installation-Instructions.pdf";
	public static final String DOCUMENT_INSTALL_FR = "Scripture-App-Builder-01-Installation-Instructions-FR.pdf";
	public static final String DOCUMENT_BUILDING_APPS = "Scripture-App-Builder-02-Building-Apps.pdf";
	public static final String DOCUMENT_BUILDING_APPS_FR = "Scripture-App-Builder-02-Building-Apps-FR.pdf";
	public static final String DOCUMENT_INSTALL_BUILD_MAC = "Scripture-App-Builder-03-Installing-and-Building-on-Mac.pdf";
	public static final String DOCUMENT_CHECKLIST = "Scripture-App-Builder-04-App-Publishing-Checklist.pdf";
	public static final String DOCUMENT_CHECKLIST_FR = "Scripture-App-Builder-04-App-Publishing-Checklist-FR.pdf";
	public static final String DOCUMENT_DISTRIBUTING_APPS = "Scripture-App-Builder-05-Distributing-Apps.pdf";
	public static final String DOCUMENT_AUDACITY = "Scripture-App-Builder-06-Using-Audacity-for-Audio-Text-Synchronization.pdf";
	public static final String DOCUMENT_AENEAS = "Scripture-App-Builder-07-Using-aeneas-for-Audio-Text-Synchronization.pdf";
	public static final String DOCUMENT_AENEAS_FR = "Scripture-App-Builder-07-Using-aeneas-for-Audio-Text-Synchronization-FR.pdf";
	public static final String DOCUMENT_HEAR_THIS = "Scripture-App-Builder-08-Using-HearThis-for-Audio-Recording.pdf";
	public static final String DOCUMENT_WORKSHOPS = "Scripture-App-Builder-09-Running-Workshops.pdf";
	public static final String DOCUMENT_ASO = "Scripture-App-Builder-10-App-Store-Optimization.pdf";
	public static final String DOCUMENT_QUIZ = "Scripture-App-Builder-11-Creating-Quizzes.pdf";
	public static final String DOCUMENT_QUIZ_FR = "Scripture-App-Builder-11-Creating-Quizzes-FR.pdf";
	public static final String DOCUMENT_SLIDESHOW_VIDEOS = "Scripture-App-Builder-12-Creating-Slideshow-Videos.pdf";
	
	/**
	 * Created empty along with the settings, and returned as the same instance by getCanons on
	 * every call.
	 */
	private final Canons mCanons = new Canons();
	private final ObjectBuilder mSabObjectBuilder;

	/**
	 * Builds the object builder once. It then adds "plans" and "verses" to the folders from
	 * getDefaultFolders, so those two names join whatever the parent already lists.
	 */
	public SabSettings(){
		mSabObjectBuilder = new SabObjectBuilder();
		Folders folders = getDefaultFolders();
		folders.add("plans");
		folders.add("verses");
	}

	@Override
	public String getAcknowledgements() {
		return "Android is a trademark of Google Inc. Digital Bible Platform is a trademark of Hosanna. Digital Bible Library is a trademark of United Bible Societies Association, Inc. The JESUS film clips and images are from the Jesus Film Project. EPUB is a registered trademark of the IDPF. aeneas is developed by Alberto Pettarin (http://www.readbeyond.it/aeneas). Fine Tune Timings is based on finetuneas by Firat Ozdemir. Audio noise reduction uses the RNNoise model by Xiph.Org, Mozilla and Jean-Marc Valin (BSD licence), and the DPDFNet model by Ceva (Apache 2.0 licence) with ONNX Runtime by Microsoft (MIT licence).";
	}
	
	@Override
	public String getSettingsFilename() {
		// The settings file lives in the app data directory, under a name specific to this
		// program.
		return FileUtils.fileSep(getAppDataDir(), "sab-settings.xml");
	}

	@Override
	public AppBuilderProgram getProgram() {
		return AppBuilderProgram.SAB;
	}
	
	@Override
	public String getVersion() {
		return getPackageVersion(SabSettings.class.getPackage());
	}
	
	@Override
	public String getVersionBuild() {
		return getPackageVersionBuild(SabSettings.class.getPackage());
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
	protected String getBuildingAppsDocFilename() {
		return DOCUMENT_BUILDING_APPS;
	}
	
	@Override
	protected String getDistributingAppsFilename() {
		return DOCUMENT_DISTRIBUTING_APPS;
	}
	
	@Override
	public List<String> getInterfaceStringsFilenames() {
		// Takes the parent's list and appends the program's own interface file, so that file comes
		// after every inherited one; the list is changed in place before it is returned.
		List<String> filenames = super.getInterfaceStringsFilenames();
		filenames.add(FileUtils.fileSep(getInfoDir(), "sab-interface.txt"));
		return filenames;
	}

	@Override
	public String getAppStringsFilename() {
		return FileUtils.fileSep(getInfoDir(), "sab-strings.txt");
	}

	@Override
	public String getChangesGalleryFilename() {
		return FileUtils.fileSep(getInfoDir(), "sab-changes-gallery.xml");
	}

	@Override
	public String getTasksGalleryFilename() {
		return FileUtils.fileSep(getInfoDir(), "sab-tasks-gallery.xml");
	}

	@Override
	public String getIconsDir() {
		String imagesDir = getImagesDir();
		// Returns null when the images directory is unknown rather than joining onto a null path;
		// otherwise the result is icons/sab under the images directory.
		return (imagesDir != null) ? FileUtils.fileSep(imagesDir, "icons", "sab") : null;
	}
	
	@Override
	public Color getProgramColor() {
		// Color.decode parses the hex RGB string on each call and returns a new Color.
		return Color.decode("#007b38");
	}
	
	@Override
	public Color getProgramColorDark() {
		return Color.decode("#005727");
	}

	@Override
	public Color getTitleBarColor() {
		// The title bar uses the dark program colour, so changing getProgramColorDark changes
		// both.
		return getProgramColorDark();
	}

	public String getCanonsFilename() {
		// If Canons.xml is not in the info directory, every occurrence of "App Builder" in the
		// whole path is replaced by "SAB". That path is returned without a second existence check,
		// and a path with no such text comes back unchanged. For example, a missing ".../App
		// Builder/info/Canons.xml" yields ".../SAB/info/Canons.xml".
		String filename = FileUtils.fileSep(getInfoDir(), CANONS_XML);
		if (!FileUtils.fileExists(filename)) {
			filename = filename.replace("App Builder", "SAB");
		}
		return filename;
	}
	
	public Canons getCanons() {
		return mCanons;
	}
	
	@Override
	public ObjectBuilder getObjectBuilder() {
		return mSabObjectBuilder;
	}
}
