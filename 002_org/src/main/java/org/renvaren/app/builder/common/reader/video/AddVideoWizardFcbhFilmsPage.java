/*
 * A wizard page that narrows a choice step by step: country, then language, then film, then the
 * books to include. Each change starts a background fetch on a SwingWorker through a new
 * GospelFilmsVideoManager, and the result fills the next control. The last country code, language
 * id and fileset id acted on are kept, so a repeated action event for the same value does nothing.
 * Every change calls save(), which writes the country, a one-film copy of the language and the
 * chosen book ids into the shared AddVideoInfo. canNext() holds the wizard until the latest book
 * lookup has finished.
 */
package org.renvaren.app.builder.common.reader.video;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.components.CountryComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.SelectCountryDialog;
import org.renvaren.app.builder.common.dialog.video.AddVideoInfo;
import org.renvaren.app.builder.common.dialog.video.AddVideoType;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.GospelFilm;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;
import org.renvaren.app.lib.common.video.GospelFilmLanguages;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCodes;

public class AddVideoWizardFcbhFilmsPage extends BaseWizardPage {

	/**
	 * Shared wizard state: read for the video type, app definition and API key, and written by
	 * save().
	 */
	private final AddVideoInfo mInfo;
	/**
	 * The video type the page was last initialised for, so the controls are reset only when the
	 * type changes.
	 */
	private AddVideoType mCurrentVideoType;
	private final CountryComboBox cbxCountry;
	/**
	 * Country code last acted on; it starts empty, so the first non-blank selection counts as a
	 * change and starts a fetch.
	 */
	private String mSelectedCountryCode = "";
	private final GospelFilmsLanguageComboBox cbxGFLanguage;
	private String mSelectedLanguageCode = "";
	private final GospelFilmComboBox cbxGFFilm;
	private final JCheckBox chkMatthew;
	private final JCheckBox chkMark;
	private final JCheckBox chkLuke;
	private final JCheckBox chkJohn;
	private final JCheckBox chkActs;
	private final JCheckBox chkCovenant;
	/**
	 * Fileset id whose books were last requested; an empty string means no film is selected.
	 */
	private String mFetchedFilesetId = "";
	private Set<String> mAvailableBookIds = new LinkedHashSet<String>();
	/**
	 * When true, every book checkbox is enabled and ticked, and getSelectedBookIds() returns null
	 * instead of a set.
	 */
	private boolean mBooksAvailabilityUnknown;
	/**
	 * Most recent book lookup; it is cancelled when a newer one starts, and canNext() waits for
	 * it.
	 */
	private BooksAvailabilityLoader mBooksLoader;

