/*
 * Supplies the about page for a dictionary app by reading the lexicon's about text and exporting
 * it to HTML through HtmlFileWriter; the export call's result is passed back as the method's
 * result.
 */
package org.renvaren.app.builder.dictionary.panel;

import org.renvaren.app.builder.common.panel.BaseAboutPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.writer.HtmlFileWriter;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class AboutPanel extends BaseAboutPanel
{
	public AboutPanel(Settings settings)
	{
		super(settings);
	}

	@Override
	protected String writeHtmlFilesForViewer()
	{
		Lexicon lexicon = (Lexicon)getAppDefinition();
		String about = lexicon.getAboutText();
		HtmlFileWriter writer = new HtmlFileWriter(lexicon, getSettings());
		// The viewer launch flag is cleared before the export so this call does not ask the writer
		// to launch a viewer.
		writer.setLaunchViewer(false);
		return writer.exportAboutToHtml(about);
	}
}
