/*
 * Asks for the name a project copy should get, using an info label and one text field prefilled
 * from the source project's name. The caller reads the result through getNewProjectName after
 * confirm has hidden the dialog and set the success flag.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class CopyProjectDialog extends BaseDialog {
	private final JTextField mTxtName;
	
	public CopyProjectDialog(Window window, AppDefinition app, Settings settings) {
		super(window, getDialogTitle());
		
		setSettings(settings);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
    	mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		JPanel formPanel = new JPanel();
		// Columns 2 and 3 hold the label and the field. Constraints read "column, row, column
		// span, row span", so the info label spans columns 2 to 4.
		FormLayout layout = new FormLayout(
				"12dlu, 70dlu, 140dlu, 30dlu, 12dlu",
				"20dlu, pref, 12dlu, 15dlu, 12dlu, 15dlu, 3dlu, 15dlu, 8dlu,");
		formPanel.setLayout(layout);
		
		int usedHeight = dialogUnitXToPixels(80) + dialogUnitXToPixels(50);
		int usedWidth = dialogUnitYToPixels(270);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);
		
		JLabel lbl = buildMultiLineLabel(getString("App_Copy_Project_Info"));
		formPanel.add(lbl, "2, 2, 3, 1");
		
		lbl = buildLabel(getString("Project_Name"));
		formPanel.add(lbl, "2, 4, 1, 1");
		mTxtName = new JTextField();
		formPanel.add(mTxtName, "3, 4, 1, 1");
		
		mainPanel.add(formPanel, BorderLayout.CENTER);
		
		// A null app leaves only the localized suffix in the field. For a project named "Shop" the
		// field starts as "Shop " followed by the suffix.
		String projectName = (app != null) ? app.getProjectName() + " " : "";
		String newName = projectName + getString("App_Copy_Project_Name_Suffix");
		mTxtName.setText(newName);
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("App_Copy_Project");
	}
	
	@Override
	protected void confirm() {
		setVisible(false);
		mSuccess = true;
	}
	
	public String getNewProjectName() {
		String name = mTxtName.getText();
		// A blank or whitespace-only entry gives an empty string rather than null, so callers test
		// for "" to detect a missing name. Other entries lose their surrounding spaces.
		name = (StringUtils.isNotBlank(name)) ? name.trim() : "";
		return name;
	}
}
