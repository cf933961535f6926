/*
 * Swing panel that edits one writing system of the current lexicon across up to five tabs:
 * details, sorting, characters, a LIFT index tab and an XHTML index tab. All five sub-panels are
 * built once in the constructor, and updateTabs decides which of them appear and at what
 * positions. update() copies the model into the widgets with listeners paused. Any later edit
 * fires save(), which writes the visible fields back into the WritingSystem and its Index,
 * notifies the change listener and refreshes control visibility. Callers set the writing system
 * with setWritingSystem and then call update().
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.components.KeyboardComboBox;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.components.TextDirectionComboBox;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.table.CharacterInventoryTablePane;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.components.ItemMatcherTypeComboBox;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.SortMethod;
import org.renvaren.app.lib.common.writingsystem.SortMethodType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class WritingSystemPanel extends BaseDabPanel {

	/**
	 * Set to true while code fills widgets itself, so the document and action events those writes
	 * fire do not make save() store half-filled fields back into the model.
	 */
	private boolean mPauseListeners = false;
	private WritingSystem mWritingSystem = null;
	/**
	 * One shared instance is attached to most text fields, so every keystroke saves the whole
	 * panel. The cast gives the lambda SimpleDocumentListener as its target type.
	 */
	private final DocumentListener mListener = (SimpleDocumentListener) e -> save();
	private final ActionListener mActionListener = e -> save();
	/**
	 * Sort type as of the last enableOrDisableControls call. saveSortingTab uses it to tell which
	 * mode's content the shared text area holds, and to detect a mode switch.
	 */
	private SortMethodType mCurrentSortMethodType = SortMethodType.DEFAULT;
	private WritingSystemChangeListener mWritingSystemChangeListener = null;

	private JTextField txtCode;
	private JTextField txtName;
	private JTextField txtAbbrev;
	private JTextField txtIgnoreChars;
	private JTextField txtAlphabet;
	private JLabel lblIgnoreChars;
	private JTextField txtInputButtons;
	private JLabel lblKeyboard;
	private KeyboardComboBox cbxKeyboard;
	private JLabel lblExtraSortingInfo;
	private JLabel lblSameAsLang;
	private JTextField txtSameAsLang;
	private JTextArea txtExtraSortingInfo;
	private JScrollPane scrExtraSortingInfo;
	private final JTabbedPane mTabs;
	private CharacterInventoryTablePane mCharsTable;
	private JComboBox<String> cbxSortMethod;
	private TextDirectionComboBox cbxTextDirection;
	private JLabel lblInputButtons;
	private final JPanel mSortingPanel;
	private final JPanel mCharsPanel;
	private final JPanel mDetailsPanel;
	private final JPanel mLiftIndexPanel;
	private final JPanel mXhtmlIndexPanel;
	private JLabel lblAlphabet;
	private JCheckBox chkIndexDisplayed;
	private JTextField txtOmitItemsStartChars;
	private JCheckBox chkOmitStartingWith;
	private JCheckBox chkOmitStartingWithDigit;
	private JCheckBox chkOmitLongerThan;
	private JSpinner spnIndexMaxNumChars;
	private ItemMatcherTypeComboBox cbxOmitItemMatcherType;
	private JTextArea txtOmitItems;
	private LinkLabel lblXhtmlIndexMessage;
	/**
	 * Position of each optional tab in mTabs, or -1 when that tab is absent. save() and update()
	 * test these so they only touch tabs that are shown. The details tab needs no index because it
	 * is always at position 0.
	 */
	private int mTabIndexChars = -1;
	private int mTabIndexSorting = -1;
	private int mTabIndexLiftIndex = -1;
	private int mTabIndexXhtmlIndex = -1;

	public WritingSystemPanel(DabSettings settings) {
		// The five panels are kept in final fields and reused, so rebuilding the tabs never
		// recreates widgets or loses their listeners.
		super(settings);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		mDetailsPanel = buildFirstPanel();
		mSortingPanel = buildSortingPanel();
		mCharsPanel = buildCharsPanel();
		mLiftIndexPanel = buildLiftIndexPanel();
		mXhtmlIndexPanel = buildXhtmlIndexPanel();
		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(mTabs);

		// If there is no lexicon yet, updateTabs adds nothing and the tab pane stays empty.
		updateTabs();

		mTabs.addChangeListener(e -> {
			// The character inventory is filled lazily: selecting the Characters tab may load the
			// lexicon first.
			if (mTabs.getSelectedIndex() == mTabIndexChars) {
				updateChars();
			}
		});
	}

	/**
	 * Each flag below decides whether one tab is present. For example, with a LIFT lexicon and a
	 * non-audio writing system that is not the main one: hasText, hasLiftIndexTab and
	 * hasSortingTab are true. The tabs become Details 0, Sorting 1, Characters 2, Index 3.
	 */
	private void updateTabs() {
		Lexicon lexicon = getLexicon();
		if (lexicon != null) {
			int index = 0;
			boolean hasText = (mWritingSystem != null && !mWritingSystem.isAudio());
			// Reference comparison: only the exact main WritingSystem object counts as the main
			// language.
			boolean isMainLang = (mWritingSystem == lexicon.getMainWritingSystem());
			boolean hasReversalIndex = lexicon.isXhtml() && mWritingSystem != null && mWritingSystem.hasReversalFilename();
			boolean hasLiftIndexTab = lexicon.isLift() && !isMainLang && hasText;
			boolean hasXhtmlIndexTab = lexicon.isXhtml() && !isMainLang && hasText;
			boolean hasSortingTab = isMainLang || hasReversalIndex || hasLiftIndexTab;
			// Tabs are rebuilt only when some tab's presence differs from what the index fields
			// record. Otherwise the current tabs and the user's selected tab are left alone.
			boolean rebuildTabs = (mTabs.getTabCount() == 0) ||
				(hasText && mTabIndexChars < 0) || (!hasText && mTabIndexChars >= 0) ||
				(hasSortingTab && mTabIndexSorting < 0) || (!hasSortingTab && mTabIndexSorting >= 0) ||
				(hasLiftIndexTab && mTabIndexLiftIndex < 0) || (!hasLiftIndexTab && mTabIndexLiftIndex >= 0) ||
				(hasXhtmlIndexTab && mTabIndexXhtmlIndex < 0) || (!hasXhtmlIndexTab && mTabIndexXhtmlIndex >= 0);
			if (rebuildTabs) {
				// All recorded indexes are reset so that only the tabs added below get a position.
				mTabs.removeAll();
				mTabIndexChars = -1;
				mTabIndexSorting = -1;
				mTabIndexLiftIndex = -1;
				mTabIndexXhtmlIndex = -1;

				mTabs.addTab(getString("Writing_System_Language_Details"), mDetailsPanel);
				index++;
				if (hasSortingTab) {
					mTabs.addTab(getString("Writing_System_Sorting"), mSortingPanel);
					mTabIndexSorting = index;
					index++;
				}
				if (hasText) {
					mTabs.addTab(getString("Characters"), mCharsPanel);
					mTabIndexChars = index;
					index++;
				}
				if (hasLiftIndexTab) {
					mTabs.addTab(getString("Index"), mLiftIndexPanel);
					mTabIndexLiftIndex = index;
					index++;
				}
				if (hasXhtmlIndexTab) {
					mTabs.addTab(getString("Index"), mXhtmlIndexPanel);
					// This is the last possible tab, so index is not advanced.
					mTabIndexXhtmlIndex = index;
				}
			}
		}
	}

	/**
	 * Does something only when the lexicon is not loaded yet. It loads the lexicon and then
	 * refreshes the table from the writing system's inventory. It needs mWritingSystem to be set.
	 */
	private void updateChars() {
		if (!getLexicon().isLoaded()) {
			DabFileManager fm = new DabFileManager();
			fm.loadLexicon(getLexicon());
			mCharsTable.updateTable(mWritingSystem.getCharacterInventory());
		}
	}

	private JPanel buildFirstPanel() {
		JPanel panel = new JPanel();
		// FormLayout cell constraints below read "column, row, column span, row span". Even rows
		// hold the controls, and odd rows are spacing.
		FormLayout layout = new FormLayout(
			"6dlu, 60dlu, 100dlu, 6dlu, 80dlu, 1dlu:grow, 20dlu",
			"12dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 16dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu");
		panel.setLayout(layout);

		// Row 2: Code
		JLabel lbl = buildLabel(getString("Language_Code"));
		panel.add(lbl, "2, 2, 4, 1");
		txtCode = new JTextField();
		// The code is read-only and has no listener, so save() never changes it.
		txtCode.setEditable(false);
		panel.add(txtCode, "3, 2, 3, 1");

		// Row 4: Name with Translations button
		lbl = buildLabel(getString("Writing_System_Display_Name"));
		panel.add(lbl, "2, 4, 1, 1");
		txtName = new JTextField();
		panel.add(txtName, "3, 4, 1, 1");
		txtName.getDocument().addDocumentListener(mListener);
		JButton btnTranslations = new JButton(getString("Button_Translations"));
		panel.add(btnTranslations, "5, 4, 1, 1");
		btnTranslations.addActionListener(e -> showNameTranslations());

		// Row 6: Abbrev
		lbl = buildLabel(getString("Writing_System_Abbreviation"));
		panel.add(lbl, "2, 6, 1, 1");
		txtAbbrev = new JTextField();
		panel.add(txtAbbrev, "3, 6, 1, 1");
		txtAbbrev.getDocument().addDocumentListener(mListener);

		// Row 8: Alphabet
		lblAlphabet = buildLabel(getString("Writing_System_Alphabet"));
		panel.add(lblAlphabet, "2, 8, 1, 1");
		txtAlphabet = new JTextField();
		panel.add(txtAlphabet, "3, 8, 4, 1");
		txtAlphabet.getDocument().addDocumentListener(mListener);

		// Row 10: Input Buttons
		lblInputButtons = buildLabel(getString("Writing_System_Input_Buttons"));
		panel.add(lblInputButtons, "2, 10, 1, 1");
		txtInputButtons = new JTextField();
		panel.add(txtInputButtons, "3, 10, 4, 1");
		txtInputButtons.getDocument().addDocumentListener(mListener);

		// Row 12: Text direction
		JLabel lblTextDirection = buildLabel(getString("Text_Direction"));
		panel.add(lblTextDirection, "2, 12, 1, 1");
		cbxTextDirection = new TextDirectionComboBox();
		panel.add(cbxTextDirection, "3, 12, 3, 1");
		// Combo boxes save through action events. Selections made by update() also fire these
		// events, and mPauseListeners makes save() ignore them.
		cbxTextDirection.addActionListener(mActionListener);

		// Row 14: Keyboard
		lblKeyboard = buildLabel(getString("Keyboard"));
		panel.add(lblKeyboard, "2, 14, 1, 1");
		cbxKeyboard = new KeyboardComboBox();
		panel.add(cbxKeyboard, "3, 14, 3, 1");
		cbxKeyboard.addActionListener(mActionListener);

		return panel;
	}

	private void showNameTranslations() {
		// A copy of the names is made before the dialog opens, because the dialog receives the
		// writing system's own Translations. On cancel the names are restored from this copy. On
		// success update() reloads txtName from the first translation.
		Translations saved = new Translations(mWritingSystem.getNames());
		TranslationsDialog dlg = new TranslationsDialog(
			(Window) SwingUtilities.getRoot(this), mWritingSystem.getNames(), "Writing_System_Name", getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			update();
		} else {
			mWritingSystem.setNames(saved);
		}
	}

	private JPanel buildSortingPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 90dlu, 90dlu, 12dlu, 60dlu, 30dlu, 20dlu:grow, 20dlu",
			"12dlu, 12dlu, 1dlu, 12dlu, 1dlu, 15dlu, 12dlu, 15dlu, 1dlu, 15dlu, 12dlu, pref, 3dlu, 15dlu:grow, 6dlu");
		panel.setLayout(layout);

		// Row 2
		JLabel lbl = buildBoldLabel(getString("Writing_System_Sort_Method"));
		panel.add(lbl, "2, 2, 6, 1");

		// Row 4
		lbl = buildLabel(getString("Writing_System_Sort_Method_Info"));
		panel.add(lbl, "2, 4, 6, 1");

		// Row 6
		cbxSortMethod = new JComboBox<>();
		// The order of these items is relied on by getSelectedSortMethodType and updateSortingTab.
		// Indexes 0 to 4 map to DEFAULT, SIMPLE, ICU_RULES, SAME_AS and NONE, so reordering them
		// needs both methods changed.
		cbxSortMethod.addItem("Default ordering");
		cbxSortMethod.addItem("Custom simple rules (Shoebox/Toolbox style)");
		cbxSortMethod.addItem("Custom ICU rules");
		cbxSortMethod.addItem("Same as another language");
		cbxSortMethod.addItem("Do not sort");
		panel.add(cbxSortMethod, "3, 6, 2, 1");
		cbxSortMethod.addActionListener(mActionListener);
		lblSameAsLang = buildLabel(getString("Language_Code"));
		panel.add(lblSameAsLang, "6, 6, 1, 1");
		txtSameAsLang = new JTextField();
		panel.add(txtSameAsLang, "7, 6, 1, 1");
		txtSameAsLang.getDocument().addDocumentListener(mListener);

		// Row 8
		lblIgnoreChars = buildLabel(getString("Writing_System_Sort_Ignore_Info"));
		panel.add(lblIgnoreChars, "2, 8, 6, 1");

		// Row 10
		txtIgnoreChars = new JTextField();
		panel.add(txtIgnoreChars, "3, 10, 5, 1");
		txtIgnoreChars.getDocument().addDocumentListener(mListener);

		// Row 12
		lblExtraSortingInfo = buildLabel("");
		panel.add(lblExtraSortingInfo, "2, 12, 6, 1");

		// Row 14
		txtExtraSortingInfo = buildTextArea(mListener);
		scrExtraSortingInfo = new JScrollPane(txtExtraSortingInfo);
		panel.add(scrExtraSortingInfo, "3, 14, 5, 1");

		return panel;
	}

	private JPanel buildCharsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu", "12dlu, pref, 6dlu");
		infoPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(
			getString("Characters_Info_Writing_System") + " " +
			getString("Characters_Info_Validate"));
		infoPanel.add(lbl, "2, 2, 1, 1");

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout());
		btnPanel.setBorder(new EmptyBorder(0, 0, 6, 12));

		// Clicking checks the writing system's characters against its font (see validateFont).
		JButton btnValidateFont = new JButton();
		btnValidateFont.setText(getString("Characters_Validate_Font_Button"));
		btnPanel.add(btnValidateFont, BorderLayout.SOUTH);
		btnValidateFont.addActionListener(e ->
				validateFont());

		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.EAST);
		panel.add(topPanel, BorderLayout.NORTH);

		mCharsTable = new CharacterInventoryTablePane(getSettings());
		panel.add(mCharsTable, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Widgets in this panel map to the Index's displayed flag, its omit-item features and its
	 * omit-items list. saveIndexTab and update() read and write them by the same feature keys.
	 */
	private JPanel buildLiftIndexPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 20dlu, 40dlu, 6dlu, 20dlu, 20dlu, 20dlu, 20dlu, 20dlu, 100dlu, 20dlu:grow, 6dlu",
			"12dlu, 12dlu, 2dlu, 15dlu, 8dlu, " +
				"12dlu, 2dlu, 15dlu, 3dlu, 15dlu, 1dlu, " +
				"15dlu, 6dlu, 15dlu, 1dlu, 15dlu, " +
				"10dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 2dlu, 20dlu, 10dlu:grow, " +
				"6dlu");
		panel.setLayout(layout);
		// A separate listener that behaves like mListener: any edit saves the whole panel.
		SimpleDocumentListener documentListener = e -> save();

		// Row 2
		JLabel lbl = buildBoldLabel(getString("Index_Show_Index"));
		panel.add(lbl, "2, 2, 10, 1");

		// Row 4
		chkIndexDisplayed = new JCheckBox(getString("Index_Show_Index_Tab"));
		chkIndexDisplayed.addActionListener(mActionListener);
		panel.add(chkIndexDisplayed, "3, 4, 9, 1");

		// Row 6
		lbl = buildBoldLabel(getString("Index_Omit_Items"));
		panel.add(lbl, "2, 6, 10, 1");

		// Row 8
		chkOmitStartingWithDigit = new JCheckBox(getString("Index_Omit_Items_Beginning_With_Digit"));
		chkOmitStartingWithDigit.addActionListener(mActionListener);
		panel.add(chkOmitStartingWithDigit, "3, 8, 10, 1");

		// Row 10
		chkOmitStartingWith = new JCheckBox(getString("Index_Omit_Items_Beginning_With_Characters"));
		chkOmitStartingWith.addActionListener(mActionListener);
		panel.add(chkOmitStartingWith, "3, 10, 10, 1");
		txtOmitItemsStartChars = new JTextField();
		panel.add(txtOmitItemsStartChars, "4, 12, 5, 1");
		txtOmitItemsStartChars.getDocument().addDocumentListener(documentListener);

		// Row 14
		chkOmitLongerThan = new JCheckBox(getString("Index_Omit_Items_Longer_Than"));
		chkOmitLongerThan.addActionListener(mActionListener);
		panel.add(chkOmitLongerThan, "3, 14, 10, 1");

		// Row 16
		SpinnerModel sm = new SpinnerNumberModel(30, 1, 500, 1);
		spnIndexMaxNumChars = new JSpinner(sm);
		spnIndexMaxNumChars.addChangeListener(e -> save());
		panel.add(spnIndexMaxNumChars, "4, 16, 1, 1");

		// Row 18
		lbl = buildBoldLabel(getString("Index_Omit_Specific_Items"));
		panel.add(lbl, "2, 18, 11, 1");

		// Row 20
		lbl = buildMultiLineLabel(getString("Index_Omit_Specific_Items_Info"));
		panel.add(lbl, "2, 20, 11, 1");

		// Row 22
		cbxOmitItemMatcherType = new ItemMatcherTypeComboBox();
		cbxOmitItemMatcherType.addActionListener(mActionListener);
		panel.add(cbxOmitItemMatcherType, "4, 22, 8, 1");

		// Row 24-25
		txtOmitItems = buildTextArea(documentListener);
		JScrollPane scrollPane = new JScrollPane(txtOmitItems);
		// Spans rows 24 and 25. Row 25 is the growing row, so the list takes the extra vertical
		// space.
		panel.add(scrollPane, "4, 24, 8, 2");

		return panel;
	}

	private JPanel buildXhtmlIndexPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
			"6dlu, 20dlu:grow, 6dlu",
			"12dlu, pref");
		panel.setLayout(layout);

		// Text is set by update() depending on whether a reversal file is specified. Clicking the
		// link asks the change listener to show the reversal indexes.
		lblXhtmlIndexMessage = new LinkLabel("");
		lblXhtmlIndexMessage.setListener(link ->
				mWritingSystemChangeListener.onGoToReversalIndexes(getLexicon()));
		panel.add(lblXhtmlIndexMessage, "2, 2, 1, 1");
		return panel;
	}

	/**
	 * Validation is skipped when the writing system's font family has no font variant in the
	 * lexicon configuration.
	 */
	private void validateFont() {
		if (hasLexicon()) {
			CharacterInventory chars = mWritingSystem.getCharacterInventory();
			Font font = getFontForWritingSystem(mWritingSystem);
			if (font != null) {
				validateFontForCharacterInventory(chars, font, true);
			}
		}
	}

	private Font getFontForWritingSystem(WritingSystem ws) {
		// Written with the full name because java.awt.Font is imported. Returns null when no
		// variant exists for the family.
		org.renvaren.app.lib.common.config.font.Font  font = getLexicon().getConfig().getFonts().getFirstFontVariantForFamily(ws.getFontFamily());
		return (font != null) ? getCustomFont(font) : null;
	}

	private void save() {
		// Edits that arrive while listeners are paused, or before a lexicon exists, are dropped
		// entirely.
		if (hasLexicon() && !mPauseListeners) {
			if (mWritingSystem != null) {
				mWritingSystem.getNames().addOrModify(Translations.DEFAULT, txtName.getText().trim());
				mWritingSystem.getAbbrevNames().addOrModify(Translations.DEFAULT, txtAbbrev.getText().trim());
				if (txtAlphabet != null) {
					String fieldAlphabet = txtAlphabet.getText();
					// Both sides are trimmed before comparing. For a stored "a b c", a field of "
					// a b c " keeps the generated-alphabet feature, while "a b c d" removes it. A
					// null stored alphabet compares as empty.
					if (!fieldAlphabet.trim().equals(StringUtils.nullToEmpty(mWritingSystem.getAlphabetAsString()).trim())) {
						// The alphabet has been edited by hand, so it is no longer marked as generated
						mWritingSystem.getFeatures().removeFeature("generated-alphabet");
					}
					mWritingSystem.setAlphabet(fieldAlphabet.trim());
				}
				mWritingSystem.setInputButtons(txtInputButtons.getText().trim());
				mWritingSystem.setKeyboardId(cbxKeyboard.getSelectedKeyboardId());
				mWritingSystem.setTextDirection(cbxTextDirection.getSelectedTextDirection());
				// The sorting and LIFT index settings are written only when their tabs exist, so
				// values in hidden, stale widgets never overwrite the model.
				if (mTabIndexSorting >= 0) {
					saveSortingTab();
				}
				if (mTabIndexLiftIndex >= 0) {
					saveIndexTab();
				}
				if (mWritingSystemChangeListener != null) {
					// Called on every save, whatever field changed, not only after name edits.
					mWritingSystemChangeListener.onWritingSystemNameEdited(mWritingSystem);
				}
			}
			// Runs after the model is written, so visibility follows the sort type just stored.
			// This also updates mCurrentSortMethodType for the next save.
			enableOrDisableControls();
		}
	}

	/**
	 * Writes the LIFT index options into the Index's features. If the lexicon has no index for
	 * this writing system, nothing is stored.
	 */
	private void saveIndexTab() {
		Index index = getLexicon().getIndexes().getIndex(mWritingSystem);
		if (index != null) {
			index.setDisplayed(chkIndexDisplayed.isSelected());
			Features features = index.getFeatures();
			features.setBooleanValue("omit-index-items-starting-with-digit", chkOmitStartingWithDigit.isSelected());
			features.setBooleanValue("omit-index-items-starting-with", chkOmitStartingWith.isSelected());
			// Stored untrimmed, unlike the other text fields of this panel.
			features.setValue("omit-index-items-starting-with-chars", txtOmitItemsStartChars.getText());
			features.setBooleanValue("omit-index-items-longer-than", chkOmitLongerThan.isSelected());
			features.setIntegerValue("omit-index-items-longer-than-number", (Integer) spnIndexMaxNumChars.getValue());
			index.getOmitItems().setItemMatcherType(cbxOmitItemMatcherType.getSelectedValue());
			List<String> omitItems = getTextLinesFromTextArea(txtOmitItems, true);
			// The omit list is replaced wholesale: cleared, then refilled from the text area's
			// lines.
			index.getOmitItems().clear();
			index.getOmitItems().addAll(omitItems);
		}
	}

	/**
	 * Works in two phases. First, the text area content is stored under the mode it was showing
	 * before (mCurrentSortMethodType). Then the type chosen in the combo is applied. If that is a
	 * new SIMPLE or ICU mode, the area is reloaded with that mode's stored text. Example: going
	 * from SIMPLE to ICU_RULES saves the lines as simple lines, sets ICU_RULES, then shows
	 * getRules().
	 */
	private void saveSortingTab() {
		mWritingSystem.setIgnoreChars(txtIgnoreChars.getText().trim());
		SortMethod sortMethod = mWritingSystem.getSortMethod();
		// DEFAULT and NONE have no text content, so nothing is stored for them here.
		switch (mCurrentSortMethodType) {
			case SIMPLE:
				sortMethod.setSimpleLines(txtExtraSortingInfo.getText());
				break;
			case ICU_RULES:
				sortMethod.setRules(txtExtraSortingInfo.getText());
				break;
			case SAME_AS:
				sortMethod.setSameAsLangCode(txtSameAsLang.getText().trim());
				break;
			default:
		}
		SortMethodType sortType = getSelectedSortMethodType();
		sortMethod.setSortType(sortType);
		switch (sortType) {
			case SIMPLE:
				// True only right after a mode switch, because enableOrDisableControls has not yet
				// updated mCurrentSortMethodType. On ordinary typing the text is left as it is.
				if (mCurrentSortMethodType != sortMethod.getSortType()) {
					String simpleLines = sortMethod.getSimpleLinesAsString();
					if (StringUtils.isBlank(simpleLines)) {
						// An empty simple-lines setting is shown as the default lines. The next
						// save then stores them as the real lines.
						simpleLines = sortMethod.getDefaultSimpleLinesAsString();
					}
					// setText fires the document listener; pausing stops that from re-entering
					// save() while the area holds new content.
					mPauseListeners = true;
					txtExtraSortingInfo.setText(simpleLines);
					txtExtraSortingInfo.setCaretPosition(0);
					mPauseListeners = false;
				}
				break;
			case ICU_RULES:
				if (mCurrentSortMethodType != sortMethod.getSortType()) {
					mPauseListeners = true;
					txtExtraSortingInfo.setText(sortMethod.getRules());
					txtExtraSortingInfo.setCaretPosition(0);
					mPauseListeners = false;
				}
				break;
			default:
		}
	}

	/**
	 * Maps the combo position back to a sort type. Index 0, or -1 when nothing is selected, gives
	 * DEFAULT.
	 */
	private SortMethodType getSelectedSortMethodType() {
		SortMethodType sortType;
		switch (cbxSortMethod.getSelectedIndex()) {
			case 1:
				sortType = SortMethodType.SIMPLE;
				break;
			case 2:
				sortType = SortMethodType.ICU_RULES;
				break;
			case 3:
				sortType = SortMethodType.SAME_AS;
				break;
			case 4:
				sortType = SortMethodType.NONE;
				break;
			default:
				sortType = SortMethodType.DEFAULT;
				break;
		}
		return sortType;
	}

	private void enableOrDisableControls() {
		if (mWritingSystem != null) {
			// Input buttons are shown only for the first vernacular writing system when it is not
			// audio. Alphabet and keyboard are hidden for any audio writing system.
			boolean inputButtonsVisible = (mWritingSystem.isFirstVernacular() && !mWritingSystem.isAudio());
			lblInputButtons.setVisible(inputButtonsVisible);
			txtInputButtons.setVisible(inputButtonsVisible);
			boolean alphabetVisible = (!mWritingSystem.isAudio());
			lblAlphabet.setVisible(alphabetVisible);
			txtAlphabet.setVisible(alphabetVisible);
			lblKeyboard.setVisible(alphabetVisible);
			cbxKeyboard.setVisible(alphabetVisible);
			SortMethod sortMethod = mWritingSystem.getSortMethod();
			// Visibility follows the type stored in the model, not the combo. Ignore characters
			// are hidden only for NONE. The shared text area shows for SIMPLE and ICU_RULES, and
			// the language-code field only for SAME_AS.
			switch (sortMethod.getSortType()) {
				case SIMPLE:
					// Simple lines:
					lblIgnoreChars.setVisible(true);
					txtIgnoreChars.setVisible(true);
					lblExtraSortingInfo.setVisible(true);
					lblExtraSortingInfo.setText("Specify the sort order (one set of characters per line):");
					scrExtraSortingInfo.setVisible(true);
					lblSameAsLang.setVisible(false);
					txtSameAsLang.setVisible(false);
					break;
				case ICU_RULES:
					// ICU rules
					lblIgnoreChars.setVisible(true);
					txtIgnoreChars.setVisible(true);
					lblExtraSortingInfo.setVisible(true);
					lblExtraSortingInfo.setText("Specify the custom ICU rules for sorting:");
					scrExtraSortingInfo.setVisible(true);
					lblSameAsLang.setVisible(false);
					txtSameAsLang.setVisible(false);
					break;
				case SAME_AS:
					lblIgnoreChars.setVisible(true);
					txtIgnoreChars.setVisible(true);
					lblExtraSortingInfo.setVisible(false);
					scrExtraSortingInfo.setVisible(false);
					lblSameAsLang.setVisible(true);
					txtSameAsLang.setVisible(true);
					break;
				case NONE:
					lblIgnoreChars.setVisible(false);
					txtIgnoreChars.setVisible(false);
					lblExtraSortingInfo.setVisible(false);
					scrExtraSortingInfo.setVisible(false);
					lblSameAsLang.setVisible(false);
					txtSameAsLang.setVisible(false);
					break;
				case DEFAULT:
					lblIgnoreChars.setVisible(true);
					txtIgnoreChars.setVisible(true);
					lblExtraSortingInfo.setVisible(false);
					scrExtraSortingInfo.setVisible(false);
					lblSameAsLang.setVisible(false);
					txtSameAsLang.setVisible(false);
					break;
			}
			// Records the mode now shown. saveSortingTab relies on this to store the text area
			// into the correct slot on the next edit.
			mCurrentSortMethodType = sortMethod.getSortType();
		}
	}

	@Override
	public void update() {
		// Every widget write below fires listeners. The flag keeps save() from acting until the
		// very end of this method.
		mPauseListeners = true;
		if (mWritingSystem != null) {
			// Tabs are brought up to date first, so the tab-index checks below see the tabs for
			// this writing system.
			updateTabs();
			txtCode.setText(mWritingSystem.getCode());
			txtName.setText(mWritingSystem.getNames().getFirstText());
			txtAbbrev.setText(mWritingSystem.getAbbrevNames().getFirstText());
			String fontFamily = mWritingSystem.getFontFamily();
			org.renvaren.app.lib.common.config.font.Font font = getLexicon().getConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
			Font customFont = getCustomFont(font);
			// The custom font is applied only when one is obtained; otherwise these fields keep
			// whatever font they had before.
			if (customFont != null) {
				txtAlphabet.setFont(customFont);
				txtInputButtons.setFont(customFont);
				if (txtOmitItems != null) {
					txtOmitItems.setFont(customFont);
				}
			}
			txtAlphabet.setText(mWritingSystem.getAlphabetAsString());
			txtInputButtons.setText(mWritingSystem.getInputButtonsAsString());
			cbxKeyboard.setAppDefinition(getAppDefinition());
			cbxKeyboard.setSelectedKeyboardId(mWritingSystem.getKeyboardId());
			cbxTextDirection.setSelectedTextDirection(mWritingSystem.getTextDirection());
			if (mTabIndexSorting >= 0) {
				updateSortingTab();
			}
			if (mTabIndexChars >= 0) {
				// The lexicon is loaded only if the Characters tab is the selected one. The table
				// is refreshed either way.
				if (mTabs.getSelectedIndex() == mTabIndexChars) {
					updateChars();
				}
				mCharsTable.updateTable(mWritingSystem.getCharacterInventory());
			}
			if (mTabIndexLiftIndex >= 0) {
				// Reads the same feature keys that saveIndexTab writes, so the two methods must
				// stay in step.
				Index index = getLexicon().getIndex(mWritingSystem);
				if (index != null) {
					chkIndexDisplayed.setSelected(index.isDisplayed());
					Features features = index.getFeatures();
					chkOmitStartingWithDigit.setSelected(features.hasFeature("omit-index-items-starting-with-digit"));
					chkOmitStartingWith.setSelected(features.hasFeature("omit-index-items-starting-with"));
					txtOmitItemsStartChars.setText(features.getValue("omit-index-items-starting-with-chars"));
					chkOmitLongerThan.setSelected(features.hasFeature("omit-index-items-longer-than"));
					spnIndexMaxNumChars.setValue(features.getIntegerValue("omit-index-items-longer-than-number"));
					cbxOmitItemMatcherType.setSelectedValue(index.getOmitItems().getItemMatcherType());
					setTextLinesInTextArea(txtOmitItems, index.getOmitItems());
				}
			}
			if (mTabIndexXhtmlIndex >= 0) {
				if (mWritingSystem.hasReversalFilename()) {
					lblXhtmlIndexMessage.setText(getString("Index_Enabled_Reversal_File_Specified"));
				} else {
					lblXhtmlIndexMessage.setText(getString("Index_Not_Available_No_Reversal_File"));
				}
			}
		}
		// Runs even without a writing system, when it does nothing. With one, it syncs
		// mCurrentSortMethodType to the model's type before listeners resume.
		enableOrDisableControls();
		mPauseListeners = false;
	}

	/**
	 * Selects the combo entry for the stored type and fills the matching field. Content of other
	 * modes is left in the hidden widgets. Setting the caret to 0 scrolls the text area to its
	 * top.
	 */
	private void updateSortingTab() {
		txtIgnoreChars.setText(mWritingSystem.getIgnoreCharsAsString());
		SortMethod sortMethod = mWritingSystem.getSortMethod();
		switch (sortMethod.getSortType()) {
			case SIMPLE:
				cbxSortMethod.setSelectedIndex(1);
				String simpleLines = sortMethod.getSimpleLinesAsString();
				if (StringUtils.isBlank(simpleLines)) {
					simpleLines = sortMethod.getDefaultSimpleLinesAsString();
				}
				txtExtraSortingInfo.setText(simpleLines);
				txtExtraSortingInfo.setCaretPosition(0);
				break;
			case ICU_RULES:
				cbxSortMethod.setSelectedIndex(2);
				txtExtraSortingInfo.setText(sortMethod.getRules());
				txtExtraSortingInfo.setCaretPosition(0);
				break;
			case SAME_AS:
				cbxSortMethod.setSelectedIndex(3);
				txtSameAsLang.setText(sortMethod.getSameAsLangCode());
				break;
			case NONE:
				cbxSortMethod.setSelectedIndex(4);
				break;
			case DEFAULT:
				cbxSortMethod.setSelectedIndex(0);
				break;
		}
	}

	/**
	 * Only stores the reference; the widgets and tabs change only when update() is called next.
	 */
	public void setWritingSystem(WritingSystem writingSystem) {
		mWritingSystem = writingSystem;
	}

	/**
	 * May stay null: save() checks for it before notifying. The XHTML index link calls it when
	 * clicked.
	 */
	public void setWritingSystemChangeListener(WritingSystemChangeListener listener) {
		mWritingSystemChangeListener = listener;
	}

}
