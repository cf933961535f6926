/*
 * Builds a wizard page where the user lists gloss languages as rows of marker suffix, code and
 * name, starting from a single English row. On initialise, the page can swap that row for rows
 * found by scanning the Toolbox source file for gloss markers. It also keeps rows whose marker
 * suffix is "v" in step with the lexicon language. canNext checks the rows before the wizard can
 * move on. On Next, the page either passes a code-to-name map to the supplied consumer and writes
 * marker mappings into the import options, or creates a new lexicon through DabFileManager. The
 * list mGlossRows and the panel mGlossRowsPanel are changed only together, through addGlossRow and
 * removeGlossRow.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.LanguageCodeDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportField;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxMarkerGuesser;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxMarkerScanner;

/**
 * Wizard page for selecting the analysis languages of a new lexicon.
 */
public class NewAppGlossLanguagesPanel extends BaseWizardPage
{
	/**
	 * Holds the controls of one row. mMarker is empty for rows added by hand or taken from
	 * existing writing systems, and holds a marker suffix for rows detected in the source file.
	 */
	private class GlossRow
	{
		GlossRow(String marker, String code, String name)
		{
			mPanel = createRowPanel();
			mMarker = marker;
			mLblMarker = buildLabel(marker);
			mTxtCode = createTextField(code);
			mTxtName = createTextField(name);
			JButton btnSelect = new JButton(getString("Button_Select"));
			// The Select button fills the code and name fields of this row only.
			btnSelect.addActionListener(e -> selectLanguage(mTxtCode, mTxtName));
			mBtnRemove = new JButton(getString("Button_Remove"));
			mBtnRemove.addActionListener(e -> removeGlossRow(this));

			// Columns 2, 4, 6, 8 and 10 are the content columns of ROW_COLUMNS; the heading panel
			// uses the same columns, so its labels line up with these fields.
			mPanel.add(mLblMarker, "2, 2, 1, 1");
			mPanel.add(mTxtCode, "4, 2, 1, 1");
			mPanel.add(mTxtName, "6, 2, 1, 1");
			mPanel.add(btnSelect, "8, 2, 1, 1");
			mPanel.add(mBtnRemove, "10, 2, 1, 1");
		}

		/**
		 * The text is trimmed, so a field holding only spaces counts as blank in canNext.
		 */
		String getCode()
		{
			return mTxtCode.getText().trim();
		}

		String getName()
		{
			return mTxtName.getText().trim();
		}

		final JPanel mPanel;
		final String mMarker;
		final JLabel mLblMarker;
		final JTextField mTxtCode;
		final JTextField mTxtName;
		final JButton mBtnRemove;
	}

	/**
	 * With no saveLanguages consumer, Next creates a new lexicon file; with no source file or
	 * import options, no marker detection runs.
	 */
	public NewAppGlossLanguagesPanel(Settings settings, Lexicon lexicon,
			WritingSystem lexiconLanguage, BooleanSupplier isCreatingNewLexicon)
	{
		this(settings, lexicon, lexiconLanguage, isCreatingNewLexicon, null, "New_App_Gloss_Languages_Page_Title",
				"New_App_Gloss_Languages_Page_Subtitle", "New_App_Gloss_Languages_Info", null, null);
	}

	public NewAppGlossLanguagesPanel(Settings settings, Lexicon lexicon,
			WritingSystem lexiconLanguage, BooleanSupplier isPageShown,
			Consumer<Map<String, String>> saveLanguages, String titleKey, String subtitleKey,
			String infoKey)
	{
		this(settings, lexicon, lexiconLanguage, isPageShown, saveLanguages, titleKey, subtitleKey,
				infoKey, null, null);
	}

