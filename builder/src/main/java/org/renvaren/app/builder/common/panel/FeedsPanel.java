/*
 * Shows the app's feeds in a two-tab panel: the first tab holds two info paragraphs, an Add button
 * and a FeedTablePane listing the feeds, the second a bold settings heading. Adding opens a
 * FeedDialog in add mode on the current app definition's Feeds and refreshes the table only when
 * the dialog reports success. update must run once an app definition is available: it hands that
 * definition to the table, which takes its Feeds from it, before the table rebuilds its rows.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.FeedDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.FeedTablePane;
import org.renvaren.app.lib.common.AppConfig;

@SuppressWarnings("serial")
public class FeedsPanel extends BasePanel
{
	/**
	 * Created in buildFeedsTab during construction; addFeed and update both depend on it being
	 * set.
	 */
	private FeedTablePane mFeedTable;

	/**
	 * While true, saveFeedSettings returns at once; updateFeedSettings sets it for the span in
	 * which it writes values into the tab.
	 */
	private boolean mPauseListeners = false;
	
	public FeedsPanel(Settings settings)
	{
		super(settings);
		setLayout(new BorderLayout());

		JTabbedPane tabs = new JTabbedPane();
		// EmptyBorder takes top, left, bottom, right, so only 3 pixels are added above the tabs.
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0)); // top
		add(tabs, BorderLayout.CENTER);

		JPanel tabFeeds = buildFeedsTab();
		tabs.addTab(getString("Feeds"), tabFeeds);
		
		JPanel tabSettings = buildFeedSettingsTab();
		tabs.addTab(getString("Feed_Settings"), tabSettings);
	}

	private JPanel buildFeedsTab()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JLabel lbl;

		// Info text (Paragraphs 1, 2)

		JPanel topPanel = new JPanel(new BorderLayout());

		// Info text area

		JPanel infoPanel = new JPanel();

		// Columns are a 6dlu margin, a growing text column and a 12dlu right margin, so both
		// paragraphs wrap within the panel width.
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 12dlu",
				// Rows                                 margin  row    gap   row
				"12dlu, pref, 5dlu, pref");
		infoPanel.setLayout(layout);

		lbl = buildMultiLineLabel(getString("Feeds_Info_1"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		lbl = buildMultiLineLabel(getString("Feeds_Info_2"));
		infoPanel.add(lbl, "2, 4, 1, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);

		// Buttons

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
		// TRAILING aligns the Add button to the end of the row, the right side in left-to-right
		// locales.
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		
		addButtons(buttonsPanel);
		
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.PAGE_START);
		
		// The table has no Feeds yet and stays empty until update hands it the app definition.
		mFeedTable = new FeedTablePane(getSettings());
		panel.add(mFeedTable, BorderLayout.CENTER);
		
		return panel;
	}

	private void addButtons(JPanel buttonsPanel)
	{
		JButton btnAddFeed = new JButton();
		btnAddFeed.setText(getString("Feeds_Add_Button"));
		btnAddFeed.addActionListener(e -> addFeed());
		buttonsPanel.add(btnAddFeed);
	}
	
	private void addFeed()
	{
		// A null feed puts the dialog in add mode; the dialog appends the new feed to the list
		// itself, so this panel only has to refresh the table.
		FeedDialog dlg = new FeedDialog(getRootWindow(), getSettings(), getAppDefinition().getFeeds(), null);
		dlg.setVisible(true);
		// Cancelling leaves the list untouched, so no refresh is needed.
		if (dlg.isSuccessful())
			mFeedTable.updateTable();
	}
	
	private JPanel buildFeedSettingsTab()
	{
		JPanel panel = new JPanel();

		ActionListener actionListener = e -> saveFeedSettings();
		JLabel lbl;

		// Columns                    margin indent  comb/text      margin
		FormLayout layout = new FormLayout("6dlu, 12dlu, 50dlu:grow, 12dlu",
				// Rows                                 marg  row    gap  row   g  row   g  row   g  row
				"12dlu, 12dlu, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");
		panel.setLayout(layout);

		lbl = buildBoldLabel(getString("Feed_Settings"));
		// The heading sits in row 2, spanning the indent and text columns.
		panel.add(lbl, "2, 2, 2, 1");


		return panel;
	}

	private void saveFeedSettings()
	{			
		if (mPauseListeners)
			return;
		
		AppConfig config = getAppDefinition().getAppConfig();
		config.getFeatures(); // either new or existing
	}

	private void updateFeedSettings()
	{		
		AppConfig config = getAppDefinition().getAppConfig();
		config.getFeatures(); // either new or existing
		
		mPauseListeners = true;

		mPauseListeners = false;
	}

	@Override
	public void update()
	{
		// Order matters: updateTable reads the Feeds set here, and would otherwise list the
		// previous app's feeds or none at all.
		mFeedTable.setAppDefinition(getAppDefinition());
		mFeedTable.updateTable();
		updateFeedSettings();
	}


}
