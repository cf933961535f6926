/*
 * Wizard page where the user picks a language from the platform's catalogue, then fetches that
 * language's Bibles before the wizard moves on. On first initialise it asks for the language list
 * in the background, fills the table and applies the search text. It also starts a licence request
 * whose callbacks here do nothing. Each selection change calls save, which writes the choice into
 * the shared AddBooksInfo and the book collection's writing system. Next runs a language request
 * and then a Bibles request, advancing only if some downloadable Bibles remain. Two busy flags
 * keep Next disabled while a request is pending, and every callback posts its UI work to the Swing
 * event thread.
 */
package org.renvaren.app.builder.common.reader.dialog.books.youversion;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.youversion.ResponseListener;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatform;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatformManager;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;
import org.renvaren.app.lib.scripture.youversion.response.LanguageItem;

public class YouVersionPlatformLanguagePage extends BaseWizardPage {

	/**
	 * Set only after the language list loads successfully, so a failed load is retried on the next
	 * initialise, while a later visit only restores the saved selection.
	 */
	private boolean mTableInitialised;

	private final AddBooksInfo mInfo;
	private final JTextField txtFind;
	private final YouVersionPlatformLanguagesTablePane mLanguagesTable;

	private final YouVersionPlatformManager mPlatformManager;

	/**
	 * Busy flags read by canNext; each request path clears its flag on success, error and failure
	 * alike.
	 */
	private boolean mCheckingBibles;
	private boolean mLoadingLanguages;

