/*
 * Supplies the keyboard app builder's program settings. These cover file names under the app data
 * and info directories, and the program's identity and version read from package metadata. They
 * also give the branding colours and the Android project path in the repository. The constructor
 * adds fonts and images to the default folder list kept by Settings, and the interface string list
 * extends the base list rather than replacing it.
 */
package org.renvaren.app.builder.keyboard.settings;

import java.awt.Color;
import java.util.List;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppBuilderProgram;

public class KabSettings extends Settings {

   /**
    * Name offered by getDefaultAppsFolderName for the folder that holds apps.
    */
   private static final String APPS_FOLDER_NAME = "Keyboard Apps";
   private static final String WEBSITE_URL = "http://software.example/keyboardappbuilder";
   
   public static final String DEFAULT_FONT_NAME = "DejaVu Sans Condensed";
   
   public static final String DOCUMENT_INSTALL = "Keyboard-App-Builder-01-Installation-Instructions.pdf";
   public static final String DOCUMENT_BUILDING_APPS = "Keyboard-App-Builder-02-Building-Apps.pdf";
   public static final String DOCUMENT_INSTALL_BUILD_MAC = "Keyboard-App-Builder-03-Installing-and-Building-on-Mac.pdf";
   
   public KabSettings() {
   	// Adds to the list the base class returns, so these names join its default folders.
   	getDefaultFolders().add("fonts");
   	getDefaultFolders().add("images");
   }

   @Override
   public String getSettingsFilename() {
      return FileUtils.fileSep(getAppDataDir(), "kab-settings.xml");
   }
   
   @Override
   public AppBuilderProgram getProgram() {
      return AppBuilderProgram.KAB;
   }
   
   @Override
   public String getVersion() {
      // Passes the Package of this class, so the version comes from the metadata the base helper
      // reads for that package.
      return getPackageVersion(KabSettings.class.getPackage());
   }
   
   @Override
   public String getVersionBuild() {
   	return getPackageVersionBuild(KabSettings.class.getPackage());
   }
   
   @Override
   public String getWebsiteUrl() {
      return WEBSITE_URL;
   }
   
   @Override
   protected String getDistributingAppsFilename() {
   	// Empty string: this program names no distributing-apps document.
   	return "";
   }

   @Override
   public String getAppStringsFilename() {
      return FileUtils.fileSep(getInfoDir(), "kab-strings.txt");
   }
   
   @Override
   public List<String> getInterfaceStringsFilenames() {
   	// Appends after the base filenames, so the shared interface strings come first and the
   	// program's own file last.
   	List<String> filenames = super.getInterfaceStringsFilenames();
   	filenames.add(FileUtils.fileSep(getInfoDir(), "kab-interface.txt"));
   	return filenames;
   }
   
   @Override
   public String getIconsDir() {
   	String imagesDir = getImagesDir();
   	// Null when no images directory is set; otherwise the path is images/icons/kab below it.
   	return imagesDir != null ? FileUtils.fileSep(imagesDir, "icons", "kab") : null;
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
		return Color.decode("#F18407");
	}
	
	@Override
	public Color getProgramColorDark() {
		// The dark colour is reused for the title bar and selection background, so changing it
		// here changes all three.
		return Color.decode("#A75A05");
	}

	@Override
	public Color getTitleBarColor() {
		return getProgramColorDark();
	}
	
	@Override
	public Color getSelectionBackgroundColor() {
		return getProgramColorDark();
	}
	
	@Override
	public String getRepoDirForAndroidAppProject() {
		return FileUtils.fileSep(getRepoDir(), "source", "projects", "apps", "app-project-keyboard");
	}
}
