/*
 * Builds a two-tab Swing panel whose checkboxes, chapter-number-position combo box and spinners
 * edit the app's feature flags for chapter and verse numbering, words-of-Jesus colouring and text
 * sizing. Every control's listener leads to save(), which rewrites all of these flags from the
 * current control states and then refreshes which dependent controls are enabled. update() runs
 * the other way: it loads the controls from the features and the library config while
 * mPauseListeners is set, so that change events fired during loading do not call save() partway
 * through. The words-of-Jesus checkbox also writes the "settings-red-letters" flag after saving,
 * which the navigation drawer panel checks through "wj-enabled".
 */
package org.renvaren.app.builder.scripture.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.panel.BaseFormattingPanel;
import org.renvaren.app.builder.common.reader.components.ChapterNumberPositionComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/******************************************************************************
 * Panel for select formatting features.
 *****************************************************************************/
public class SabFormattingPanel extends BaseFormattingPanel {
	private JCheckBox chkVerseNumbers;
	private JCheckBox chkHideEmptyVerses;
	private JCheckBox chkHideEmptyChapters;
	private JCheckBox chkHideVerseNumber1;
	private JCheckBox chkRedLettersEnabled;
	private JCheckBox chkRedLetterSettingOn;
	private JSpinner spnMinTextSize;
	private JSpinner spnMaxTextSize;
	private JCheckBox chkChapterNumbers;
	private JCheckBox chkTextSizeSlider;
	private JCheckBox chkLineHeightSlider;
	private JCheckBox chkPinchZoom;
	private JCheckBox chkFullScreenDblTap;
	private ChapterNumberPositionComboBox cbxChapterNumberPosition;
	
	private boolean mPauseListeners = false;	// allows us to set a bunch of control values without processing each one individually
	
	/**************************************************************************
	 * Constructor.
	 *************************************************************************/
	public SabFormattingPanel(Settings settings) {
		super(settings);
		
		setLayout(new BorderLayout());

		// Tab Folder
		JTabbedPane tabs = new JTabbedPane();
		// A 3-pixel top inset keeps the tab strip from touching the panel's top edge.
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(tabs, BorderLayout.CENTER);
		
		JPanel panelFormat = buildFormattingPanel();
		tabs.addTab(getString("Features_Formatting"), panelFormat);
		
		JPanel panelTextSize = buildTextSizePanel();
		tabs.addTab(getString("Features_Text_Size"), panelTextSize);
	}

