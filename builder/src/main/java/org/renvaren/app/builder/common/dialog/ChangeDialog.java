/*
 * Adds or edits one find/replace Change in a Changes collection, with an optional name field. The
 * constructor builds the form and copies any existing change into the fields. The OK button stays
 * enabled only while the find text is not blank. On confirm, the find text is compiled as a
 * regular expression and the replacement is applied to a fixed sample string. A syntax error shows
 * a warning and keeps the dialog open. Otherwise the change is created in the collection or
 * updated in place, and the dialog hides.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Change;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ChangeDialog extends BaseDialog {

	/*----------------------------------------------------------------------------------------------
	 * Constants
	 *--------------------------------------------------------------------------------------------*/

	private static final CharSequence TEST_STRING = "\\p This is a \\b test\\b*.";

	/*----------------------------------------------------------------------------------------------
	 * Fields
	 *--------------------------------------------------------------------------------------------*/

	private final Changes mChanges;
	/**
	 * Null means the dialog is adding an entry; confirm then replaces it with the newly added
	 * Change.
	 */
	private Change mChange;
	private final boolean mHasNameField;

	/**
	 * Created only when the name field is shown; every use is guarded by hasNameField.
	 */
	private JTextField txtName;
	private final JTextField txtFind;
	private final JTextField txtReplace;

	/*----------------------------------------------------------------------------------------------
	 * Constructors
	 *--------------------------------------------------------------------------------------------*/

	public ChangeDialog(Window owner, Changes changes, Change change, Settings settings,
		boolean hasNameField)
	{
		super(owner, getTitle(change));
		mChanges = changes;
		mChange = change;
		mHasNameField = hasNameField;
		setSettings(settings);

		// Set the layout manager.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// Add the ok/cancel button panel to the bottom of the dialog.
		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// Create the form panel used for general options.
		JPanel formPanel = new JPanel();
		FormLayout layout;
		if (hasNameField())
		{
			// Without a name field, rows 2 to 5 have zero height, so the find and replace controls
			// keep the same row numbers, 6 to 10, in both layouts.
			layout = new FormLayout("12dlu, 10dlu, 80dlu, 60dlu, 180dlu, 20dlu",
				"20dlu, 12dlu, 4dlu, 15dlu, 12dlu, 12dlu, 4dlu, 15dlu, 3dlu, 15dlu, 8dlu,");
		}
		else
		{
			layout = new FormLayout("12dlu, 10dlu, 60dlu, 60dlu, 180dlu, 20dlu",
				"20dlu, 0dlu, 0dlu, 0dlu, 0dlu, 12dlu, 4dlu, 15dlu, 3dlu, 15dlu, 8dlu,");
		}
		// Dialog size follows the layout: the summed column widths, and the summed row heights
		// plus 50 more vertical dialog units, converted to pixels.
		int formWidth = sumColumnWidths(layout);
		int formHeight = sumRowHeights(layout);
		formPanel.setLayout(layout);
		// Attached only to the find field, because the OK state depends only on whether find is
		// blank; replace may be empty.
		SimpleDocumentListener listener = (e) -> updateButtons();

		// Set the width and height of the dialog.
		int usedWidth = dialogUnitXToPixels(formWidth);
		int usedHeight = dialogUnitYToPixels(formHeight) + dialogUnitYToPixels(50);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(owner);

		JLabel lbl;
		if (hasNameField())
		{
			lbl = buildLabel(getString("Changes_Name_Info"));
			formPanel.add(lbl, "2, 2, 4, 1");
			lbl = buildLabel(getString("Changes_Name"));
			formPanel.add(lbl, "3, 4, 1, 1");
			txtName = new JTextField();
			formPanel.add(txtName, "4, 4, 2, 1");
		}
		lbl = buildLabel(getString("Changes_Find_Replace_Info"));
		formPanel.add(lbl, "2, 6, 4, 1");
		lbl = buildLabel(getString("Changes_Find"));
		formPanel.add(lbl, "3, 8, 1, 1");
		txtFind = new JTextField();
		txtFind.getDocument().addDocumentListener(listener);
		formPanel.add(txtFind, "4, 8, 2, 1");
		lbl = buildLabel(getString("Changes_Replace"));
		formPanel.add(lbl, "3, 10, 1, 1");
		txtReplace = new JTextField();
		formPanel.add(txtReplace, "4, 10, 2, 1");

		// Add the form panel to the dialog.
		mainPanel.add(formPanel, BorderLayout.CENTER);

		// Update the values of all the controls.
		if (mChange != null)
		{
			if (hasNameField())
			{
				// Shows the name for the current interface language.
				txtName.setText(mChange.getName(getSettings().getInterfaceLanguage()));
			}
			txtFind.setText(mChange.getFind());
			txtReplace.setText(mChange.getReplace());
		}
		// Sets the initial OK state, which is enabled only when the loaded find text is not blank.
		updateButtons();
	}

	/*----------------------------------------------------------------------------------------------
	 * Methods - Initialization
	 *--------------------------------------------------------------------------------------------*/

	private boolean hasNameField()
	{
		return mHasNameField;
	}

	/**
	 * Get the appropriate title for the dialog.
	 * @param change the existing change entry (will be null when adding).
	 * @return The dialog title.
	 */
	private static String getTitle(Change change)
	{
		String stringId = (change == null ? "Changes_Dialog_Add_Change" :
			"Changes_Dialog_Edit_Change");
		return StringManager.INSTANCE.getString(stringId);
	}

	/*----------------------------------------------------------------------------------------------
	 *  Overridden Methods
	 *--------------------------------------------------------------------------------------------*/

	@Override
	protected void confirm()
	{
		String find = txtFind.getText();
		// Whitespace-only find text does nothing here, matching the disabled OK button.
		if (StringUtils.isNotBlank(find))
		{
			String repl = txtReplace.getText();

			// Validate the find/replace to make sure they are valid regular expressions
			// and backslashes are properly escaped.
			try
			{
				// Compiled with no flags, then used in a replaceAll on the sample so that the
				// replacement text is exercised too.
				Pattern pattern = Pattern.compile(find, 0);
				Matcher m = pattern.matcher(TEST_STRING);
				m.replaceAll(repl);
				// Set only after both the compile and the replaceAll complete, so a syntax error
				// leaves the dialog open.
				mSuccess = true;
			}
			catch (PatternSyntaxException e)
			{
				JOptionPane.showMessageDialog(this, String.format(getString("Changes_Invalid_Syntax"),
					find), getString("Change"), JOptionPane.WARNING_MESSAGE);
			}

			if (mSuccess)
			{
				// With no name field, new and updated entries get an empty name.
				String name = (hasNameField() ? txtName.getText() : "");
				if (mChange == null)
				{
					// New entries are added to the collection with the name first, then receive
					// find and replace below.
					mChange = mChanges.add(name);
				}
				else
				{
					// Only update the name for the current interface language.
					String lang = getSettings().getInterfaceLanguage();
					// If the entry has a name for the current interface language, only that
					// translation is replaced; otherwise the single-argument setName is used.
					if (mChange.getNames().hasTranslation(lang))
					{
						mChange.setName(lang, name);
					}
					else
					{
						mChange.setName(name);
					}
				}
				mChange.setFind(find);
				mChange.setReplace(repl);
				setVisible(false);
			}
		}
	}

	private void updateButtons()
	{
		String find = txtFind.getText();
		// This keeps OK disabled whenever the find text is blank or whitespace only.
		getOkButton().setEnabled(StringUtils.isNotBlank(find));
	}
}
