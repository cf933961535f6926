/*
 * Wizard page where the user adds reversal index files to a new lexicon: two info labels and an
 * Add button sit above a reversal-index table pane, the button passes the request to that pane,
 * and update refreshes its table. The page is shown only for lexicons whose source type is
 * FLEX_XHTML.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.dictionary.table.ReversalIndexTablePane;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class NewAppReversalIndexesPanel extends BaseWizardPage
{
	private final ReversalIndexTablePane mTablePane;

	public NewAppReversalIndexesPanel(Settings settings, Lexicon lexicon)
	{
		super(settings);
		// Must come before the table pane is built, because the pane gets its lexicon back through
		// getLexicon.
		setAppDefinition(lexicon);
		setLayout(new BorderLayout());

		// top panel
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel infoPanel = new JPanel();
		// One growing label column between 6dlu margins; the rows are a 12dlu top gap, the first
		// label, a 6dlu gap, the second label and a 10dlu bottom gap, so "2, 2, 1, 1" is the first
		// label's cell.
		FormLayout layout = new FormLayout(
				"6dlu, 100dlu:grow, 6dlu",
				"12dlu, pref, 6dlu, pref, 10dlu");
		infoPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Indexes_Reversal_Indexes_Info_1"));
		infoPanel.add(lbl, "2, 2, 1, 1");

		lbl = buildMultiLineLabel(getString("Indexes_Reversal_Indexes_Info_2"));
		infoPanel.add(lbl, "2, 4, 1, 1");

		// button panel
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout());
		// Padding is 8 pixels on top and 12 on the bottom and right; placing the button SOUTH
		// keeps it at the bottom of the east slot, beside the labels.
		btnPanel.setBorder(new EmptyBorder(8, 0, 12, 12));

		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Indexes_Reversal_Indexes_Add_Button"));
		btnPanel.add(btnAdd, BorderLayout.SOUTH);

		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.EAST);

		add(topPanel, BorderLayout.NORTH);

		// table panel
		mTablePane = new ReversalIndexTablePane(getLexicon(), getSettings());
		mTablePane.setIsNewAppWizard(true);
		// With no constraint the pane goes to BorderLayout.CENTER and fills the space below the
		// top panel.
		add(mTablePane);

		btnAdd.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				mTablePane.addReversalFiles();
			}
		});

	}

	private Lexicon getLexicon()
	{
		return (Lexicon) getAppDefinition();
	}

	// ===================================================================================
	// Overridden BaseWizardPage Methods
	// ===================================================================================

	@Override
	public boolean isPageShown()
	{
		return (getLexicon().getSourceType() == SourceType.FLEX_XHTML);
	}

	@Override
	public String getPageTitle()
	{
		return getString("Indexes_Reversal_Indexes");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Indexes_Reversal_Indexes_Page_Subtitle");
	}

	@Override
	public void update()
	{
		// Refreshes only while an app definition is held.
		if (hasAppDefinition())
			mTablePane.updateTable();
	}

}