	/**************************************************************************
	 * Build the formatting panel.
	 *************************************************************************/
	private JPanel buildFormattingPanel() {
		JPanel panel = new JPanel();
		// FormLayout numbers columns and rows from 1, and each constraint string below reads
		// "column, row, column span, row span". For example, "2, 2, 6, 1" starts in the 12dlu
		// column 2 and spans to the growing column 7, while checkboxes at "3, n, 5, 1" start one
		// column further right, so they are indented under their bold headings. Rows of 15dlu hold
		// controls, and the 0 to 10dlu rows between them set the vertical gaps.
		FormLayout layout3 = new FormLayout(
				"6dlu, "		// Left margin
				+ "12dlu, "		
				+ "20dlu, "		
				+ "80dlu, "		
				+ "40dlu, "		
				+ "120dlu, "		
				+ "20dlu:grow, "
				+ "6dlu",		// Right margin
				"12dlu, "		// Top margin
				+ "12dlu, "
				+ "12dlu, "
				+ "3dlu, "
				+ "15dlu, "		// Checkbox Control
				+ "2dlu, "		
				+ "15dlu, "		// Select combo box Controls
				+ "6dlu, "
				+ "15dlu, "		// Checkbox Control
				+ "0dlu, "		
				+ "15dlu, "
				+ "0dlu, "
				+ "15dlu, "
				+ "0dlu, "
				+ "15dlu, "		// Checkbox Control
				+ "10dlu, "
				+ "12dlu, "
				+ "0dlu, "
				+ "15dlu, "		// Checkbox Control
				+ "0dlu, "		
				+ "15dlu");
		
	    panel.setLayout(layout3);
	    
	    // All formatting controls except the words-of-Jesus checkbox share this listener, so any
	    // click rewrites every flag through save().
	    ActionListener actionListener = e -> save();

		JLabel lbl = buildBoldLabel(getString("Features_Chapters_And_Verses"));
		panel.add(lbl, "2, 2, 6, 1");

		JTextComponent lblNumInfo = buildTextAreaLabel(getString("Features_Chapters_And_Verses_Info"));
		panel.add(lblNumInfo, "2, 3, 6, 1");
		
		chkChapterNumbers = new JCheckBox(getString("Features_Show_Chapter_Numbers"));
		chkChapterNumbers.addActionListener(actionListener);
		panel.add(chkChapterNumbers, "3, 5, 5, 1");

		lbl = buildLabel(getString("Features_Chapter_Number_Position"));
		// The label starts in the 80dlu column 4, and the combo box is placed from column 5 in the
		// same row 7.
		panel.add(lbl, "4, 7, 4, 1");

		cbxChapterNumberPosition = new ChapterNumberPositionComboBox();
		cbxChapterNumberPosition.addActionListener(actionListener);
		panel.add(cbxChapterNumberPosition, "5, 7, 2, 1");

		chkVerseNumbers = new JCheckBox(getString("Features_Show_Verse_Numbers"));
		chkVerseNumbers.addActionListener(actionListener);
		panel.add(chkVerseNumbers, "3, 9, 5, 1");
		
		chkHideEmptyChapters = new JCheckBox(getString("Features_Hide_Empty_Chapters"));
		chkHideEmptyChapters.addActionListener(actionListener);
		panel.add(chkHideEmptyChapters, "3, 11, 5, 1");
		
		chkHideEmptyVerses = new JCheckBox(getString("Features_Hide_Empty_Verses"));
		chkHideEmptyVerses.addActionListener(actionListener);
		panel.add(chkHideEmptyVerses, "3, 13, 5, 1");
		
		chkHideVerseNumber1 = new JCheckBox(getString("Features_Hide_Verse_Number_1"));
		chkHideVerseNumber1.addActionListener(actionListener);
		panel.add(chkHideVerseNumber1, "3, 15, 5, 1");
		
		lbl = buildBoldLabel(getString("Features_Words_of_Jesus"));
		panel.add(lbl, "2, 17, 6, 1");

		chkRedLettersEnabled = new JCheckBox(getString("Features_Words_of_Jesus_Enabled"));
		// This checkbox gets its own handler instead of the shared listener so that the extra
		// "settings-red-letters" flag is written as well.
		chkRedLettersEnabled.addActionListener(e -> onChangedRedLetters());
		panel.add(chkRedLettersEnabled, "3, 19, 5, 1");

		chkRedLetterSettingOn = new JCheckBox(getString("Features_Words_of_Jesus_Setting_On"));
		chkRedLetterSettingOn.addActionListener(actionListener);
		panel.add(chkRedLetterSettingOn, "3, 21, 5, 1");

		return panel;
	}
	
