package org.renvaren.app.builder.dictionary.editor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEditSession;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTrait;

/** Small dialog for choosing a trait (name + value) to add to an entry or sense. */
public final class TraitChooser
{
	private static final int COMBO_WIDTH_CHARS = 30;

	private final LexiconEditManager mManager;
	private final LiftEditSession mSession;
	private final JPanel mPanel;
	private final JComboBox<String> mCbxName;
	private final JComboBox<String> mCbxValue;
	/** The trait name whose values are currently offered; avoids rebuilding when it hasn't changed. */
	private String mValuesName;

	private TraitChooser(LexiconEditManager manager, LiftEditSession session, boolean senseLevel)
	{
		mManager = manager;
		mSession = session;

		mCbxName = new JComboBox<String>(new Vector<String>(manager.getTraitNames(session, senseLevel)));
		mCbxName.setEditable(true);
		// Starts with an empty name so no trait is preselected; updateValues then offers the
		// values for "" until the user types or picks a name.
		mCbxName.setSelectedItem("");
		// The prototype fixes each combo's preferred width at 30 wide characters, so the layout
		// does not resize as the item lists change.
		mCbxName.setPrototypeDisplayValue("W".repeat(COMBO_WIDTH_CHARS));
		mCbxValue = new JComboBox<String>();
		mCbxValue.setPrototypeDisplayValue("W".repeat(COMBO_WIDTH_CHARS));
		mCbxName.addActionListener(e -> updateValues());
		// An editable combo only fires action events when a value is committed, so also react
		// to each edit of the name text.
		JTextComponent nameEditor = (JTextComponent)mCbxName.getEditor().getEditorComponent();
		// Document events arrive during the edit itself, so each handler defers the work rather
		// than reading the combo mid-change.
		nameEditor.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e) { updateValuesLater(); }
			public void removeUpdate(DocumentEvent e) { updateValuesLater(); }
			public void changedUpdate(DocumentEvent e) { updateValuesLater(); }
		});
		// Fills the value combo before the panel is built; mValuesName starts null, so this first
		// call always rebuilds.
		updateValues();

		mPanel = new JPanel(new GridBagLayout());
		mPanel.add(new JLabel(getString("Lexicon_Editor_Trait_Name")), constraints(0, 0, 0));
		mPanel.add(mCbxName, constraints(1, 0, 1));
		mPanel.add(new JLabel(getString("Lexicon_Editor_Trait_Value")), constraints(0, 1, 0));
		mPanel.add(mCbxValue, constraints(1, 1, 1));
	}

	/** Shows the dialog; returns the chosen trait, or null if cancelled. */
	public static LiftTrait choose(Component parent, LexiconEditManager manager,
		LiftEditSession session, boolean senseLevel)
	{
		TraitChooser chooser = new TraitChooser(manager, session, senseLevel);
		LiftTrait result = null;
		boolean done = false;
		String title = getString("Lexicon_Editor_Add_Trait_Title");
		// Deferred so focus is requested after the option pane has been shown; requesting it now
		// would act before the dialog exists.
		SwingUtilities.invokeLater(() ->
			chooser.mCbxName.getEditor().getEditorComponent().requestFocusInWindow());
		// Loops so an incomplete entry reopens the same panel with what was typed, instead of
		// closing the dialog.
		while (!done)
		{
			int answer = JOptionPane.showConfirmDialog(parent, chooser.mPanel, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// Cancel, closing the window and any answer other than OK end the loop with a null
			// result.
			done = (answer != JOptionPane.OK_OPTION);
			if (!done)
			{
				String name = getText(chooser.mCbxName);
				String value = getText(chooser.mCbxValue);
				// Both fields are trimmed by getText, so whitespace-only input counts as blank and
				// is rejected.
				if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value))
				{
					result = new LiftTrait(name, value);
					done = true;
				}
				else
				{
					JOptionPane.showMessageDialog(parent,
						getString("Lexicon_Editor_Trait_Incomplete"), title,
						JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		return result;
	}

	// The document listener fires in the middle of a change, so defer rebuilding the
	// values list until the edit has settled.
	private void updateValuesLater()
	{
		SwingUtilities.invokeLater(this::updateValues);
	}

	/** Rebuilds the values list when the trait name changes (typing or selection). */
	private void updateValues()
	{
		String name = getText(mCbxName);
		// Both the action listener and the document listener can fire for one change; this check
		// makes the second call a no-op. A null mValuesName never equals the text, so the first
		// call always rebuilds.
		if (!name.equals(mValuesName))
		{
			mValuesName = name;
			// Read before setModel replaces the list, since the new model would otherwise lose the
			// typed or selected value.
			String value = getText(mCbxValue);
			List<String> values = mManager.getTraitValues(mSession, name);
			// Fixed-value traits get a non-editable combo with no blank item, so only listed
			// values can be chosen.
			boolean isFixed = LexiconEditManager.hasFixedTraitValues(name);
			Vector<String> items = new Vector<String>(values);
			if (!isFixed)
				items.add(0, ""); // a blank entry so the field can be cleared
			mCbxValue.setModel(new DefaultComboBoxModel<String>(items));
			mCbxValue.setEditable(!isFixed);
			// Preserve the entered value when it is still a legal choice.
			if (!isFixed || items.contains(value))
				mCbxValue.setSelectedItem(value);
		}
	}

	private static String getText(JComboBox<String> combo)
	{
		// An editable combo's text lives in its editor until committed, so the editor is read; a
		// non-editable one has only its selection.
		Object item = combo.isEditable() ? combo.getEditor().getItem() : combo.getSelectedItem();
		return (item != null) ? item.toString().trim() : "";
	}

	private static GridBagConstraints constraints(int x, int y, double weightX)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.weightx = weightX;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		// Only the field column gets an 8-pixel left gap, separating it from its label.
		c.insets = new Insets(4, (x == 0) ? 0 : 8, 4, 0);
		return c;
	}

	private static String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}
}
