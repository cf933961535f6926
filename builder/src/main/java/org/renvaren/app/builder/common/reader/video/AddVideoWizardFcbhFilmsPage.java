/*
 * Lets the user pick a country, then a language, then a film, then the books to include for gospel
 * film clips. Each choice starts a SwingWorker that fetches the next list through
 * GospelFilmsVideoManager, which is rebuilt from the info's API key. Each worker's done() applies
 * its result only if the selection it was started for is still current, compared against
 * mSelectedCountryCode, mSelectedLanguageCode or mFetchedFilesetId. A browse dialog can set
 * language, film and books in one step, with the pause flags muting the combo listeners meanwhile.
 * save() copies the current choices into the shared AddVideoInfo after most changes.
 */
package org.renvaren.app.builder.common.reader.video;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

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

public class AddVideoWizardFcbhFilmsPage extends BaseWizardPage
{
	private final AddVideoInfo mInfo;
	private AddVideoType mCurrentVideoType;
	private final CountryComboBox cbxCountry;
	/**
	 * The last country code acted on. It filters out repeated combo events and lets a late
	 * language fetch for another country be ignored.
	 */
	private String mSelectedCountryCode = "";
	private final GospelFilmsLanguageComboBox cbxGFLanguage;
	/**
	 * The language id whose films were last requested. It serves the same filtering role as the
	 * country code, one level down.
	 */
	private String mSelectedLanguageCode = "";
	private final GospelFilmComboBox cbxGFFilm;
	private final JCheckBox chkMatthew;
	private final JCheckBox chkMark;
	private final JCheckBox chkLuke;
	private final JCheckBox chkJohn;
	private final JCheckBox chkActs;
	private final JCheckBox chkCovenant;
	/**
	 * The fileset whose book list was last requested or applied, which is empty when none. It is
	 * set before loading finishes, so a second request for the same film is skipped and a late
	 * result for another film is dropped.
	 */
	private String mFetchedFilesetId = "";
	private java.util.Set<String> mAvailableBookIds = new java.util.LinkedHashSet<>();
	/**
	 * True only after a book lookup failed. All book checkboxes are then enabled and ticked, and
	 * no book list is saved.
	 */
	private boolean mBooksAvailabilityUnknown;
	/**
	 * The most recent book loader. canNext waits for it to finish, and applyFilmSelection cancels
	 * it.
	 */
	private BooksAvailabilityLoader mBooksLoader;
	private final JButton btnBrowseFilms;
	/**
	 * These flags are set while code fills a combo itself, so the listeners don't start a second
	 * fetch or clear what is being set.
	 */
	private boolean mPauseLanguageListener = false;
	private boolean mPauseFilmListener = false;

	public AddVideoWizardFcbhFilmsPage(Settings settings, AddVideoInfo info)
	{
		super(settings);
		mInfo = info;
		FormLayout layout = new FormLayout(
			"12dlu, 6dlu, 70dlu, 190dlu, 6dlu, max(100dlu;pref), 20dlu:grow, 20dlu",
			"18dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 18dlu, pref, 4dlu, pref");
		setLayout(layout);

		// Runs on every combo action event. updateLanguageComboBox ignores events that leave the
		// country code unchanged.
		ActionListener countryListener = e -> updateLanguageComboBox();
		ActionListener languageListener = e -> {
			if (!mPauseLanguageListener)
				updateFilmComboBox();
		};
		ActionListener filmListener = e -> {
			if (!mPauseFilmListener)
				updateOnFilmSelected();
		};

		JLabel lblGFPageInfo = buildMultiLineLabel(getString("Add_Video_Wizard_Language_Page_Info_GF"));
		add(lblGFPageInfo, "2, 2, 6, 1");

		JLabel lbl = buildLabel(getString("Country"));
		add(lbl, "3, 4, 1, 1");

		cbxCountry = new CountryComboBox();
		add(cbxCountry, "4, 4, 1, 1");
		cbxCountry.addActionListener(countryListener);
		// Browsing films needs a country, so this button is enabled only while a non-blank country
		// code is selected.
		cbxCountry.addActionListener(e -> updateBrowseFilmsButton());

		JButton btnSelectCountry = new JButton();
		btnSelectCountry.setText(getString("Select_Country_Button"));
		btnSelectCountry.addActionListener(e -> openSelectCountryDialog());
		add(btnSelectCountry, "6, 4, 1, 1");

		btnBrowseFilms = new JButton();
		btnBrowseFilms.setText(getString("Add_Video_Wizard_Browse_Films_Button"));
		btnBrowseFilms.addActionListener(e -> openFilmsDialog());
		btnBrowseFilms.setEnabled(false);
		add(btnBrowseFilms, "6, 6, 1, 1");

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

		JPanel pnlBooks = new JPanel(new GridLayout(3, 2, 16, 4));
		pnlBooks.add(chkMatthew);
		pnlBooks.add(chkMark);
		pnlBooks.add(chkLuke);
		pnlBooks.add(chkJohn);
		pnlBooks.add(chkActs);
		pnlBooks.add(chkCovenant);
		add(pnlBooks, "4, 12, 1, 1");

		// With an empty available set and the unknown flag false, all six book checkboxes start
		// disabled and unticked.
		updateBookCheckboxes();
	}
	