	/**************************************************************************
	 * Build the text size panel.
	 *************************************************************************/
	private JPanel buildTextSizePanel() {
		JPanel panel = new JPanel();
		FormLayout layout3 = new FormLayout(
				"6dlu, "		// Left margin
				+ "12dlu, "		
				+ "20dlu, "		
				+ "80dlu, "		
				+ "40dlu, "		
				+ "120dlu, "		
				+ "20dlu:grow, "
				+ "6dlu",		// Right margin
				"12dlu, "		// Top margin
				+ "12dlu, "
				+ "2dlu, "
				+ "15dlu, "		// Checkbox Control
				+ "3dlu, "
				+ "15dlu, "		// Spinner Controls
				+ "3dlu, "		
				+ "15dlu, "
				+ "8dlu, "		// Small
				+ "15dlu, "		// Checkbox Control
				+ "0dlu, "		
				+ "15dlu, "
				+ "0dlu, "
				+ "15dlu");
		
	    panel.setLayout(layout3);
	    
	    ActionListener actionListener = e -> save();
	    // Spinners report edits through ChangeEvents rather than ActionEvents, so they need a
	    // ChangeListener that leads to the same save().
	    ChangeListener changeListener = e -> save();

		JLabel lbl = buildBoldLabel(getString("Features_Text_Size"));
		panel.add(lbl, "2, 2, 6, 1");

		chkPinchZoom = new JCheckBox(getString("Features_Enable_Pinch_Zoom"));
		chkPinchZoom.addActionListener(actionListener);
		panel.add(chkPinchZoom, "3, 4, 5, 1");

		lbl = buildLabel("  " + getString("Features_Text_Size_Minimum"));
		panel.add(lbl, "4, 6, 2, 1");
		// Value starts at 1, ranges from 1 to 200 and steps by 1; update() replaces it with the
		// stored "text-size-min".
		SpinnerModel modelCode = new SpinnerNumberModel(1, 1, 200, 1);
		spnMinTextSize = new JSpinner(modelCode);
		panel.add(spnMinTextSize, "5, 6, 1, 1");
		spnMinTextSize.addChangeListener(changeListener);
		
		lbl = buildLabel("  " + getString("Features_Text_Size_Maximum"));
		panel.add(lbl, "4, 8, 2, 1");
		// The maximum spinner has the same 1 to 200 range, on a model of its own, so the two
		// spinners change independently.
		modelCode = new SpinnerNumberModel(1, 1, 200, 1);
		spnMaxTextSize = new JSpinner(modelCode);
		panel.add(spnMaxTextSize, "5, 8, 1, 1");
		spnMaxTextSize.addChangeListener(changeListener);

		chkTextSizeSlider = new JCheckBox(getString("Features_Text_Size_Slider"));
		chkTextSizeSlider.addActionListener(actionListener);
		panel.add(chkTextSizeSlider, "3, 10, 5, 1");

		chkLineHeightSlider = new JCheckBox(getString("Features_Line_Height_Slider"));
		chkLineHeightSlider.addActionListener(actionListener);
		panel.add(chkLineHeightSlider, "3, 12, 5, 1");

		chkFullScreenDblTap = new JCheckBox(getString("Features_Full_Screen_Double_Tap"));
		chkFullScreenDblTap.addActionListener(actionListener);
		panel.add(chkFullScreenDblTap, "3, 14, 5, 1");

		return panel;
	}
	
	/**************************************************************************
	 * Handle a change to the red letters setting.
	 *************************************************************************/
	private void onChangedRedLetters() {
		// save() runs first so that "wj-enabled" and "show-red-letters" match the checkbox before
		// the settings flag is set to the same value.
		save();
		getAppConfig().getFeatures().setBooleanValue("settings-red-letters", chkRedLettersEnabled.isSelected());
	}

