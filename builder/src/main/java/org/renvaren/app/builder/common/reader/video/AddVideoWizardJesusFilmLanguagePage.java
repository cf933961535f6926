/*
 * A wizard page, shown only for Jesus film clips, where the user picks a country and then a
 * language. Choosing a country fetches its languages on a SwingWorker through a new
 * ArclightVideoManager and fills the language combo. Each country change and the Next button call
 * save(), which copies the country code and selected language into the shared AddVideoInfo. Next
 * is allowed once a country is chosen; no language is needed.
 */
package org.renvaren.app.builder.common.reader.video;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.components.CountryComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.SelectCountryDialog;
import org.renvaren.app.builder.common.dialog.video.AddVideoInfo;
import org.renvaren.app.builder.common.dialog.video.AddVideoType;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.ArclightLanguages;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddVideoWizardJesusFilmLanguagePage extends BaseWizardPage {

	private final AddVideoInfo mInfo;
	/**
	 * The video type last initialised for; the country is cleared only when this differs from the
	 * wizard's current type.
	 */
	private AddVideoType mCurrentVideoType;
	private final CountryComboBox cbxCountry;
	/**
	 * Country code last acted on, so repeated action events for the same country start no new
	 * fetch.
	 */
	private String mSelectedCountryCode = "";
	private final ArclightLanguageComboBox cbxJFLanguage;

	public AddVideoWizardJesusFilmLanguagePage(Settings settings, AddVideoInfo info) {
		super(settings);
		mInfo = info;
		
		FormLayout layout = new FormLayout(
				"12dlu, " + // left margin
				"6dlu, " +  // 1st column - spacer
				"70dlu, " + // 2nd column - labels
				"180dlu, " + // 3rd column - fields
				"6dlu, " + // 4th column - spacer
				"100dlu, " + // 5th column - buttons
				"20dlu:grow, " + // spacer
				"20dlu", // right margin
				
				"18dlu, " + 
				"pref, " + // JESUS FILMS page info
				"12dlu, " +
				"15dlu, " + // Country
				"6dlu, " +
				"15dlu"); // Language

		setLayout(layout);
		
		ActionListener countryListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateLanguageComboBox();
			}
		};
		
		JLabel lblJFPageInfo = buildMultiLineLabel(getString("Add_Video_Wizard_Language_Page_Info_JF"));
		add(lblJFPageInfo, "2, 2, 6, 1");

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
		
		cbxJFLanguage = new ArclightLanguageComboBox();
		add(cbxJFLanguage, "4, 6, 1, 1");
		cbxJFLanguage.setEnabled(false);
	}
	
	@Override
	public void initialise() {
		super.initialise();

		// Clearing the country only changes the country combo. The language list is not cleared
		// here, unlike on the Gospel film page.
		if (mCurrentVideoType != mInfo.getType()) {
			mCurrentVideoType = mInfo.getType();
			cbxCountry.setSelectedItem(null);
		}
	}
	
	private void openSelectCountryDialog() {
		SelectCountryDialog dlg = new SelectCountryDialog(getRootWindow(), cbxCountry.getSelectedCountryCode(), getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			cbxCountry.setSelectedCountryCode(dlg.getSelectedCountryCode());
		}
	}
	
	private void updateLanguageComboBox() {
		String countryCode = cbxCountry.getSelectedCountryCode();
		
		if (!mSelectedCountryCode.equals(countryCode)) {
			mSelectedCountryCode = countryCode;
			
			// A blank country starts no fetch and leaves the current language list as it is, but
			// the change is still saved.
			if (StringUtils.isNotBlank(countryCode)) {
				cbxCountry.hidePopup();
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				this.setCursor(waitCursor);
				updateLanguagesForJesusFilm(countryCode);
			}
			
			notifyPageContentsChanged();
			save();
		}
	}
	
	private void updateLanguagesForJesusFilm(String countryCode) {
		cbxJFLanguage.setFetchingLanguages();
		
		// doInBackground runs off the event thread, and done() runs back on it, where the combo
		// and dialog are updated.
		new SwingWorker<ArclightLanguages, Void>() {
			
			private ArclightLanguages languages;
			
			protected ArclightLanguages doInBackground() {
				// A new manager is built for each fetch from the wizard's app definition and the
				// settings.
				ArclightVideoManager vm = new ArclightVideoManager(
						(AppLibrary)mInfo.getAppDefinition(), 
						(CommonReaderSettings)getSettings());
				return vm.getLanguagesForCountry(countryCode);
			}
			
			protected void done() {
				try {
					ArclightLanguages langs = get();
					cbxJFLanguage.updateLanguages(langs);
					// A missing or empty list or an exception warns the user, and the finally
					// block restores the cursor in all cases.
					if (langs == null || langs.isEmpty()) {
						showCannotGetLanguagesMessage();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					showCannotGetLanguagesMessage();
				} finally {
					AddVideoWizardJesusFilmLanguagePage.this.setCursor(Cursor.getDefaultCursor());
				}
			}
		}.execute();
	}
	
	private void showCannotGetLanguagesMessage() {
		String title = getString("Add_Video_Wizard_Title");
		String msg = getString("Add_Video_Wizard_Message_Cannot_Get_Languages_JF");
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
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
		save();
		return true;
	}
	
	@Override
	public boolean canNext() {
		// Only a non-blank country is checked; a missing language does not block Next.
		return StringUtils.isNotBlank((String)cbxCountry.getSelectedItem());
	}
	
	@Override
	public boolean isPageShown() {
		return mInfo.getType() == AddVideoType.JESUS_FILM_CLIPS;
	}
	
	@Override
	public void save()
	{
		mInfo.setCountryCode(cbxCountry.getSelectedCountryCode());	
		// The language is read from the combo at save time, so it is stored as whatever the combo
		// selects when save() runs.
		mInfo.setLanguage(cbxJFLanguage.getSelectedLanguage());
	}
}
