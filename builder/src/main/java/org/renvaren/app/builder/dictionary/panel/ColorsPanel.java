package org.renvaren.app.builder.dictionary.panel;

import org.renvaren.app.builder.common.panel.BaseColorsPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.config.DefaultColors;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class ColorsPanel extends BaseColorsPanel
{
	public ColorsPanel(Settings settings)
	{
		super(settings);
	}

	// Implemented by subclasses to make sure new color scheme includes all
	// required fields when colors change.
	@Override
	protected void updateAfterColorSchemeChanged()
	{
		// Filling in default colors keeps a newly chosen scheme from lacking colors the dictionary
		// needs.
		Config config = getLexicon().getConfig();
		DefaultColors.addDefaultColors(config);
	}

	/**
	 * The cast assumes the definition is a Lexicon; any other type throws ClassCastException.
	 */
	private Lexicon getLexicon()
	{
		return (Lexicon)getAppDefinition();
	}

}
