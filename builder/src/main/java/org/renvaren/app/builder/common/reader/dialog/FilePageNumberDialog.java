/*
 * Edits the page number held as the index of one FileInfo, using a small dialog with a single text
 * field. The field starts with the file's current index, and OK trims the text and writes it back
 * to the same FileInfo.
 */
package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.TextFieldFilter;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.lib.common.config.FileInfo;

public class FilePageNumberDialog extends BaseDialog {

	private final JTextField	txtPageNumber;

	private final FileInfo		mFileInfo;

	/** Creates new form FilePageNumberDialog
	 * @param window - Parent window
	 * @param fileInfo - The file whose page number is edited
	 */
	public FilePageNumberDialog(Window window, FileInfo fileInfo) {
		super(window, getString("Book_HTML_Files_Page_Number_Title"));
		mFileInfo = fileInfo;

		// Setup the dialog size using DLUs (logical dialog pixels) since that is what
		// the layout depends on.
		final var unitConverter = DefaultUnitConverter.getInstance();
		final var usedWidth = unitConverter.dialogUnitXAsPixel(200, this);
		// The height is 70 plus 50 DLUs, each converted with this dialog's font.
		final var usedHeight = unitConverter.dialogUnitYAsPixel(70, this) +
								unitConverter.dialogUnitYAsPixel(50, this);
		setSize(usedWidth, usedHeight);
		setLocationRelativeTo(window);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		var formPanel = new JPanel();
		var layout = new FormLayout("12dlu, 20dlu, 40dlu, 30dlu, 10dlu:grow, 12dlu",
			"15dlu, pref, 8dlu, 15dlu");
		formPanel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(this.getString("Book_HTML_Files_Page_Number_Info"));
		formPanel.add(lbl, "2, 2, 4, 1");
		lbl = buildLabel(this.getString("Page"));
		formPanel.add(lbl, "3, 4, 1, 1");
		txtPageNumber = new JTextField();
		formPanel.add(txtPageNumber, "4, 4, 1, 1");

		// The document is replaced before setText, so the starting index is inserted through this
		// filter, which is given the ten digits and the value 3.
		TextFieldFilter jtff = new TextFieldFilter("0123456789", 3);
		txtPageNumber.setDocument(jtff);
		txtPageNumber.setText(fileInfo.getIndex());
		mainPanel.add(formPanel, BorderLayout.CENTER);

		// Build the OK/Cancel buttons.
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent evt) {
				super.windowActivated(evt);
				// Focus moves to the field each time the window is activated, so the user can type
				// at once.
				txtPageNumber.requestFocusInWindow();
			}
		});
		// Pressing Enter in the field triggers OK.
		getRootPane().setDefaultButton(getOkButton());
	}

	/**
	 * Get the results from the dialog box
	 */
	/* (non-Javadoc)
	 * @see org.renvaren.app.builder.common.dialog.BaseDialog#confirm()
	 */
	@Override
	protected void confirm() {
		mSuccess = true;
		// Surrounding spaces are dropped, and an empty field stores an empty string as the index.
		var pageNumber = txtPageNumber.getText().trim();
		mFileInfo.setIndex(pageNumber);
		this.setVisible(false);
	}
}
