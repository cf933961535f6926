/*
 * Shows the details of the loaded lexicon and, depending on where the lexicon came from, adds a
 * second tab for reversal indexes or for FieldWorks edits. The constructor builds the lexicon and
 * reversal panels once and keeps them. Each update call first rearranges which panels are shown,
 * then passes the current lexicon to the details panel, the reversal table and, for FieldWorks
 * data, the edits panel.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.components.LexiconDetailsPanel;
import org.renvaren.app.builder.dictionary.editor.LexiconEditListener;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.builder.dictionary.table.ReversalIndexTablePane;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.SourceType;

/**
 * Shows the lexicon's overall information (title, etc.).
 */
public class LexiconPanel extends BaseDabPanel {

	/**
	 * Created inside buildLexiconPanel, so it is set before the constructor returns; the two
	 * listener setters below depend on that.
	 */
	private LexiconDetailsPanel mLexiconDetailsPanel;
	private ReversalIndexTablePane mReversalTablePane;
	private final FieldWorksEditsPanel mFieldWorksEditsPanel = new FieldWorksEditsPanel();
	private final JTabbedPane mTabs;
    private final JPanel mLexiconPanel;
    private final JPanel mReversalPanel;

    /**
	 * Constructor
	 */
	public LexiconPanel(DabSettings settings) {
		super(settings);

		setLayout(new BorderLayout());
		// Both child panels are built before updateTabs runs, because updateTabs only adds and
		// removes them and never creates them.
		mLexiconPanel = buildLexiconPanel();
		mReversalPanel = buildReversalPanel();
		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		updateTabs();
	}

	private void updateTabs() {
		// isTabRebuildNeeded always returns true, so every call clears this panel and the tab pane
		// and rebuilds the layout.
		if (isTabRebuildNeeded()) {
			removeAll();
			mTabs.removeAll();

			// The FLEX_XHTML test comes first, so a lexicon that is also a FieldWorks data source
			// gets the reversal tab, not the edits tab.
			if (hasLexicon() && getLexicon().getSourceType() == SourceType.FLEX_XHTML) {
				mTabs.addTab(getString("Lexicon"), mLexiconPanel);
				mTabs.addTab(getString("Indexes_Reversal_Indexes"), mReversalPanel);
				add(mTabs, BorderLayout.CENTER);
			} else if (isFieldWorksLexicon()) {
				mTabs.addTab(getString("Lexicon"), mLexiconPanel);
				mTabs.addTab(getString("FieldWorks_Edits_Tab"), mFieldWorksEditsPanel);
				add(mTabs, BorderLayout.CENTER);
			} else {
				// When neither source matches, the details panel is added directly and no tab row
				// is shown.
				add(mLexiconPanel, BorderLayout.CENTER);
			}

			// Children changed after layout, so revalidate and repaint are needed for Swing to lay
			// out and draw the new components.
			revalidate();
			repaint();
		}
	}
	
	/**
	 * Sets a listener for events related to editing the lexicon.
	 * @param listener Lexicon edit listener.
	 */
	public void setLexiconEditListener(LexiconEditListener listener) {
		mLexiconDetailsPanel.setLexiconEditListener(listener);
	}

	/**
	 * Sets a listener to navigate to a writing system that needs to be defined.
	 * @param listener Consumer that receives the writing system to define.
	 */
	public void setWritingSystemNavigationListener(Consumer<WritingSystem> listener) {
		mLexiconDetailsPanel.setWritingSystemNavigationListener(listener);
	}

	private boolean isFieldWorksLexicon() {
		return hasLexicon() && DabFileManager.isFwDataSource(getLexicon());
	}

	private boolean isTabRebuildNeeded() {
		return true;
	}

	private JPanel buildLexiconPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		mLexiconDetailsPanel = new LexiconDetailsPanel(getSettings(), false);
		panel.add(mLexiconDetailsPanel, BorderLayout.NORTH);
		return panel;
	}

	private JPanel buildReversalPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		// The three columns are a 6dlu margin, a text column at least 100dlu wide that grows, and
		// another 6dlu margin. The rows are a 12dlu top gap, the first label, a 6dlu gap, the
		// second label and a 10dlu bottom gap.
		FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu", "12dlu, pref, 6dlu, pref, 10dlu");
		infoPanel.setLayout(layout);
		JLabel lbl = buildMultiLineLabel(getString("Indexes_Reversal_Indexes_Info_1"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		lbl = buildMultiLineLabel(getString("Indexes_Reversal_Indexes_Info_2"));
		infoPanel.add(lbl, "2, 4, 1, 1");
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Indexes_Reversal_Indexes_Add_Button"));
		buttonsPanel.add(btnAdd);
		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		panel.add(topPanel, BorderLayout.NORTH);
		mReversalTablePane = new ReversalIndexTablePane(null, getSettings());
		panel.add(mReversalTablePane, BorderLayout.CENTER);
		
		// The Add button hands the work to the reversal table pane created just above.
		btnAdd.addActionListener((e) -> mReversalTablePane.addReversalFiles());

		return panel;
	}
	
	@Override public void update() {
		// Does nothing until an app definition exists. updateTabs runs first so the layout matches
		// the lexicon's source before the panels are filled.
		if (getAppDefinition() != null) {
			updateTabs();
			mLexiconDetailsPanel.update(getLexicon());
			// The reversal table is refreshed even when its tab is not shown. setLexicon comes
			// before updateTable so the table reads the current lexicon.
			mReversalTablePane.setLexicon(getLexicon());
			mReversalTablePane.updateTable();
			if (isFieldWorksLexicon())
				mFieldWorksEditsPanel.update(getLexicon());
		}
	}
}
