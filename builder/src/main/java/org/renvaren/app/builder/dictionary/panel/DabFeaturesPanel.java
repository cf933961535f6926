/*
 * Builds the Features settings screen for a dictionary app as three tabs (summary gloss,
 * publication, formatting) and keeps their controls in step with the app config features, the
 * lexicon config and each writing system's own features. update() copies stored values into the
 * controls while mPauseListeners is raised, then rebuilds the per-language checkboxes and the
 * publication list. Any later user action runs save(), which writes every control back at once.
 * The two lists of writing systems and checkboxes are filled together and must stay index-aligned
 * for save() to pair them correctly.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;

import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.dictionary.LexiconSourceManager;
import org.renvaren.app.builder.dictionary.components.SubscriptSuperscriptComboBox;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class DabFeaturesPanel extends BaseDabPanel {

	/**
	 * The summary tab panel is kept so that update() can add and remove per-language checkboxes on
	 * it after construction.
	 */
	private final JPanel mPanelSummary;
	private JCheckBox chkUnderscores;
	private SubscriptSuperscriptComboBox cbxHomonymNumbers;
	private JCheckBox chkSummaryPartOfSpeech;
	private JComboBox<String> cbxPublication;
	private JLabel lblPublicationStatus;

	/**
	 * Checkbox i here belongs to writing system i in mSummaryLanguages; both lists are cleared and
	 * refilled together.
	 */
	private final List<JCheckBox> mSummaryLanguageCheckboxes;
	private final List<WritingSystem> mSummaryLanguages;

	/**
	 * Raised by update() while it loads values into the controls, so action events fired by
	 * programmatic combo box changes do not call save() and write half-loaded values back.
	 */
	protected boolean mPauseListeners = false;
	protected DocumentListener mDocumentListener;
	protected ActionListener mActionListener;

	/**
	 * Caps the language checkboxes at eight, matching the eight 15dlu rows (rows 10 to 17)
	 * reserved for them in the summary tab layout.
	 */
	private static final int MAX_SUMMARY_GLOSS_LANGUAGES = 8;

	public DabFeaturesPanel(DabSettings settings) {

		super(settings);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		mSummaryLanguages = new ArrayList<WritingSystem>();
		mSummaryLanguageCheckboxes = new ArrayList<JCheckBox>();

		// Every control shares this one listener, so any user change saves the whole panel, not
		// just the changed field.
		mActionListener = e -> {
			save();
		};

		// The cast makes the lambda target SimpleDocumentListener, which is assignable to the
		// DocumentListener field.
		mDocumentListener = (SimpleDocumentListener)(e -> {
			save();
		});

		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));

		//==================
		// Summary Gloss tab
		//==================
		mPanelSummary = buildSummaryGlossPanel();
		tabs.addTab(getString("Features_Summary_Gloss"), mPanelSummary);

		//====================
		// Publication tab
		//====================
		JPanel panelPublication = buildPublicationPanel();
		tabs.addTab(getString("Features_Publication"), panelPublication);

		//====================
		// Formatting tab
		//====================
		JPanel panelFormatting = buildFormattingPanel();
		tabs.addTab(getString("Features_Formatting"), panelFormatting);

		add(tabs);
	}

	private JPanel buildFormattingPanel() {

		JPanel panel = new JPanel();

		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 20dlu, 40dlu, 6dlu, 20dlu, 20dlu, 20dlu, 20dlu, 20dlu, 60dlu, 20dlu:grow, 6dlu",
			"12dlu, 12dlu, 2dlu, 15dlu, 6dlu, 12dlu, 3dlu, 15dlu, 20dlu, 12dlu, 2dlu, 15dlu, 6dlu, 15dlu, 2dlu, 15dlu, 12dlu, 15dlu, 2dlu, 15dlu");

		panel.setLayout(layout);

		// Formatting label
		JLabel lbl = buildBoldLabel(getString("Features_Formatting"));
		// Cell strings are column, row, column span, row span, so this label starts at column 2 of
		// row 2 and spans 10 columns.
		panel.add(lbl, "2, 2, 10, 1");

		// replace underscores checkbox
		this.chkUnderscores = new JCheckBox(getString("Features_Replace_Underscores"));
		this.chkUnderscores.addActionListener(mActionListener);
		panel.add(chkUnderscores, "3, 4, 10, 1");

		// homonym number formating label
		lbl = buildLabel(getString("Features_Formatting_Homonym_Numbers"));
		panel.add(lbl, "2, 6, 10, 1");

		// homonym number formating combo box
		cbxHomonymNumbers = new SubscriptSuperscriptComboBox();
		cbxHomonymNumbers.addActionListener(mActionListener);
		panel.add(cbxHomonymNumbers, "4, 8, 5, 1");

		return panel;
	}

	private JPanel buildSummaryGlossPanel() {

		JPanel panel = new JPanel();

		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 30dlu, 40dlu, 6dlu, 20dlu, 20dlu, 20dlu, 20dlu, 20dlu, 60dlu, 20dlu:grow, 6dlu",
			"12dlu, 12dlu, 1dlu, pref, 8dlu, 15dlu, 12dlu, pref, 3dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu");

		panel.setLayout(layout);

		// Summary Gloss label
		JLabel lbl = buildBoldLabel(getString("Features_Summary_Gloss"));
		panel.add(lbl, "2, 2, 11, 1");

		// Summary Gloss definition
		lbl = buildMultiLineLabel(getString("Features_Summary_Gloss_Info"));
		panel.add(lbl, "2, 4, 11, 1");

		// include part of speech
		this.chkSummaryPartOfSpeech = new JCheckBox(getString("Features_Summary_Gloss_Include_Part_Of_Speech"));
		this.chkSummaryPartOfSpeech.addActionListener(mActionListener);
		panel.add(chkSummaryPartOfSpeech, "3, 6, 10, 1");

		// include language text info
		lbl = buildMultiLineLabel(getString("Features_Summary_Gloss_Languages_Info"));
		// No language checkboxes are added here; updateSummaryGlossLanguageCheckboxes places them
		// from row 10 down each time update() runs.
		panel.add(lbl, "2, 8, 11, 1");

		return panel;
	}

	private JPanel buildPublicationPanel() {

		JPanel panel = new JPanel();

		FormLayout layout = new FormLayout(
			"6dlu, 12dlu, 50dlu, 150dlu, 20dlu:grow, 6dlu",
			"12dlu, 12dlu, 1dlu, pref, 8dlu, 15dlu, 8dlu, pref");

		panel.setLayout(layout);

		// Publication label
		JLabel lbl = buildBoldLabel(getString("Features_Publication"));
		panel.add(lbl, "2, 2, 4, 1");

		// Publication definition
		lbl = buildMultiLineLabel(getString("Features_Publication_Info"));
		panel.add(lbl, "2, 4, 4, 1");

		// choose publication lable
		lbl = buildLabel(getString("Features_Publication_Choose"));
		panel.add(lbl, "3, 6");

		// choose publication combo
		cbxPublication = new JComboBox<String>();
		cbxPublication.addActionListener(mActionListener);
		panel.add(cbxPublication, "4, 6");

		// status message, e.g. when the publication feature is not
		// available for this lexicon
		lblPublicationStatus = buildMultiLineLabel("");
		panel.add(lblPublicationStatus, "2, 8, 4, 1");

		return panel;
	}

	/**
	 * Fills the publication combo with an All entry at index 0 followed by the publication names,
	 * so the combo index is always the list index plus one.
	 */
	private void updatePublications(Features features) {

		String publication = features.getValue("publication");

		List<String> names = new ArrayList<String>();
		String status;

		boolean isLift = getLexicon().isLift();

		// Only LIFT lexicons supply publication names; for the others the list holds at most the
		// stored name, and the combo is disabled below.
		if(isLift) {
			// get publication names from dictionary file
			LexiconSourceManager.ensureLexiconLoaded(getLexicon());
			names.addAll(getLexicon().getPublicationNames());
		}

		// find index of current publication name
		int index = indexOfIgnoreCase(names, publication);
		// Example: with names [Main, Web] and stored name Print, the index is -1, so Print is
		// appended and the index becomes 2, and the combo selects 3. A stored web instead matches
		// case-insensitively at index 1 and selects 2.
		if(!publication.isEmpty() && index < 0) {
			// We had a name, but didn't find in list of current pubs so
			// add this name to collection of pubs for display to user
			names.add(publication);
			index = names.size() - 1;
		}

		// These item changes fire action events; mPauseListeners, raised by update(), keeps them
		// from saving an empty publication while the list is rebuilt.
		cbxPublication.removeAllItems();
		cbxPublication.addItem(getString("Features_Publication_All"));

		for(String name: names)
			cbxPublication.addItem(name);

		// select matching publication or default to All
		cbxPublication.setSelectedIndex(publication.isEmpty() ? 0 : index + 1);

		// enable or disable control
		cbxPublication.setEnabled(isLift);

		// update info lable status
		if(!isLift)
			status = getString("Features_Publication_Xhtml");
		else if(names.isEmpty())
			status = getString("Features_Publication_None_Found");
		else
			status = "";

		// The status is empty for a LIFT lexicon with at least one name; names is empty only when
		// the source had none and no name was stored.
		updateMultiLineLabel(lblPublicationStatus, status);
	}

	/**
	 * Returns the first position whose entry equals the trimmed name, ignoring case, or -1 if none
	 * does; the entries themselves are not trimmed.
	 */
	private static int indexOfIgnoreCase(List<String> names, String name) {

		int result = -1;

		for(int i = 0; i < names.size(); i++) {
			if(names.get(i).equalsIgnoreCase(name.trim())) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Index 0 is the All entry and -1 means no selection; both map to the empty string, which
	 * updatePublications reads back as All.
	 */
	private String getSelectedPublication() {

		int index = cbxPublication.getSelectedIndex();
		return  index > 0 ? (String)cbxPublication.getSelectedItem() : "";
	}

	/**
	 * Returns early when there is no app definition or while update() is loading.
	 */
	protected void save() {

		if(getAppDefinition() == null || mPauseListeners)
			return;

		AppConfig config = getAppDefinition().getAppConfig();
		Features features = config.getFeatures();
		// The copy is taken before any change, so the comparison at the end marks the definition
		// modified only when an app-config feature value actually differs.
		Features savedFeatures = new Features(features);

		// replace underscores
		features.setBooleanValue(
			"replace-underscore-space",
			this.chkUnderscores.isSelected());

		// The homonym format goes to the lexicon config, not to the features object compared
		// below.
		getLexicon().getConfig().setHomonymNumberFormat(this.cbxHomonymNumbers.getSelectedValue());
		//==============
		// Summary Gloss
		//==============

		// part of speech
		features.setBooleanValue(
			"summary-gloss-part-of-speech",
			this.chkSummaryPartOfSpeech.isSelected());

		//===========
		// Publication
		//===========
		features.setValue(
			"publication",
			getSelectedPublication());

		//=====================
		// summary gloss langauges
		//=====================
		int index = 0;

		// Walks the checkboxes by position: a checked box sets that writing system's summary-gloss
		// feature and an unchecked one removes it.
		for(JCheckBox checkBox : mSummaryLanguageCheckboxes) {

			boolean checked = checkBox.isSelected();

			if(checked)
				mSummaryLanguages.get(index).getFeatures().addOrModify("summary-gloss", checked);
			else
				mSummaryLanguages.get(index).getFeatures().removeFeature("summary-gloss");

			index++;
		}
		if(!features.equals(savedFeatures))
			getAppDefinition().setModified();

		enableOrDisableControls();
	}

	@Override
	public void update() {

		// Set first so that combo boxes firing action events as they are filled do not trigger
		// save(); it is cleared at the end.
		mPauseListeners = true;

		AppConfig config = getAppDefinition().getAppConfig();
		Features features = config.getFeatures();

		chkUnderscores.setSelected(features.hasFeature("replace-underscore-space"));
		cbxHomonymNumbers.setSelectedValue(getLexicon().getConfig().getHomonymNumberFormat());

		// part of speech in summary gloss
		this.chkSummaryPartOfSpeech.setSelected(features.hasFeature("summary-gloss-part-of-speech"));

		// writing system summary language gloss check boxes
		updateSummaryGlossLanguageCheckboxes();

		// publication
		updatePublications(features);

		enableOrDisableControls();

		mPauseListeners = false;
	}

	/**
	 * Removes the previous checkboxes from the panel before rebuilding from the lexicon's writing
	 * systems, so repeated updates do not stack them.
	 */
	private void updateSummaryGlossLanguageCheckboxes() {

		for(JCheckBox checkBox : mSummaryLanguageCheckboxes)
			mPanelSummary.remove(checkBox);

		mSummaryLanguageCheckboxes.clear();
		mSummaryLanguages.clear();

		int index = 0;
		// Row 10 is the first of the eight 15dlu rows after the languages info label; the checkbox
		// at index n lands in row 10 + n, so the eighth is at row 17.
		int initialRow = 10;

		for(WritingSystem ws : getLexicon().getWritingSystems()) {

			// The first vernacular, audio and disabled writing systems get no checkbox.
			if(ws.isFirstVernacular() || ws.isAudio() || !ws.isEnabled())
				continue;

			JCheckBox checkbox = new JCheckBox(ws.getFirstNameAndCode());
			boolean checked = ws.getFeatures().hasFeature("summary-gloss");

			checkbox.setSelected(checked);
			checkbox.addActionListener(mActionListener);

			mPanelSummary.add(checkbox, "3, " + (initialRow + index) + ", 10, 1");

			mSummaryLanguages.add(ws);
			mSummaryLanguageCheckboxes.add(checkbox);

			// Stops after eight checkboxes; any further writing systems are neither shown nor
			// saved.
			if(++index == MAX_SUMMARY_GLOSS_LANGUAGES)
				break;
		}

		// Needed because these components are added after the panel was first laid out.
		mPanelSummary.invalidate();
		mPanelSummary.repaint();
	}

	protected void enableOrDisableControls() {
	}
}
