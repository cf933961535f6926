/*
 * Extends the shared style tabs with a Modifications tab for lexicons whose source type is
 * FLEX_XHTML. That tab holds a checkbox stored as the lexicon config's modify-single-entry-styles
 * feature, an info label, an Add Style button and a table of the lexicon's single-entry styles.
 * updateTables refreshes the inherited tables, then this checkbox and table. The button opens a
 * StyleDialog and, on success, appends the new style and redraws the table. The app definition is
 * used as a Lexicon throughout.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.StyleDialog;
import org.renvaren.app.builder.common.panel.StyleTabsPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.StylesTablePane;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class DabStyleTabsPanel extends StyleTabsPanel {

	/**
	 * Built once in the constructor; addTabsAfter attaches it to the tab pane only when the
	 * lexicon is FLEX_XHTML.
	 */
	private final JPanel mTabModifications;
	private JCheckBox chkModifyForSingleEntry;
	private StylesTablePane mSingleEntryStylesTable;

	public DabStyleTabsPanel(Settings settings) {
		super(settings);

		mTabModifications = buildModificationsPanel();
	}

	@Override
	protected void addTabsAfter(JTabbedPane tabs) {

		if(isXhtml())
			tabs.addTab(getString("Styles_Modifications"), mTabModifications);
	}

	/**
	 * Returns false when there is no app definition yet, so the tab is left out.
	 */
	private boolean isXhtml() {
		Lexicon lexicon = getLexicon();
		return(lexicon != null && lexicon.getSourceType() == SourceType.FLEX_XHTML);
	}

	@Override
	protected boolean isShowDescriptionForImportedStyles() {
		return false;
	}

	private JPanel buildModificationsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
			"6dlu, 100dlu:grow, 6dlu",
			"12dlu, 15dlu, 6dlu, pref, 10dlu"
			);
		
		infoPanel.setLayout(layout);

		ActionListener actionListener = e -> { save(); };

		// Starts checked; updateTables replaces this with the stored feature value.
		this.chkModifyForSingleEntry = new JCheckBox(
			getString("Styles_Single_Entry_Modifications_Checkbox"), true);

		// Only user clicks fire this listener; setSelected in updateTables does not, so loading
		// never saves.
		this.chkModifyForSingleEntry.addActionListener(actionListener);
		infoPanel.add(this.chkModifyForSingleEntry, "2, 2, 1, 1");

		JLabel lbl = buildMultiLineLabel(getString("Styles_Single_Entry_Modifications_Info"));
		infoPanel.add(lbl, "2, 4, 1, 1");

		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout());
		btnPanel.setBorder(new EmptyBorder(8, 0, 12, 12));
		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Styles_Add_Style"));
		btnPanel.add(btnAdd, BorderLayout.SOUTH);
		btnAdd.addActionListener(e -> { addStyle(); });

		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.EAST);
		panel.add(topPanel, BorderLayout.NORTH);


		// single style style table
		mSingleEntryStylesTable = new StylesTablePane(getSettings(), false);
		// Unlike the inherited tables, this one shows modified styles in no special colour and
		// allows styles to be deleted.
		mSingleEntryStylesTable.setShowModifiedStylesInDifferentColor(false);
		mSingleEntryStylesTable.setAllowDeleteStyle(true);
		panel.add(mSingleEntryStylesTable, BorderLayout.CENTER);

		return panel;
	}

	private void save() {

		// Writes the checkbox state straight into the lexicon config's features rather than the
		// app config.
		getLexicon().getConfig().getFeatures().setBooleanValue(
			"modify-single-entry-styles",
			this.chkModifyForSingleEntry.isSelected());
	}

	private void addStyle() {

		Lexicon lexicon = getLexicon();
		StyleDialog dlg = new StyleDialog(
			(Window)SwingUtilities.getRoot(this),
			lexicon,
			null
		);

		dlg.setVisible(true);

		// The dialog's result is read after setVisible returns; when isSuccessful is false,
		// nothing is added.
		if(dlg.isSuccessful()) {
			// add style to single entry collection
			lexicon.getConfig().getSingleEntryStyles().add(dlg.getStyle());
			// update modifications panel 
			mSingleEntryStylesTable.updateTable(
				lexicon,
				lexicon.getConfig().getSingleEntryStyles());
		}
	}

	/**
	 * Casts the app definition, so a definition that is not a Lexicon throws ClassCastException,
	 * while null passes through as null.
	 */
	private Lexicon getLexicon() {
		return(Lexicon)getAppDefinition();
	}

	@Override
	public void updateTables(AppDefinition app, Styles styles) {

		// The inherited tables are refreshed first, then the single-entry part from the lexicon
		// config.
		super.updateTables(app, styles);

		Config config = getLexicon().getConfig();
		this.chkModifyForSingleEntry.setSelected(
			config.getFeatures().hasFeature("modify-single-entry-styles"));

		// Passes the app argument together with the lexicon's own single-entry style list.
		mSingleEntryStylesTable.updateTable(app, config.getSingleEntryStyles());
	}
}