	public YouVersionPlatformLanguagePage(Settings settings, AddBooksInfo info) {

		super(settings);

		mInfo = info;
		mPlatformManager = mInfo.getYouVersionPlatformManager();

		// Runs in the constructor, so the app key is set on the shared manager before initialise
		// can issue the first language request.
		initYouVersionPlatformManager();

		FormLayout layout = new FormLayout(
				"12dlu, 50dlu, 60dlu, 90dlu, 40dlu:grow, 12dlu",
				"18dlu, pref, 10dlu, pref, 3dlu, 15dlu, 3dlu, 15dlu:grow, 12dlu");
		setLayout(layout);

		SimpleDocumentListener listener = e -> onFindChanged();

		{
			LinkLabel linkLabel = new LinkLabel(getString("YouVersion_Platform_Language_Page_Select_Language"));
			linkLabel.setWebsiteLink("https://platform.youversion.com/bibles");
			add(linkLabel, "2, 2, 4, 1");
		}

		{
			JLabel lbl = buildMultiLineLabel(getString("YouVersion_Platform_Language_Page_Search"));
			add(lbl, "2, 4, 4, 1");
		}
		{
			txtFind = new JTextField();
			txtFind.getDocument().addDocumentListener(listener);
			// Down arrow moves focus from the search box into the table, selecting the first row
			// if none is selected; consuming the event keeps the text field from handling it as
			// well.
			txtFind.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						mLanguagesTable.focusFirstRow();
						e.consume();
					}
				}
			});
			add(txtFind, "2, 6, 4, 1");
		}
		{
			// Every selection change saves at once, so mInfo follows whatever row is currently
			// selected.
			mLanguagesTable = new YouVersionPlatformLanguagesTablePane(getSettings(), e -> {
				onListSelectionChanged();
			});
			mLanguagesTable.setBorder(null);
			// Enter inside the table behaves like pressing Next.
			mLanguagesTable.setEnterAction(new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					clickNextButton();
				}
			});
			add(mLanguagesTable, "2, 8, 4, 1");
		}
	}

	private void initYouVersionPlatformManager() {

		Encryption encryptor = new Encryption("MJmsLtinlyaomd");
		String apiKey = encryptor.decrypt(YouVersionPlatform.getEncryptedAdminAppKey());

		mPlatformManager.setAppKey(apiKey);
	}

	@Override
	public void initialise() {
		mCheckingBibles = false;
		mLoadingLanguages = false;
		if (!mTableInitialised) {
			txtFind.setText("");
			requestLanguages();
		} else {
			if (mInfo.hasYouVersionLanguage()) {
				mLanguagesTable.setSelectedLanguageId(mInfo.getYouVersionLanguage());
			}
		}
		notifyPageContentsChanged();
	}

	private void onFindChanged() {

		// Filtering rebuilds every row, so the stored language is re-selected afterwards if it is
		// still among the filtered rows.
		mLanguagesTable.filterTable(txtFind.getText().trim());
		if (mInfo.hasYouVersionLanguage()) {
			mLanguagesTable.setSelectedLanguageId(mInfo.getYouVersionLanguage());
		}
	}

	private void onListSelectionChanged() {

		save();
		notifyPageContentsChanged();
	}

	@Override
	public void save() {

		LanguageItem selectedLanguage = mLanguagesTable.getSelectedLanguage();
		String selectedLanguageCode = (selectedLanguage != null) ? selectedLanguage.getId() : "";

		String previousLanguageCode = mInfo.getYouVersionLanguage();
		// The stored item is kept when the code is unchanged, because onNextButtonClick may have
		// replaced it with the item returned by the language request. For example, re-selecting
		// "eng" keeps that item, while picking "fra" takes the table's item and clears the chosen
		// Bibles below.
		LanguageItem languageItem = (mInfo.hasYouVersionLanguageItem()) ?
				mInfo.getYouVersionLanguageItem() : null;

		boolean languageChanged = !selectedLanguageCode.equals((previousLanguageCode != null) ?
				previousLanguageCode : "");
		mInfo.setYouVersionLanguage(selectedLanguageCode);
		mInfo.setYouVersionLanguageItem((languageChanged) ? selectedLanguage :
				(languageItem != null) ? languageItem : selectedLanguage);

		if (languageChanged) {
			mInfo.setYouVersionBible(null);
			mInfo.setYouVersionBibles(null);
		}

		// With no row selected, the code is "" and the writing system gets an empty code and an
		// empty default name.
		WritingSystem ws = mInfo.getBookCollection().getWritingSystem();
		ws.setCode(selectedLanguageCode);
		ws.getNames().addOrModify(Translations.DEFAULT, getDisplayLanguageName(selectedLanguage));
	}

	@Override
	public String getPageTitle() {
		return getString("YouVersion_Platform_Language_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("YouVersion_Platform_Language_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		return (mInfo.getType() == AddBooksType.YOUVERSION_PLATFORM);
	}

	@Override
	public boolean canNext() {
		return (mLanguagesTable.getSelectedLanguage() != null &&
				!mCheckingBibles &&
				!mLoadingLanguages);
	}

	@Override
	protected boolean onNextButtonClick() {

		save();

		String languageCode = mInfo.getYouVersionLanguage();
		if (StringUtils.isBlank(languageCode)) {
			return false;
		}

		mCheckingBibles = true;
		notifyPageContentsChanged();

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		mPlatformManager.requestLanguage(languageCode, new ResponseListener() {
			@Override
			public void onResponseSuccess(String response) {

				final LanguageItem language = mPlatformManager.getLanguage();
				// Prefers the id returned by the platform for the Bibles request and falls back to
				// the selected code if no language came back.
				String bibleLanguageCode = (language != null) ? language.getId() : languageCode;
				mInfo.setYouVersionLanguageItem(language);

				// Bibles are requested only after the language request succeeds; each failure path
				// at either stage resets the busy flag and cursor, clears any stored Bibles and
				// shows the message.
				mPlatformManager.requestBibles(bibleLanguageCode, true, new ResponseListener() {
					@Override
					public void onResponseSuccess(String response) {
						SwingUtilities.invokeLater(() -> {

							mCheckingBibles = false;
							setCursor(Cursor.getDefaultCursor());
							notifyPageContentsChanged();

							List<BibleItem> bibles = mPlatformManager.getBibles();
							// Licence filtering may empty the list, which then takes the no-Bibles
							// path rather than advancing.
							removeBiblesThatCannotBeDownloaded(bibles);

							if (bibles == null || bibles.isEmpty()) {
								mInfo.setYouVersionBibles(null);
								showNoBiblesWarning();
							}
							else {
								mInfo.setYouVersionBibles(bibles);
								moveToNextPage();
							}
						});
					}

					@Override
					public void onResponseError(String message) {
						SwingUtilities.invokeLater(() -> {

							mCheckingBibles = false;
							setCursor(Cursor.getDefaultCursor());
							notifyPageContentsChanged();

							mInfo.setYouVersionBibles(null);
							showBibleWarning(message);
						});
					}

					@Override
					public void onFailure(String message) {
						SwingUtilities.invokeLater(() -> {

							mCheckingBibles = false;
							setCursor(Cursor.getDefaultCursor());
							notifyPageContentsChanged();

							mInfo.setYouVersionBibles(null);
							showBibleWarning(message);
						});
					}
				});
			}

			@Override
			public void onResponseError(String message) {
				SwingUtilities.invokeLater(() -> {

					mCheckingBibles = false;
					setCursor(Cursor.getDefaultCursor());
					notifyPageContentsChanged();

					mInfo.setYouVersionBibles(null);
					showBibleWarning(message);
				});
			}

			@Override
			public void onFailure(String message) {
				SwingUtilities.invokeLater(() -> {

					mCheckingBibles = false;
					setCursor(Cursor.getDefaultCursor());
					notifyPageContentsChanged();

					mInfo.setYouVersionBibles(null);
					showBibleWarning(message);
				});
			}
		});

		return false;
	}

	/**
	 * Removes entries in place from the list passed in, using the licence id the manager holds for
	 * each Bible's id.
	 */
	private void removeBiblesThatCannotBeDownloaded(List<BibleItem> bibles) {
		if (bibles != null) {
			List<BibleItem> toRemove = new ArrayList<>();
			for (BibleItem bible : bibles) {
				int licenseId = mInfo.getYouVersionPlatformManager().getLicenseId(bible.getId());
				if (!YouVersionPlatform.canDownloadBibleInBuilder(licenseId)) {
					toRemove.add(bible);
				}
			}
			bibles.removeAll(toRemove);
		}
	}

	/**
	 * Reached only after Next, which canNext allows only with a selected row, so language is
	 * non-null here.
	 */
	private void showNoBiblesWarning() {

		LanguageItem language = mLanguagesTable.getSelectedLanguage();
		String langNameAndCode = getDisplayLanguageName(language) + " [" + language.getId() + "]";
		String msg = getStringFormat("YouVersion_Platform_Language_Page_Message_No_Bibles",
				langNameAndCode);

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 24));

		{
			JLabel lbl = buildMultiLineLabel(msg);
			lbl.setAlignmentX(LEFT_ALIGNMENT);
			panel.add(lbl);
		}
		{
			panel.add(Box.createVerticalStrut(6));
		}
		{
			LinkLabel linkLabel = new LinkLabel(getString("YouVersion_Platform_Language_Page_Message_Search_Catalogue"));
			linkLabel.setAlignmentX(LEFT_ALIGNMENT);
			linkLabel.setWebsiteLink("https://platform.youversion.com/bibles");
			panel.add(linkLabel);
		}

		JOptionPane.showMessageDialog(this, panel,
				getString("YouVersion_Platform_Language_Page_Title"), JOptionPane.INFORMATION_MESSAGE);
	}

	private void showBibleWarning(String message) {
		JOptionPane.showMessageDialog(this, message,
				getString("YouVersion_Platform_Language_Page_Title"), JOptionPane.WARNING_MESSAGE);
	}

	private void requestLanguages() {

		mLoadingLanguages = true;
		notifyPageContentsChanged();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Results arrive on another callback, so table updates and flag changes are wrapped in
		// invokeLater.
		mPlatformManager.requestLanguages(null, true, new ResponseListener() {
			@Override
			public void onResponseSuccess(String response) {
				SwingUtilities.invokeLater(() -> {

					mLoadingLanguages = false;
					mTableInitialised = true;
					setCursor(Cursor.getDefaultCursor());
					mLanguagesTable.updateLanguages(mPlatformManager.getLanguages());
					// Applies whatever search text is already typed to the freshly loaded list.
					onFindChanged();

					mPlatformManager.requestLicenses(new ResponseListener() {
						@Override
						public void onResponseSuccess(String response) {
						}

						@Override
						public void onResponseError(String message) {
						}

						@Override
						public void onFailure(String message) {
						}
					});

					notifyPageContentsChanged();
				});
			}

			@Override
			public void onResponseError(String message) {
				SwingUtilities.invokeLater(() -> {

					mLoadingLanguages = false;
					setCursor(Cursor.getDefaultCursor());
					showBibleWarning(message);
					notifyPageContentsChanged();
				});
			}

			@Override
			public void onFailure(String message) {
				SwingUtilities.invokeLater(() -> {

					mLoadingLanguages = false;
					setCursor(Cursor.getDefaultCursor());
					showBibleWarning(message);
					notifyPageContentsChanged();
				});
			}
		});
	}

	/**
	 * Fallback order: English display name, then the name keyed by the language's own id, then its
	 * language field, else "". For example, names {"fr": "français"} with id "fr" give "français".
	 */
	private String getDisplayLanguageName(LanguageItem language) {
		String result = "";
		if (language != null) {
			if (language.getDisplayNames() != null && !language.getDisplayNames().isEmpty()) {
				result = language.getDisplayNames().get("en");
				if (StringUtils.isBlank(result)) {
					result = language.getDisplayNames().get(language.getId());
				}
			}
			if (StringUtils.isBlank(result)) {
				result = language.getLanguage();
			}
		}
		return StringUtils.defaultString(result, "");
	}
}