	public AddVideoWizardFcbhFilmsPage(Settings settings, AddVideoInfo info) {
		super(settings);
		mInfo = info;
		
		// Constraints below read "column, row, width, height": row 2 holds the info text, row 4
		// the country, row 6 the language, row 8 the film, row 10 the books label and row 12 the
		// checkboxes.
		FormLayout layout = new FormLayout(
				"12dlu, " + // left margin
				"6dlu, " +  // 1st column - spacer
				"70dlu, " + // 2nd column - labels
				"190dlu, " + // 3rd column - fields
				"6dlu, " + // 4th column - spacer
				"100dlu, " + // 5th column - buttons
				"20dlu:grow, " + // spacer
				"20dlu", // right margin
				
				"18dlu, " + 
				"pref, " + // Gospel Film page info
				"12dlu, " +
				"15dlu, " + // Country
				"6dlu, " +
				"15dlu, " + // Language
				"6dlu, " +
				"15dlu, " + // Video
				"18dlu, " +
				"pref, " + // books label
				"4dlu, " + 
				"pref"); // books checkboxes

		setLayout(layout);
		
		// The listeners form a chain: country leads to a language fetch, language to a film fetch,
		// and film to a book lookup.
		ActionListener countryListener = e -> updateLanguageComboBox();
		ActionListener languageListener = e -> updateFilmComboBox();
		ActionListener filmListener = e -> updateOnFilmSelected();
		
		JLabel lblGFPageInfo = buildMultiLineLabel(getString("Add_Video_Wizard_Language_Page_Info_GF"));
		add(lblGFPageInfo, "2, 2, 6, 1");

		JLabel lbl = buildLabel(getString("Country"));
		add(lbl, "3, 4, 1, 1");
		
		cbxCountry = new CountryComboBox();
		add(cbxCountry, "4, 4, 1, 1");
		cbxCountry.addActionListener(countryListener);
		
		JButton btnSelectCountry = new JButton();
		btnSelectCountry.setText(getString("Select_Country_Button"));
		btnSelectCountry.addActionListener(e -> openSelectCountryDialog());
		add(btnSelectCountry, "6, 4, 1, 1");
		
		lbl = buildLabel(getString("Language"));
		add(lbl, "3, 6, 1, 1");
		
		cbxGFLanguage = new GospelFilmsLanguageComboBox();
		add(cbxGFLanguage, "4, 6, 1, 1");
		cbxGFLanguage.setEnabled(false);
		cbxGFLanguage.addActionListener(languageListener);
		
		lbl = buildLabel(getString("Add_Video_Wizard_Gospel_Film_Fileset_Label"));
		add(lbl, "3, 8, 1, 1");
		
		cbxGFFilm = new GospelFilmComboBox();
		add(cbxGFFilm, "4, 8, 1, 1");
		cbxGFFilm.setEnabled(false);
		cbxGFFilm.addActionListener(filmListener);

		JLabel lblBooks = buildLabel(getString("Add_Video_Wizard_Gospel_Film_Books_Label"));
		add(lblBooks, "2, 10, 6, 1");

		String lang = getSettings().getInterfaceLanguage();
		chkMatthew = new JCheckBox(BookCodes.getBookNameFromBookCode("MAT", lang));
		chkMark = new JCheckBox(BookCodes.getBookNameFromBookCode("MRK", lang));
		chkLuke = new JCheckBox(BookCodes.getBookNameFromBookCode("LUK", lang));
		chkJohn = new JCheckBox(BookCodes.getBookNameFromBookCode("JHN", lang));
		chkActs = new JCheckBox(BookCodes.getBookNameFromBookCode("ACT", lang));
		chkCovenant = new JCheckBox(getString("Add_Video_Wizard_Gospel_Film_Covenant"));
		// Three rows by two columns, filled in order: Matthew and Mark, Luke and John, then Acts
		// and Covenant.
		JPanel pnlBooks = new JPanel(new GridLayout(3, 2, 16, 4));
		pnlBooks.add(chkMatthew);
		pnlBooks.add(chkMark);
		pnlBooks.add(chkLuke);
		pnlBooks.add(chkJohn);
		pnlBooks.add(chkActs);
		pnlBooks.add(chkCovenant);
		add(pnlBooks, "4, 12, 1, 1");
		// No books are known yet and the unknown flag is false, so all six checkboxes start
		// disabled and unticked.
		updateBookCheckboxes();
	}
	
	/**
	 * save() runs before the book lookup starts, so the new film is recorded at once. The book ids
	 * saved at that point still come from the previous availability until onAvailableBooksLoaded
	 * saves again.
	 */
	private void updateOnFilmSelected() {
		notifyPageContentsChanged();
		save();
		updateAvailableBooksForSelectedFilm();
	}
	
	@Override
	public void initialise() {
		super.initialise();

		// Only a change of type clears the country, languages, films and book state; returning to
		// the page with the same type keeps the user's choices.
		if (mCurrentVideoType != mInfo.getType()) {
			mCurrentVideoType = mInfo.getType();
			cbxCountry.setSelectedItem(null);
			cbxGFLanguage.clearLanguages();
			cbxGFFilm.clearFilms();
			resetBookAvailability();
		}
	}
	