	/**
	 * sourceFilename is read only in initialise, so the file can still be chosen on an earlier
	 * page. sfmImportOptions is both read for detection and written by saveGlossMarkerMappings.
	 */
	public NewAppGlossLanguagesPanel(Settings settings, Lexicon lexicon,
			WritingSystem lexiconLanguage, BooleanSupplier isPageShown,
			Consumer<Map<String, String>> saveLanguages, String titleKey, String subtitleKey,
			String infoKey, Supplier<String> sourceFilename, ToolboxImportOptions sfmImportOptions)
	{
		super(settings);
		setAppDefinition(lexicon);

		mLexiconLanguage = lexiconLanguage;
		mIsPageShown = isPageShown;
		mSaveLanguages = saveLanguages;
		mTitleKey = titleKey;
		mSubtitleKey = subtitleKey;
		mInfoKey = infoKey;
		mSourceFilename = sourceFilename;
		mToolboxImportOptions = sfmImportOptions;

		setLayout(new BorderLayout());

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		JPanel infoPanel = new JPanel(new FormLayout("12dlu, 100dlu:grow, 12dlu",
			"20dlu, pref, 8dlu"));
		infoPanel.add(buildMultiLineLabel(getString(mInfoKey)), "2, 2, 1, 1");
		content.add(infoPanel);

		JPanel headingPanel = createRowPanel();
		headingPanel.add(buildLabel(getString("New_App_Toolbox_Marker")), "2, 2, 1, 1");
		headingPanel.add(buildLabel(getString("Language_Code")), "4, 2, 1, 1");
		headingPanel.add(buildLabel(getString("Language_Name")), "6, 2, 1, 1");
		content.add(headingPanel);

		mGlossRowsPanel = new JPanel();
		mGlossRowsPanel.setLayout(new BoxLayout(mGlossRowsPanel, BoxLayout.Y_AXIS));
		content.add(mGlossRowsPanel);
		// The page starts with exactly this one row; hasDefaultEnglishRow checks for this state
		// before detection replaces it.
		addGlossRow("", DEFAULT_GLOSS_CODE, DEFAULT_GLOSS_NAME);

		JPanel addPanel = new JPanel(new FormLayout(ROW_COLUMNS, "8dlu, pref"));
		JButton btnAddGloss = new JButton(getString("New_App_Lexicon_Add_Gloss_Language"));
		btnAddGloss.addActionListener(e -> addGlossRow("", "", ""));
		// The button spans columns 4 to 6, the code and name columns.
		addPanel.add(btnAddGloss, "4, 2, 3, 1, left, default");
		content.add(addPanel);

		add(content, BorderLayout.NORTH);
	}

	/**
	 * Return the page title.
	 */
	@Override
	public String getPageTitle()
	{
		return getString(mTitleKey);
	}

	/**
	 * Return the page subtitle.
	 */
	@Override
	public String getPageSubtitle()
	{
		return getString(mSubtitleKey);
	}

	/**
	 * Determine whether this page should be shown in the wizard.
	 */
	@Override
	public boolean isPageShown()
	{
		return mIsPageShown.getAsBoolean();
	}

	/**
	 * Initialise the page with the contents of the lexicon.
	 */
	@Override
	public void initialise()
	{
		// Detection runs first and records the code it gives to "v" rows. The refresh that follows
		// then changes rows only if the lexicon language differs from that recorded code.
		addDetectedToolboxGlossLanguages();
		refreshVernacularGlossRows();
	}

	/**
	 * Update the page with the contents of the lexicon. If the lexicon is a new lexicon file
	 * that already has gloss writing systems, then replace the rows with them.
	 */
	@Override
	public void update()
	{
		// This runs only in new-lexicon mode (no consumer) for a file that DabFileManager reports
		// as new. Rows are replaced only when the lexicon already has gloss writing systems;
		// otherwise the user's rows stay as they are.
		if (mSaveLanguages == null && hasAppDefinition() &&
			DabFileManager.isNewLexiconFile(getLexicon().getLexiconDb()))
		{
			List<WritingSystem> glossWritingSystems = new ArrayList<>();
			for (WritingSystem ws : getLexicon().getWritingSystems())
			{
				if (ws.isGloss()) glossWritingSystems.add(ws);
			}
			if (!glossWritingSystems.isEmpty())
			{
				// The loop iterates over a copy because removeGlossRow changes mGlossRows.
				for (GlossRow row : new ArrayList<>(mGlossRows))
					removeGlossRow(row);

				for (WritingSystem ws : glossWritingSystems)
				{
					addGlossRow("", ws.getCode(), ws.getNames().getFirstText());
				}
			}
		}
	}

