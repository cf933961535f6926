package org.renvaren.app.builder.common.reader.dialog.books.audio;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.library.Books;

/** The page within the Add Books wizard where the user chooses what audio files to add. */
@SuppressWarnings("serial")
public class AddAudioBooksPage extends BaseWizardPage {
	private final AddBooksInfo mInfo;

	private final JRadioButton radAllNTBooks;
	private final JRadioButton radAllOTBooks;
	private final JRadioButton radSelectedBibleBooks;
	private final JRadioButton radOtherBook;

	/**
	 * Key under which the last chosen audio book type is remembered between runs.
	 */
	private static final String PREF_ADD_AUDIO_BOOKS_TYPE = "add-audio-books-type";

	/**
	 * Initializes a new instance of the {@link AddAudioBooksPage} class.
	 * @param settings the settings
	 * @param info the Add Books info
	 */
	public AddAudioBooksPage(Settings settings, AddBooksInfo info) {
		super(settings);
		mInfo = info;

		// Build the page
		FormLayout layout = new FormLayout("12dlu, 12dlu, 35dlu, 40dlu:grow, 16dlu", // columns
			"20dlu, 12dlu, 10dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu"); // rows
		setLayout(layout);

		JLabel lbl = buildLabel(getString("Add_Books_Wizard_Audio_Books_Info"));
		add(lbl, "2, 2, 3, 1");

		ButtonGroup btnGroup = new ButtonGroup();

		radAllNTBooks = new JRadioButton(getString("Add_Books_Wizard_Audio_Books_NT"), true);
		btnGroup.add(radAllNTBooks);
		add(radAllNTBooks, "3, 4, 2, 1");

		radAllOTBooks = new JRadioButton(getString("Add_Books_Wizard_Audio_Books_OT"));
		btnGroup.add(radAllOTBooks);
		add(radAllOTBooks, "3, 6, 2, 1");

		radSelectedBibleBooks = new JRadioButton(getString("Add_Books_Wizard_Audio_Books_Selected_Bible_Books"));
		btnGroup.add(radSelectedBibleBooks);
		add(radSelectedBibleBooks, "3, 8, 2, 1");

		radOtherBook = new JRadioButton(getString("Add_Books_Wizard_Audio_Books_Other"));
		btnGroup.add(radOtherBook);
		add(radOtherBook, "3, 10, 2, 1");
	}

	/** Initializes the page. */
	@Override
	public void initialise() {
		// Applied before the switch, so a remembered type overrides the one already in the info.
		loadPreferences();

		switch (mInfo.getAudioBookType()) {
		case NEW_TESTAMENT_BOOKS:
			radAllNTBooks.setSelected(true);
			break;
		case OLD_TESTAMENT_BOOKS:
			radAllOTBooks.setSelected(true);
			break;
		case SELECTED_BIBLE_BOOKS:
			radSelectedBibleBooks.setSelected(true);
			break;
		case OTHER_AUDIO_BOOK:
			radOtherBook.setSelected(true);
			break;
		}
	}

	/**
	 * Gets the page title.
	 * @return the page title
	 */
	@Override
    public String getPageTitle() {
		return getString("Add_Books_Wizard_Audio_Books_Page_Title");
	}

	/**
	 * Gets the page sub-title.
	 * @return the page sub-title
	 */
	@Override
    public String getPageSubtitle() {
		return getString("Add_Books_Wizard_Audio_Books_Page_Subtitle");
	}

	/**
	 * Checks whether this page should be shown within the wizard.
	 * @return <c>true</c> if the page should be shown; otherwise <c>false</c>
	 */
	@Override
	public boolean isPageShown() {
		return (
			(mInfo.getType() == AddBooksType.AUDIO_ONLY) && !mInfo.isDownloadFromFcbh());
	}

	/** Saves updates. */
	@Override
	protected boolean onNextButtonClick() {
		// Keeps the previous type so a change can be detected after the radio buttons are read.
		AudioBookType audioBookType = mInfo.getAudioBookType();

		if (radSelectedBibleBooks.isSelected()) {
			mInfo.setAudioBookType(AudioBookType.SELECTED_BIBLE_BOOKS);
		} else if (radOtherBook.isSelected()) {
			mInfo.setAudioBookType(AudioBookType.OTHER_AUDIO_BOOK);
		} else if (radAllNTBooks.isSelected()) {
			mInfo.setAudioBookType(AudioBookType.NEW_TESTAMENT_BOOKS);
		} else if (radAllOTBooks.isSelected()) {
			mInfo.setAudioBookType(AudioBookType.OLD_TESTAMENT_BOOKS);
		}

		// On a type change, books added for the old type and the FCBH choice are dropped so they
		// cannot mix with the new one.
		if (mInfo.getAudioBookType() != audioBookType) {
			// Remove any already added books
			mInfo.removeBooksAdded();

			// Ensure none of these books are to be downloaded from FCBH
			mInfo.setDownloadFromFcbh(false);
		}

		Books booksAdded = mInfo.getBooksAdded();
		// Books are only added when none exist, so going back and forward without a type change
		// does not add duplicates.
		if (booksAdded.isEmpty()) {
			switch (mInfo.getAudioBookType()) {
			case NEW_TESTAMENT_BOOKS:
			case OLD_TESTAMENT_BOOKS:
				// Add all the required audio books
				mInfo.addAudioBibleBooks();
				break;

			case OTHER_AUDIO_BOOK:
				// Add a new audio book
				mInfo.addAudioBook();
				break;
			}
		}

		savePreferences();

		return true;
	}

	private void savePreferences() {
		getSettings().setPreference(PREF_ADD_AUDIO_BOOKS_TYPE, mInfo.getAudioBookType().getText());
	}

	private void loadPreferences() {
		String booksType = getSettings().getPreference(PREF_ADD_AUDIO_BOOKS_TYPE);
		// With no stored preference the type already in the info is kept.
		if (booksType != null) {
			AudioBookType type = AudioBookType.fromString(booksType);
			mInfo.setAudioBookType(type);
		}
	}
}