	private void openSelectCountryDialog() {
		SelectCountryDialog dlg = new SelectCountryDialog(getRootWindow(), cbxCountry.getSelectedCountryCode(), getSettings());
		dlg.setVisible(true);
		// The new code is applied only when the dialog succeeds; setting it changes the combo,
		// whose listener then runs updateLanguageComboBox.
		if (dlg.isSuccessful()) {
			cbxCountry.setSelectedCountryCode(dlg.getSelectedCountryCode());
		}
	}
	
	private void updateLanguageComboBox() {
		String countryCode = cbxCountry.getSelectedCountryCode();
		
		// Skips action events that leave the code unchanged, so no second fetch starts for the
		// same country.
		if (!mSelectedCountryCode.equals(countryCode)) {
			mSelectedCountryCode = countryCode;
			
			if (StringUtils.isNotBlank(countryCode)) {
				// The wait cursor set here is restored in the worker's finally block, not in this
				// method.
				cbxCountry.hidePopup();
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				this.setCursor(waitCursor);
				updateLanguagesForGospelFilms(countryCode);
			} else {
				cbxGFLanguage.clearLanguages();
				cbxGFFilm.clearFilms();
				resetBookAvailability();
			}
			
			notifyPageContentsChanged();
			save();
		}
	}
	
