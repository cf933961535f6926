/*
 * Wizard page where the user names a book added as a standalone audio book. It is shown only when
 * adding audio-only books of the other category. update copies the id, name and abbreviation of
 * the collection's last book into three text fields. canNext requires a non-blank name and id, and
 * pressing Next writes the trimmed field values back to that same last book.
 */
package org.renvaren.app.builder.common.reader.dialog.books.audio;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;

public class AddBooksAudioBookNamePage extends BaseWizardPage {
	private final JTextField txtBookId;
	private final JTextField txtAbbrev;
	private final JTextField txtName;

	private final AddBooksInfo mInfo;
	/**
	 * Set while update fills the fields; save skips writing while it is true, so half-loaded
	 * values never reach the book.
	 */
	private boolean mPauseListeners = false;

	public AddBooksAudioBookNamePage(Settings settings, AddBooksInfo info) {
		super(settings);

		mInfo = info;

		// Nine columns and thirteen rows. Each constraint string below gives column, row, column
		// span and row span, so "2, 3, 7, 1" spans the info text across columns 2 to 8 of row 3.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 60dlu, 50dlu, 100dlu, 6dlu, 70dlu, 10dlu:grow, 20dlu",
				"20dlu, 0dlu, pref, 4dlu, 15dlu, 15dlu, pref, 4dlu, 15dlu, 15dlu, pref, 4dlu, 15dlu");
		setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Add_Books_Wizard_Audio_Books_Book_Name_Info"));
		add(lbl, "2, 3, 7, 1");

		lbl = buildLabel(getString("Name"));
		add(lbl, "3, 5, 1, 1");
		txtName = new JTextField();
		add(txtName, "4, 5, 2, 1");

		lbl = buildMultiLineLabel(getString("Add_Books_Wizard_Audio_Books_Book_Abbreviation_Info"));
		add(lbl, "2, 7, 7, 1");

		lbl = buildLabel(getString("Book_Abbreviation"));
		add(lbl, "3, 9, 1, 1");
		txtAbbrev = new JTextField();
		add(txtAbbrev, "4, 9, 2, 1");

		lbl = buildMultiLineLabel(getString("Add_Books_Wizard_Audio_Books_Book_Id_Info"));
		add(lbl, "2, 11, 7, 1");

		lbl = buildLabel(getString("Book_Id"));
		add(lbl, "3,13, 1, 1");
		txtBookId = new JTextField();
		add(txtBookId, "4, 13, 1, 1");
	}
	@Override
	public String getPageTitle() {
		return getString("Add_Books_Wizard_Audio_Books_Name_Page_Title");
	}
	@Override
	public String getPageSubtitle() {
		return getString("Add_Books_Wizard_Audio_Books_Name_Page_Subtitle");
	}
	@Override
	public boolean isPageShown() {
		return (mInfo.getType() == AddBooksType.AUDIO_ONLY &&
				mInfo.getAudioBookType() == AudioBookType.OTHER_AUDIO_BOOK);
	}
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public boolean isNextButtonDefault() {
		return true;
	}

	@Override
	public boolean canNext() {
		// Trimmed so that whitespace-only entries count as blank; the abbreviation is not checked
		// and may stay empty.
		String bookName = this.txtName.getText().trim();
		String bookId = txtBookId.getText().trim();
		return StringUtils.isNotBlank(bookName) && StringUtils.isNotBlank(bookId);
	}

	@Override
	public void save() {
		AppDefinition app = getAppDefinition();
		if (app != null && !mPauseListeners) {
			String bookName = txtName.getText().trim();
			String bookAbbrev = txtAbbrev.getText().trim();
			String bookId = txtBookId.getText().trim();

			// Writes to whichever book is last in the collection; when the collection is empty,
			// nothing is saved.
			Book book = mInfo.getBookCollection().getLastBook();
			if (book != null) {
				book.setBookId(bookId);
				book.setName(bookName);
				book.setAbbrevName(bookAbbrev);
			}
		}
	}

	@Override
	public void update() {
		if (getAppDefinition() != null) {
			mPauseListeners = true;
			Book book = mInfo.getBookCollection().getLastBook();
			if (book != null) {
				txtBookId.setText(book.getBookId());
				txtName.setText(book.getName());
				txtAbbrev.setText(book.getAbbrevName());
			}
			mPauseListeners = false;
		}
	}
}
