package org.renvaren.app.builder.dictionary.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEditSession;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;
import org.renvaren.app.lib.dictionary.parser.lift.LiftRelation;

/**
 * Modal chooser for a LIFT relation type and target entry. Targets may be filtered to
 * entries (or senses) that satisfy an optional TargetRule.
 */
public class RelationChooser
{
	private static final int LIST_ROWS = 12;

	/**
	 * Determines which kinds of targets a relation type may link to.
	 */
	public interface TargetRule
	{
		/**
		 * Returns whether the whole entry may be the target of the given relation type.
		 */
		boolean allowsEntry(String type);

		/**
		 * Returns whether a sense may be the target of the given relation type.
		 */
		boolean allowsSense(String type);
	}

	/**
	 * Presentation options for the chooser.
	 */
	public static final class Options
	{
		private final List<String> mTypes;
		private final boolean mTypeEditable;

		private final boolean mTypeRequired;

		private final TargetRule mTargetRule;

		private final boolean mReverseOffered;

		/**
		 * Creates options with default behaviour (editable and required type, no target
		 * rule, reverse offered).
		 */
		public Options(List<String> types)
		{
			this(types, true, true, null, true);
		}

		/**
		 * Creates options.
		 *
		 * @param types the suggested relation types
		 * @param typeEditable whether the type may be typed as well as chosen from the list
		 * @param typeRequired whether a blank type is an incomplete choice
		 * @param targetRule the rule restricting targets, or null to allow any target
		 * @param reverseOffered whether the add-reverse option is offered
		 */
		public Options(List<String> types, boolean typeEditable, boolean typeRequired,
			TargetRule targetRule, boolean reverseOffered)
		{
			mTypes = types;
			mTypeEditable = typeEditable;
			mTypeRequired = typeRequired;
			mTargetRule = targetRule;
			mReverseOffered = reverseOffered;
		}
	}

	private final LexiconEditManager mManager;
	private final LiftEditSession mSession;

	private final Options mOptions;

	private final JComboBox<String> mCbxType;
	private final JTextField mTxtSearch;
	private final DefaultListModel<LiftEntrySummary> mListModel = new DefaultListModel<LiftEntrySummary>();
	private final JList<LiftEntrySummary> mList = new JList<LiftEntrySummary>(mListModel);
	private final List<LiftEntrySummary> mEntries = new ArrayList<LiftEntrySummary>();

	private final JCheckBox mChkReverse;

	private final JComboBox<String> mCbxSense = new JComboBox<String>();

	private final List<String> mSenseRefs = new ArrayList<String>();

	private final JPanel mPanel;

	private RelationChooser(LexiconEditManager manager, LiftEditSession session, String entryId,
		LiftRelation initial, WritingSystemFonts fonts, Options options)
	{
		mManager = manager;
		mSession = session;

		mOptions = options;

		// The entry being edited is left out of the candidates, so a relation can never point at
		// its own entry.
		for (LiftEntrySummary summary : manager.getEntrySummaries(session))
		{
			if (!summary.getId().equals(entryId))
			{
				mEntries.add(summary);
			}
		}

		mCbxType = new JComboBox<String>(options.mTypes.toArray(new String[0]));
		mCbxType.setEditable(options.mTypeEditable);
		if (initial != null)
		{
			mCbxType.setSelectedItem(initial.getType());
		}
		else if (!options.mTypes.isEmpty())
		{
			mCbxType.setSelectedItem(options.mTypes.get(0));
		}
		// Picking another type can change which senses are valid targets, so refresh
		// the sense options.
		mCbxType.addActionListener(e -> updateSenses());

		mTxtSearch = new JTextField(20);
		mTxtSearch.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				updateList();
			}

			public void removeUpdate(DocumentEvent e)
			{
				updateList();
			}

