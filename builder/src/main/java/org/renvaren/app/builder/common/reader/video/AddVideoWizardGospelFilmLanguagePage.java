/*
 * Lets the user pick a country, then a Gospel film language spoken there, then a film in that
 * language, and records the choice in the shared AddVideoInfo. Each combo box's action listener
 * drives the next step: a new country fetches its languages on a SwingWorker, a new language
 * fetches its films, and picking a film saves. The last country and language codes are remembered,
 * so repeated events for the same selection do nothing. save copies the current selection into the
 * info object after each change and again on Next.
 */
package org.renvaren.app.builder.common.reader.video;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.components.CountryComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.video.AddVideoInfo;
import org.renvaren.app.builder.common.dialog.video.AddVideoType;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.GospelFilm;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;
import org.renvaren.app.lib.common.video.GospelFilmLanguages;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddVideoWizardGospelFilmLanguagePage extends BaseWizardPage {
	private final AddVideoInfo mInfo;
	private AddVideoType mCurrentVideoType;
	private final CountryComboBox cbxCountry;
	/**
	 * Holds the country whose languages are being fetched or shown; it starts as "" rather than
	 * null so the equals checks work, and the language worker compares against it to drop stale
	 * results.
	 */
	private String mSelectedCountryCode = "";
	private final GospelFilmsLanguageComboBox cbxGFLanguage;
	/**
	 * Reset to "" whenever a new country is fetched, so that picking the same language id under
	 * another country still triggers a film fetch.
	 */
	private String mSelectedLanguageCode = "";
	private final GospelFilmComboBox cbxGFFilm;
	
	public AddVideoWizardGospelFilmLanguagePage(Settings settings, AddVideoInfo info) {
		super(settings);
		mInfo = info;
		// Constraints below read column, row, column span, row span: the info text spans columns 2
		// to 5 in row 2, labels sit in column 3 and combo boxes in column 4 on rows 4, 6 and 8.
		FormLayout layout = new FormLayout("12dlu, 6dlu, 70dlu, 240dlu, 20dlu:grow, 20dlu", "18dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu");
		setLayout(layout);
		
		ActionListener countryListener = e -> updateLanguageComboBox();
		ActionListener languageListener = e -> updateFilmComboBox();
		ActionListener filmListener = e -> updateOnFilmSelected();
		
		JLabel lblGFPageInfo = buildMultiLineLabel(getString("Add_Video_Wizard_Language_Page_Info_GF"));
		add(lblGFPageInfo, "2, 2, 4, 1");
		
		JLabel lbl = buildLabel(getString("Country"));
		add(lbl, "3, 4, 1, 1"); 
		cbxCountry = new CountryComboBox(); 
		add(cbxCountry, "4, 4, 1, 1");
		cbxCountry.addActionListener(countryListener);

		lbl = buildLabel(getString("Language"));
		add(lbl, "3, 6, 1, 1"); 
		cbxGFLanguage = new GospelFilmsLanguageComboBox(); 
		add(cbxGFLanguage, "4, 6, 1, 1");
		cbxGFLanguage.setEnabled(false);
		cbxGFLanguage.addActionListener(languageListener);
		
		lbl = buildLabel("Film"); // don't translate this? . . .
		add(lbl, "3, 8, 1, 1"); 
		cbxGFFilm = new GospelFilmComboBox(); 
		add(cbxGFFilm, "4, 8, 1, 1");
		cbxGFFilm.setEnabled(false);
		cbxGFFilm.addActionListener(filmListener);
	}
	
	private void updateOnFilmSelected() {
		// update the information for the page (e.g., enabled state of the Next button)
		notifyPageContentsChanged();
		// add the GospelFilmLanguage information to AddVideoInfo
		save();
	}
	
	/***********************************************************************************************
	 * initialization
	 **********************************************************************************************/
	@Override
	public void initialise() {
		super.initialise();
		
		// if we switched video type, reset the page
		if (mCurrentVideoType != mInfo.getType()) {
			mCurrentVideoType = mInfo.getType();
			cbxCountry.setSelectedItem(null);
			cbxGFLanguage.clearLanguages();
			cbxGFFilm.clearFilms();
		}
	}
	
	private void updateLanguageComboBox() {
		String countryCode = cbxCountry.getSelectedCountryCode();
		// Action events also fire when the same country is chosen again; this guard stops a
		// refetch in that case.
		if (!mSelectedCountryCode.equals(countryCode)) {
			mSelectedCountryCode = countryCode;
			if (StringUtils.isNotBlank(countryCode)) {
				cbxCountry.hidePopup();
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				setCursor(waitCursor);
				// get the list of languages for the country 
				updateLanguagesForGospelFilms(countryCode);
			} else {
				cbxGFLanguage.clearLanguages();
				cbxGFFilm.clearFilms();
			}
			// Notify and save run at once, before any fetch finishes, so the Next state and the
			// info object already reflect the cleared language and film.
			notifyPageContentsChanged();
			save();
		}
	}
	
	private void updateLanguagesForGospelFilms(String countryCode) {
		cbxGFLanguage.setFetchingLanguages();
		cbxGFFilm.clearFilms();
		mSelectedLanguageCode = "";
		
		new SwingWorker<GospelFilmLanguages, Void>() {
			@Override
			protected GospelFilmLanguages doInBackground() {
				// Runs off the event thread; a fresh manager is built for each fetch from the info
				// object and the settings.
				GospelFilmsVideoManager vm = getGospelFilmsVideoManager();
				return vm.getAllLanguagesForCountry(countryCode);
			}

			@Override
			protected void done() {
				// a newer country has been chosen since this fetch started; its own fetch updates the page
				if (!countryCode.equals(mSelectedCountryCode)) {
					return;
				}
				// get rethrows any failure from doInBackground wrapped in an exception; it is
				// printed, and the finally block still restores the normal cursor.
				try {
					GospelFilmLanguages langs = get();
					cbxGFLanguage.updateLanguages(langs);
					// An empty result still replaces the list, leaving the box with no choices,
					// and then a warning is shown.
					if (langs.isEmpty()) {
						String title = getString("Add_Video_Wizard_Title");
						String msg = getString("Add_Video_Wizard_Message_Cannot_Get_Languages_GF");
						JOptionPane.showMessageDialog(AddVideoWizardGospelFilmLanguagePage.this, msg, title, JOptionPane.WARNING_MESSAGE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					setCursor(Cursor.getDefaultCursor());
				}
			}
		}.execute();
		
	}
	
	private void updateFilmComboBox() {
		GospelFilmLanguage language = cbxGFLanguage.getSelectedLanguage();
		// No selection maps to "", which matches the reset value, so clearing the languages after
		// a country change does not trigger a second clear here.
		String languageCode = language != null ? language.getLanguageId() : "";
		if (!mSelectedLanguageCode.equals(languageCode)) {
			mSelectedLanguageCode = languageCode;
			if (language != null) {
				cbxGFFilm.setFetchingFilms();
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				setCursor(waitCursor);
				// get the list of films for the language 
				updateFilmsForLanguage(language);
			} else {
				cbxGFFilm.clearFilms();
			}
			notifyPageContentsChanged();
			save();
		}
	}
	
	private void updateFilmsForLanguage(GospelFilmLanguage language) {
		// done runs on the event thread; after the films are filled in, the page is notified and
		// saved again, because filling the box can change the selected film.
		new SwingWorker<List<GospelFilm>, Void>() {
			@Override
			protected List<GospelFilm> doInBackground() {
				GospelFilmsVideoManager vm = getGospelFilmsVideoManager();
				return vm.getFilmsForLanguage(language);
			}

			@Override
			protected void done() {
				try {
					List<GospelFilm> films = get();
					cbxGFFilm.updateFilms(films);
					notifyPageContentsChanged();
					save();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					setCursor(Cursor.getDefaultCursor());
				}
			}
		}.execute();
	}
	
	private GospelFilmsVideoManager getGospelFilmsVideoManager() {
		// Assumes the app definition is an AppLibrary and the settings are CommonReaderSettings;
		// otherwise the casts throw ClassCastException inside the worker.
		return new GospelFilmsVideoManager((AppLibrary)mInfo.getAppDefinition(), (CommonReaderSettings)getSettings(), mInfo.getDB4ApiKey());
	}
	
	/***********************************************************************************************
	 * BaseWizardPage methods
	 **********************************************************************************************/	
	@Override
	public String getPageTitle() {
		return getString("Add_Video_Wizard_Language_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Add_Video_Wizard_Language_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		save(); // update info object with results of page
		return true;
	}
	
	@Override
	public boolean canNext() {
		// Next is allowed only when a non-blank country, a language and a film are all selected.
		return StringUtils.isNotBlank((String)cbxCountry.getSelectedItem()) && 
				cbxGFLanguage.getSelectedLanguage() != null &&
				cbxGFFilm.getSelectedFilm() != null;
	}
	
	@Override
	public boolean isPageShown() {
		return mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS;
	}

	@Override
	public void save() {
		// set country code (we won't try to deal with setting country name - not needed presently)
		// we want to allow empty set too
		mInfo.setCountryCode(cbxCountry.getSelectedCountryCode());

		GospelFilmLanguage language = cbxGFLanguage.getSelectedLanguage();
		GospelFilm film = cbxGFFilm.getSelectedFilm();
		
		// Only a complete selection is stored: a new language object gets the name, ISO code and
		// id, and its films list holds just the chosen film, so the combo box's own language
		// object is not modified.
		if ((language != null) && (film != null)) {
			// create a copy only containing the selected film in the languages object
			GospelFilmLanguage selectedLanguage = new GospelFilmLanguage();
			selectedLanguage.setName(language.getName());
			selectedLanguage.setIsoCode(language.getIsoCode());
			selectedLanguage.setLanguageId(language.getLanguageId());
			selectedLanguage.getFilms().add(film);
			mInfo.setGospelFilmLanguage(selectedLanguage);
		} else {
			// we want to allow empty set too
			mInfo.setGospelFilmLanguage(null);
		}
	}
}
