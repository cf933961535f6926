/*
 * Wizard page where the user picks a country, then a language, then an FCBH audio Bible, through
 * three chained combo boxes. Each change starts a SwingWorker lookup through a fresh
 * FcbhAudioManager, and the result fills the next box. On the first initialise with no language
 * stored, the page takes a primary language code from the book collection and preselects the
 * matching FCBH language, its country and its Bibles. The recorded country and language codes let
 * late results from outdated lookups be dropped, and the pause flags stop changes the page makes
 * itself from re-running listeners. Choosing a Bible starts a timing-file check, and Next stays
 * disabled until it ends.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.components.CountryComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.SelectCountryDialog;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddAudioFromFcbhWizardLanguagePage extends BaseWizardPage
{
    private final AddAudioFromFcbhInfo mInfo;
    private final AddBooksInfo mBooksInfo;
    private final CountryComboBox cbxCountry;
    private final FcbhAudioLanguageComboBox cbxLanguage;
    private final FcbhAudioBibleComboBox cbxAudioBible;
    /**
     * Country whose languages were last requested; compared when a lookup finishes to drop results
     * for a country the user has since left. Empty means none chosen.
     */
    private String mSelectedCountryCode = "";
    /**
     * Language ID of the most recent Bible lookup; compared in the same way when Bible results
     * arrive.
     */
    private String mSelectedLanguageCode = "";
    /**
     * Makes the default-language lookup run at most once per page instance.
     */
    private boolean mDefaultLanguageLoaded = false;
    /**
     * True while the page sets the country box itself, so updateLanguageComboBox ignores the
     * resulting action event.
     */
    private boolean mPauseCountryListener = false;
    /**
     * True while the page refills or selects in the language box itself, so
     * updateAudioBibleComboBox does not start a second Bible lookup.
     */
    private boolean mPauseLanguageListener = false;
    /**
     * True from the start of a timing lookup until the loader for the pending fileset finishes;
     * canNext returns false meanwhile.
     */
    private boolean mCheckingTiming = false;
    /**
     * Fileset of the most recently started timing lookup; older lookups are ignored when they end.
     */
    private String mPendingTimingFilesetId = "";

    public AddAudioFromFcbhWizardLanguagePage(Settings settings, AddAudioFromFcbhInfo info)
    {
        this(settings, info, null);
    }

    public AddAudioFromFcbhWizardLanguagePage(Settings settings, AddAudioFromFcbhInfo info, AddBooksInfo booksInfo)
    {
        super(settings);
        mInfo = info;
        mBooksInfo = booksInfo;

        FormLayout layout = new FormLayout(
            "12dlu, 6dlu, 70dlu, 190dlu, 6dlu, 100dlu, 20dlu:grow, 20dlu",
            "18dlu, pref, 12dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu");
        setLayout(layout);

        ActionListener countryListener = e -> updateLanguageComboBox();
        ActionListener languageListener = e -> updateAudioBibleComboBox();
        ActionListener audioBibleListener = e -> updateOnAudioBibleSelected();

        // Add page info label.
        JLabel lblPageInfo = buildMultiLineLabel(getString("Add_Audio_From_FCBH_Wizard_Language_Page_Info"));
        add(lblPageInfo, "2, 2, 6, 1");

        // Add country combo box.
        JLabel lbl = buildLabel(getString("Country"));
        add(lbl, "3, 4, 1, 1");

        cbxCountry = new CountryComboBox();
        add(cbxCountry, "4, 4, 1, 1");
        cbxCountry.addActionListener(countryListener);

        JButton btnSelectCountry = new JButton();
        btnSelectCountry.setText(getString("Select_Country_Button"));
        btnSelectCountry.addActionListener(e -> openSelectCountryDialog());
        add(btnSelectCountry, "6, 4, 1, 1");

        // Add language list combo box.
        lbl = buildLabel(getString("Language"));
        add(lbl, "3, 6, 1, 1");

        cbxLanguage = new FcbhAudioLanguageComboBox();
        add(cbxLanguage, "4, 6, 1, 1");
        cbxLanguage.setEnabled(false);
        cbxLanguage.addActionListener(languageListener);

        // Add Audio Bible list combo box.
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
        // Skipped when the info already holds a language, so returning to the page keeps the saved
        // selection.
        if (!mDefaultLanguageLoaded && mInfo.getLanguage() == null)
        {
            // Set before the lookup, so a blank code or a failed lookup still prevents another
            // attempt on the next initialise.
            mDefaultLanguageLoaded = true;

            final String languageCode = getDefaultBookCollectionLanguageCode();
            if (StringUtils.isNotBlank(languageCode))
            {
                updateDefaultLanguage(languageCode);
            }
        }
    }

    private String getDefaultBookCollectionLanguageCode()
    {
        String languageCode = "";

        final BookCollection bookCollection = mInfo.getBookCollection();
        if (bookCollection != null)
        {
            // The styles language code takes precedence; the first part of the writing system code
            // is the fallback.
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
     * Trims, then keeps the text before the first dash: " en-US " gives "en", "fra" stays "fra",
     * and null or blank gives "".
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

    private void updateDefaultLanguage(String languageCode)
    {
        // Now clear the comboboxes and inform the user that we're looking up languages and Bibles to match the default language
        cbxLanguage.setFetchingLanguages(this.getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
        cbxAudioBible.setFetchingAudioBibles(this.getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Fetch the FCBH language that matches the default language code
        new SwingWorker<FcbhAudioLanguage, Void>()
        {
            @Override
            protected FcbhAudioLanguage doInBackground()
            {
                // Runs on a worker thread; done then runs on the Swing event thread, where
                // touching the combo boxes is allowed.
                return getFcbhAudioManager().getLanguageForLanguageCode(languageCode);
            }

            @Override
            protected void done()
            {
                try
                {
                    final FcbhAudioLanguage language = get();
                    // Applies the result only if the user has not picked a country or language
                    // meanwhile and the info still has no language; otherwise it is discarded so a
                    // manual choice is not overwritten.
                    if (isDefaultLanguageSelectionPending())
                    {
                        if (language != null)
                        {
                            // The wait cursor stays on here and is reset later, by the country or
                            // Bible lookup this leads to.
                            updateDefaultLanguageSelection(language);
                        }
                        else
                        {
                            // Cannot find a matching language
                            cbxLanguage.clearLanguages();
                            cbxAudioBible.clearAudioBibles();

                            // Update UI to allow user to select a language
                            AddAudioFromFcbhWizardLanguagePage.this.setCursor(Cursor.getDefaultCursor());
                        }

                        notifyPageContentsChanged();
                        save();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    AddAudioFromFcbhWizardLanguagePage.this.setCursor(Cursor.getDefaultCursor());
                }
            }
        }.execute();
    }

    private boolean isDefaultLanguageSelectionPending()
    {
        return StringUtils.isBlank(mSelectedCountryCode)
            && cbxLanguage.getSelectedLanguage() == null
            && mInfo.getLanguage() == null;
    }

    private void updateDefaultLanguageSelection(FcbhAudioLanguage language)
    {
        // Set country combobox with a matching country code
        if (StringUtils.isNotBlank(language.getCountryCode()))
        {
            try
            {
                // Pausing stops this programmatic change from starting updateLanguageComboBox's
                // own lookup, which would not know which language to select.
                mPauseCountryListener = true;
                cbxCountry.setSelectedCountryCode(language.getCountryCode());
            }
            finally
            {
                mPauseCountryListener = false;
            }

            // Reads the code back from the combo rather than from the language, because the combo
            // may not list that country; a blank result falls back to a one-language list.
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
     * A one-item list lets the language be selected and its Bibles loaded without any matching
     * country.
     */
    private void updateDefaultLanguageWithoutCountry(FcbhAudioLanguage language)
    {
        // Update languages to have a single language
        final FcbhAudioLanguages languages = new FcbhAudioLanguages();
        languages.add(language);
        cbxAudioBible.setFetchingAudioBibles(this.getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));

        updateLanguageComboBoxAndSelectLanguage(languages, language);
    }

    private void openSelectCountryDialog()
    {
        SelectCountryDialog dlg = new SelectCountryDialog(getRootWindow(), cbxCountry.getSelectedCountryCode(), getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful())
        {
            // Setting the code fires the country listener, which starts the language lookup; a
            // cancelled dialog changes nothing.
            cbxCountry.setSelectedCountryCode(dlg.getSelectedCountryCode());
        }
    }

    private void updateLanguageComboBox()
    {
        if (mPauseCountryListener)
            return;

        String countryCode = cbxCountry.getSelectedCountryCode();
        // Acts only when the code differs from the last one handled, so repeated action events for
        // the same selection start no new lookup.
        if (!mSelectedCountryCode.equals(countryCode))
        {
            mSelectedCountryCode = countryCode;

            if (StringUtils.isNotBlank(countryCode))
            {
                cbxCountry.hidePopup();
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                updateLanguagesForCountry(countryCode, null);
            }
            else
            {
                cbxLanguage.clearLanguages();
                cbxAudioBible.clearAudioBibles();
            }

            notifyPageContentsChanged();
            save();
        }
    }

    private void updateLanguagesForCountry(final String countryCode, final FcbhAudioLanguage languageToSelect)
    {
        // Now clear the comboboxes and inform the user that we're looking up languages for the country
        cbxLanguage.setFetchingLanguages(this.getString("Add_Audio_From_FCBH_Wizard_Fetching_Languages"));
        if (languageToSelect != null)
            cbxAudioBible.setFetchingAudioBibles(this.getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
        else
            cbxAudioBible.clearAudioBibles();

        // Clear selected language code
        mSelectedLanguageCode = "";

        // Run this in background thread
        new SwingWorker<FcbhAudioLanguages, Void>()
        {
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

                    // If the user switched country while this ran, the result is ignored; the
                    // finally block still resets the cursor.
                    if (countryCode.equals(mSelectedCountryCode))
                    {
                        if (languageToSelect != null)
                        {
                            updateLanguageComboBoxAndSelectLanguage(languages, languageToSelect);
                        }
                        else
                        {
                            cbxLanguage.updateLanguages(languages);
                        }

                        // The warning is shown only for the current country, when it returned no
                        // languages.
                        if (languages.isEmpty())
                            JOptionPane.showMessageDialog(AddAudioFromFcbhWizardLanguagePage.this,
                                    getString("Add_Audio_From_FCBH_Wizard_Message_Cannot_Get_Languages"),
                                    getString("Add_Audio_From_FCBH_Wizard_Title"),
                                    JOptionPane.WARNING_MESSAGE);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    AddAudioFromFcbhWizardLanguagePage.this.setCursor(Cursor.getDefaultCursor());
                }
            }
        }.execute();
    }

    private void updateLanguageComboBoxAndSelectLanguage(FcbhAudioLanguages languages, FcbhAudioLanguage languageToSelect)
    {
        boolean selected = false;

        try
        {
            // Pausing keeps the refill and selection from firing updateAudioBibleComboBox; the
            // Bibles are loaded explicitly below instead.
            mPauseLanguageListener = true;
            cbxLanguage.updateLanguages(languages);

            // Set language combobox with a matching language object.
            selected = cbxLanguage.setSelectedLanguage(languageToSelect);

            // If the language is not in the list, the selection is cleared so no unrelated
            // language appears chosen.
            if (!selected)
                cbxLanguage.setSelectedIndex(-1);
        }
        finally
        {
            mPauseLanguageListener = false;
        }

        if (selected)
        {
            // Trigger update to Audio Bibles
            FcbhAudioLanguage selectedLanguage = cbxLanguage.getSelectedLanguage();
            // Recorded before the lookup so its result passes the staleness check in done.
            mSelectedLanguageCode = selectedLanguage.getLanguageId();
            updateAudioBiblesForLanguage(selectedLanguage);
        }
        else
        {
            cbxAudioBible.clearAudioBibles();
            // The caller set the wait cursor; with no Bible lookup started, nothing else would
            // reset it.
            this.setCursor(Cursor.getDefaultCursor());
        }

        notifyPageContentsChanged();
        save();
    }

    private void updateAudioBibleComboBox()
    {
        if (mPauseLanguageListener)
            return;

        FcbhAudioLanguage language = cbxLanguage.getSelectedLanguage();
        // A cleared selection maps to "", so going from a language to none still counts as a
        // change.
        String languageCode = (language != null) ? language.getLanguageId() : "";
        if (!mSelectedLanguageCode.equals(languageCode))
        {
            mSelectedLanguageCode = languageCode;

            if (language != null)
            {
                cbxAudioBible.setFetchingAudioBibles(this.getString("Add_Audio_From_FCBH_Wizard_Fetching_Audio_Bibles"));
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                updateAudioBiblesForLanguage(language);
            }
            else
            {
                cbxAudioBible.clearAudioBibles();
            }

            notifyPageContentsChanged();
            save();
        }
    }

    private void updateAudioBiblesForLanguage(final FcbhAudioLanguage language)
    {
        new SwingWorker<List<FcbhAudioBible>, Void>()
        {
            @Override
            protected List<FcbhAudioBible> doInBackground() { return getFcbhAudioManager().getAudioBiblesForLanguage(language); }

            @Override
            protected void done()
            {
                try
                {
                    List<FcbhAudioBible> audioBibles = get();
                    // Like the language load, this result is dropped if the user has since moved
                    // to another language.
                    if (!StringUtils.nullToEmpty(language.getLanguageId()).equals(mSelectedLanguageCode))
                        return;
                    cbxAudioBible.updateAudioBibles(audioBibles);

                    if (audioBibles.isEmpty())
                        JOptionPane.showMessageDialog(AddAudioFromFcbhWizardLanguagePage.this,
                                getString("Add_Audio_From_FCBH_Wizard_Message_Cannot_Get_Audio_Bibles"),
                                getString("Add_Audio_From_FCBH_Wizard_Title"),
                                JOptionPane.WARNING_MESSAGE);

                    // Saving here makes the info's Bible match whatever the refilled box now
                    // shows.
                    notifyPageContentsChanged();
                    save();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    AddAudioFromFcbhWizardLanguagePage.this.setCursor(Cursor.getDefaultCursor());
                }
            }
        }.execute();
    }

    private void updateOnAudioBibleSelected()
    {
        // Saves first because checkTimingAvailability reads the Bible from the info, not from the
        // combo box.
        save();
        checkTimingAvailability();
        notifyPageContentsChanged();
    }

    private void checkTimingAvailability()
    {
        FcbhAudioBible audioBible = mInfo.getAudioBible();
        String filesetId = (audioBible != null && audioBible.getFilesetId() != null) ? audioBible.getFilesetId() : "";

        // Only check timing if the fileset ID has changed
        if (StringUtils.isNotBlank(filesetId) && (!filesetId.equals(mInfo.getTimingCheckedFilesetId())
            || (mCheckingTiming && !filesetId.equals(mPendingTimingFilesetId))))
        {
            mCheckingTiming = true;
            mPendingTimingFilesetId = filesetId;
            // Assumed available until the lookup answers.
            mInfo.setTimingAvailable(true);  // Default to true while checking
            new TimingAvailabilityLoader(filesetId).execute();
        }
    }

    private class TimingAvailabilityLoader extends SwingWorker<Boolean, Void>
    {
        private final String mFilesetId;

        TimingAvailabilityLoader(String filesetId)
        {
            mFilesetId = filesetId;
        }

        @Override
        protected Boolean doInBackground()
        {
            return getFcbhAudioManager().isTimingAvailableForFileset(mFilesetId);
        }

        @Override
        protected void done()
        {
            // Only the latest lookup counts; an older one returns without clearing
            // mCheckingTiming, since a newer lookup is still running.
            if (!mFilesetId.equals(mPendingTimingFilesetId))
                return;
            mCheckingTiming = false;
            try
            {
                mInfo.setTimingAvailable(get());
            }
            catch (ExecutionException | InterruptedException e)
            {
                // A failed lookup leaves timing marked available, so the files page keeps the
                // timing box enabled.
                mInfo.setTimingAvailable(true);  // Default to available on error
            }
            // Recording the checked fileset lets a later reselection of the same Bible skip the
            // lookup.
            mInfo.setTimingCheckedFilesetId(mFilesetId);
            notifyPageContentsChanged();
        }
    }

    private FcbhAudioManager getFcbhAudioManager()
    {
        // Each lookup builds a new manager from the info's library and API key and the page
        // settings.
        return new FcbhAudioManager(mInfo.getLibrary(), getSettings(), mInfo.getApiKey());
    }

    @Override
    public boolean isPageShown()
    {
        if (mBooksInfo != null)
        {
            return mBooksInfo.getType() == AddBooksType.AUDIO_ONLY &&
                mBooksInfo.isDownloadFromFcbh();
        }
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
        save();
        // Always allows advancing; the requirements are enforced by canNext.
        return true;
    }

    @Override
    public boolean canNext()
    {
        // All three selections must be present and no timing check may be running; a blank country
        // blocks Next even when a language and Bible are selected.
        return !mCheckingTiming
            && StringUtils.isNotBlank((String)cbxCountry.getSelectedItem())
            && cbxLanguage.getSelectedLanguage() != null
            && cbxAudioBible.getSelectedAudioBible() != null;
    }

    @Override
    public void save()
    {
        // Copies the current box state, including nulls for empty boxes, so the info always
        // mirrors what is shown.
        mInfo.setCountryCode(cbxCountry.getSelectedCountryCode());
        mInfo.setLanguage(cbxLanguage.getSelectedLanguage());
        mInfo.setAudioBible(cbxAudioBible.getSelectedAudioBible());
    }
}
