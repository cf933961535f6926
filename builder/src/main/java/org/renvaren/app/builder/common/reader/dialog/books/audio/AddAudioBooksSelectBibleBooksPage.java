package org.renvaren.app.builder.common.reader.dialog.books.audio;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.dialog.books.BibleBook;
import org.renvaren.app.builder.common.reader.table.BibleBooksTablePane;
import org.renvaren.app.builder.common.settings.Settings;

/** The {@link AddAudioBooksSelectBibleBooksPage} class is a wizard page where the user selects
    the Bible books for which audio is to be added. */
@SuppressWarnings("serial")
public class AddAudioBooksSelectBibleBooksPage extends BaseWizardPage {
	private final AddBooksInfo mInfo;
	private final BibleBooksTablePane mBibleBooksTablePane;

	/**
	 * Initializes a new instance of the {@link AddAudioBooksSelectBibleBooksPage} class.
	 * @param settings the settings
	 * @param info the Add Books wizard info
	 */
	public AddAudioBooksSelectBibleBooksPage(Settings settings, AddBooksInfo info) {
		super(settings);
		mInfo = info;

		setLayout(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 12dlu, 30dlu:grow, 12dlu", // columns
			"12dlu, pref, 3dlu"); // rows
		infoPanel.setLayout(layout);

		JLabel lbl = buildLabel(getString("Add_Books_Wizard_Audio_Books_Select_Bible_Books_Info"));
		infoPanel.add(lbl, "2, 2, 2, 1");
		add(infoPanel, BorderLayout.NORTH);

		mBibleBooksTablePane = new BibleBooksTablePane(getSettings());
		// With no constraint, BorderLayout puts the table in the centre so it takes the remaining
		// space.
		add(mBibleBooksTablePane);
	}

	/** Initializes the page. */
	@Override
	public void initialise() {
		// The table shows the info's own BibleBook objects, so ticking rows changes their selected
		// state directly.
		mBibleBooksTablePane.update(mInfo.getBibleBooks());
	}

	/**
	 * Gets the page title.
	 * @return the page title
	 */
	@Override
    public String getPageTitle() {
		return getString("Add_Books_Wizard_Audio_Books_Select_Bible_Books_Page_Title");
	}

	/**
	 * Gets the page sub-title.
	 * @return the page sub-title
	 */
	@Override
    public String getPageSubtitle() {
		return getString("Add_Books_Wizard_Audio_Books_Select_Bible_Books_Page_Subtitle");
	}

	/**
	 * Checks whether this page should be shown within the wizard.
	 * @return <c>true</c> if the page should be shown; otherwise <c>false</c>
	 */
	@Override
	public boolean isPageShown() {
		return (
			(mInfo.getType() == AddBooksType.AUDIO_ONLY) &&
			(mInfo.getAudioBookType() == AudioBookType.SELECTED_BIBLE_BOOKS) &&
			!mInfo.isDownloadFromFcbh());
	}

	/** Saves updates. */
	@Override
	protected boolean onNextButtonClick() {
		// Replaces any earlier choice, so going back and forth does not pile up duplicate books.
		mInfo.removeBooksAdded();
		for (BibleBook book : mInfo.getBibleBooks()) {
			if (book.isSelected()) {
				mInfo.addAudioBibleBook(book.getBookCode());
			}
		}
		return true;
	}
}
