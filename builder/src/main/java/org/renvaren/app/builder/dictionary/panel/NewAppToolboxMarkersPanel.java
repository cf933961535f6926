/*
 * Wizard page, shown only for a Toolbox source, that maps each marker found in the source file to
 * an import field. On initialise the file is scanned for markers, but only when the filename,
 * gloss languages, Toolbox marker settings, vernacular code or charset differ from the last scan.
 * Each marker becomes a row with an include checkbox, the marker and an import-as choice,
 * preselected from saved mappings or guesses. Next is allowed only after an error-free scan with
 * at least one included row mapped to LEXEME, and save writes every row back into the shared
 * import options.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportField;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxMarkerGuesser;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxMarkerScanner;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxSettings;

public class NewAppToolboxMarkersPanel extends BaseWizardPage
{
private final BooleanSupplier mIsToolboxSourceSelected;
private final Supplier<String> mSourceFilename;
private final ToolboxImportOptions mOptions;
private final JTable mTable;
private final DefaultTableModel mModel;
/**
 * Entries offered by the import-as combo; they are rebuilt on each rescan because the
 * gloss-language entries depend on the current options.
 */
private final List<MappingChoice> mChoices = new ArrayList<>();
/**
 * Inputs of the last scan, compared by scanMarkersIfNeeded; starting empty forces the first call
 * to scan, since a charset name is never empty.
 */
private String mScannedFilename = "";
private String mGlossLanguagesSignature = "";
private String mToolboxSettingsSignature = "";
private String mVernacularLanguageCode = "";
private String mCharsetName = "";
/**
 * Message of the last failed scan, or empty; a non-empty value keeps canNext false.
 */
private String mScanError = "";

/**
 * One combo entry: the field, the gloss language it applies to (empty for fields without a
 * language) and the text that toString shows in the combo.
 */
private class MappingChoice
{
	final ToolboxImportField mField;
	final String mGlossLanguageCode;
	final String mLabel;

	MappingChoice(ToolboxImportField field, String glossLanguageCode, String label)
	{
		mField = field;
		mGlossLanguageCode = glossLanguageCode;
		mLabel = label;
	}

	@Override
	public String toString()
	{
		return mLabel;
	}
}

public NewAppToolboxMarkersPanel(Settings settings, Lexicon lexicon,
	BooleanSupplier isToolboxSourceSelected, Supplier<String> sourceFilename,
	ToolboxImportOptions options)
{
	super(settings);
	setAppDefinition(lexicon);
	mIsToolboxSourceSelected = isToolboxSourceSelected;
	mSourceFilename = sourceFilename;
	mOptions = options;
	// The table row is fill:0dlu:grow, so the scroll pane takes the remaining height instead of
	// the table's preferred height.
	setLayout(new FormLayout("12dlu, fill:pref:grow, 12dlu", "16dlu, pref, 8dlu, fill:0dlu:grow, 12dlu"));

	// Must run after mOptions is set, because gloss-language entries read it, and before
	// configureMappingChoices builds the combo from mChoices.
	initialiseChoices();

	add(buildMultiLineLabel(getString("New_App_Toolbox_Markers_Info")), "2, 2");

	mModel = new DefaultTableModel(
		new Object[] { getString("New_App_Toolbox_Include"),
			getString("New_App_Toolbox_Marker"),
			getString("New_App_Toolbox_Import_As") }, 0)
	{
		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the include checkbox and the import-as choice can be edited; the marker name is
			// fixed by the scan.
			return column == 0 || column == 2;
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return column == 0 ? Boolean.class : Object.class;
		}
	};
	mTable = new JTable(mModel);
	// Each cell edit and each added or removed row notifies that the page contents changed.
	mModel.addTableModelListener(e -> notifyPageContentsChanged());
	mTable.setFillsViewportHeight(true);
	mTable.getTableHeader().setReorderingAllowed(false);
	configureMappingChoices();
	mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(20));
	mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(35));
	mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(115));
	JScrollPane scrollPane = new JScrollPane(mTable);
	scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	scrollPane.getVerticalScrollBar().setUnitIncrement(mTable.getRowHeight());
	add(scrollPane, "2, 4");
}

