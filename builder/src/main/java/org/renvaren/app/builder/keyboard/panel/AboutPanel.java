/*
 * Supplies keyboard-app About text to the shared about panel by writing it out as HTML.
 */
package org.renvaren.app.builder.keyboard.panel;

import org.renvaren.app.builder.common.panel.BaseAboutPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.keyboard.writer.HtmlFileWriter;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

/**
 * About Panel shows the app's info using a web browser to render the HTML.
 * 
 *
 */
public class AboutPanel extends BaseAboutPanel {
	
	public AboutPanel(Settings settings) {
		super(settings);
	}
	
	/**
	 * The cast requires a keyboard app. Viewer launching is turned off so the file is only
	 * written, and the string from exportAboutToHtml is returned unchanged.
	 */
	@Override
	protected String writeHtmlFilesForViewer() {
		KeyboardAppDefinition app = (KeyboardAppDefinition)getAppDefinition();
		String aboutText = app.getAboutText();
		HtmlFileWriter writer = new HtmlFileWriter(app, getSettings());
		writer.setLaunchViewer(false);
		return writer.exportAboutToHtml(aboutText);
	}
}
