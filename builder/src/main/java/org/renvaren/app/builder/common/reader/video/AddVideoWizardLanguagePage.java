/*
 * Wizard page where the user picks a country and then a language for Jesus Film or Gospel Film
 * clips. Both variants share the same grid cells, and initialise shows only the label and language
 * box that match the type in the shared AddVideoInfo. Choosing a country starts a background fetch
 * of that country's languages for the current type. When the fetch finishes, the language box is
 * filled on the event thread, and a warning appears if no languages came back. save copies the
 * country and selected language into AddVideoInfo after each country change and when Next is
 * pressed.
 */
package org.renvaren.app.builder.common.reader.video;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
import org.renvaren.app.lib.common.video.ArclightLanguages;
import org.renvaren.app.lib.common.video.GospelFilmLanguages;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddVideoWizardLanguagePage extends BaseWizardPage {

	private final AddVideoInfo mInfo;
	/**
	 * Type the visible controls were last set up for. It is null until the first initialise, so
	 * the first call always configures them.
	 */
	private AddVideoType mCurrentVideoType;
	private final CountryComboBox cbxCountry;
	/**
	 * Last country code acted on, starting empty, so repeated action events for the same country
	 * do not fetch again.
	 */
	private String mSelectedCountryCode = "";
	private final ArclightLanguageComboBox cbxJFLanguage;
	private final GospelFilmsLanguageComboBox cbxGFLangauage;
	
	private final JLabel lblJFPageInfo;
	private final JLabel lblGFPageInfo;
	
    public AddVideoWizardLanguagePage(Settings settings, AddVideoInfo info)
    {
        super(settings);
        mInfo = info;
        
        // Column 4 holds the combo boxes and row 2 the info text; rows 4 and 6 are the country and
        // language lines.
        String cols = "12dlu, 6dlu, 70dlu, 180dlu, 20dlu:grow, 20dlu";
        String rows = "18dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu";
        FormLayout layout = new FormLayout(cols, rows);
        setLayout(layout);
        
        ActionListener countryListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateLanguageComboBox();
			}
        };
        
        lblJFPageInfo = buildMultiLineLabel(getString("Add_Video_Wizard_Language_Page_Info_JF"));
        // Both info labels take the same cells (column 2, row 2, spanning four columns), and
        // initialise hides the one not in use.
        add(lblJFPageInfo, "2, 2, 4, 1");

        lblGFPageInfo = buildMultiLineLabel(getString("Add_Video_Wizard_Language_Page_Info_GF"));
        add(lblGFPageInfo, "2, 2, 4, 1");

        JLabel lbl = buildLabel(getString("Country"));
        add(lbl, "3, 4, 1, 1");
        
        cbxCountry = new CountryComboBox();
        add(cbxCountry, "4, 4, 1, 1");
       	cbxCountry.addActionListener(countryListener);
        
        
        lbl = buildLabel(getString("Language"));
        add(lbl, "3, 6, 1, 1");
        
       	cbxJFLanguage = new ArclightLanguageComboBox();
       	// Shares this cell with the Gospel Film box below; initialise makes only one of the two
       	// visible.
       	add(cbxJFLanguage, "4, 6, 1, 1");
       	cbxJFLanguage.setEnabled(false);
       	
       	cbxGFLangauage = new GospelFilmsLanguageComboBox();
       	add(cbxGFLangauage, "4, 6, 1, 1");
       	cbxGFLangauage.setEnabled(false);
    }
    
	@Override
	public void initialise() {
		super.initialise();
		
		// Controls are reconfigured only when the type has changed since the last call, so
		// returning to the page with the same type keeps the chosen country.
		if (mCurrentVideoType != mInfo.getType()) {
			mCurrentVideoType = mInfo.getType();
			
			boolean show = (mCurrentVideoType == AddVideoType.JESUS_FILM_CLIPS);
			cbxJFLanguage.setVisible(show);
			lblJFPageInfo.setVisible(show);
			
			show = (mCurrentVideoType == AddVideoType.GOSPEL_FILM_CLIPS);
			cbxGFLangauage.setVisible(show);
			lblGFPageInfo.setVisible(show);
			
			// A new type clears the country so that languages are fetched afresh for that type.
			cbxCountry.setSelectedItem(null);
		}
	}
    
	private void updateLanguageComboBox() {
		String countryCode = cbxCountry.getSelectedCountryCode();
		if (!mSelectedCountryCode.equals(countryCode)) {
			mSelectedCountryCode = countryCode;
			
			// A blank code skips the fetch, but still notifies and saves below, so the wizard sees
			// the cleared choice.
			if (StringUtils.isNotBlank(countryCode)) {
				cbxCountry.hidePopup();
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				// The wait cursor set here is reset in the worker's done, whether the fetch
				// succeeds or fails.
				setCursor(waitCursor);
				// Any type other than Jesus Film clips takes the Gospel Film path; the page is
				// shown only for those two types.
				if (mInfo.getType() == AddVideoType.JESUS_FILM_CLIPS)					
					updateLanguagesForJesusFilm(countryCode);
				else
					updateLanguagesForGospelFilms(countryCode);
			}
			
			// These run at once, before the fetch finishes, so the language saved here is whatever
			// the box holds at that moment.
			notifyPageContentsChanged();
			save();
		}
	}

	private void updateLanguagesForGospelFilms(final String countryCode) {
		cbxGFLangauage.setFetchingLanguages();
       	SwingWorker<GospelFilmLanguages, Void> worker = new SwingWorker<GospelFilmLanguages, Void>() {
     		private GospelFilmLanguages languages;

    		@Override
			protected GospelFilmLanguages doInBackground() {
    	       	// Runs off the event thread; the Gospel Film manager also needs the DB4 API key
    	       	// from the wizard info.
    	       	GospelFilmsVideoManager vm = new GospelFilmsVideoManager((AppLibrary)mInfo.getAppDefinition(), 
    	       			(CommonReaderSettings)getSettings(), mInfo.getDB4ApiKey());
    			return vm.getAllLanguagesForCountry(countryCode);
			}

			@Override
			protected void done() {
				try {
					// get rethrows any failure from doInBackground; it is printed, and
					// updateLanguages is not called, so the box stays as setFetchingLanguages left
					// it.
					GospelFilmLanguages langs = get();
					cbxGFLangauage.updateLanguages(langs);
					// An empty result also warns the user, not only an exception.
					if (langs.isEmpty()) {
						String title = getString("Add_Video_Wizard_Title");
						String msg = getString("Add_Video_Wizard_Message_Cannot_Get_Languages_GF");
						JOptionPane.showMessageDialog(AddVideoWizardLanguagePage.this, msg, 
								title, JOptionPane.WARNING_MESSAGE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					setCursor(Cursor.getDefaultCursor());
				}
			}
       	};
       	
       	worker.execute();
	}
	
	private void updateLanguagesForJesusFilm(final String countryCode) {
		cbxJFLanguage.setFetchingLanguages();
       	SwingWorker<ArclightLanguages, Void> worker = new SwingWorker<ArclightLanguages, Void>() {
     		private ArclightLanguages languages;

    		@Override
			protected ArclightLanguages doInBackground() {
    	       	ArclightVideoManager vm = new ArclightVideoManager((AppLibrary)mInfo.getAppDefinition(), 
    	       			(CommonReaderSettings)getSettings());
    			// Same flow as the Gospel Film fetch, except the Arclight manager needs no API
    			// key.
    			return vm.getLanguagesForCountry(countryCode);
			}

			@Override
			protected void done() {
				try {
					ArclightLanguages langs = get();
					cbxJFLanguage.updateLanguages(langs);
					if (langs.isEmpty()) {
						String title = getString("Add_Video_Wizard_Title");
						String msg = getString("Add_Video_Wizard_Message_Cannot_Get_Languages_JF");
						JOptionPane.showMessageDialog(AddVideoWizardLanguagePage.this, msg, 
								title, JOptionPane.WARNING_MESSAGE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					setCursor(Cursor.getDefaultCursor());
				}
			}
       	};
       	
       	worker.execute();
	}
	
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
        // Saves before moving on so later pages read the current choice.
        save();
		return true;
	}

	@Override
	public boolean canNext() {
		// Next depends only on a country being chosen, not on a language.
		return StringUtils.isNotBlank((String)cbxCountry.getSelectedItem());
	}

	@Override
	public boolean isPageShown() {
		return (mInfo.getType() == AddVideoType.JESUS_FILM_CLIPS || 
				mInfo.getType() == AddVideoType.GOSPEL_FILM_CLIPS);
	}

	@Override
	public void save() {
		mInfo.setCountryCode(cbxCountry.getSelectedCountryCode());
		// The country is always stored; only the language field for the active type is written.
		if (mInfo.getType() == AddVideoType.JESUS_FILM_CLIPS)
			mInfo.setLanguage(cbxJFLanguage.getSelectedLanguage());
		else
			mInfo.setGospelFilmLanguage(cbxGFLangauage.getSelectedLanguage());
	}
}
