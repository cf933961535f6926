/*
 * Wizard page that hosts a LexiconDetailsPanel and refreshes it from the lexicon in initialise. On
 * Next it fills in a default app name, taken from the main writing system's first name, when no
 * app name has been set.
 */
package org.renvaren.app.builder.dictionary.panel;

import java.awt.BorderLayout;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.components.LexiconDetailsPanel;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class NewAppLexiconDetailsPanel extends BaseWizardPage {

	private final LexiconDetailsPanel mLexiconDetailsPanel;
	
	public NewAppLexiconDetailsPanel(Settings settings, Lexicon lexicon) {
		super(settings);
		
		setAppDefinition(lexicon);

		// setup the panel
		setLayout(new BorderLayout());
		
		mLexiconDetailsPanel = new LexiconDetailsPanel(settings, true);
		add(mLexiconDetailsPanel, BorderLayout.CENTER);
	}

	@Override
	public String getPageTitle() {
		return "Lexicon Details"; //$NON-NLS-1$
	}

	@Override
	public String getPageSubtitle() {
		return "Review the details of this lexicon"; //$NON-NLS-1$
	}

	@Override
	public void initialise() {
		mLexiconDetailsPanel.update(getLexicon());
	}

	private Lexicon getLexicon() {
		return (Lexicon) getAppDefinition();
	}
	
	@Override
	protected boolean onNextButtonClick() {
		// set a default app name if none has been entered
		if (StringUtils.isBlank(getLexicon().getAppName())) {
			WritingSystem ws = getLexicon().getMainWritingSystem();
			String wsName = (ws != null ? ws.getNames().getFirstText() : null);
			// With no main writing system or a blank name, the app name stays blank and the page
			// still advances.
			if (StringUtils.isNotBlank(wsName)) {
				// Names shorter than 16 characters get a suffix, so "Tok" becomes "Tok
				// Dictionary", while a 20-character name is used unchanged.
				String appName = (wsName.length() < 16 ? wsName + " Dictionary" : wsName); //$NON-NLS-1$
				getLexicon().setAppName(appName);
			}
		}
		
		return true;
	}
}