	/**
	 * Test whether the wizard can move to the next page.
	 * @return true if all rows are complete and have no duplicate codes
	 */
	@Override
	public boolean canNext()
	{
		// The set is seeded with the lexicon tag in lower case, so a typed row with the same code
		// in any case fails. For example, lexicon "xyz" and a row "XYZ" make codes.add("xyz")
		// return false.
		boolean result = !mGlossRows.isEmpty();
		Set<String> codes = new HashSet<>();
		// We cannot add the same language as the lexicon language as a gloss.
		codes.add(mLexiconLanguage.getLanguageTag().getFullTag().toLowerCase());
		for (GlossRow row : mGlossRows)
		{
			boolean isComplete = StringUtils.isNotBlank(row.getCode()) &&
				StringUtils.isNotBlank(row.getName());
			// Rows detected from Toolbox markers are not checked for duplicate codes,
			// e.g. the marker suffix "v" row maps to the lexicon language code.
			boolean isMarkerLanguage = StringUtils.isNotBlank(row.mMarker);
			// Once result is false, && skips codes.add. Marker rows never add their code to the
			// set, so a typed row that repeats a marker row's code passes.
			result = result && isComplete && (isMarkerLanguage || codes.add(row.getCode().toLowerCase()));
		}
		return result;
	}

