/*
 * Extends the app summary with two link rows for lexicon and gloss writing systems and routes
 * clicks on them to a navigation listener. On update the base summary refreshes first, then each
 * row is rebuilt by filtering the lexicon's writing systems; a definition that is not a Lexicon
 * shows the None text in both rows. Each link carries the writing system code, which the click
 * handler looks up again.
 */
package org.renvaren.app.builder.dictionary.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.panel.AppSummaryPanel;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class DabAppSummaryPanel extends AppSummaryPanel
{
	private final JTextComponent mLexiconLanguages;
	private final JTextComponent mGlossLanguages;
	/**
	 * Optional; while it is null, clicks on language links go to the base class handler.
	 */
	private Consumer<WritingSystem> mWritingSystemNavigationListener;

	public DabAppSummaryPanel(DabSettings settings)
	{
		super(settings);

		mLexiconLanguages = buildSummaryLinkLabel();
		mGlossLanguages = buildSummaryLinkLabel();
		addTopDetailsSummaryRow(0, getString("Lexicon_Lexicon_Languages"), mLexiconLanguages);
		addTopDetailsSummaryRow(1, getString("Lexicon_Gloss_Languages"), mGlossLanguages);
	}

	public void setWritingSystemNavigationListener(
		Consumer<WritingSystem> writingSystemNavigationListener)
	{
		mWritingSystemNavigationListener = writingSystemNavigationListener;
	}

	@Override
	protected void onSummaryLinkClicked(String linkValue)
	{
		AppDefinition app = getAppDefinition();
		// The link value is looked up as a writing system code only for a Lexicon; if the lookup
		// gives null, or no listener is set, the base handler gets the click.
		WritingSystem writingSystem = app instanceof Lexicon
			? ((Lexicon)app).getWritingSystems().getWritingSystem(linkValue)
			: null;
		if (writingSystem != null && mWritingSystemNavigationListener != null)
			mWritingSystemNavigationListener.accept(writingSystem);
		else
			super.onSummaryLinkClicked(linkValue);
	}

	@Override
	public void update()
	{
		super.update();
		updateLexiconLanguages(getAppDefinition());
	}

	private void updateLexiconLanguages(AppDefinition defn)
	{
		if (defn instanceof Lexicon)
		{
			Lexicon lexicon = (Lexicon)defn;
			// Runs before the links are built, so the link text read from getFirstNameAndCode
			// reflects any names assigned here.
			lexicon.getWritingSystems().assignDefaultNamesIfBlank(getSettings().getLangCodes());
			setWritingSystemLinks(mLexiconLanguages, getWritingSystems(lexicon, true));
			setWritingSystemLinks(mGlossLanguages, getWritingSystems(lexicon, false));
		}
		else
		{
			setSummaryLinkLabelText(mLexiconLanguages, getString("App_Summary_None"), null);
			setSummaryLinkLabelText(mGlossLanguages, getString("App_Summary_None"), null);
		}
	}

	private List<WritingSystem> getWritingSystems(Lexicon lexicon, boolean forLexiconLanguages)
	{
		List<WritingSystem> result = new ArrayList<>();
		for (WritingSystem writingSystem: lexicon.getWritingSystems())
		{
			// && binds tighter than ||, so this reads (lexicon row and vernacular) or (gloss row
			// and gloss); a writing system that is both shows in both rows.
			if (forLexiconLanguages && writingSystem.isVernacular() || !forLexiconLanguages && writingSystem.isGloss())
				result.add(writingSystem);
		}
		return result;
	}

	private void setWritingSystemLinks(JTextComponent label, List<WritingSystem> writingSystems)
	{
		if (writingSystems.isEmpty())
		{
			setSummaryLinkLabelText(label, getString("App_Summary_None"), null);
			return;
		}
		List<SummaryTextPiece> textPieces = new ArrayList<>();
		for (WritingSystem writingSystem: writingSystems)
		{
			// Separators go only between links: for A and B the pieces are link A, ", " and link
			// B.
			if (!textPieces.isEmpty())
				textPieces.add(buildSummaryTextPiece(", "));
			textPieces.add(buildSummaryLinkPiece(writingSystem.getFirstNameAndCode(), writingSystem.getCode()));
		}
		setSummaryLinkLabelPieces(label, textPieces);
	}
}
