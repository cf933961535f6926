/*
 * Builds a wizard page of seven checkboxes that turn app features on or off, one for sharing
 * entries and six for word games. Each box is set from the lexicon config's Features in the
 * constructor, and save writes every box back under the same key. Next always calls save and then
 * allows the move.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class NewAppFeaturesPanel extends BaseWizardPage
{
	/** Constructor */
	public NewAppFeaturesPanel(Settings settings, Lexicon lexicon)
	{
		super(settings);
		setAppDefinition(lexicon);

		// Build the UI
		FormLayout layout = new FormLayout(
			"12dlu, 6dlu, 70dlu, 100dlu, 50dlu:grow, 20dlu",
			"12dlu, 12dlu, pref, 3dlu, 15dlu, 12dlu, 12dlu, pref, 3dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu");
		setLayout(layout);

		// The boxes are set only here. The page has no update override, so later changes to the
		// lexicon's features do not reach the boxes.
		Features features = lexicon.getConfig().getFeatures();

		JLabel lbl = buildBoldLabel(getString("New_App_Features_Share_Words"));
		add(lbl, "2, 2, 3, 1");

		lbl = buildMultiLineLabel(getString("New_App_Features_Share_Words_Info"));
		add(lbl, "2, 3, 4, 1");

		chkShareWords = new JCheckBox(getString("New_App_Features_Share_Words_Enable"),
			features.hasFeature("share-entry"));
		add(chkShareWords, "3, 5, 3, 1");

		lbl = buildBoldLabel(getString("Features_Word_Games"));
		add(lbl, "2, 7, 4, 1");

		lbl = buildMultiLineLabel(getString("New_App_Features_Flashcards_Info"));
		add(lbl, "2, 8, 4, 1");

		chkFlashcards = new JCheckBox(getString("Features_Flashcards"),
			features.hasFeature("flashcards"));
		add(chkFlashcards, "3, 10, 3, 1");

		chkQuiz = new JCheckBox(getString("Features_Flashcards_Quiz"),
			features.hasFeature("word-games-quiz"));
		add(chkQuiz, "3, 11, 3, 1");

		chkPairs = new JCheckBox(getString("Features_Flashcards_Pairs"),
			features.hasFeature("word-games-pairs"));
		add(chkPairs, "3, 12, 3, 1");

		chkMissingLetters = new JCheckBox(getString("Features_Flashcards_Missing_Letters"),
			features.hasFeature("word-games-missing-letters"));
		add(chkMissingLetters, "3, 13, 3, 1");

		chkSpellWord = new JCheckBox(getString("Features_Flashcards_Spell_Word"),
			features.hasFeature("word-games-spell-word"));
		add(chkSpellWord, "3, 14, 3, 1");

		chkWordSearch = new JCheckBox(getString("Features_Flashcards_Word_Search"),
			features.hasFeature("word-games-word-search"));
		add(chkWordSearch, "3, 15, 3, 1");
	}

	/**
	 * Return the page title.
	 */
	@Override
	public String getPageTitle()
	{
		return getString("App_New_App_Features_Page_Title");
	}

	/**
	 * Return the page subtitle.
	 */
	@Override
	public String getPageSubtitle()
	{
		return getString("App_New_App_Features_Page_Subtitle");
	}

	/**
	 * Notification that the Next button was clicked.
	 * @return true if OK to switch to the next page
	 */
	@Override
	protected boolean onNextButtonClick()
	{
		// Saving cannot fail here, so Next always returns true.
		save();
		return true;
	}

	@Override
	public void save()
	{
		Features features = getLexicon().getConfig().getFeatures();
		// Each key must match the one used to set the box in the constructor; otherwise the box
		// would show one feature and save another.
		features.setBooleanValue("share-entry", chkShareWords.isSelected());
		features.setBooleanValue("flashcards", chkFlashcards.isSelected());
		features.setBooleanValue("word-games-quiz", chkQuiz.isSelected());
		features.setBooleanValue("word-games-pairs", chkPairs.isSelected());
		features.setBooleanValue("word-games-missing-letters", chkMissingLetters.isSelected());
		features.setBooleanValue("word-games-spell-word", chkSpellWord.isSelected());
		features.setBooleanValue("word-games-word-search", chkWordSearch.isSelected());
	}

	/** Retrieve the app definition as a Lexicon object */
	private Lexicon getLexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	/** Controls */
	private final JCheckBox chkShareWords;
	private final JCheckBox chkFlashcards;
	private final JCheckBox chkQuiz;
	private final JCheckBox chkPairs;
	private final JCheckBox chkMissingLetters;
	private final JCheckBox chkSpellWord;
	private final JCheckBox chkWordSearch;
}