	/** Notification that the Next button was clicked. */
	@Override
	protected boolean onNextButtonClick()
	{
		// Identify the new gloss language codes
		Map<String, String> glossLanguages = new LinkedHashMap<>();
		// LinkedHashMap keeps the row order. putIfAbsent keeps the first name when two rows share
		// a code, which marker rows may do. Codes keep the case the user typed.
		for (GlossRow row : mGlossRows)
		{
			// Make sure we don't add the lexicon language as a gloss language, if the lexicon
			// language is selected in this panel.
			boolean isLexiconLanguage = row.getCode().equalsIgnoreCase(
				mLexiconLanguage.getLanguageTag().getFullTag());
			if (!isLexiconLanguage)
				glossLanguages.putIfAbsent(row.getCode(), row.getName());
		}

		boolean success = true;
		if (mSaveLanguages != null)
		{
			mSaveLanguages.accept(glossLanguages);
			// Marker mappings are written only in consumer mode.
			saveGlossMarkerMappings();
		}
		else
		{
			// Create the new LexiconDb with the analysis language selections
			DabFileManager fm = new DabFileManager();
			// A false result is returned as it stands, so the caller sees the failed load as well
			// as the message.
			success = fm.loadNewLexicon(getLexicon(), getSettings().getProgramName(),
				mLexiconLanguage.getLanguageTag().getFullTag(),
				mLexiconLanguage.getNames().getFirstText(), glossLanguages);
			if (!success)
			{
				String msg = getString("Message_Failed_Load_Lexicon") +
					"\n" + StringUtils.nullToEmpty(fm.getErrorMessage());
				JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(),
					JOptionPane.WARNING_MESSAGE);
			}
		}
		return success;
	}

	private void addGlossRow(String marker, String code, String name)
	{
		GlossRow row = new GlossRow(marker, code, name);
		mGlossRows.add(row);
		mGlossRowsPanel.add(row.mPanel);
		updateGlossRows();
	}

	private void removeGlossRow(GlossRow row)
	{
		mGlossRows.remove(row);
		mGlossRowsPanel.remove(row.mPanel);
		updateGlossRows();
	}

	private void updateGlossRows()
	{
		for (int i = 0; i < mGlossRows.size(); i++)
		{
			GlossRow row = mGlossRows.get(i);
			// The Remove button is hidden when only one row remains, so the user cannot empty the
			// list. update and detection still call removeGlossRow directly and briefly leave it
			// empty.
			row.mBtnRemove.setVisible(mGlossRows.size() > 1);
		}
		mGlossRowsPanel.revalidate();
		mGlossRowsPanel.repaint();
		// Adding or removing a row reports a change, as typing does through mDocListener.
		notifyPageContentsChanged();
	}

	private static JPanel createRowPanel()
	{
		return new JPanel(new FormLayout(ROW_COLUMNS, "4dlu, pref"));
	}

	private JTextField createTextField(String text)
	{
		JTextField field = new JTextField(text);
		// Every text field shares this one listener, so each edit calls notifyPageContentsChanged.
		field.getDocument().addDocumentListener(mDocListener);
		return field;
	}

	private void selectLanguage(JTextField txtCode, JTextField txtName)
	{
		LanguageCodeDialog dlg = new LanguageCodeDialog(getRootWindow(), getSettings());
		dlg.setVisible(true);
		// If the dialog is cancelled, both fields keep their text.
		if (dlg.isSuccessful())
		{
			LangCodeInfo codeInfo = dlg.getSelectedLanguageCode();
			txtCode.setText(codeInfo.getLangCode());
			txtName.setText(codeInfo.getLangName());
		}
	}

	/** Retrieve the app definition as a Lexicon object */
	private Lexicon getLexicon()
	{
		return (Lexicon)getAppDefinition();
	}

	private void addDetectedToolboxGlossLanguages()
	{
		// Detection runs only when a filename supplier and import options were given and the rows
		// are still the single untouched default row. Once rows have been edited, added or
		// replaced by detection, later initialise calls skip it.
		if (mSourceFilename == null || mToolboxImportOptions == null || !hasDefaultEnglishRow())
			return;

		try
		{
			ToolboxMarkerScanner scanner = new ToolboxMarkerScanner();
			List<String> glossMarkers = scanner.getGlossMarkers(new File(mSourceFilename.get()),
				mToolboxImportOptions.getCharset(), mToolboxImportOptions.getToolboxSettings());
			// If no gloss markers are found, the default row stays.
			if (!glossMarkers.isEmpty())
			{
				// The default row is removed before the detected rows are added, so the list holds
				// only marker rows.
				removeGlossRow(mGlossRows.get(0));
				for (String marker : glossMarkers)
				{
					addDetectedGlossRow(marker);
				}
			}
		}
		catch (IOException e)
		{
			// If we cannot scan the source file for markers, leave the default row in place.
		}
	}

	private boolean hasDefaultEnglishRow()
	{
		boolean result = mGlossRows.size() == 1;
		if (result)
		{
			GlossRow row = mGlossRows.get(0);
			// The marker must be empty and the code and name must match the defaults, ignoring
			// case.
			result = row.mMarker.isEmpty() && DEFAULT_GLOSS_CODE.equalsIgnoreCase(row.getCode())
				&& DEFAULT_GLOSS_NAME.equalsIgnoreCase(row.getName());
		}
		return result;
	}

	private void addDetectedGlossRow(String marker)
	{
		// The first character is dropped, and saveGlossMarkerMappings puts "g" back in front. For
		// example, "ge" gives suffix "e" and "gv" gives "v". An empty marker would make substring
		// throw.
		String markerSuffix = marker.substring(1);
		String code = ToolboxMarkerGuesser.getSuggestedGlossLanguageCode(marker,
			getSettings().getLangCodes());
		// If the guesser gives no code, the import options' marker mapping is used instead.
		if (StringUtils.isBlank(code))
			code = mToolboxImportOptions.getToolboxMarkerLanguageCode(marker);
		String name = getLanguageName(code);
		// A marker with suffix "v" holds the lexicon (vernacular) language.
		if (isVernacularMarkerSuffix(markerSuffix))
		{
			// Default to the lexicon language.
			code = mLexiconLanguage.getLanguageTag().getFullTag();
			name = mLexiconLanguage.getNames().getFirstText();
			// This records the code that "v" rows received, so refreshVernacularGlossRows can tell
			// which rows the user has not changed.
			mVernacularRowCode = code;
		}
		addGlossRow(markerSuffix, code, name);
	}
	
	// Sync the vernacular marker rows with the lexicon language if it has changed.
	private void refreshVernacularGlossRows()
	{
		String code = mLexiconLanguage.getLanguageTag().getFullTag();
		// This runs only when the lexicon tag differs from the last code written. For example,
		// with mVernacularRowCode "abc" and a new lexicon language "xyz", "v" rows holding "abc"
		// or nothing become "xyz", while a row the user changed to "def" keeps it.
		if (StringUtils.isNotBlank(code) && !code.equals(mVernacularRowCode))
		{
			for (GlossRow row : mGlossRows)
			{
				// Don't overwrite a code that the user has changed.
				boolean isUnchanged = StringUtils.isBlank(row.getCode())
						|| row.getCode().equals(mVernacularRowCode);
				if (isVernacularMarkerSuffix(row.mMarker) && isUnchanged)
				{
					row.mTxtCode.setText(code);
					row.mTxtName.setText(mLexiconLanguage.getNames().getFirstText());
				}
			}
			// The new code is recorded even if no row was changed.
			mVernacularRowCode = code;
		}
	}
	
	private static boolean isVernacularMarkerSuffix(String markerSuffix)
	{
		// The match ignores case, so "V" also counts.
		return markerSuffix.equalsIgnoreCase("v");
	}

	private void saveGlossMarkerMappings()
	{
		if (mToolboxImportOptions == null)
			return;

		for (GlossRow row : mGlossRows)
		{
			// Each marker row with a code maps "g" plus its suffix to the gloss field with that
			// code; for example, suffix "e" with code "en" maps "ge". Rows with no marker are
			// skipped.
			if (StringUtils.isNotBlank(row.mMarker) && StringUtils.isNotBlank(row.getCode()))
				mToolboxImportOptions.setMarkerField("g" + row.mMarker, ToolboxImportField.GLOSS,
					row.getCode());
		}
	}

	private String getLanguageName(String code)
	{
		String result = "";
		if (StringUtils.isNotBlank(code))
		{
			result = getSettings().getLangCodes().getLangNameFromCode(code);
			if (StringUtils.isBlank(result))
				result = mToolboxImportOptions.getGlossLanguages().get(code);
		}
		return StringUtils.nullToEmpty(result);
	}

	/**
	 * Eleven columns: 2 marker, 4 code, 6 name, 8 Select, 10 Remove; the others are margins and
	 * gaps.
	 */
	private static final String ROW_COLUMNS = "12dlu, 36dlu, 4dlu, 50dlu, 4dlu, 100dlu:grow, 6dlu, 60dlu, 4dlu, 50dlu, 12dlu";
	private static final String DEFAULT_GLOSS_CODE = "en";
	private static final String DEFAULT_GLOSS_NAME = "English";

	private final BooleanSupplier mIsPageShown;
	private final WritingSystem mLexiconLanguage;
	private final Consumer<Map<String, String>> mSaveLanguages;
	private final String mTitleKey;
	private final String mSubtitleKey;
	private final String mInfoKey;
	private final Supplier<String> mSourceFilename;
	private final ToolboxImportOptions mToolboxImportOptions;
	private final SimpleDocumentListener mDocListener = e -> notifyPageContentsChanged();
	private final JPanel mGlossRowsPanel;
	private final List<GlossRow> mGlossRows = new ArrayList<>();
	/**
	 * This starts empty, so the first refresh with a non-blank lexicon tag syncs any "v" rows.
	 */
	private String mVernacularRowCode = "";
}