	/**
	 * A film change refreshes Next, saves, then fetches the book list if the fileset differs from
	 * the one already fetched.
	 */
	private void updateOnFilmSelected() {
		notifyPageContentsChanged();
		save();
		updateAvailableBooksForSelectedFilm();
	}
	
	@Override
	public void initialise()
	{
		super.initialise();
		
		// Selections survive revisiting the page with the same video type. A changed type resets
		// country, language, film and books.
		if (mCurrentVideoType != mInfo.getType())
		{
			mCurrentVideoType = mInfo.getType();
			// The video type has changed, so clear the country, language and film selections
			cbxCountry.setSelectedItem(null);
			cbxGFLanguage.clearLanguages();
			cbxGFFilm.clearFilms();
			resetBookAvailability();
		}
	}

	private void openSelectCountryDialog()
	{
		SelectCountryDialog dlg = new SelectCountryDialog(getRootWindow(), cbxCountry.getSelectedCountryCode(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
			cbxCountry.setSelectedCountryCode(dlg.getSelectedCountryCode());
	}

	private void updateBrowseFilmsButton()
	{
		btnBrowseFilms.setEnabled(StringUtils.isNotBlank(cbxCountry.getSelectedCountryCode()));
	}

	private void openFilmsDialog()
	{
		String countryCode = cbxCountry.getSelectedCountryCode();
		if (StringUtils.isNotBlank(countryCode))
		{
			// The country name and the current fileset go to the dialog. The result is applied
			// only on success with both a language and a film chosen.
			String countryName = StringUtils.nullToEmpty((String)cbxCountry.getSelectedItem());
			GospelFilm currentFilm = cbxGFFilm.getSelectedFilm();
			String currentFilesetId = (currentFilm != null) ? currentFilm.getFilesetId() : "";
			GospelFilmsDialog dlg = new GospelFilmsDialog(getRootWindow(), getGospelFilmsVideoManager(),
				countryCode, countryName, currentFilesetId, getSettings());
			dlg.setVisible(true);
			if (dlg.isSuccessful() && (dlg.getSelectedLanguage() != null) && (dlg.getSelectedFilm() != null))
				applyFilmSelection(dlg.getSelectedLanguage(), dlg.getSelectedLanguageFilms(),
					dlg.getSelectedFilm(), dlg.getSelectedBookIds());
		}
	}

	private void applyFilmSelection(GospelFilmLanguage language, java.util.List<GospelFilm> films,
		GospelFilm film, java.util.Set<String> bookIds)
	{
		// Without this pause, selecting the language would run updateFilmComboBox, which would
		// clear the films and fetch them again.
		mPauseLanguageListener = true;
		try
		{
			if (!cbxGFLanguage.selectLanguageById(language.getLanguageId()))
			{
				GospelFilmLanguages languages = new GospelFilmLanguages();
				languages.add(language);
				cbxGFLanguage.updateLanguages(languages);
				cbxGFLanguage.selectLanguageById(language.getLanguageId());
			}
		}
		finally
		{
			mPauseLanguageListener = false;
		}
		// This is recorded after the pause, so a later real language event compares against the
		// language just applied.
		mSelectedLanguageCode = language.getLanguageId();

		// The film listener is paused because the book list is handled directly below.
		mPauseFilmListener = true;
		try
		{
			cbxGFFilm.updateFilms(films);
			cbxGFFilm.setSelectedFilm(film.getFilesetId());
		}
		finally
		{
			mPauseFilmListener = false;
		}

		// An in-flight loader for the previous film must not overwrite the books chosen here. Its
		// done() sees isCancelled and returns, and a cancelled worker reports isDone, so canNext
		// is not held back.
		if (mBooksLoader != null)
			mBooksLoader.cancel(true);

		// Book ids from the dialog are used as they are, and marking the fileset as fetched stops
		// a reload. If there are none, clearing the id forces updateAvailableBooksForSelectedFilm
		// to fetch.
		if (bookIds != null)
		{
			mFetchedFilesetId = film.getFilesetId();
			onAvailableBooksLoaded(new java.util.LinkedHashSet<>(bookIds), false);
		}
		else
		{
			mFetchedFilesetId = "";
			updateAvailableBooksForSelectedFilm();
		}
		notifyPageContentsChanged();
		save();
	}

	private void updateLanguageComboBox()
	{
		String countryCode = cbxCountry.getSelectedCountryCode();

		// Acts only on a real change. A blank code clears every list below it, and a non-blank one
		// shows the wait cursor, which the worker's done() restores.
		if (!mSelectedCountryCode.equals(countryCode))
		{
			mSelectedCountryCode = countryCode;

			if (StringUtils.isNotBlank(countryCode))
			{
				cbxCountry.hidePopup();
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				setCursor(waitCursor);
				updateLanguagesForGospelFilms(countryCode);
			}
			else
			{
				cbxGFLanguage.clearLanguages();
				cbxGFFilm.clearFilms();
				resetBookAvailability();
			}

			notifyPageContentsChanged();
			save();
		}
	}

	private void updateLanguagesForGospelFilms(String countryCode)
	{
		// Films, the language id and the books are cleared before the fetch, so stale choices from
		// the old country are neither shown nor saved.
		cbxGFLanguage.setFetchingLanguages();
		cbxGFFilm.clearFilms();
		mSelectedLanguageCode = "";
		resetBookAvailability();

		SwingWorker<GospelFilmLanguages, Void> lwLang = new SwingWorker<GospelFilmLanguages, Void>()
		{
			@Override
			protected GospelFilmLanguages doInBackground()
			{
				GospelFilmsVideoManager vm = getGospelFilmsVideoManager();
				return vm.getAllLanguagesForCountry(countryCode);
			}

			@Override
			protected void done()
			{
				try
				{
					// A result for a country that is no longer selected is discarded, though the
					// cursor is still restored in finally.
					if (countryCode.equals(mSelectedCountryCode))
					{
						GospelFilmLanguages langs = get();
						GospelFilmLanguage selectedLanguage = cbxGFLanguage.getSelectedLanguage();
						// A language picked meanwhile, for example through the films dialog, is
						// kept rather than replaced by the fetched list.
						if (selectedLanguage != null)
							updateLanguagesKeepingSelection(langs, selectedLanguage);
						else
							cbxGFLanguage.updateLanguages(langs);
						// An empty result leaves the combo empty and warns the user, so Next stays
						// disabled.
						if (langs.isEmpty())
						{
							String title = getString("Add_Video_Wizard_Title");
							String msg = getString("Add_Video_Wizard_Message_Cannot_Get_Languages_GF");
							JOptionPane.showMessageDialog(AddVideoWizardFcbhFilmsPage.this, msg, title,
								JOptionPane.WARNING_MESSAGE);
						}
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				} finally
				{
					setCursor(Cursor.getDefaultCursor());
				}
			}
		};
		lwLang.execute();
	}

	/**
	 * The language listener is paused so that refilling the combo does not trigger a film fetch.
	 * If the selected language is missing from the new list, it is appended to that same languages
	 * object and reselected.
	 */
	private void updateLanguagesKeepingSelection(GospelFilmLanguages languages, GospelFilmLanguage selectedLanguage)
	{
		mPauseLanguageListener = true;
		try
		{
			cbxGFLanguage.updateLanguages(languages);
			if (!cbxGFLanguage.selectLanguageById(selectedLanguage.getLanguageId()))
			{
				languages.add(selectedLanguage);
				cbxGFLanguage.updateLanguages(languages);
				cbxGFLanguage.selectLanguageById(selectedLanguage.getLanguageId());
			}
		}
		finally
		{
			mPauseLanguageListener = false;
		}
	}

	private void updateFilmComboBox()
	{
		GospelFilmLanguage language = cbxGFLanguage.getSelectedLanguage();
		String languageCode = (language != null) ? language.getLanguageId() : "";

		// Same pattern as the country step. A changed id starts a film fetch for a selected
		// language, and no selection clears the films and books.
		if (!mSelectedLanguageCode.equals(languageCode))
		{
			mSelectedLanguageCode = languageCode;

			if (language != null)
			{
				cbxGFFilm.setFetchingFilms();

				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				setCursor(waitCursor);

				updateFilmsForLanguage(language);
			}
			else
			{
				cbxGFFilm.clearFilms();
				resetBookAvailability();
			}

			notifyPageContentsChanged();
			save();
		}
	}

	private void updateFilmsForLanguage(GospelFilmLanguage language)
	{
		SwingWorker<java.util.List<GospelFilm>, Void> lwFilm = new SwingWorker<java.util.List<GospelFilm>, Void>()
		{
			@Override
			protected java.util.List<GospelFilm> doInBackground()
			{
				GospelFilmsVideoManager vm = getGospelFilmsVideoManager();
				return vm.getFilmsForLanguage(language);
			}

			@Override
			protected void done()
			{
				try
				{
					// nullToEmpty lets a null language id compare as empty. A result for a
					// language that is no longer selected is dropped.
					if (StringUtils.nullToEmpty(language.getLanguageId()).equals(mSelectedLanguageCode))
					{
						java.util.List<GospelFilm> films = get();
						cbxGFFilm.updateFilms(films);
						notifyPageContentsChanged();
						save();
						// Loads books for whichever film the refilled combo now selects.
						updateAvailableBooksForSelectedFilm();
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				} finally
				{
					setCursor(Cursor.getDefaultCursor());
				}
			}
		};
		lwFilm.execute();
	}

	/**
	 * An empty set with the unknown flag false disables and unticks every book checkbox.
	 */
	private void resetBookAvailability()
	{
		mFetchedFilesetId = "";
		mAvailableBookIds = new java.util.LinkedHashSet<>();
		mBooksAvailabilityUnknown = false;
		updateBookCheckboxes();
	}

	private void updateAvailableBooksForSelectedFilm()
	{
		GospelFilm film = cbxGFFilm.getSelectedFilm();
		String filesetId = (film != null) ? film.getFilesetId() : "";
		// Fetches only when the fileset differs from the last one requested. The checkboxes stay
		// disabled until the loader reports back.
		if (!filesetId.equals(mFetchedFilesetId))
		{
			mFetchedFilesetId = filesetId;
			if (film != null)
			{
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				setCursor(waitCursor);
				setBookCheckboxesEnabled(false);
				mBooksLoader = new BooksAvailabilityLoader(film);
				mBooksLoader.execute();
			}
			else
			{
				resetBookAvailability();
			}
		}
	}

	private void onAvailableBooksLoaded(java.util.Set<String> bookIds, boolean failed)
	{
		mAvailableBookIds = bookIds;
		// failed=true marks availability unknown. updateBookCheckboxes then enables and ticks
		// every box, and getSelectedBookIds returns null.
		mBooksAvailabilityUnknown = failed;
		setCursor(Cursor.getDefaultCursor());
		updateBookCheckboxes();
		notifyPageContentsChanged();
		save();
	}

	private void setBookCheckboxesEnabled(boolean enabled)
	{
		chkMatthew.setEnabled(enabled);
		chkMark.setEnabled(enabled);
		chkLuke.setEnabled(enabled);
		chkJohn.setEnabled(enabled);
		chkActs.setEnabled(enabled);
		chkCovenant.setEnabled(enabled);
	}

	/**
	 * Each checkbox is enabled and ticked exactly when its book is available or availability is
	 * unknown, so every reload discards the user's unticking. For example, available {MAT, LUK}
	 * ticks Matthew and Luke and disables the other four.
	 */
	private void updateBookCheckboxes()
	{
		setBookCheckboxAvailability(chkMatthew, "MAT");
		setBookCheckboxAvailability(chkMark, "MRK");
		setBookCheckboxAvailability(chkLuke, "LUK");
		setBookCheckboxAvailability(chkJohn, "JHN");
		setBookCheckboxAvailability(chkActs, "ACT");

		// One Covenant checkbox stands for every available id that isCovenantFilmBookId accepts.
		boolean covenantAvailable = mBooksAvailabilityUnknown ||
			mAvailableBookIds.stream().anyMatch(GospelFilmsVideoManager::isCovenantFilmBookId);
		chkCovenant.setEnabled(covenantAvailable);
		chkCovenant.setSelected(covenantAvailable);
	}

	private void setBookCheckboxAvailability(JCheckBox chk, String bookId)
	{
		boolean available = mBooksAvailabilityUnknown || mAvailableBookIds.contains(bookId);
		chk.setEnabled(available);
		chk.setSelected(available);
	}

	/**
	 * Returns the selected book codes, or null if the books available for the
	 * chosen film could not be determined.
	 */
	private java.util.Set<String> getSelectedBookIds()
	{
		if (mBooksAvailabilityUnknown)
			return null;

		java.util.Set<String> result = new java.util.LinkedHashSet<String>();
		if (chkMatthew.isSelected())
			result.add("MAT");
		if (chkMark.isSelected())
			result.add("MRK");
		if (chkLuke.isSelected())
			result.add("LUK");
		if (chkJohn.isSelected())
			result.add("JHN");
		if (chkActs.isSelected())
			result.add("ACT");
		// Covenant expands into every covenant id in the available set. For example, Matthew plus
		// Covenant with two covenant ids available gives MAT followed by those two ids.
		if (chkCovenant.isSelected())
		{
			for (String bookId : mAvailableBookIds)
			{
				if (GospelFilmsVideoManager.isCovenantFilmBookId(bookId))
					result.add(bookId);
			}
		}
		return result;
	}

	/**
	 * Fetches the book ids that have clips for one film. done() runs on the event thread and drops
	 * the result if the loader was cancelled or another fileset was requested since.
	 */
	private class BooksAvailabilityLoader extends SwingWorker<java.util.Set<String>, Void>
	{
		private final GospelFilm mFilm;

		BooksAvailabilityLoader(GospelFilm film)
		{
			mFilm = film;
		}

		@Override
		protected java.util.Set<String> doInBackground()
		{
			GospelFilmsVideoManager vm = getGospelFilmsVideoManager();
			return vm.getAvailableBookIdsForFilm(mFilm);
		}

		@Override
		protected void done()
		{
			if (isCancelled() || !mFilm.getFilesetId().equals(mFetchedFilesetId))
				return;

			try
			{
				onAvailableBooksLoaded(get(), false);
			} catch (Exception ex)
			{
				ex.printStackTrace();
				onAvailableBooksLoaded(new java.util.LinkedHashSet<String>(), true);
			}
		}
	}

	/**
	 * A new manager is built on each call from the info's current API key. Every worker calls this
	 * inside doInBackground.
	 */
	private GospelFilmsVideoManager getGospelFilmsVideoManager()
	{
		return new GospelFilmsVideoManager((AppLibrary)mInfo.getAppDefinition(),
			(CommonReaderSettings)getSettings(), mInfo.getDB4ApiKey());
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
		// Requires non-blank country text, a language, a film and no book load still running. A
		// cancelled loader counts as done.
		return (StringUtils.isNotBlank((String)cbxCountry.getSelectedItem()) &&
			cbxGFLanguage.getSelectedLanguage() != null &&
			cbxGFFilm.getSelectedFilm() != null &&
			(mBooksLoader == null || mBooksLoader.isDone()));
	}

	@Override
	public boolean isPageShown() {
		return (mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS);
	}

	@Override
	public void save()
	{
		// The country code is copied even when nothing is selected.
		mInfo.setCountryCode(cbxCountry.getSelectedCountryCode());
		
		GospelFilmLanguage language = cbxGFLanguage.getSelectedLanguage();
		GospelFilm film = cbxGFFilm.getSelectedFilm();
		// The info gets a new language holding only the chosen film, or null when either choice is
		// missing.
		if (language != null && film != null)
		{
			// Create a GospelFilmLanguage with just the selected film in it (so the info has the film info)
			GospelFilmLanguage selectedLanguage = new GospelFilmLanguage();
			selectedLanguage.setName(language.getName());
			selectedLanguage.setIsoCode(language.getIsoCode());
			selectedLanguage.setLanguageId(language.getLanguageId());
			selectedLanguage.getFilms().add(film);
			mInfo.setGospelFilmLanguage(selectedLanguage);
		}
		else
			mInfo.setGospelFilmLanguage(null);

		// null when the available books are unknown; otherwise only the selected books
		mInfo.setSelectedGospelFilmBookIds(getSelectedBookIds());
	}
}