@Override
public String getPageTitle()
{
	return getString("New_App_Toolbox_Markers_Page_Title");
}

@Override
public String getPageSubtitle()
{
	return getString("New_App_Toolbox_Markers_Page_Subtitle");
}

@Override
public boolean isPageShown()
{
	return mIsToolboxSourceSelected.getAsBoolean();
}

@Override
public void initialise()
{
	scanMarkersIfNeeded();
}

@Override
public boolean canNext()
{
	boolean hasLexeme = false;
	// Example: with marker lx included as Lexeme the result is true; unchecking lx, or mapping it
	// to Sense, makes it false unless another included row maps to Lexeme.
	for (int row = 0; row < mModel.getRowCount(); row++)
	{
		boolean include = (Boolean) mModel.getValueAt(row, 0);
		MappingChoice choice = (MappingChoice) mModel.getValueAt(row, 2);
		hasLexeme = hasLexeme || (include && choice.mField == ToolboxImportField.LEXEME);
	}
	return mScanError.isEmpty() && hasLexeme;
}

@Override
protected boolean onNextButtonClick()
{
	// Commits a cell that is still being edited, so the model holds its value before save reads
	// the rows.
	if (mTable.isEditing())
		mTable.getCellEditor().stopCellEditing();
	save();
	return true;
}

@Override
public void save()
{
	if (mTable.isEditing())
		mTable.getCellEditor().stopCellEditing();
	// Mappings are rebuilt from scratch. Excluded rows are stored as IGNORE instead of being
	// dropped, which is how a later rescan shows them unchecked; markers with no stored field come
	// back checked.
	mOptions.clearMarkerFields();
	for (int row = 0; row < mModel.getRowCount(); row++)
	{
		boolean include = (Boolean) mModel.getValueAt(row, 0);
		String marker = (String) mModel.getValueAt(row, 1);
		MappingChoice choice = (MappingChoice) mModel.getValueAt(row, 2);
		if (include)
			mOptions.setMarkerField(marker, choice.mField, choice.mGlossLanguageCode);
		else
			mOptions.setMarkerField(marker, ToolboxImportField.IGNORE);
	}
}

