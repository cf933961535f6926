/*
 * Writes a Settings object and the list of open app definitions to XML that SettingsHandler reads
 * back. write() clears the buffer and emits each section in a fixed order. It then creates the app
 * data directory and writes the text to the settings filename. setApps must be called first,
 * because the apps section iterates that list.
 */
package org.renvaren.app.builder.common.settings;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.XmlWriter;

public class SettingsWriter extends XmlWriter {

	private final Settings mSettings;
	private List<AppDefinition> mApps;

	public SettingsWriter(Settings settings) {
		mSettings = settings;
	}

	/**
	 * Writes the XML settings to the settings file.
	 */
	public void write() {
		// Clearing first stops a repeated write() from appending a second document to the previous
		// output.
		clear();

		addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		addLine("<settings>");

		writeBuildEnv();

		addLine("");
		addLine("  <!-- Default Folders -->");
		addLine("  <default-folders>");
		writeFolders(mSettings.getDefaultFolders());
		addLine("  </default-folders>");

		addLine("");
		addLine("  <!-- Defaults -->");
		addLine("  <package-name>"
				+ encodeForXml(mSettings.getDefaultStartOfPackageName())
				+ "</package-name>");

		addLine("");
		addLine("  <!-- Screen Position -->");
		Rectangle pos = mSettings.getProgramWindowPosition();
		addLine("  <screen-position width=\"" + pos.width + "\" height=\""
				+ pos.height + "\" x=\"" + pos.x + "\" y=\"" + pos.y + "\" />");

		addLine("");
		addLine("  <!-- File Open Size -->");
		Dimension dim = mSettings.getFileOpenWindowDimension();
		addLine("  <file-open-size width=\"" + dim.width + "\" height=\""
				+ dim.height + "\" />");

		addLine("");
		addLine("  <!-- App Publishing Server -->");
		// getServer() is dereferenced directly, so a publishing server must already be set.
		addLine("  <app-publishing server=\""
				+ mSettings.getAppPublishing().getServer().getText()
				+ "\" />");

		writeFileIncludeSettings();

		addLine("");
		addLine("  <!-- User Interface Language -->");
		addLine("  <language value=\""
				+ mSettings.getTranslationMappings().getLanguage()
				+ "\"/>");

		addLine("");
		addLine("  <!-- User Interface Theme -->");
		addLine("  <theme normal=\""
				+ mSettings.getTheme()
				+ "\" dark=\""
				+ mSettings.getDarkTheme()
				+ "\"/>");

		addLine("");
		writeApps();

		addLine("");
		writePreferences();

		addLine("");
		addLine("</settings>");

		String filename = mSettings.getSettingsFilename();
		// The app data directory is created before the file is written.
		FileUtils.makeDirectories(mSettings.getAppDataDir());
		FileUtils.writeToFile(getXmlAsString(), filename);
	}

	private void writeFileIncludeSettings() {
		// With no include settings the whole section, comment included, is left out.
		if (!mSettings.getFileIncludeSettings().isEmpty()) {
			addLine("");
			addLine("  <!-- File Include -->");
			for (FileIncludeSetting setting : mSettings.getFileIncludeSettings()) {
				addLine("  <file-include type=\"" + setting.getFileType()
						+ "\" mode=\"" + setting.getIncludeMode().getText() 
						+ "\" />");
			}
		}
	}

	private void writeBuildEnv() {
		BuildEnvironment build = mSettings.getBuildEnv();

		final int indentLevel1 = 1;
		final int indentLevel2 = 2;

		addLine(indentLevel1, "<!-- Build Environment -->");
		addLine(indentLevel1, "<build>");
		addLine(indentLevel2, "<gradle offline=\""
				+ booleanToString(build.isOffline()) + "\"/>");

		writeFolders(build.getFolders());

		// The type "build" is the only one SettingsHandler applies when reading features back.
		writeFeatures(indentLevel2, build.getFeatures(), "build");

		addLine(indentLevel1, "</build>");
	}

	private void writeFeatures(int indentLevel, Features features, String type) {
		// Empty features produce no element at all, not an empty features element.
		if (!features.isEmpty()) {
			addLine("");
			// A blank type writes a plain features element, which the handler reads with type ""
			// and whose entries it skips.
			if (StringUtils.isNotBlank(type)) {
				addLine(indentLevel, "<features type=\"" + type + "\">");
			} else {
				addLine(indentLevel, "<features>");
			}
			for (Feature feature : features) {
				String value = encodeForXml(feature.getValue());
				addLine(indentLevel + 1,
						"<feature name=\"" + encodeForXml(feature.getName())
								+ "\" value=\"" + value + "\" />");
			}
			addLine(indentLevel, "</features>");
		}
	}

	/**
	 * Uses a fixed four-space indent, whether called for default folders or for the build section.
	 */
	private void writeFolders(Folders folders) {
		for (Folder folder : folders) {
			addLine("    <folder name=\"" + encodeForXml(folder.getName()) + "\">"
					+ encodeForXml(folder.getValue()) + "</folder>");
		}
	}

	private void writeApps() {
		addLine("  <!-- Open App Definitions -->");
		addLine("  <apps>");
		// Each app writes a name and a filename; the handler reads back only the filename, because
		// its parent tag is app.
		for (AppDefinition appDef : mApps) {
			addLine("    <app>");
			addLine("      <name>" + encodeForXml(appDef.getAppName())
					+ "</name>");
			addLine("      <filename>" + encodeForXml(appDef.getFilename())
					+ "</filename>");
			addLine("    </app>");
		}
		addLine("  </apps>");
	}

	private void writePreferences() {
		addLine("  <!-- Preferences -->");
		addLine("  <preferences>");
		for (Map.Entry<String, String> pref : mSettings.getPreferences().entrySet()) {
			// The value is XML-encoded element text, which the handler receives at the preference
			// end tag.
			addLine("    <preference name=\"" + pref.getKey() + "\">"
					+ encodeForXml(pref.getValue()) + "</preference>");
		}
		addLine("  </preferences>");
	}

	public void setApps(List<AppDefinition> apps) {
		mApps = apps;
	}
}
