/*
 * Edits the title of a media document. The document's filename appears as a bold label that cannot
 * be edited, and its current title is shown in a text field. The window size comes from
 * sumRowHeights and sumColumnWidths applied to this dialog's own layout, so changing the column or
 * row specs also changes the dialog's size. Confirm stores the trimmed title only when it is
 * non-blank, then marks the app modified and sets the success flag.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class DocumentDialog extends BaseDialog {
	private final JTextField txtTitle;

	private final Document mDocument;
	private final AppDefinition mApp;

	public DocumentDialog(Window window, AppDefinition app, Document document, Settings settings) {
		super(window, getDialogTitle());

		mApp = app;
		mDocument = document;
		
		setSettings(settings);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 50dlu, 60dlu, 150dlu, 20dlu, 12dlu",
				"16dlu, pref, 6dlu, 15dlu, 4dlu, 15dlu");
		formPanel.setLayout(layout);

		// The summed sizes are in dialog units. The extra 15 here and the 50 added to the height
		// are also dialog units, added before conversion to pixels.
		int formHeight = sumRowHeights(layout) + 15;
		int formWidth = sumColumnWidths(layout);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int usedWidth = unitConverter.dialogUnitXAsPixel(formWidth, this);
		int usedHeight = unitConverter.dialogUnitYAsPixel(formHeight, this) + unitConverter.dialogUnitYAsPixel(50, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);

		JLabel lbl = buildMultiLineLabel(getString("Document_Dialog_Info"));
		formPanel.add(lbl, "2, 2, 4, 1");
		
		lbl = buildMultiLineLabel(getString("Filename"));
		formPanel.add(lbl, "2, 4, 1, 1");
		// The filename and title are read directly from document, so passing a null document
		// throws a NullPointerException while the dialog is being built.
		lbl = buildBoldLabel(document.getFilename());
		formPanel.add(lbl, "3, 4, 2, 1");
		
		lbl = buildMultiLineLabel(getString("Title"));
		formPanel.add(lbl, "2, 6, 1, 1");
		txtTitle = new JTextField();
		formPanel.add(txtTitle, "3, 6, 2, 1");
		txtTitle.setText(document.getTitle());
		
		mainPanel.add(formPanel, BorderLayout.CENTER);
	}

	/**************************************************************************
	 * Helper methods
	 **************************************************************************/
	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Document_Dialog_Title");
	}

	/**************************************************************************
	 * Overridden methods
	 **************************************************************************/
	@Override
	protected void confirm() {
		// A blank entry leaves the existing title unchanged instead of clearing it. Entering "   "
		// keeps the old title, yet the app is still marked modified below.
		String title = txtTitle.getText().trim();
		if (StringUtils.isNotBlank(title)) {
			mDocument.setTitle(title);
		}
		mApp.setModified();
		setVisible(false);
		mSuccess = true;
	}
}
