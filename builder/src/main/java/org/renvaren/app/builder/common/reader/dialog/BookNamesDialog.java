/*
 * Edits a book's additional names in three text fields. The constructor copies up to the first
 * three names into the fields. confirm empties the book's name list and refills it from the
 * non-blank, trimmed field values, then marks the library modified and hides the dialog.
 */
package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;

/**
 * This class provides a dialog for editing up to three additional names of a book.
 */
public class BookNamesDialog extends BaseDialog {
	private final Book mBook;
	private final JTextField txtBookName1;
	private final JTextField txtBookName2;
	private final JTextField txtBookName3;
	private final AppLibrary mLibrary;

	/**
	 * Constructor.
	 * 
	 * @param parent Parent window.
	 * @param library AppLibrary
	 * @param book Book
	 * @param settings Settings
	 */
	public BookNamesDialog(Window parent, AppLibrary library, Book book, Settings settings) {
		super(parent, getDialogTitle());
		mLibrary = library;
		mBook = book;
		setSettings(settings);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		setContentPane(mainPanel);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// Form Panel
		JPanel formPanel = new JPanel();
		// The columns add up to 274 dlu. Each text field spans columns 3 and 4 on rows 4, 6 and 8,
		// and the 6 dlu rows act as gaps between them.
		FormLayout layout = new FormLayout("12dlu, 20dlu, 60dlu, 150dlu, 20dlu, 12dlu", // columns
				"16dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 16dlu"); // rows
		formPanel.setLayout(layout);

		// Calculate and set the size of the dialog
		int formHeight = sumRowHeights(layout);
		int formWidth = sumColumnWidths(layout);
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int usedWidth = unitConverter.dialogUnitXAsPixel(formWidth, this);
		int usedHeight = unitConverter.dialogUnitYAsPixel(formHeight, this)
				+ unitConverter.dialogUnitYAsPixel(50, this);
		// The height is the form rows plus 50 extra vertical dialog units.
		setSize(usedWidth, usedHeight);
		
		setLocationRelativeTo(parent);

		JLabel lbl;

		lbl = buildMultiLineLabel(getString("Book_Names_More_Dialog_Info"));
		formPanel.add(lbl, "2, 2, 4, 1");

		txtBookName1 = new JTextField();
		formPanel.add(txtBookName1, "3, 4, 2, 1");
		txtBookName2 = new JTextField();
		formPanel.add(txtBookName2, "3, 6, 2, 1");
		txtBookName3 = new JTextField();
		formPanel.add(txtBookName3, "3, 8, 2, 1");

		mainPanel.add(formPanel, BorderLayout.CENTER);
		
		// Only the first three names get a field; any further entries in the list are not shown.
		if (book.hasAdditionalNames()) {
			if (book.getAdditionalNames().size() > 0) {
				this.txtBookName1.setText(book.getAdditionalNames().get(0));
			}
			if (book.getAdditionalNames().size() > 1) {
				this.txtBookName2.setText(book.getAdditionalNames().get(1));
			}
			if (book.getAdditionalNames().size() > 2) {
				this.txtBookName3.setText(book.getAdditionalNames().get(2));
			}
		}
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Book_Names_More_Dialog_Title");
	}

	/**
	 * Called when user clicks OK button.
	 */
	@Override
	protected void confirm() {
		// The list from getAdditionalNames is edited in place. Because it is cleared first and
		// only three fields are read back, names beyond the third are not added again.
		mBook.getAdditionalNames().clear();
		String name1 = this.txtBookName1.getText().trim();
		// Blank fields are skipped, so gaps close up. For example, names typed in fields 1 and 3
		// become list entries 0 and 1.
		if (StringUtils.isNotBlank(name1)) {
			mBook.getAdditionalNames().add(name1);
		}
		String name2 = this.txtBookName2.getText().trim();
		if (StringUtils.isNotBlank(name2)) {
			mBook.getAdditionalNames().add(name2);
		}
		String name3 = this.txtBookName3.getText().trim();
		if (StringUtils.isNotBlank(name3)) {
			mBook.getAdditionalNames().add(name3);
		}
		// The library is flagged modified on every OK, even when no name changed.
		mLibrary.setModified(true);
		setVisible(false);
	}

}
