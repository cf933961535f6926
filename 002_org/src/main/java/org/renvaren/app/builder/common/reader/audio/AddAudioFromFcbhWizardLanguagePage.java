package org.renvaren.app.builder.common.reader.audio;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.components.CountryComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;

class AddAudioFromFcbhWizardLanguagePage extends BaseWizardPage
{
	private final AddAudioFromFcbhInfo mInfo;
	private final CountryComboBox cbxCountry;
	private final FcbhAudioLanguageComboBox cbxLanguage;
	private final FcbhAudioBibleComboBox cbxAudioBible;
	private String mSelectedCountryCode = "";
	private String mSelectedLanguageCode = "";
	private boolean mDefaultLanguageLoaded = false;
	private boolean mPauseCountryListener = false;
	private boolean mPauseLanguageListener = false;
	
	
	public AddAudioFromFcbhWizardLanguagePage(Settings settings, AddAudioFromFcbhInfo info)
	{
		super(settings);
		mInfo = info;
		
		FormLayout layout = new FormLayout("12dlu, 6dlu, 70dlu, 240dlu, 20dlu:grow, 20dlu", // columns
		                                   "18dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu"); // rows
		setLayout(layout);
		
		ActionListener countryListener = e -> updateLanguageComboBox();
		ActionListener languageListener = e -> updateAudioBibleComboBox();
		ActionListener audioBibleListener = e -> updateOnAudioBibleSelected();
		
		JLabel lblPageInfo = buildMultiLineLabel(getString("Add_Audio_From_FCBH_Wizard_Language_Page_Info"));
		add(lblPageInfo, "2, 2, 4, 1");
		
		JLabel lbl = buildLabel(getString("Country"));
		add(lbl, "3, 4, 1, 1");
		cbxCountry = new CountryComboBox();
		add(cbxCountry, "4, 4, 1, 1");
		cbxCountry.addActionListener(countryListener);
		
		lbl = buildLabel(getString("Language"));
		add(lbl, "3, 6, 1, 1");
		cbxLanguage = new FcbhAudioLanguageComboBox();
		add(cbxLanguage, "4, 6, 1, 1");
		cbxLanguage.setEnabled(false);
		cbxLanguage.addActionListener(languageListener);
		
		lbl = buildLabel(getString("Add_Audio_From_FCBH_Wizard_Audio_Bible"));
		add(lbl, "3, 8, 1, 1");
		cbxAudioBible = new FcbhAudioBibleComboBox();
		add(cbxAudioBible, "4, 8, 1, 1");
		cbxAudioBible.setEnabled(false);
		cbxAudioBible.addActionListener(audioBibleListener);
	}
	
	
	@Override
	public void initialise()
	{
		super.initialise();
		initialiseDefaultLanguage();
	}
	
	
	private void initialiseDefaultLanguage()
	{
		// Runs once per page object, and only when the info has no language yet, so returning to
		// this page keeps the user's earlier choice.
		if (!mDefaultLanguageLoaded && (mInfo.getLanguage() == null))
		{
			mDefaultLanguageLoaded = true;
			
			String languageCode = getDefaultBookCollectionLanguageCode();
			if (StringUtils.isNotBlank(languageCode))
				updateDefaultLanguage(languageCode);
		}
	}
	
	
	private String getDefaultBookCollectionLanguageCode()
	{
		String languageCode = "";
		BookCollection bookCollection = mInfo.getBookCollection();
		if (bookCollection != null)
		{
			if (bookCollection.getStylesInfo().hasLanguageCode())
				languageCode = bookCollection.getStylesInfo().getLanguageCode();
			else if (bookCollection.getWritingSystem() != null)
				languageCode = bookCollection.getWritingSystem().getFirstPartOfCode();
		}
		
		// get the primary language code
		return getPrimaryLanguageCode(languageCode);
	}
	
	
	/**
	 * Keeps the text before the first dash, for example "fr-Latn" becomes "fr"; null or blank
	 * gives "", which skips the default lookup.
	 */
	private String getPrimaryLanguageCode(String languageCode)
	{
		String result = StringUtils.nullToEmpty(languageCode).trim();
		if (StringUtils.isNotBlank(result))
		{
			// change "fr-Latn" to "fr", etc. 
			int dashIndex = result.indexOf("-");
			if (dashIndex >= 0)
				result = result.substring(0, dashIndex);
		}
		return result;
	}
	
	
	private void updateDefaultLanguage(final String languageCode)
	{
		// initialize the language combo box to show just fetching languages
		cbxLanguage.setFetchingLanguages(getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
		
		// initialize the audio bible combo box to show just fetching audio bibles
		cbxAudioBible.setFetchingAudioBibles(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
		
		// show a wait cursor while fetching the default language
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// fetch the language in a background thread
		new SwingWorker<FcbhAudioLanguage, Void>() {
			@Override
			protected FcbhAudioLanguage doInBackground()
			{
				// Runs off the event thread; Swing components are touched only in done(), which
				// runs on the event thread.
				return getFcbhAudioManager().getLanguageForLanguageCode(languageCode);
			}
			
			@Override
			protected void done()
			{
				try
				{
					FcbhAudioLanguage language = get();
					
					// ensure nothing has been selected in the meantime
					if (isDefaultLanguageSelectionPending())
					{
						if (language != null)
							updateDefaultLanguageSelection(language);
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
					// On failure the combo boxes keep their fetching text and only the cursor is
					// reset.
					e.printStackTrace();
					setCursor(Cursor.getDefaultCursor());
				}
			}
		}.execute();
	}
	
	
	private boolean isDefaultLanguageSelectionPending()
	{
		return (StringUtils.isBlank(mSelectedCountryCode) &&
				(cbxLanguage.getSelectedLanguage() == null) &&
				(mInfo.getLanguage() == null));
	}
	
	
	private void updateDefaultLanguageSelection(FcbhAudioLanguage language)
	{
		// update the country combo box and the language combo box
		if (StringUtils.isNotBlank(language.getCountryCode()))
		{
			// Setting the country fires the country listener, which would start a second language
			// fetch with no language to select; the flag stops it, and the finally block always
			// clears it.
			mPauseCountryListener = true;
			try
			{
				// change the country without fetching the list of languages
				cbxCountry.setSelectedCountryCode(language.getCountryCode());
			}
			finally
			{
				mPauseCountryListener = false;
			}
			
			// fetch the list of languages for the selected country and
			// select the default language
			mSelectedCountryCode = cbxCountry.getSelectedCountryCode();
			if (StringUtils.isNotBlank(mSelectedCountryCode))
				updateLanguagesForCountry(mSelectedCountryCode, language);
			else
				updateDefaultLanguageWithoutCountry(language);
		}
		else	// the language has no country code
			updateDefaultLanguageWithoutCountry(language);
	}
	
	
	private void updateDefaultLanguageWithoutCountry(FcbhAudioLanguage language)
	{
		// add the language to a list of languages
		FcbhAudioLanguages languages = new FcbhAudioLanguages();
		languages.add(language);
		
		// update the audio bible combo box to show fetching audio bibles
		cbxAudioBible.setFetchingAudioBibles(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
		
		// add the 1 language to the language combo box and select it
		updateLanguageComboBoxAndSelectLanguage(languages, language);
	}
	
	
	private void updateLanguageComboBox()
	{
		if (mPauseCountryListener)
			return;
		
		// update the list of languages if a new country was selected,
		// then the list of Bibles can be updated
		String countryCode = cbxCountry.getSelectedCountryCode();
		// The listener also fires when the same country is chosen again; fetching only on a real
		// change avoids clearing the language and audio Bible lists.
		if (!mSelectedCountryCode.equals(countryCode))
		{
			mSelectedCountryCode = countryCode;
			
			if (StringUtils.isNotBlank(countryCode))
			{
				// ensure the country combo box popup is hidden
				cbxCountry.hidePopup();
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				// update the list of languages for the selected country
				updateLanguagesForCountry(countryCode, null);
			}
			else
			{
				// clear the language combo box and the audio bible combo box
				cbxLanguage.clearLanguages();
				cbxAudioBible.clearAudioBibles();
			}
			
			notifyPageContentsChanged();
			save();
		}
	}
	
	
	private void updateLanguagesForCountry(final String countryCode,
										   final FcbhAudioLanguage languageToSelect)
	{
		// update the language combo box to show fetching languages
		cbxLanguage.setFetchingLanguages(getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
		
		if (languageToSelect != null)
		{
			// update the audio bible combo box to show fetching audio bibles
			cbxAudioBible.setFetchingAudioBibles(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
		}
		else
		{
			// clear the audio bible combo box
			cbxAudioBible.clearAudioBibles();
		}
		
		// clear any temporary selected language
		mSelectedLanguageCode = "";
		
		new SwingWorker<FcbhAudioLanguages, Void>() {
			@Override
			protected FcbhAudioLanguages doInBackground()
			{
				return getFcbhAudioManager().getAllLanguagesForCountry(countryCode);
			}
			
			@Override
			protected void done()
			{
				try
				{
					FcbhAudioLanguages languages = get();
					
					// ensure the selected country has not changed since the request
					if (countryCode.equals(mSelectedCountryCode))
					{
						if (languageToSelect != null)
							updateLanguageComboBoxAndSelectLanguage(languages, languageToSelect);
						else
							cbxLanguage.updateLanguages(languages);
						
						// An empty list still replaces the combo box contents before the warning,
						// so stale languages are not left behind.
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
				}
				finally
				{
					setCursor(Cursor.getDefaultCursor());
				}
			}
		}.execute();
	}
	
	
	private void updateLanguageComboBoxAndSelectLanguage(FcbhAudioLanguages languages,
														 FcbhAudioLanguage languageToSelect)
	{
		boolean selected = false;
		// Filling and selecting in the combo box fires the language listener; pausing it stops a
		// duplicate audio Bible fetch, since the fetch is started explicitly below.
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
		
		// if a language was selected, save it and update the list
		// of audio Bibles for it
		if (selected)
		{
			FcbhAudioLanguage selectedLanguage = cbxLanguage.getSelectedLanguage();
			// Storing the id means a later listener event for this same language sees no change
			// and does not fetch again.
			mSelectedLanguageCode = selectedLanguage.getLanguageId();
			updateAudioBiblesForLanguage(selectedLanguage);
		}
		else
		{
			// clear the audio bible combo box
			cbxAudioBible.clearAudioBibles();
			// No fetch starts here to reset the cursor later, so the wait cursor set earlier is
			// cleared now.
			setCursor(Cursor.getDefaultCursor());
		}
		
		notifyPageContentsChanged();
		save();
	}
	
	
	private void updateAudioBibleComboBox()
	{
		if (mPauseLanguageListener)
			return;
		
		// update the list of audio Bible if a new language was selected
		FcbhAudioLanguage language = cbxLanguage.getSelectedLanguage();
		String languageCode = ((language != null) ? language.getLanguageId() : "");
		if (!mSelectedLanguageCode.equals(languageCode))
		{
			mSelectedLanguageCode = languageCode;
			
			if (language != null)
			{
				// update the audio Bible combo box to show fetching audio Bibles
				cbxAudioBible.setFetchingAudioBibles(getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
				
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				updateAudioBiblesForLanguage(language);
			}
			else
			{
				// clear the audio bible combo box
				cbxAudioBible.clearAudioBibles();
			}
			
			notifyPageContentsChanged();
			save();
		}
	}
	
	
	private void updateAudioBiblesForLanguage(final FcbhAudioLanguage language)
	{
		new SwingWorker<List<FcbhAudioBible>, Void>() {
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
					List<FcbhAudioBible> audioBibles = get();
					// ensure the selected language has not changed since the request
					if (!language.getLanguageId().equals(mSelectedLanguageCode))
						return;
					cbxAudioBible.updateAudioBibles(audioBibles);
					
					if (audioBibles.isEmpty())
					{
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
				}
				finally
				{
					setCursor(Cursor.getDefaultCursor());
				}
			}
		}.execute();
	}
	
	
	private void updateOnAudioBibleSelected()
	{
		notifyPageContentsChanged();
		save();
	}
	
	
	private FcbhAudioManager getFcbhAudioManager()
	{
		// A new manager is built for each request from the current library, settings and API key.
		return new FcbhAudioManager(mInfo.getLibrary(), getSettings(), mInfo.getApiKey());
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
		save();
		return true;
	}


	@Override
	public boolean canNext()
	{
		// can only click Next if country, language, and audio Bible have been selected
		return (StringUtils.isNotBlank((String)cbxCountry.getSelectedItem()) &&
				(cbxLanguage.getSelectedLanguage() != null) &&
				(cbxAudioBible.getSelectedAudioBible() != null));
	}


	@Override
	public void save()
	{
		// Copies the current selections, nulls included, into the shared info read by the other
		// pages.
		mInfo.setCountryCode(cbxCountry.getSelectedCountryCode());
		mInfo.setLanguage(cbxLanguage.getSelectedLanguage());
		mInfo.setAudioBible(cbxAudioBible.getSelectedAudioBible());
	}
}
