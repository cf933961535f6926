/*
 * Base for dictionary panels that need the app definition as a Lexicon; hasLexicon lets callers
 * test for a definition before casting.
 */
package org.renvaren.app.builder.dictionary.panel;

import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class BaseDabPanel extends BasePanel
{
	public BaseDabPanel(DabSettings settings)
	{
		super(settings);
	}

	protected Lexicon getLexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	protected boolean hasLexicon()
	{
		// Checks only for null, not for the Lexicon type, so getLexicon can still throw
		// ClassCastException after this returns true.
		return getAppDefinition() != null;
	}
}
