package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ChangesTablePane;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.config.Change;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Shows the gallery changes held in settings. On confirm, every enabled entry is appended to the
 * current changes.
 */
public class ChangeGalleryDialog extends BaseDialog {

	/*----------------------------------------------------------------------------------------------
	 * Fields
	 *--------------------------------------------------------------------------------------------*/

	private final Changes mCurrentChanges;
	private final Changes mGalleryChanges;

	/*----------------------------------------------------------------------------------------------
	 * Constructors
	 *--------------------------------------------------------------------------------------------*/

	public ChangeGalleryDialog(Window owner, Changes changes, Settings settings)
	{
		super(owner, StringManager.INSTANCE.getString("Changes_Gallery_Title"));
		setSettings(settings);
		mCurrentChanges = changes;
		// confirm reads the enabled flags from this same list, which is the one shown in the
		// table.
		mGalleryChanges = settings.getChangesForGallery();

		// Set the layout manager.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		// Create the form panel used for general options and add the information label.
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout("9dlu, 60dlu:grow, 20dlu", "12dlu, pref, 6dlu");
		formPanel.setLayout(layout);
		JLabel lbl = buildLabel(getString("Changes_Gallery_Info"));
		formPanel.add(lbl, "2, 2, 1, 1");

		// Add the form panel to the dialog.
		mainPanel.add(formPanel, BorderLayout.PAGE_START);

		// Create the table of Changes entries and add it to the dialog.
		ChangesTablePane table = new ChangesTablePane(getSettings(), 3);
		table.setBorder(SwingUtils.createLineBorderWithPadding(3, 12, 3, 12, Color.LIGHT_GRAY));
		table.setChanges(mGalleryChanges);
		table.updateTable();
		mainPanel.add(table, BorderLayout.CENTER);

		// Add the ok/cancel button panel to the bottom of the dialog.
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// Set the width and height of the dialog.
		int usedHeight = dialogUnitYToPixels(180) + dialogUnitYToPixels(50);
		int width = dialogUnitXToPixels(450);
		setSize(width, usedHeight);
		setLocationRelativeTo(owner);
	}

	/*----------------------------------------------------------------------------------------------
	 *  Overridden Methods
	 *--------------------------------------------------------------------------------------------*/

	@Override
	protected void confirm()
	{
		// Success means at least one entry was added. Nothing here checks for entries already in
		// the current list.
		mSuccess = false;
		for (Change change : mGalleryChanges)
		{
			if (change.isEnabled())
			{
				mCurrentChanges.add(change);
				mSuccess = true;
			}
		}
		// The dialog closes even when nothing was enabled.
		setVisible(false);
	}
}