	/**************************************************************************
	 * Save the data in memory to the model.
	 *************************************************************************/
	private void save() {
		// While update() is loading controls, the whole save is skipped, including the enable
		// refresh, which update() then does itself.
		if( !mPauseListeners) {
			Features features = getAppConfig().getFeatures();
			
			features.setBooleanValue("show-chapter-numbers", chkChapterNumbers.isSelected());
			// The format is written only while chapter numbers are shown. When the box is
			// unchecked, the previously stored "chapter-number-format" stays unchanged, and the
			// combo box is disabled at the end of this method.
			if( chkChapterNumbers.isSelected()) {
				features.setValue("chapter-number-format", cbxChapterNumberPosition.getSelectedChapterNumberPosition().getText());
			}
			
			features.setBooleanValue("show-verse-numbers", chkVerseNumbers.isSelected());
			features.setBooleanValue("hide-empty-verses", chkHideEmptyVerses.isSelected());
			features.setBooleanValue("hide-empty-chapters", chkHideEmptyChapters.isSelected());
			features.setBooleanValue("hide-verse-number-1", chkHideVerseNumber1.isSelected());
			
			features.setBooleanValue("wj-enabled", chkRedLettersEnabled.isSelected());
			// Stored true only when both boxes are checked; for example, enabled unchecked with
			// the setting box still checked stores false. The load in update() applies the same
			// AND.
			features.setBooleanValue("show-red-letters", chkRedLettersEnabled.isSelected() && chkRedLetterSettingOn.isSelected());

			features.setBooleanValue("text-font-size-slider", chkTextSizeSlider.isSelected());
			features.setBooleanValue("pinch-zoom", chkPinchZoom.isSelected());
			// The spinners' models were built from int arguments, so getValue() is unboxed
			// straight to int here.
			int min = (int)spnMinTextSize.getValue();
			int max = (int)spnMaxTextSize.getValue();
			features.setIntegerValue("text-size-min", min);
			features.setIntegerValue("text-size-max", max);
			features.setBooleanValue("text-line-height-slider", chkLineHeightSlider.isSelected());
			features.setBooleanValue("full-screen-double-tap", chkFullScreenDblTap.isSelected());
			
			// Runs after every save so the position combo box and the red-letter setting box
			// follow their controlling checkboxes right away.
			enableOrDisableControls();
		}
	}
	
	/**************************************************************************
	 * Update the control values based on what's in the model.
	 *************************************************************************/
	@Override
	public void update() {
		// The base panel refreshes its own state before this panel's controls are loaded.
		super.update();
		
		// Spinner setValue calls below fire ChangeEvents that would reach save(). With the flag
		// set, those calls do nothing, so flags are not written back while only some controls hold
		// their stored values.
		mPauseListeners = true;
		Features features = getAppConfig().getFeatures();
		// The chapter number position is read from the library's Config rather than from the
		// features, although save() writes it into the features as "chapter-number-format".
		Config config = ((AppLibrary)getAppDefinition()).getConfig();
		
		chkChapterNumbers.setSelected(features.hasFeature("show-chapter-numbers"));
		cbxChapterNumberPosition.setSelectedChapterNumberPosition(config.getChapterNumberPosition());
		
		chkVerseNumbers.setSelected(features.hasFeature("show-verse-numbers"));
		chkHideEmptyVerses.setSelected(features.hasFeature("hide-empty-verses"));
		chkHideEmptyChapters.setSelected(features.hasFeature("hide-empty-chapters"));
		chkHideVerseNumber1.setSelected(features.hasFeature("hide-verse-number-1"));
		
		chkRedLettersEnabled.setSelected(features.hasFeature("wj-enabled"));
		chkRedLetterSettingOn.setSelected(features.hasFeature("wj-enabled") && features.hasFeature("show-red-letters"));
		
		chkTextSizeSlider.setSelected(features.hasFeature("text-font-size-slider"));
		chkPinchZoom.setSelected(features.hasFeature("pinch-zoom"));
		spnMinTextSize.setValue(features.getIntegerValue("text-size-min"));
		spnMaxTextSize.setValue(features.getIntegerValue("text-size-max"));
		chkLineHeightSlider.setSelected(features.hasFeature("text-line-height-slider"));
		chkFullScreenDblTap.setSelected(features.hasFeature("full-screen-double-tap"));

		// Because save() is paused here, the enabled states must be refreshed explicitly after
		// loading.
		enableOrDisableControls();
		
		// Cleared last so that later user edits save again.
		mPauseListeners = false;
	}
	
	/**************************************************************************
	 * Enable or disable controls, based on checkboxes.
	 *************************************************************************/
	private void enableOrDisableControls() {
		// The position combo box can be edited only while chapter numbers are shown, and the
		// red-letter default only while words of Jesus are enabled.
		cbxChapterNumberPosition.setEnabled(chkChapterNumbers.isSelected());
		chkRedLetterSettingOn.setEnabled(chkRedLettersEnabled.isSelected());
	}
}