			public void changedUpdate(DocumentEvent e)
			{
				updateList();
			}
		});

		mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mList.setVisibleRowCount(LIST_ROWS);
		mList.setCellRenderer(new EntryCellRenderer(fonts, manager.getHeadwordLanguage(),
			manager.getGlossLanguage()));
		mList.addListSelectionListener(e -> updateSenses());
		mCbxSense.setFont(fonts.getFont(manager.getGlossLanguage()));

		updateList();

		// Preselects the entry that the initial relation points at; a ref that resolves to no
		// entry, or to an entry filtered out, leaves nothing selected.
		String initialEntryId = initial != null ? session.findEntryIdForRef(initial.getRef()) : null;
		for (int i = 0; i < mListModel.size(); i++)
		{
			if (mListModel.get(i).getId().equals(initialEntryId))
			{
				mList.setSelectedIndex(i);
				mList.ensureIndexIsVisible(i);
			}
		}

		mPanel = new JPanel(new GridBagLayout());
		mPanel.add(new JLabel(getString("Lexicon_Editor_Relation_Type")), constraints(0, 0, 0));
		mPanel.add(mCbxType, constraints(1, 0, 1.0));
		mPanel.add(new JLabel(getString("Lexicon_Editor_Search")), constraints(0, 1, 0));
		mPanel.add(mTxtSearch, constraints(1, 1, 1.0));
		GridBagConstraints c = constraints(0, 2, 0);
		c.gridwidth = 2;
		mPanel.add(new JLabel(getString("Lexicon_Editor_Relation_Target")), c);
		JScrollPane scrollPane = new JScrollPane(mList);
		scrollPane.setPreferredSize(new Dimension(360, scrollPane.getPreferredSize().height));
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.add(scrollPane, BorderLayout.CENTER);
		c = constraints(0, 3, 1.0);
		c.gridwidth = 2;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		mPanel.add(listPanel, c);

		if (options.mTargetRule != null)
		{
			mPanel.add(new JLabel(getString("Lexicon_Editor_Relation_Sense")), constraints(0, 4, 0));
			mPanel.add(mCbxSense, constraints(1, 4, 1.0));
		}

		mChkReverse = new JCheckBox(getString("Lexicon_Editor_Relation_Add_Reverse"), true);
		// The reverse option is offered only when adding a new relation, never when editing an
		// existing one.
		mChkReverse.setVisible(initial == null && options.mReverseOffered);
		c = constraints(0, 5, 1.0);
		c.gridwidth = 2;
		mPanel.add(mChkReverse, c);

		// Run last, after the list selection and all widgets exist, so the sense combo starts
		// filled for any preselected entry.
		updateSenses();
	}

	/**
	 * Refreshes the list of sense targets for the selected entry, limited to what is valid
	 * for the chosen relation type.
	 */
	private void updateSenses()
	{
		if (mOptions.mTargetRule == null)
			return;

		LiftEntrySummary target = mList.getSelectedValue();
		String type = getType();
		int selectedIndex = mCbxSense.getSelectedIndex();
		// The sense combo index is mapped through mSenseRefs, which is filled in step with the
		// combo items, so both lists must always be cleared and added to together.
		String selected = selectedIndex >= 0 && selectedIndex < mSenseRefs.size()
			? mSenseRefs.get(selectedIndex) : null;

		mCbxSense.removeAllItems();
		mSenseRefs.clear();

		if (target != null)
		{
			// The whole-entry item, when allowed, always comes first and holds the entry id rather
			// than a sense id.
			if (mOptions.mTargetRule.allowsEntry(type))
			{
				mCbxSense.addItem(getString("Lexicon_Editor_Relation_Whole_Entry"));
				mSenseRefs.add(target.getId());
			}

			if (mOptions.mTargetRule.allowsSense(type))
			{
				List<String> senseIds = mSession.getEntry(target.getId()).getSenseIds();
				for (int i = 0; i < senseIds.size(); i++)
				{
					LiftEntrySummary sense = mManager.getRelationTarget(mSession, senseIds.get(i));
					String gloss = sense != null ? LexiconEditManager.formatGloss(sense.getGloss()) : "";
					// Senses are numbered from 1 in display, e.g. the third sense shows as "3
					// gloss"; an unresolved sense shows its number with an empty gloss.
					mCbxSense.addItem((i + 1) + "  " + gloss);
					mSenseRefs.add(senseIds.get(i));
				}
			}
		}

		// Restores the previous sense choice only if the same ref is still offered; otherwise
		// nothing is selected and getTargetRef returns null until the user picks again.
		if (mSenseRefs.contains(selected))
			mCbxSense.setSelectedIndex(mSenseRefs.indexOf(selected));
	}

	/**
	 * Gets the target reference for the current selection, or null when the selection does
	 * not identify a target.
	 */
	private String getTargetRef()
	{
		String result = null;
		LiftEntrySummary target = mList.getSelectedValue();
		// Without a target rule the sense combo is never shown, so the target is the selected
		// entry; with a rule the target comes only from the sense combo, and an empty combo gives
		// null.
		if (mOptions.mTargetRule == null)
		{
			result = target != null ? target.getId() : null;
		}
		else if (mCbxSense.getSelectedIndex() >= 0)
		{
			result = mSenseRefs.get(mCbxSense.getSelectedIndex());
		}
		return result;
	}

	/**
	 * Holds the user's relation choice: the chosen relation and whether the reverse
	 * relation should also be added.
	 */
	public static final class Choice
	{
		private final LiftRelation mRelation;
		private final boolean mReverseAdded;

		Choice(LiftRelation relation, boolean reverseAdded)
		{
			mRelation = relation;
			mReverseAdded = reverseAdded;
		}

		public LiftRelation getRelation()
		{
			return mRelation;
		}

		public boolean isReverseAdded()
		{
			return mReverseAdded;
		}
	}

	/**
	 * Shows a modal relation chooser.
	 *
	 * @return the user's choice, or null when cancelled
	 */
	public static Choice choose(Component parent, String title, LexiconEditManager manager,
		LiftEditSession session, String entryId, LiftRelation initial, WritingSystemFonts fonts)
	{
		return choose(parent, title, manager, session, entryId, initial, fonts,
			new Options(manager.getRelationTypes(session)));
	}

	/**
	 * Shows a modal relation chooser with explicit options.
	 *
	 * @return the user's choice, or null when cancelled
	 */
	public static Choice choose(Component parent, String title, LexiconEditManager manager,
		LiftEditSession session, String entryId, LiftRelation initial, WritingSystemFonts fonts,
		Options options)
	{
		RelationChooser chooser = new RelationChooser(manager, session, entryId, initial, fonts, options);

		Choice result = null;
		boolean done = false;
		SwingUtilities.invokeLater(chooser.mTxtSearch::requestFocusInWindow);
		// Re-shows the dialog after an incomplete choice, so the user can correct it without
		// losing what was entered; only Cancel, closing, or a complete choice ends the loop.
		while (!done)
		{
			int answer = JOptionPane.showConfirmDialog(parent, chooser.mPanel, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			done = answer != JOptionPane.OK_OPTION;
			if (!done)
			{
				LiftEntrySummary target = chooser.mList.getSelectedValue();
				String type = chooser.getType();
				String ref = chooser.getTargetRef();
				// A blank type is accepted when the options do not require one.
				if (target == null || ref == null
					|| (!StringUtils.isNotBlank(type) && options.mTypeRequired))
				{
					JOptionPane.showMessageDialog(parent, getString("Lexicon_Editor_Relation_Incomplete"),
						title, JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					// A hidden checkbox still starts selected, so its visibility is checked to
					// avoid adding a reverse when none was offered.
					boolean addReverse = chooser.mChkReverse.isVisible()
						&& chooser.mChkReverse.isSelected();
					if (options.mTargetRule == null && initial != null
						&& target.getId().equals(session.findEntryIdForRef(initial.getRef())))
					{
						// Keep the original ref style so an unchanged entry choice does
						// not rewrite the relation.
						ref = initial.getRef();
					}
					result = new Choice(new LiftRelation(type, ref), addReverse);
					done = true;
				}
			}
		}

		return result;
	}

	/**
	 * Renders entries as "headword   gloss" in the appropriate fonts.
	 */
	private static final class EntryCellRenderer extends JPanel
		implements ListCellRenderer<LiftEntrySummary>
	{
		private static final int GAP = 8;

		private final JLabel mLblHeadword = new JLabel();
		private final JLabel mLblGloss = new JLabel();
		private final WritingSystemFonts mFonts;
		private final String mHeadwordLang;
		private final String mGlossLang;
		private final DefaultListCellRenderer mStandardRenderer = new DefaultListCellRenderer();

		EntryCellRenderer(WritingSystemFonts fonts, String headwordLang, String glossLang)
		{
			super(new FlowLayout(FlowLayout.LEADING, 0, 1));
			mFonts = fonts;
			mHeadwordLang = headwordLang;
			mGlossLang = glossLang;
			mLblHeadword.setFont(fonts.getFont(headwordLang));
			mLblHeadword.setComponentOrientation(fonts.getOrientation(headwordLang));
			mLblGloss.setFont(fonts.getFont(glossLang));
			mLblGloss.setComponentOrientation(fonts.getOrientation(glossLang));
			mLblGloss.setBorder(new EmptyBorder(0, GAP, 0, 0));
			add(mLblHeadword);
			add(mLblGloss);
			setBorder(new EmptyBorder(0, 2, 0, 2));
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends LiftEntrySummary> list,
			LiftEntrySummary value, int index, boolean isSelected, boolean cellHasFocus)
		{
			mLblHeadword.setText(LexiconEditManager.formatHeadword(value));
			mLblGloss.setText(LexiconEditManager.formatGloss(value.getGloss()));
			// Fonts are chosen per cell from the actual text, so each headword or gloss can get a
			// font suited to its characters.
			mLblHeadword.setFont(mFonts.getFont(mHeadwordLang, mLblHeadword.getText()));
			mLblGloss.setFont(mFonts.getFont(mGlossLang, mLblGloss.getText()));
			// Use the standard renderer for the background/selection colours.
			Component standard = mStandardRenderer.getListCellRendererComponent(list, "", index,
				isSelected, cellHasFocus);
			setOpaque(true);
			setBackground(standard.getBackground());
			mLblHeadword.setForeground(standard.getForeground());
			mLblGloss.setForeground(standard.getForeground());
			invalidate();
			return this;
		}
	}

	private String getType()
	{
		// An editable combo's typed text lives in its editor until committed, so it is read from
		// there to catch text the user has typed but not confirmed.
		Object item = mCbxType.isEditable() ? mCbxType.getEditor().getItem()
			: mCbxType.getSelectedItem();
		return item != null ? item.toString().trim() : "";
	}

	private void updateList()
	{
		LiftEntrySummary selected = mList.getSelectedValue();
		// Matching is case-insensitive on a root-locale lower-casing, so it does not vary with the
		// user's locale.
		String search = mTxtSearch.getText().trim().toLowerCase(Locale.ROOT);
		mListModel.clear();
		for (LiftEntrySummary summary : mEntries)
		{
			boolean matches = search.isEmpty()
				|| StringUtils.nullToEmpty(summary.getHeadword()).toLowerCase(Locale.ROOT).contains(search)
				|| StringUtils.nullToEmpty(summary.getGloss()).toLowerCase(Locale.ROOT).contains(search);
			if (matches)
			{
				mListModel.addElement(summary);
			}
		}
		// Keeps the earlier selection if it still matches the filter; otherwise a single remaining
		// match is selected automatically so it can be confirmed straight away.
		if (selected != null && mListModel.contains(selected))
		{
			mList.setSelectedValue(selected, true);
		}
		else if (mListModel.size() == 1)
		{
			mList.setSelectedIndex(0);
		}
	}

	private static GridBagConstraints constraints(int x, int y, double weightX)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.weightx = weightX;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		// The left column has no left inset; the second column gets 6 pixels to separate it from
		// its label.
		c.insets = new Insets(3, x == 0 ? 0 : 6, 3, 0);
		return c;
	}

	private static String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}
}