	private void updateLanguagesForGospelFilms(String countryCode) {
		cbxGFLanguage.setFetchingLanguages();
		cbxGFFilm.clearFilms();
		// Clearing the language id makes the next language selection count as a change, and makes
		// any pending film worker drop its result.
		mSelectedLanguageCode = "";
		resetBookAvailability();
		
		new SwingWorker<GospelFilmLanguages, Void>() {
			// Runs off the event thread; done() runs back on it, so combo updates and dialogs
			// happen there.
			protected GospelFilmLanguages doInBackground() {
				GospelFilmsVideoManager vm = getGospelFilmsVideoManager();
				return vm.getAllLanguagesForCountry(countryCode);
			}
			
			protected void done() {
				try {
					GospelFilmLanguages langs = get();
					cbxGFLanguage.updateLanguages(langs);
					// An empty list shows a warning, while an exception is only printed; in both
					// cases the cursor is restored.
					if (langs.isEmpty()) {
						String title = getString("Add_Video_Wizard_Title");
						String msg = getString("Add_Video_Wizard_Message_Cannot_Get_Languages_GF");
						JOptionPane.showMessageDialog(AddVideoWizardFcbhFilmsPage.this,
								msg,
								title,
								JOptionPane.WARNING_MESSAGE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					AddVideoWizardFcbhFilmsPage.this.setCursor(Cursor.getDefaultCursor());
				}
			}
		}.execute();
	}

	private void updateFilmComboBox() {
		GospelFilmLanguage language = cbxGFLanguage.getSelectedLanguage();
		String languageCode = (language != null) ? language.getLanguageId() : "";
		
		if (!mSelectedLanguageCode.equals(languageCode)) {
			mSelectedLanguageCode = languageCode;
			// A null language, meaning none is selected, clears the films and books instead of
			// fetching.
			if (language != null) {
				cbxGFFilm.setFetchingFilms();
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				this.setCursor(waitCursor);
				updateFilmsForLanguage(language);
			} else {
				cbxGFFilm.clearFilms();
				resetBookAvailability();
			}
			
			notifyPageContentsChanged();
			save();
		}
	}

	private void updateFilmsForLanguage(GospelFilmLanguage language) {
		new SwingWorker<List<GospelFilm>, Void>() {
			protected List<GospelFilm> doInBackground() {
				GospelFilmsVideoManager vm = getGospelFilmsVideoManager();
				return vm.getFilmsForLanguage(language);
			}
			
			protected void done() {
				// A result for a language that is no longer selected is dropped.
				if (!mSelectedLanguageCode.equals(language.getLanguageId())) {
					return;
				}
				try {
					List<GospelFilm> films = get();
					// After the films are filled, the book lookup runs for whichever film the
					// combo now selects.
					cbxGFFilm.updateFilms(films);
					notifyPageContentsChanged();
					save();
					updateAvailableBooksForSelectedFilm();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					AddVideoWizardFcbhFilmsPage.this.setCursor(Cursor.getDefaultCursor());
				}
			}
		}.execute();
	}

	/**
	 * With an empty set and the flag false, every book checkbox ends up disabled and unticked.
	 */
	private void resetBookAvailability() {
		mFetchedFilesetId = "";
		mAvailableBookIds = new LinkedHashSet<String>();
		mBooksAvailabilityUnknown = false;
		updateBookCheckboxes();
	}

	private void updateAvailableBooksForSelectedFilm() {
		GospelFilm film = cbxGFFilm.getSelectedFilm();
		String filesetId = (film != null) ? film.getFilesetId() : "";
		
		// Only a new fileset id starts a loader; an earlier loader is cancelled first, so its done()
		// does not apply its result.
		if (!filesetId.equals(mFetchedFilesetId)) {
			mFetchedFilesetId = filesetId;
			if (film != null) {
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				this.setCursor(waitCursor);
				// The checkboxes stay disabled until onAvailableBooksLoaded rebuilds them.
				setBookCheckboxesEnabled(false);
				if (mBooksLoader != null) {
					mBooksLoader.cancel(false);
				}
				mBooksLoader = new BooksAvailabilityLoader(film);
				mBooksLoader.execute();
			} else {
				resetBookAvailability();
			}
		}
	}

	/**
	 * On failure the set is empty but the flag is true, so every checkbox is enabled rather than
	 * disabled.
	 */
	private void onAvailableBooksLoaded(Set<String> bookIds, boolean failed) {
		mAvailableBookIds = bookIds;
		mBooksAvailabilityUnknown = failed;
		this.setCursor(Cursor.getDefaultCursor());
		updateBookCheckboxes();
		notifyPageContentsChanged();
		save();
	}

	private void setBookCheckboxesEnabled(boolean enabled) {
		chkMatthew.setEnabled(enabled);
		chkMark.setEnabled(enabled);
		chkLuke.setEnabled(enabled);
		chkJohn.setEnabled(enabled);
		chkActs.setEnabled(enabled);
		chkCovenant.setEnabled(enabled);
	}

	/**
	 * Each checkbox is ticked exactly when it is enabled, so any unticking the user did is lost
	 * whenever availability is reloaded.
	 */
	private void updateBookCheckboxes() {
		setBookCheckboxAvailability(chkMatthew, "MAT");
		setBookCheckboxAvailability(chkMark, "MRK");
		setBookCheckboxAvailability(chkLuke, "LUK");
		setBookCheckboxAvailability(chkJohn, "JHN");
		setBookCheckboxAvailability(chkActs, "ACT");

		// One Covenant checkbox stands for every available id that isCovenantFilmBookId accepts;
		// it is available if at least one exists.
		boolean covenantAvailable = mBooksAvailabilityUnknown || mAvailableBookIds.stream()
				.anyMatch(GospelFilmsVideoManager::isCovenantFilmBookId);
		chkCovenant.setEnabled(covenantAvailable);
		chkCovenant.setSelected(covenantAvailable);
	}

	private void setBookCheckboxAvailability(JCheckBox chk, String bookId) {
		boolean available = mBooksAvailabilityUnknown || mAvailableBookIds.contains(bookId);
		chk.setEnabled(available);
		chk.setSelected(available);
	}

	/**
	 * Example: available ids MAT, JHN and two Covenant ids, with John unticked, return MAT plus
	 * both Covenant ids. Null means availability could not be determined.
	 */
	private Set<String> getSelectedBookIds() {
		if (mBooksAvailabilityUnknown) {
			// Could not determine availability
			return null;
		}
		Set<String> result = new LinkedHashSet<String>();
		if (chkMatthew.isSelected()) result.add("MAT");
		if (chkMark.isSelected()) result.add("MRK");
		if (chkLuke.isSelected()) result.add("LUK");
		if (chkJohn.isSelected()) result.add("JHN");
		if (chkActs.isSelected()) result.add("ACT");
		if (chkCovenant.isSelected()) {
			for (String bookId : mAvailableBookIds) {
				if (GospelFilmsVideoManager.isCovenantFilmBookId(bookId)) {
					result.add(bookId);
				}
			}
		}
		return result;
	}

	/**
	 * Looks up the book ids one film offers; a cancelled loader's done() returns early, so only
	 * the newest loader updates the page.
	 */
	private class BooksAvailabilityLoader extends SwingWorker<Set<String>, Void> {
		private final GospelFilm mFilm;

		BooksAvailabilityLoader(GospelFilm film) {
			mFilm = film;
		}

		@Override
		protected Set<String> doInBackground() {
			GospelFilmsVideoManager vm = getGospelFilmsVideoManager();
			return vm.getAvailableBookIdsForFilm(mFilm);
		}

		@Override
		protected void done() {
			if (isCancelled()) {
				return;
			}
			try {
				onAvailableBooksLoaded(get(), false);
			} catch (Exception ex) {
				ex.printStackTrace();
				// A failed lookup treats availability as unknown rather than empty, so the user
				// can still pick books.
				onAvailableBooksLoaded(new LinkedHashSet<String>(), true);
			}
		}
	}

	/**
	 * Creates a GospelFilmsVideoManager with proper settings.
	 * @return new GospelFilmsVideoManager instance
	 */
	private GospelFilmsVideoManager getGospelFilmsVideoManager() {
		// Builds a new manager for each call from the wizard's app definition, the settings and
		// the API key; both casts throw if the objects are of other types.
		return new GospelFilmsVideoManager(
				(AppLibrary)mInfo.getAppDefinition(), 
				(CommonReaderSettings)getSettings(), 
				mInfo.getDB4ApiKey());
	}
		
	@Override
	public String getPageTitle() {
		return getString("Add_Video_Wizard_FCBH_Films_Page_Title");
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("Add_Video_Wizard_FCBH_Films_Page_Subtitle");
	}
	
	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}
	
	@Override
	public boolean canNext() {
		// A null loader means no book lookup has started; otherwise Next stays off until the
		// lookup is done.
		return (StringUtils.isNotBlank((String)cbxCountry.getSelectedItem()) &&
				(cbxGFLanguage.getSelectedLanguage() != null) &&
				(cbxGFFilm.getSelectedFilm() != null) &&
				(mBooksLoader == null || mBooksLoader.isDone()));
	}
	
	@Override
	public boolean isPageShown() {
		return mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS;
	}
	
	@Override
	public void save()
	{
		mInfo.setCountryCode(cbxCountry.getSelectedCountryCode());
		
		GospelFilmLanguage language = cbxGFLanguage.getSelectedLanguage();
		GospelFilm film = cbxGFFilm.getSelectedFilm();
		
		// The stored language is a new object that copies the name, ISO code and id and holds only
		// the chosen film.
		if ((language != null) && (film != null))
		{
			GospelFilmLanguage selectedLanguage = new GospelFilmLanguage();
			selectedLanguage.setName(language.getName());
			selectedLanguage.setIsoCode(language.getIsoCode());
			selectedLanguage.setLanguageId(language.getLanguageId());
			
			selectedLanguage.getFilms().add(film);
			mInfo.setGospelFilmLanguage(selectedLanguage);
		}
		else
		{
			mInfo.setGospelFilmLanguage(null);
		}

		// Null is stored here when availability is unknown.
		mInfo.setSelectedGospelFilmBookIds(getSelectedBookIds());
	}
}
