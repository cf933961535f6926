/*
 * Lets the user pick an existing project group or type a new one for an app. The constructor fills
 * an editable combo box with the known groups and preselects the app's current group.
 * getProjectGroup reads back whatever text is in the combo's editor. confirm only records success
 * and hides the dialog, so the caller reads getProjectGroup after the dialog closes; the app
 * definition is not changed here.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;

public class ChangeProjectGroupDialog extends BaseDialog {
	private final JComboBox<String> cbxProjectGroup;

	public ChangeProjectGroupDialog(Window window, AppDefinition app, List<String> projectGroups, Settings settings) {
		super(window, getDialogTitle());
		setSettings(settings);
		JLabel lbl1, lbl2;

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		JPanel formPanel = new JPanel();
		// create columns
		FormLayout layout = new FormLayout(
				"12dlu, 80dlu, 100dlu, 70dlu, 12dlu",
				"20dlu, pref, 12dlu, 15dlu, 12dlu, 15dlu, 3dlu, 15dlu, 8dlu,");
		formPanel.setLayout(layout);

		DefaultUnitConverter unitConveter = DefaultUnitConverter.getInstance();
		int usedHeight = unitConveter.dialogUnitYAsPixel(80, this) + unitConveter.dialogUnitYAsPixel(50, this);
		int usedWidth = unitConveter.dialogUnitXAsPixel(270, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);

		lbl1 = buildMultiLineLabel(getString("Project_Group_Info"));
		// The constraint means column 2, row 2, spanning 3 columns and 1 row, so the info text
		// runs across columns 2 to 4.
		formPanel.add(lbl1, "2, 2, 3, 1");

		lbl2 = buildLabel(getString("Project_Group_Name"));
		formPanel.add(lbl2, "2, 4, 1, 1");

		cbxProjectGroup = new JComboBox<>();
		// The combo box is editable so a group name that is not in the list can be typed in.
		cbxProjectGroup.setEditable(true);
		formPanel.add(cbxProjectGroup, "3, 4, 1, 1");

		if (projectGroups != null) {
			for (String group : projectGroups) {
				cbxProjectGroup.addItem(group);
			}
		}
		// For an editable combo box, a group that is not in the list still shows as editor text.
		cbxProjectGroup.setSelectedItem(app.getProjectGroup());

		mainPanel.add(formPanel, BorderLayout.CENTER);
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Project_Group");
	}

	private String getGroupFromComboBox() {
		// The method reads the editor's text rather than the selected item, so typed text is
		// returned even if Enter was never pressed. The cast relies on the combo editor component
		// being a JTextField.
		String group = ((JTextField) cbxProjectGroup.getEditor().getEditorComponent()).getText();
		// A null editor text becomes the empty string, so getProjectGroup never returns null.
		if (group == null) {
			group = "";
		}
		return group;
	}

	@Override
	protected void confirm() {
		mSuccess = true;
		setVisible(false);
	}

	public String getProjectGroup() {
		return getGroupFromComboBox();
	}
}
