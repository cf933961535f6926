/*
 * Wizard page where the user picks a country, then a language, then an audio Bible, each list
 * fetched from a remote audio service through FcbhAudioManager on a SwingWorker. A country change
 * starts a language fetch, and a language change starts an audio-Bible fetch; each worker's done()
 * drops its reply if the user has since moved to another country or language. mSelectedCountryCode
 * and mSelectedLanguageCode tell real changes from repeated events, the pause flags mute the
 * listeners during programmatic updates, and mLoadingId keeps stale workers from touching the
 * loading panel. On initialise the page preselects a language from the book collection, and save()
 * copies the three selections into mInfo.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.components.CountryComboBox;
import org.renvaren.app.builder.common.components.LoadingStatusPanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.SelectCountryDialog;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddAudioFromFcbhWizardLanguagePage extends BaseWizardPage
{
	/**
	 * Receives the country, language and audio Bible in save(), and supplies the book collection,
	 * library and API key used for defaults and fetches.
	 */
	private final AddAudioFromFcbhInfo mInfo;
	/**
	 * Null when built with the two-argument constructor, in which case isPageShown always returns
	 * true.
	 */
	private final AddBooksInfo mBooksInfo;
	private final CountryComboBox cbxCountry;
	private final FcbhAudioLanguageComboBox cbxLanguage;
	private final FcbhAudioBibleComboBox cbxAudioBible;
	private final JButton btnBrowseAudioBibles;
	private final LoadingStatusPanel mLoadingPanel;
	// Identifies the latest load, so that results of superseded loads are ignored
	private int mLoadingId = 0;
	
	/**
	 * Last country the page acted on. It starts empty, so the first non-blank selection counts as
	 * a change, and workers compare their country against it to drop replies the user has moved
	 * away from.
	 */
	private String mSelectedCountryCode = "";
	/**
	 * Language id the page last acted on. updateLanguagesForCountry resets it to empty, so
	 * whatever language is chosen next always registers as a change.
	 */
	private String mSelectedLanguageCode = "";
	/**
	 * Set on the first defaulting attempt, so a later initialise call never redoes the default
	 * selection.
	 */
	private boolean mDefaultLanguageLoaded = false;
	/**
	 * While true, updateLanguageComboBox and updateAudioBibleComboBox return at once, so
	 * selections set by code do not start a second fetch.
	 */
	private boolean mPauseCountryListener = false;
	private boolean mPauseLanguageListener = false;

	public AddAudioFromFcbhWizardLanguagePage(Settings settings, AddAudioFromFcbhInfo info)
	{
		this(settings, info, null);
	}
	
	public AddAudioFromFcbhWizardLanguagePage(Settings settings, AddAudioFromFcbhInfo info, AddBooksInfo booksInfo)
	{
		super(settings);
		
		mInfo = info;
		mBooksInfo = booksInfo;
		// Labels go in column 3, combo boxes in column 4 and buttons in column 6; rows 4, 6 and 8
		// hold country, language and audio Bible, and row 10 holds the loading panel.
		FormLayout layout = new FormLayout(
				"12dlu, 6dlu, 70dlu, 190dlu, 6dlu, max(100dlu;pref), 20dlu:grow, 20dlu",
				"18dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 8dlu, 15dlu");
		this.setLayout(layout);
		
		ActionListener countryListener = e -> updateLanguageComboBox();
		ActionListener languageListener = e -> updateAudioBibleComboBox();
		ActionListener audioBibleListener = e -> updateOnAudioBibleSelected();
		
		JLabel lblPageInfo = buildMultiLineLabel(getString("Add_Audio_From_FCBH_Wizard_Language_Page_Info"));
	    this.add(lblPageInfo, "2, 2, 6, 1");
	    
		JLabel lbl = buildLabel(getString("Country"));
		this.add(lbl, "3, 4, 1, 1");
	    cbxCountry = new CountryComboBox();
	    this.add(cbxCountry, "4, 4, 1, 1");
	    cbxCountry.addActionListener(countryListener);
	    // A second listener on the same combo keeps the browse button enabled only while a country
	    // code is selected.
	    cbxCountry.addActionListener(e -> updateBrowseAudioBiblesButton());
	    
	    JButton btnSelectCountry = new JButton();
	    btnSelectCountry.setText(getString("Select_Country_Button"));
	    btnSelectCountry.addActionListener(e -> openSelectCountryDialog());
        this.add(btnSelectCountry, "6, 4, 1, 1");
        
        btnBrowseAudioBibles = new JButton();
        btnBrowseAudioBibles.setText(getString("Add_Audio_From_FCBH_Wizard_Browse_Button"));
        btnBrowseAudioBibles.addActionListener(e -> openAudioBiblesDialog());
        // Stays disabled until a country is chosen, because the browse dialog needs a country
        // code.
        btnBrowseAudioBibles.setEnabled(false);
        this.add(btnBrowseAudioBibles, "6, 6, 1, 1");
	    
	    lbl = buildLabel(getString("Language"));
		this.add(lbl, "3, 6, 1, 1");
	    cbxLanguage = new FcbhAudioLanguageComboBox();
	    this.add(cbxLanguage, "4, 6, 1, 1");
	    cbxLanguage.setEnabled(false);
	    cbxLanguage.addActionListener(languageListener);
	    
	    lbl = buildLabel(getString("Add_Audio_From_FCBH_Wizard_Audio_Bible"));
		this.add(lbl, "3, 8, 1, 1");
	    cbxAudioBible = new FcbhAudioBibleComboBox();
	    this.add(cbxAudioBible, "4, 8, 1, 1");
	    cbxAudioBible.setEnabled(false);
	    cbxAudioBible.addActionListener(audioBibleListener);

		mLoadingPanel = new LoadingStatusPanel(settings, false);

		this.add(mLoadingPanel, "3, 10, 4, 1");
	}

	/**
	 * Each call yields a new id; for example, if mLoadingId is 3 the call returns 4, and a worker
	 * still holding 3 then fails the equality check in stopLoading and showLoadingFailure.
	 */
	private int startLoading(String message)
	{
		mLoadingPanel.startLoading(message);
		return ++mLoadingId;
	}

	private void stopLoading(int loadingId)
	{
		if (loadingId == mLoadingId)
		{
			mLoadingPanel.stopLoading();
		}
	}

	/**
	 * Only the latest load may show the failure message and its retry action; older workers are
	 * silently ignored.
	 */
	private void showLoadingFailure(int loadingId, Runnable retryAction)
	{
		if (loadingId == mLoadingId)
		{
			mLoadingPanel.showFailure(getString("Add_Audio_From_FCBH_Wizard_Connection_Failed"), retryAction);
		}
	}

	/**
	 * Bumps the id without starting a load, so every running worker's panel calls become no-ops,
	 * and clears the panel at once.
	 */
	private void cancelLoading()
	{
		mLoadingId++;
		mLoadingPanel.stopLoading();
	}
	
	@Override
	public void initialise()
	{
		// Runs the base initialisation before attempting to preselect a default language.
		super.initialise();
		initialiseDefaultLanguage();
	}
	
	/**
	 * Runs only when mInfo holds no language, and at most once; a saved language on the book
	 * collection is tried first, then the collection's own language code.
	 */
	private void initialiseDefaultLanguage()
	{
		if (!mDefaultLanguageLoaded && (mInfo.getLanguage() == null))
		{
			mDefaultLanguageLoaded = true;
			if (!selectSavedFcbhLanguage())
			{
				String languageCode = getDefaultBookCollectionLanguageCode();
				if (StringUtils.isNotBlank(languageCode))
					updateDefaultLanguage(languageCode);
			}
		}
	}

	/**
	 * Returns true once it has started a fetch; it returns false when the collection has no saved
	 * language, or when the combo ends up with a blank country, so the caller falls back to the
	 * language-code lookup.
	 */
	private boolean selectSavedFcbhLanguage()
	{
		boolean result = false;
		BookCollection bookCollection = mInfo.getBookCollection();
		if ((bookCollection != null) && bookCollection.hasFcbhLanguage())
		{
			mPauseCountryListener = true;
			try
			{
				// The country listener is paused so this programmatic selection does not start a
				// language fetch of its own; the fetch is started below with the target language.
				cbxCountry.setSelectedCountryCode(bookCollection.getFcbhCountryCode());
			}
			finally
			{
				mPauseCountryListener = false;
			}

			// Reads back what the combo actually selected rather than trusting the saved code, so
			// a country the combo did not select leaves this blank.
			mSelectedCountryCode = StringUtils.nullToEmpty(cbxCountry.getSelectedCountryCode());
			if (StringUtils.isNotBlank(mSelectedCountryCode))
			{
				// A stub built from the saved id and ISO code, used only to pick the matching
				// entry once the full language list for the country arrives.
				FcbhAudioLanguage language = new FcbhAudioLanguage();
				language.setLanguageId(bookCollection.getFcbhLanguageId());
				language.setIsoCode(bookCollection.getFcbhLanguageCode());
				language.setCountryCode(mSelectedCountryCode);

				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				updateLanguagesForCountry(mSelectedCountryCode, language);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Prefers the styles language code over the writing system code, then reduces it to its
	 * primary part; returns empty when there is no collection.
	 */
	private String getDefaultBookCollectionLanguageCode()
	{
		String languageCode = "";
		BookCollection bookCollection = mInfo.getBookCollection();
		if (bookCollection != null)
		{
			if (bookCollection.getStylesInfo().hasLanguageCode())
			{
				languageCode = bookCollection.getStylesInfo().getLanguageCode();
			} 
			else if (bookCollection.getWritingSystem() != null)
			{
				languageCode = bookCollection.getWritingSystem().getFirstPartOfCode();
			}
		}
		return getPrimaryLanguageCode(languageCode);
	}

	/**
	 * Example: " pt-BR " is trimmed to "pt-BR" and cut at the first dash to "pt"; "zh-Hant-TW"
	 * gives "zh", "en" stays "en", and null gives "".
	 */
	private String getPrimaryLanguageCode(String languageCode)
	{
		String result = StringUtils.nullToEmpty(languageCode).trim();
		if (StringUtils.isNotBlank(result))
		{
			int dashIndex = result.indexOf("-");
			if (dashIndex >= 0)
				result = result.substring(0, dashIndex);
		}
		return result;
	}
	
	/**
	 * Looks up a language for the code in the background while no country is known; both combos
	 * show a fetching state meanwhile.
	 */
	private void updateDefaultLanguage(String languageCode)
	{
		cbxLanguage.setFetchingLanguages(getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
		cbxAudioBible.setFetchingAudioBibles(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		int loadingId = startLoading(getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
		
		SwingWorker<FcbhAudioLanguage, Void> worker = new SwingWorker<FcbhAudioLanguage, Void>()
		{
			@Override
			protected FcbhAudioLanguage doInBackground()
			{
				return getFcbhAudioManager().getLanguageForLanguageCode(languageCode);
			}

			@Override
			protected void done()
			{
				try
				{
					FcbhAudioLanguage language = get();
					stopLoading(loadingId);
					// The loading panel is stopped either way, but the reply is applied only if
					// the user has not chosen a country or language meanwhile and mInfo still has
					// no language.
					if (isDefaultLanguageSelectionPending())
					{
						if (language != null)
						{
							updateDefaultLanguageSelection(language);
						}
						else
						{
							cbxLanguage.clearLanguages();
							cbxAudioBible.clearAudioBibles();
							setCursor(Cursor.getDefaultCursor());
						}
						notifyPageContentsChanged();
						save();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (isDefaultLanguageSelectionPending())
					{
						cbxLanguage.clearLanguages();
						cbxAudioBible.clearAudioBibles();
						setCursor(Cursor.getDefaultCursor());
					}
					// The retry repeats the whole lookup with the same code; the failure is shown
					// only if this is still the latest load.
					showLoadingFailure(loadingId, () -> updateDefaultLanguage(languageCode));
				}
			}
		};	
		worker.execute();
	}
	
	/**
	 * All three must hold: no country acted on, nothing in the language combo, and no language
	 * saved in mInfo.
	 */
	private boolean isDefaultLanguageSelectionPending()
	{
		return StringUtils.isBlank(mSelectedCountryCode)
				&& (cbxLanguage.getSelectedLanguage() == null)
				&& (mInfo.getLanguage() == null);
	}
	
	/**
	 * When the looked-up language names a country, that country is selected and its full language
	 * list fetched so the language is picked within it; otherwise the language is shown alone.
	 */
	private void updateDefaultLanguageSelection(FcbhAudioLanguage language)
	{
		if (StringUtils.isNotBlank(language.getCountryCode()))
		{
			mPauseCountryListener = true;
			try
			{
				cbxCountry.setSelectedCountryCode(language.getCountryCode());
			}
			finally
			{
				mPauseCountryListener = false;
			}
			
			mSelectedCountryCode = cbxCountry.getSelectedCountryCode();
			if (StringUtils.isNotBlank(mSelectedCountryCode))
				updateLanguagesForCountry(mSelectedCountryCode, language);
			else
				updateDefaultLanguageWithoutCountry(language);
		}
		else
		{
			updateDefaultLanguageWithoutCountry(language);
		}
	}
	
	/**
	 * Builds a one-entry list so the language can be selected and its audio Bibles fetched without
	 * any country.
	 */
	private void updateDefaultLanguageWithoutCountry(FcbhAudioLanguage language)
	{
		FcbhAudioLanguages languages = new FcbhAudioLanguages();
		languages.add(language);
		cbxAudioBible.setFetchingAudioBibles(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
		updateLanguageComboBoxAndSelectLanguage(languages, language);
	}
	
	/**
	 * The chosen code is set without pausing the listener, so it goes through
	 * updateLanguageComboBox like a user selection.
	 */
	private void openSelectCountryDialog()
	{
		SelectCountryDialog dlg = new SelectCountryDialog(this.getRootWindow(), cbxCountry.getSelectedCountryCode(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			cbxCountry.setSelectedCountryCode(dlg.getSelectedCountryCode());
		}
	}
	
	private void updateBrowseAudioBiblesButton()
	{
		btnBrowseAudioBibles.setEnabled(StringUtils.isNotBlank(cbxCountry.getSelectedCountryCode()));
	}
	
	/**
	 * Passes the selected country, language-code candidates for the project and the current
	 * fileset id to the dialog; on success the dialog's language and audio Bibles are applied
	 * directly, without refetching.
	 */
	private void openAudioBiblesDialog()
	{
		String countryCode = cbxCountry.getSelectedCountryCode();
		if (StringUtils.isNotBlank(countryCode))
		{
			String countryName = StringUtils.nullToEmpty((String)cbxCountry.getSelectedItem());
			FcbhAudioManager manager = getFcbhAudioManager();
			List<String> projectIsoCodes = manager.getLanguageCodeCandidates(getDefaultBookCollectionLanguageCode());
			FcbhAudioBible currentAudioBible = cbxAudioBible.getSelectedAudioBible();
			String currentFilesetId = (currentAudioBible != null) ? currentAudioBible.getFilesetId() : "";
			
			FcbhAudioBiblesDialog dlg = new FcbhAudioBiblesDialog(this.getRootWindow(), manager, countryCode, countryName, projectIsoCodes, currentFilesetId, this.getSettings());
			dlg.setVisible(true);
			if (dlg.isSuccessful() && (dlg.getSelectedLanguage() != null))
			{
				applyAudioBibleSelection(dlg.getSelectedLanguage(), dlg.getSelectedLanguageAudioBibles(), dlg.getSelectedAudioBible());
			}
		}
	}
	
	/**
	 * cancelLoading runs first so any worker still in flight can no longer stop the panel or show
	 * a failure over the dialog's result.
	 */
	private void applyAudioBibleSelection(FcbhAudioLanguage language, List<FcbhAudioBible> audioBibles, FcbhAudioBible audioBible)
	{
		cancelLoading();
		mPauseLanguageListener = true;
		try
		{
			// If the language is not in the current list, the list is replaced by that single
			// language; the listener is paused because the dialog already supplied the audio
			// Bibles.
			if (!cbxLanguage.setSelectedLanguage(language))
			{
				FcbhAudioLanguages languages = new FcbhAudioLanguages();
				languages.add(language);
				cbxLanguage.updateLanguages(languages);
				cbxLanguage.setSelectedLanguage(language);
			}
		}
		finally
		{
			mPauseLanguageListener = false;
		}
		// Set directly so later language events see no change, and a pending audio-Bible reply for
		// another language is dropped by its id check.
		mSelectedLanguageCode = language.getLanguageId();
		cbxAudioBible.updateAudioBibles(audioBibles);
		cbxAudioBible.setSelectedAudioBible(audioBible);
		updateOnAudioBibleSelected();
	}
	
	/**
	 * Acts only on a real change of country code; a blank code clears both combos and cancels any
	 * running load instead of fetching.
	 */
	private void updateLanguageComboBox()
	{
		if (mPauseCountryListener)
			return;
		
		String countryCode = cbxCountry.getSelectedCountryCode();
		if (! mSelectedCountryCode.equals(countryCode))
		{
			mSelectedCountryCode = countryCode;
			if (StringUtils.isNotBlank(countryCode))
			{
				cbxCountry.hidePopup();
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				updateLanguagesForCountry(countryCode, null);
			}
			else
			{
				cbxLanguage.clearLanguages();
				cbxAudioBible.clearAudioBibles();
				cancelLoading();
			}
			notifyPageContentsChanged();
			save();
		}
	}
	
	/**
	 * With a target language the audio combo shows fetching, since an audio-Bible fetch follows;
	 * without one it is cleared until the user picks a language.
	 */
	private void updateLanguagesForCountry(String countryCode, FcbhAudioLanguage languageToSelect)
	{
		cbxLanguage.setFetchingLanguages(getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
		if (languageToSelect != null)
			cbxAudioBible.setFetchingAudioBibles(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
		else
			cbxAudioBible.clearAudioBibles();
		mSelectedLanguageCode = "";
		int loadingId = startLoading(getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
		
		SwingWorker<FcbhAudioLanguages, Void> worker = new SwingWorker<FcbhAudioLanguages, Void>()
		{
			@Override
			protected FcbhAudioLanguages doInBackground()
			{
				return getFcbhAudioManager().fetchLanguagesForCountry(countryCode);
			}

			@Override
			protected void done()
			{
				try
				{
					FcbhAudioLanguages languages = get();
					// Replies for a country the user has left are dropped apart from the cursor
					// reset below, and a null list counts as a failure.
					boolean isCurrentCountry = countryCode.equals(mSelectedCountryCode);

					if (isCurrentCountry && (languages == null))
					{
						onLanguagesForCountryFailed(loadingId, countryCode, languageToSelect);
					}
					else if (isCurrentCountry)
					{
						stopLoading(loadingId);
						// Order of precedence: an explicit target language, then the language
						// already selected, then just the plain list with no selection.
						FcbhAudioLanguage selectedLanguage = cbxLanguage.getSelectedLanguage();
						if (languageToSelect != null)
						{
							updateLanguageComboBoxAndSelectLanguage(languages, languageToSelect);
						}
						else if (selectedLanguage != null)
						{
							updateLanguageComboBoxKeepingSelection(languages, selectedLanguage);
						}
						else
						{
							cbxLanguage.updateLanguages(languages);
						}

						// An empty list still replaces the combo contents, and the user is warned
						// that no languages were found.
						if (languages.isEmpty())
						{
							JOptionPane.showMessageDialog(AddAudioFromFcbhWizardLanguagePage.this,
									getString("Add_Audio_From_FCBH_Wizard_Message_Cannot_Get_Languages"),
									getString("Add_Audio_From_FCBH_Wizard_Title"),
									JOptionPane.WARNING_MESSAGE);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (countryCode.equals(mSelectedCountryCode))
						onLanguagesForCountryFailed(loadingId, countryCode, languageToSelect);
				}
				finally
				{
					// The cursor is reset for every outcome, including dropped replies.
					setCursor(Cursor.getDefaultCursor());
				}
			}
		};	
		worker.execute();
	}
	
	/**
	 * Clears both combos and offers a retry that refetches the same country with the same target
	 * language.
	 */
	private void onLanguagesForCountryFailed(int loadingId, String countryCode, FcbhAudioLanguage languageToSelect)
	{
		cbxLanguage.clearLanguages();
		cbxAudioBible.clearAudioBibles();
		showLoadingFailure(loadingId, () -> {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			updateLanguagesForCountry(countryCode, languageToSelect);
		});
		notifyPageContentsChanged();
	}
	
	/**
	 * If the target is missing from the list the selection is cleared with index -1 and the audio
	 * Bibles are cleared; otherwise the audio fetch is started here, keeping the wait cursor until
	 * its done() resets it.
	 */
	private void updateLanguageComboBoxAndSelectLanguage(
			FcbhAudioLanguages languages,
			FcbhAudioLanguage languageToSelect)
	{
		boolean selected = false;
		mPauseLanguageListener = true;
		try
		{
			cbxLanguage.updateLanguages(languages);
			selected = cbxLanguage.setSelectedLanguage(languageToSelect);
			if (!selected)
				cbxLanguage.setSelectedIndex(-1);
		}
		finally
		{
			mPauseLanguageListener = false;
		}
		if (selected)
		{
			FcbhAudioLanguage selectedLanguage = cbxLanguage.getSelectedLanguage();
			mSelectedLanguageCode = selectedLanguage.getLanguageId();
			updateAudioBiblesForLanguage(selectedLanguage);
		}
		else
		{
			cbxAudioBible.clearAudioBibles();
			setCursor(Cursor.getDefaultCursor());
		}
		notifyPageContentsChanged();
		save();
	}
	
	/**
	 * If the earlier selection is missing from the new list, it is appended to that list and
	 * reselected, so the user's choice survives a refetch.
	 */
	private void updateLanguageComboBoxKeepingSelection(FcbhAudioLanguages languages, FcbhAudioLanguage selectedLanguage)
	{
		mPauseLanguageListener = true;
		try
		{
			cbxLanguage.updateLanguages(languages);
			if (!cbxLanguage.setSelectedLanguage(selectedLanguage))
			{
				languages.add(selectedLanguage);
				cbxLanguage.updateLanguages(languages);
				cbxLanguage.setSelectedLanguage(selectedLanguage);
			}
		}
		finally
		{
			mPauseLanguageListener = false;
		}
	}
	
	/**
	 * Reacts to language events only on a changed id; for example, after a refetch reset
	 * mSelectedLanguageCode to "", any selected language starts a fetch.
	 */
	private void updateAudioBibleComboBox()
	{
		if (mPauseLanguageListener)
			return;

		FcbhAudioLanguage language = cbxLanguage.getSelectedLanguage();
		String languageCode = (language != null) ? language.getLanguageId() : "";
		if (! mSelectedLanguageCode.equals(languageCode))
		{
			mSelectedLanguageCode = languageCode;
			if (language != null)
			{
				cbxAudioBible.setFetchingAudioBibles(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				updateAudioBiblesForLanguage(language);
			}
			else
			{
				cbxAudioBible.clearAudioBibles();
				cancelLoading();
			}
			notifyPageContentsChanged();
			save();
		}
	}
	
	private void updateAudioBiblesForLanguage(FcbhAudioLanguage language)
	{
		int loadingId = startLoading(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
		
		SwingWorker<List<FcbhAudioBible>, Void> worker = new SwingWorker<List<FcbhAudioBible>, Void>()
		{
			@Override
			protected List<FcbhAudioBible> doInBackground()
			{
				return getFcbhAudioManager().getAudioBiblesForLanguage(language);
			}

			@Override
			protected void done()
			{
				try
				{
					// Like the language fetch, a reply for a language the user has since left is
					// dropped.
					List<FcbhAudioBible> audioBibles = get();
					if (!StringUtils.nullToEmpty(language.getLanguageId()).equals(mSelectedLanguageCode))
						return;
					stopLoading(loadingId);
					cbxAudioBible.updateAudioBibles(audioBibles);
					// An empty result leaves the combo empty and warns the user.
					if (audioBibles.isEmpty()) {
						JOptionPane.showMessageDialog(AddAudioFromFcbhWizardLanguagePage.this,
								getString("Add_Audio_From_FCBH_Wizard_Message_Cannot_Get_Audio_Bibles"),
								getString("Add_Audio_From_FCBH_Wizard_Title"),
								JOptionPane.WARNING_MESSAGE);
					}
					notifyPageContentsChanged();
					save();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (!StringUtils.nullToEmpty(language.getLanguageId()).equals(mSelectedLanguageCode))
						return;
					cbxAudioBible.clearAudioBibles();
					// The retry restores the fetching state and refetches the same language;
					// nothing is shown if the user has switched language.
					showLoadingFailure(loadingId, () -> {
						cbxAudioBible.setFetchingAudioBibles(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						updateAudioBiblesForLanguage(language);
					});
					notifyPageContentsChanged();
				}
				finally
				{
					// Runs even when the reply is dropped by the early return, so the wait cursor
					// never sticks.
					setCursor(Cursor.getDefaultCursor());
				}
			}
		};	
		worker.execute();
	}

	/**
	 * Records the new audio Bible in mInfo before notifying, so the stored selection matches the
	 * combos.
	 */
	private void updateOnAudioBibleSelected()
	{
		save();
		notifyPageContentsChanged();
	}
	
	private FcbhAudioManager getFcbhAudioManager()
	{
		// A new manager on each call, built from the library, settings and API key, so workers
		// share no manager instance.
		return new FcbhAudioManager(mInfo.getLibrary(), getSettings(), mInfo.getApiKey());
	}

	@Override
	public boolean isPageShown()
	{
		// Shown only for audio-only additions chosen to be downloaded; without books info the page
		// is always shown.
		if (mBooksInfo != null)
			return ((mBooksInfo.getType() == AddBooksType.AUDIO_ONLY) && mBooksInfo.isDownloadFromFcbh());
		else
			return true;
	}

	@Override
	public String getPageTitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Language_Page_Title");
	}

	@Override
	public String getPageSubtitle()
	{
		return getString("Add_Audio_From_FCBH_Wizard_Language_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick()
	{
		// Saves before advancing and never blocks the move.
		this.save();
		
		return true;
	}

	@Override
	public boolean canNext()
	{
		// Requires non-blank country text plus a selected language and audio Bible.
		return StringUtils.isNotBlank((String)cbxCountry.getSelectedItem())
				&& (cbxLanguage.getSelectedLanguage() != null)
				&& (cbxAudioBible.getSelectedAudioBible() != null);
	}

	@Override
	public void save()
	{
		// Copies the current selections, nulls included, so clearing a combo also clears the
		// stored value.
		mInfo.setCountryCode(cbxCountry.getSelectedCountryCode());
		mInfo.setLanguage(cbxLanguage.getSelectedLanguage());
		mInfo.setAudioBible(cbxAudioBible.getSelectedAudioBible());
	}
}
