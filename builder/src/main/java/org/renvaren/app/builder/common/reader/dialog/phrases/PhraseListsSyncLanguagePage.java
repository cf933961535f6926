/*
 * Lets the user pick the language code that Aero uses when it syncs text with audio. On initialise
 * the page takes the language list from settings if one is cached there. Otherwise it fetches the
 * list in the background through an AeroAIManager and caches any non-empty result in settings.
 * Once the list is known, doAfterObtainingLanguages fills the combo box and picks a default: the
 * book collection's code if the list has it, else the code already stored, else a fixed fallback.
 * The chosen code lives in the shared PhrasesInfo, and canNext allows moving on only while that
 * code is a three-letter code found in the list.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.LanguageCodeDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.ai.aero.AeroAIManager;
import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

/**
 * Wizard page used to select a language for syncing text and audio.
 */
@SuppressWarnings("serial")
public class PhraseListsSyncLanguagePage extends BaseWizardPage {

    /**
     * Wizard state shared with the other sync pages; this page reads and writes its language code.
     */
    private final PhrasesInfo mInfo;

    private final PhraseListsSyncLanguageComboBox cbxLanguage;
    private final JButton btnSelectLang;

    /**
     * Replaced with a new instance on each fetch by requestLanguages, and null until the first
     * fetch.
     */
    private AeroAIManager mAeroManager;
    /**
     * Null until the list comes from settings or a successful fetch; save and
     * isLanguageCodeAvailableForAero both check for null before using it.
     */
    private LangCodes mLanguages;


    public PhraseListsSyncLanguagePage(Settings settings, PhrasesInfo info) {
        super(settings);

        mInfo = info;

        // The info labels span columns 2 to 6 on rows 2 and 6, and the combo box and Select button
        // sit in columns 3 and 5 on row 4.
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 150dlu, 6dlu, 60dlu, 20dlu:grow, 20dlu",
                "18dlu, pref, 8dlu, 15dlu, 12dlu, pref");

        setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("Audio_Sync_Wizard_Language_Page_Info_1"));
		add(lbl, "2, 2, 5, 1");

        cbxLanguage = new PhraseListsSyncLanguageComboBox();
        add(cbxLanguage, "3, 4, 1, 1");
        // The combo box starts disabled; its selection is changed through the dialog opened by the
        // Select button.
        cbxLanguage.setEnabled(false);

        btnSelectLang = new JButton(getString("Button_Select"));
        add(btnSelectLang, "5, 4, 1, 1");
        btnSelectLang.addActionListener(e -> selectLanguageCode());

        lbl = buildMultiLineLabel(getString("Audio_Sync_Wizard_Language_Page_Info_2"));
        add(lbl, "2, 6, 5, 1");
    }

    private void selectLanguageCode() {
        // The lines after setVisible read the dialog's result, so they rely on setVisible
        // returning only once the dialog has closed.
        LanguageCodeDialog dlg = new LanguageCodeDialog(getRootWindow(), getSettings(), mLanguages);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            LangCodeInfo codeInfo = dlg.getSelectedLanguageCode();
            cbxLanguage.setSelectedLanguage(codeInfo.getLangCode());

            // Saves before notifying, so the wizard re-checks canNext() with the new code.
            save();
            notifyPageContentsChanged();
        }
    }


    @Override
    public void initialise() {
        super.initialise();

        // A cached list skips the network request entirely.
        if (getSettings().hasAeroAsrLanguages()) {
            mLanguages = getSettings().getAeroAsrLanguages();
            doAfterObtainingLanguages();
        }
        else {
            // Runs asynchronously; the combo box shows its fetching state and the button stays
            // disabled until the worker's done method runs.
            updateLanguages();
        }
    }

    /**
     * Populate the dropdown and select a default language.
     */
    private void doAfterObtainingLanguages() {
        cbxLanguage.updateLanguages(mLanguages);
        // Re-enables the button that updateLanguages disabled while fetching.
        btnSelectLang.setEnabled(true);

        // The collection's code replaces any stored code, but only when it is non-blank and
        // appears in the fetched list.
        if (mInfo.hasBookCollection()) {
            // If the book collection has an ISO code use this as the default language.
            String bcLang = mInfo.getBookCollection().getWritingSystem().getFirstPartOfCode();
            if (StringUtils.isNotBlank(bcLang) && mLanguages.hasLanguageCode(bcLang)) {
                mInfo.setLanguageCode(bcLang);
            }
        }

        // Reached when neither the collection's code nor the stored code is a valid three-letter
        // code in the list.
        if (!isLanguageCodeAvailableForAero()) {
            // Fall back to a default language code.
            mInfo.setLanguageCode("epo");
        }

        cbxLanguage.setSelectedLanguage(mInfo.getLanguageCode());
        // Lets the wizard re-check canNext now that a code has been chosen.
        notifyPageContentsChanged();
    }

    private boolean isLanguageCodeAvailableForAero() {
        boolean result = false;
        // For example, a two-letter code fails the length check even if the list contains it, and
        // a null list gives false.
        if (mLanguages != null && mInfo.hasLanguageCode() && mInfo.getLanguageCode().length() == 3) {
            result = mLanguages.hasLanguageCode(mInfo.getLanguageCode());
        }
        return result;
    }

    /**
     * Download the list of languages that Aero has audio transcription for.
     */
    private void updateLanguages() {
        cbxLanguage.setFetchingLanguages();
        btnSelectLang.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        SwingWorker<LangCodes, Void> worker = new SwingWorker<LangCodes, Void>() {
            @Override
            protected LangCodes doInBackground() {
                // orTimeout completes the future with a TimeoutException after 20 seconds, and
                // exceptionally turns that or any other failure into null, so join normally
                // returns null instead of throwing.
                try {
                    // Add a timeout so we don't wait too long.
                    return requestLanguages()
                            .orTimeout(20, TimeUnit.SECONDS)
                            .exceptionally(ex -> {
                                System.err.println("Language request failed: " + ex.getMessage());
                                return null;
                            })
                            .join();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    // SwingWorker runs done on the event dispatch thread, so updating the combo
                    // box and showing dialogs here is done on that thread.
                    LangCodes result = get();
                    mLanguages = result;
                    // Only a non-empty list is cached and used; a null or empty result shows the
                    // warning and leaves the Select button disabled.
                    if (mLanguages != null && !mLanguages.isEmpty()) {
                        getSettings().setAeroAsrLanguages(result);
                        doAfterObtainingLanguages();
                    }
                    else {
                        showCannotGetLanguagesDialog();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    showCannotGetLanguagesDialog("Unexpected error: " + e.getMessage());
                }
                finally {
                    // In finally so the wait cursor is cleared on success, on an empty result and
                    // on an exception.
                    setCursor(Cursor.getDefaultCursor());
                }
            }
        };
        worker.execute();
    }

    /**
     * Turns the manager's callback API into a future. Errors and failures complete it with null
     * rather than exceptionally, so callers see a failed request as a null result.
     */
    private CompletableFuture<LangCodes> requestLanguages() {
        initAeroAIManager();
        CompletableFuture<LangCodes> future = new CompletableFuture<>();
        mAeroManager.requestAvailableLanguages(new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                // The manager's language list is read only after the success response arrives.
                future.complete(mAeroManager.getLanguages());
            }

            @Override
            public void onResponseError(String error) {
                future.complete(null);
            }

            @Override
            public void onFailure(String message) {
                future.complete(null);
            }
        });
        return future;
    }

    private void showCannotGetLanguagesDialog() {
        showCannotGetLanguagesDialog(null);
    }

    /**
     * Any extra text is appended after a blank line below the localized message.
     */
    private void showCannotGetLanguagesDialog(String extraMessage) {
        String title = getSettings().getProgramName();
        String msg = getString("Audio_Sync_Wizard_Language_Page_Cannot_Get_Languages");
        if (extraMessage != null) {
            msg += "\n\n" + extraMessage;
        }
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Builds a fresh manager with the Aero credentials currently held in settings.
     */
    private void initAeroAIManager() {
        AIProvider provider = new AIProvider(AIProviderService.AERO);
        provider.setUsername(getSettings().getAeroUsername());
        provider.setPassword(getSettings().getAeroPassword());
        mAeroManager = new AeroAIManager(provider);
    }


    /*----------------------------------------------------------------------------------------------
     * Overridden methods
     *--------------------------------------------------------------------------------------------*/

    @Override
    public String getPageTitle() {
        return getString("Audio_Sync_Wizard_Language_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Audio_Sync_Wizard_Language_Page_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        // Stores the selection before the wizard moves on to the next page.
        save();
        return true;
    }

    @Override
    public boolean canNext() {
        return isLanguageCodeAvailableForAero();
    }

    @Override
    public boolean isPageShown() {
        // Page appears only when Aero is the chosen sync tool.
        return mInfo.getSyncTool().isAero();
    }

    @Override
    public void save() {
        // The stored code is left untouched until a language list has been obtained.
        if (mLanguages != null) {
            mInfo.setLanguageCode(cbxLanguage.getSelectedLanguage().getLangCode());
        }
    }
}
