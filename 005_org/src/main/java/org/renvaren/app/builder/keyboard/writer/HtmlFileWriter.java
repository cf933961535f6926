/*
 * Exports an app's about text as a standalone HTML page in a folder named "about" under the HTML
 * output directory and the app's package name. exportAboutToHtml builds a DisplayWriter set up for
 * HTML with the program's stylesheet path. It then creates the folder, calls the base class's font
 * copy into it, and adds an images subfolder when the text references images. Finally it writes
 * about.html, opens it in a viewer if the base class allows, and returns its path.
 */
package org.renvaren.app.builder.keyboard.writer;

import java.util.List;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.BaseHtmlFileWriter;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.writer.DisplayWriter;

public class HtmlFileWriter extends BaseHtmlFileWriter {

	public HtmlFileWriter(KeyboardAppDefinition app, Settings settings) {
		super(app, settings);
	}
	
	private KeyboardAppDefinition getKeyboardAppDefinition() {
		return (KeyboardAppDefinition)getAppDefinition();
	}
	
	public String exportAboutToHtml(String aboutText) {

		// create the writer
		DisplayWriter writer = getDisplayWriter();
		
		// create the destination directory
		String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getAppDefinition().getPackageName(), "about");
		// The folder is made before anything else so the font copy and the HTML write both have a
		// place to land.
		FileUtils.makeDirectories(destDir);
		
		// copy the fonts for the writer
		writeCssJsAndCopyFonts(writer, destDir);

		// prepare the images folder
		List<String> imgFilenames = StringUtils.getImageFilenamesFromText(aboutText);
		// The images subfolder is made only when the about text names at least one image, so text
		// without images leaves no extra folder.
		if (!imgFilenames.isEmpty()) {
			String imgDir = FileUtils.fileSep(destDir, "images");
			FileUtils.makeDirectories(imgDir);
			for (String imgFilename : imgFilenames) {
				String urlImgFilename = FileUtils.filenameWithoutPath(imgFilename);
				// need to find the file that corresponds to urlImgFilename and copy that file
			}
		}
		
		// write the html and return the filename
		String htmlFilename = FileUtils.fileSep(destDir, "about.html");
		String html = writer.getHtmlForAboutBox(aboutText);
		FileUtils.writeToFile(html, htmlFilename);
		
		// show the html
		if (isLaunchViewer()) {
			FileUtils.viewHtmlFile(htmlFilename);
		}
		
		return htmlFilename;
	}

	private void writeCssJsAndCopyFonts(DisplayWriter writer, String destDir) {
		copyFontsToDestDir(destDir);
	}

	private DisplayWriter getDisplayWriter() {
		DisplayWriter writer = new DisplayWriter(getKeyboardAppDefinition(), ExportType.HTML);
		// The path has no leading slash, so it resolves relative to the page; a program
		// abbreviation of "KAB" gives "css/kab-stylesheet.css".
		writer.setStylesheetFilename("css/" + getSettings().getProgramAbbrev().toLowerCase() + "-stylesheet.css");
		return writer;
	}
}