private void initialiseChoices()
{
	mChoices.clear();
	// This order is the combo's order; the first entry, LEXEME, is also getChoice's last fallback.
	mChoices.add(new MappingChoice(ToolboxImportField.LEXEME, "", getString("New_App_Toolbox_Field_Lexeme")));
	mChoices.add(new MappingChoice(ToolboxImportField.SUBENTRY, "", getString("New_App_Toolbox_Field_Subentry")));
	mChoices.add(new MappingChoice(ToolboxImportField.CITATION, "", getString("New_App_Toolbox_Field_Citation")));
	mChoices.add(new MappingChoice(ToolboxImportField.HOMONYM, "", getString("New_App_Toolbox_Field_Homonym")));
	mChoices.add(new MappingChoice(ToolboxImportField.PRONUNCIATION, "", getString("New_App_Toolbox_Field_Pronunciation")));
	mChoices.add(new MappingChoice(ToolboxImportField.PRONUNCIATION_AUDIO, "", getString("New_App_Toolbox_Field_Pronunciation_Audio")));
	mChoices.add(new MappingChoice(ToolboxImportField.VARIANT, "", getString("New_App_Toolbox_Field_Variant")));
	mChoices.add(new MappingChoice(ToolboxImportField.PICTURE, "", getString("New_App_Toolbox_Field_Picture")));
	mChoices.add(new MappingChoice(ToolboxImportField.SENSE, "", getString("New_App_Toolbox_Field_Sense")));
	addGlossLanguageChoices(ToolboxImportField.GLOSS, getString("New_App_Toolbox_Field_Gloss"));
	addGlossLanguageChoices(ToolboxImportField.DEFINITION, getString("New_App_Toolbox_Field_Definition"));
	addGlossLanguageChoices(ToolboxImportField.REVERSAL, getString("New_App_Toolbox_Field_Reversal"));
	mChoices.add(new MappingChoice(ToolboxImportField.SYNONYM, "", getString("New_App_Toolbox_Field_Synonym")));
	mChoices.add(new MappingChoice(ToolboxImportField.ANTONYM, "", getString("New_App_Toolbox_Field_Antonym")));
	mChoices.add(new MappingChoice(ToolboxImportField.CROSS_REFERENCE, "", getString("New_App_Toolbox_Field_Cross_Reference")));
	mChoices.add(new MappingChoice(ToolboxImportField.MAIN_ENTRY, "", getString("New_App_Toolbox_Field_Main_Entry")));
	mChoices.add(new MappingChoice(ToolboxImportField.SEMANTIC_DOMAIN, "", getString("New_App_Toolbox_Field_Semantic_Domain")));
	mChoices.add(new MappingChoice(ToolboxImportField.PART_OF_SPEECH, "", getString("New_App_Toolbox_Field_Part_Of_Speech")));
	mChoices.add(new MappingChoice(ToolboxImportField.EXAMPLE, "", getString("New_App_Toolbox_Field_Example")));
	addGlossLanguageChoices(ToolboxImportField.EXAMPLE_GLOSS, getString("New_App_Toolbox_Field_Example_Gloss"));
	addGlossLanguageChoices(ToolboxImportField.CUSTOM, getString("New_App_Toolbox_Field_Custom"));
	mChoices.add(new MappingChoice(ToolboxImportField.IGNORE, "", getString("New_App_Toolbox_Field_Ignore")));
}

private void addGlossLanguageChoices(ToolboxImportField field, String fieldName)
{
	// Language names are added to labels only when there is more than one gloss language to tell
	// apart.
	boolean showLanguageName = mOptions.getGlossLanguages().size() > 1;
	String vernacular = mOptions.getVernacularLanguageCode();
	// A non-blank vernacular code adds a dictionary-language entry ahead of the gloss languages.
	// For example, vernacular xyz with glosses en=English and fr=French gives three entries, the
	// last two labelled Gloss — English (en) and Gloss — French (fr).
	if (StringUtils.isNotBlank(vernacular))
	{
		String label = fieldName + " — " + getString("New_App_Toolbox_Dictionary_Language") +
			" (" + vernacular + ")";
		mChoices.add(new MappingChoice(field, vernacular, label));
	}
	for (Map.Entry<String, String> language : mOptions.getGlossLanguages().entrySet())
	{
		String label = fieldName;
		if (showLanguageName)
			label += " — " + language.getValue() + " (" + language.getKey() + ")";
		mChoices.add(new MappingChoice(field, language.getKey(), label));
	}
}

private void configureMappingChoices()
{
	// A fresh editor is made each time, so rows edited after a rescan offer the rebuilt list.
	JComboBox<MappingChoice> combo = new JComboBox<>(mChoices.toArray(new MappingChoice[0]));
	mTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(combo));
}

