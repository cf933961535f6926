/*
 * Applies a settings XML file to a Settings object as the parser reports elements. Start tags
 * carry most values as attributes and are written into Settings at once. End tags deliver element
 * text for folders, app filenames, the package name and preferences. Two fields, mCurrentFolder
 * and mCurrentPref, carry state from a start tag to its end tag. setSettings must run before
 * parsing, since every branch dereferences mSettings.
 */
package org.renvaren.app.builder.common.settings;

import org.renvaren.app.builder.common.publish.AppPublishingServer;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class SettingsHandler extends XmlHandler {

	private Settings mSettings;
	/**
	 * Folder matched by the latest folder start tag, looked up first among default folders, then
	 * build folders; it is null when neither has the name, and that folder's text is dropped.
	 */
	private Folder mCurrentFolder = null;
	private String mCurrentPref;
	/**
	 * Type of the enclosing features element; a feature entry is applied only when it is "build".
	 */
	private String mFeaturesType;

	SettingsHandler() {
	}
	
    @Override
    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equals("folder")) {
        	String folderName = attributes.getValue("name");
        	mCurrentFolder = mSettings.getDefaultFolders().getByName(folderName);
        	if (mCurrentFolder == null) {
        		mCurrentFolder = mSettings.getBuildEnv().getFolders().getByName(folderName);
        	}
        } else if (tag.equals("after-build")) {
        	String installValue = attributes.getValue("install");
        	mSettings.getBuildEnv().getFeatures().setBooleanValue("after-build-install", installValue);
           	String runValue = attributes.getValue("run");
        	mSettings.getBuildEnv().getFeatures().setBooleanValue("after-build-run", runValue);
        } else if (tag.equals("gradle")) {
        	String offlineValue = attributes.getValue("offline");
        	// Boolean.parseBoolean returns true only for "true" in any case, so a missing or other
        	// value sets offline to false.
        	mSettings.getBuildEnv().setOffline(Boolean.parseBoolean(offlineValue));
        } else if (tag.equals("target")) {
        	String targetApi = attributes.getValue("api");
        	mSettings.getBuildEnv().setTargetApi(targetApi);
        } else if (tag.equals("features")) {
        	mFeaturesType = attributes.getValue("type");
        	if (mFeaturesType == null) {
        		// A features element without a type becomes "", so its feature entries are skipped
        		// instead of being matched.
        		mFeaturesType = "";
        	}
        } else if (tag.equals("feature")) {
        	String name = attributes.getValue("name");
        	String value = attributes.getValue("value");
        	if (name != null && value != null) {
        		if (mFeaturesType.equals("build")) {
        			mSettings.getBuildEnv().getFeatures().addOrModify(name,
        					value);
        		}
        	}
        } else if (tag.equals("file-include")) {
        	String fileType = attributes.getValue("type");
        	String modeStr = attributes.getValue("mode");
        	// The entry is stored only when both the mode converts to a non-null value and the
        	// type is present.
        	FileIncludeMode includeMode = FileIncludeMode.fromString(modeStr);
        	if (includeMode != null && fileType != null) {
            	mSettings.getFileIncludeSettings().setIncludeModeForFileType(fileType, includeMode);
        	}
        } else if (tag.equals("language")) {
            String value = attributes.getValue("value");
            if (value != null) {
            	mSettings.getTranslationMappings().setLanguage(value);
            }
        } else if (tag.equals("theme")) {
            String value = attributes.getValue("normal");
            if (value != null) {
            	mSettings.setTheme(value);
            }
            value = attributes.getValue("dark");
            if (value != null) {
            	mSettings.setDarkTheme(value);
            }
        } else if (tag.equals("preference")) {
            String name = attributes.getValue("name");
            if (name != null) {
            	// The name is remembered until the end tag, where the element text becomes its
            	// value.
            	mCurrentPref = name;
            }
        } else if (tag.equals("screen-position")) {
            String width = attributes.getValue("width");
            String height = attributes.getValue("height");
            String x = attributes.getValue("x");
            String y = attributes.getValue("y");
            if (width != null) {
            	// Each coordinate is applied on its own; a non-integer value such as "80.5" makes
            	// parseInt throw NumberFormatException, which is not caught here.
            	mSettings.getProgramWindowPosition().width = Integer.parseInt(width);
            }
            if (height != null) {
            	mSettings.getProgramWindowPosition().height = Integer.parseInt(height);
            }
            if (x != null) {
            	mSettings.getProgramWindowPosition().x = Integer.parseInt(x);
            }
            if (y != null) {
            	mSettings.getProgramWindowPosition().y = Integer.parseInt(y);
            }
        } else if (tag.equals("file-open-size")) {
            String width = attributes.getValue("width");
            String height = attributes.getValue("height");
            if (width != null) {
            	mSettings.getFileOpenWindowDimension().width = Integer.parseInt(width);
            }
            if (height != null) {
            	mSettings.getFileOpenWindowDimension().height = Integer.parseInt(height);
            }
        } else if (tag.equals("app-publishing")) {
            String server = attributes.getValue("server");
            AppPublishingServer pubServer = AppPublishingServer.fromString(server);
            // An unrecognised server string yields null, and the existing server setting is kept.
            if (pubServer != null) {
            	mSettings.getAppPublishing().setServer(pubServer);
            }
        }
    }

    @Override
    protected void onEndElement(String tag, String value) {
    	// The parent tag is checked so that a filename counts only directly inside an app element,
    	// matching the layout SettingsWriter produces.
    	String parentTag = getParentTag();
        if (tag.equals("folder")) {
        	if (mCurrentFolder != null) {
        		mCurrentFolder.setValue(value);
        	}
        } else if (tag.equals("filename") && parentTag.equals("app")) {
        	// Adds one entry for each app element, in document order.
        	mSettings.getAppFilenames().add(value);
        } else if (tag.equals("package-name")) {
        	mSettings.setDefaultStartOfPackageName(value);
        } else if (tag.equals("preference")) {
        	if (StringUtils.isNotBlank(mCurrentPref)) {
        		mSettings.setPreference(mCurrentPref, value);
        		// Clearing the name means a later preference with no name attribute is skipped,
        		// instead of overwriting the previous preference.
        		mCurrentPref = "";
        	}
        }
    }

	public void setSettings(Settings settings) {
		mSettings = settings;
	}
}
