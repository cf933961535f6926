package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.components.FontSelectionPanel;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Wizard page for choosing custom fonts.
 */
public class NewAppFontsPanel extends BaseWizardPage
{
	/** Constructor */
	public NewAppFontsPanel(Settings settings, Lexicon lexicon, int pageWidthDlu)
	{
		super(settings);
		setAppDefinition(lexicon);

		// Build the UI
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Top panel with the info
		JPanel infoPanel = new JPanel();
		// Info text sits in the grown middle column between two 12dlu margins.
		FormLayout layout = new FormLayout(
			"12dlu, 80dlu:grow, 12dlu",
			"18dlu, pref, 10dlu");
		infoPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Fonts_Wizard_Page_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		// The BorderLayout constraints are passed to a panel that uses BoxLayout, so the panels
		// simply stack top to bottom in add order.
		this.add(infoPanel, BorderLayout.PAGE_START);

		// Main panel with the font selection
		mFontsPanel = new FontSelectionPanel(settings, MAX_NUM_ROWS, pageWidthDlu);
		this.add(mFontsPanel, BorderLayout.CENTER);
		// Filled at construction so the page shows the fonts before the wizard calls update().
		mFontsPanel.update(lexicon);
	}

	/**
	 * Return the page title.
	 */
	@Override
	public String getPageTitle()
	{
		return getString("Fonts");
	}

	/**
	 * Return the page subtitle.
	 */
	@Override
	public String getPageSubtitle()
	{
		return getString("Fonts_Wizard_Page_Subtitle");
	}

	/** Update the page with the contents of the lexicon. */
	@Override
	public void update()
	{
		// Skips the refresh when no app definition is set, so getLexicon() is never cast from
		// null.
		if (hasAppDefinition())
		{
			mFontsPanel.update(getLexicon());
		}
	}

	/** Retrieve the app definition as a Lexicon object */
	private Lexicon getLexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	/** Font selection panel */
	private final FontSelectionPanel mFontsPanel;
	private static final int MAX_NUM_ROWS = 6;
}