private void scanMarkersIfNeeded()
{
	String filename = mSourceFilename.get();
	String glossLanguagesSignature = mOptions.getGlossLanguages().toString();
	String toolboxSettingsSignature = mOptions.getToolboxSettings().getMarkers().toString();
	String vernacularLanguageCode = mOptions.getVernacularLanguageCode();
	String charsetName = mOptions.getCharset().name();
	// Any change in the five inputs forces a full rescan; otherwise the rows and the user's edits
	// are kept.
	if (!filename.equals(mScannedFilename) ||
		!glossLanguagesSignature.equals(mGlossLanguagesSignature) ||
		!toolboxSettingsSignature.equals(mToolboxSettingsSignature) ||
		!vernacularLanguageCode.equals(mVernacularLanguageCode) ||
		!charsetName.equals(mCharsetName))
	{
		// Receives the previous vernacular code from the field, so it must run before that field
		// is overwritten below.
		mOptions.replaceMarkerLanguage(mVernacularLanguageCode, vernacularLanguageCode);
		// Rows are cleared before the choices are rebuilt, so no row keeps an entry that is no
		// longer in the combo.
		mModel.setRowCount(0);
		mScannedFilename = filename;
		mGlossLanguagesSignature = glossLanguagesSignature;
		mToolboxSettingsSignature = toolboxSettingsSignature;
		mVernacularLanguageCode = vernacularLanguageCode;
		mCharsetName = charsetName;
		mScanError = "";
		initialiseChoices();
		configureMappingChoices();
		try
		{
			ToolboxMarkerScanner scanner = new ToolboxMarkerScanner();
			Set<String> markers = scanner.getMarkers(new File(filename), mOptions.getCharset());
			for (String marker : markers)
			{
				ToolboxImportField field = mOptions.getMarkerFields().get(marker);
				// A marker missing from the saved mappings gives null, which is not IGNORE, so new
				// markers start included.
				boolean include = field != ToolboxImportField.IGNORE;
				mModel.addRow(new Object[] { include, marker,
					getChoice(marker, include ? field : null) });
			}
		}
		catch (IOException e)
		{
			// Recording the message keeps canNext false until an input changes and a new scan
			// succeeds.
			mScanError = e.getMessage();
			JOptionPane.showMessageDialog(this, e.getMessage(), getSettings().getProgramName(),
				JOptionPane.WARNING_MESSAGE);
		}
		// Notifies after the scan so that the error state, which no table event reflects, is
		// picked up as well.
		notifyPageContentsChanged();
	}
}

/**
 * The field is the saved one when given, else the guesser's suggestion, else CUSTOM. The language
 * is the guesser's code, or the marker's Toolbox language when that is blank; it is used only when
 * no field was given and it is a gloss language, otherwise the marker's saved gloss language
 * applies. Example: GLOSS with fr against entries xyz, en, fr picks the third; with de, which is
 * not offered, the first GLOSS entry is chosen.
 */
private MappingChoice getChoice(String marker, ToolboxImportField field)
{
	ToolboxSettings.Marker toolboxMarker = mOptions.getToolboxSettings().getMarker(marker);
	String name = (toolboxMarker != null) ? toolboxMarker.getName() : "";
	String description = (toolboxMarker != null) ? toolboxMarker.getDescription() : "";
	ToolboxImportField suggestedField = ToolboxMarkerGuesser.getSuggestedField(marker, name,
		description);
	ToolboxImportField selected = (field != null) ? field :
		(suggestedField != null) ? suggestedField : ToolboxImportField.CUSTOM;
	String suggestedLanguage = ToolboxMarkerGuesser.getSuggestedGlossLanguageCode(marker,
		getSettings().getLangCodes());
	if (StringUtils.isBlank(suggestedLanguage))
		suggestedLanguage = mOptions.getToolboxMarkerLanguageCode(marker);
	String selectedLanguage = (field == null &&
		mOptions.getGlossLanguages().containsKey(suggestedLanguage)) ?
		suggestedLanguage : mOptions.getMarkerGlossLanguage(marker);
	MappingChoice result = null;
	MappingChoice firstFieldChoice = null;
	for (MappingChoice choice : mChoices)
	{
		if (choice.mField != selected)
			continue;
		if (firstFieldChoice == null)
			firstFieldChoice = choice;
		// Entries for fields without a language have an empty code and match at once.
		if (choice.mGlossLanguageCode.equals(selectedLanguage) || choice.mGlossLanguageCode.isEmpty())
		{
			result = choice;
			break;
		}
	}
	if (result == null)
		result = (firstFieldChoice != null) ? firstFieldChoice : mChoices.get(0);
	return result;
}
}
