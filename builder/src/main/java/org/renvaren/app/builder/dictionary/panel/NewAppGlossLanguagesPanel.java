/*
 * Collects gloss languages from editable rows and, on Next, builds an ordered code-to-name map
 * from them. When a consumer was supplied, the map goes to it and Toolbox marker mappings are
 * saved; otherwise the map is used to load a new lexicon through DabFileManager, with a warning
 * shown if that fails. The page starts with one English row. initialise may replace that row with
 * rows for gloss markers scanned from a Toolbox source file, then keeps rows marked "v" in step
 * with the lexicon language. Every row add or remove goes through updateGlossRows, and every code
 * or name edit fires the shared document listener, so the wizard is told each time the page
 * contents change.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.LanguageCodeDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportField;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxMarkerGuesser;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxMarkerScanner;

/**
 * Wizard page that collects one or more gloss languages via repeatable rows:
 * each row has a Toolbox marker, a language code, and a language name. A row
 * can be removed only while more than one row exists.
 *
 * When created for a Toolbox database import, detected glossing fields are
 * added as rows and their marker mappings are saved into
 * {@link ToolboxImportOptions}.
 */
public class NewAppGlossLanguagesPanel extends BaseWizardPage {
    /**
     * Eleven columns shared by the heading, every row and the add-button panel so they line up:
     * columns 2, 4, 6, 8 and 10 hold the marker, code, name, select button and remove button.
     */
    private static final String ROW_COLUMNS =
        "12dlu, 36dlu, 4dlu, 50dlu, 4dlu, 100dlu:grow, 6dlu, 60dlu, 4dlu, 50dlu, 12dlu";
    /**
     * hasDefaultEnglishRow compares the starting row against these two values, ignoring case, to
     * tell whether it is still untouched.
     */
    private static final String DEFAULT_GLOSS_CODE = "en";
    private static final String DEFAULT_GLOSS_NAME = "English";

    private final BooleanSupplier mIsPageShown;
    private final WritingSystem mLexiconLanguage;
    /**
     * When null, onNextButtonClick loads a new lexicon itself and update may refill the rows from
     * the lexicon; when set, it receives the gloss map instead.
     */
    private final Consumer<Map<String, String>> mSaveLanguages;
    private final String mTitleKey;
    private final String mSubtitleKey;
    private final String mInfoKey;
    /**
     * Set only by the full constructor; the other two pass null here and for the import options,
     * which turns off marker scanning and mapping saving.
     */
    private final Supplier<String> mSourceFilename;
    private final ToolboxImportOptions mToolboxImportOptions;
    /**
     * Attached to every code and name field, so typing reports a content change just as adding or
     * removing a row does.
     */
    private final SimpleDocumentListener mDocListener =
        e -> notifyPageContentsChanged();

    private final JPanel mGlossRowsPanel;
    /**
     * Kept in the same order as the row panels in mGlossRowsPanel, and that order decides the
     * entry order of the map built on Next.
     */
    private final List<GlossRow> mGlossRows = new ArrayList<>();

    /**
     * The lexicon code last written into "v" rows; refreshVernacularGlossRows uses it to tell an
     * untouched row from one the user edited.
     */
    private String mVernacularRowCode = "";

    /** One repeatable row: marker label, code and name fields, select and remove buttons. */
    private class GlossRow {
        final JPanel mPanel;
        final String mMarker;
        final JLabel mLblMarker;
        final JTextField mTxtCode;
        final JTextField mTxtName;
        final JButton mBtnRemove;

        GlossRow(final String marker, final String code, final String name) {
            mPanel = createRowPanel();
            // Holds the marker with its first character removed, or an empty string for rows added
            // by hand or from writing systems.
            mMarker = marker;

            mLblMarker = buildLabel(marker);

            mTxtCode = createTextField(code);

            mTxtName = createTextField(name);

            final JButton btnSelect = new JButton(getString("Button_Select"));
            btnSelect.addActionListener(
                e -> selectLanguage(mTxtCode, mTxtName));

            mBtnRemove = new JButton(getString("Button_Remove"));
            // The remove button is hidden whenever only one row exists, so the UI cannot empty the
            // list through it.
            mBtnRemove.addActionListener(e -> removeGlossRow(this));

            mPanel.add(mLblMarker, "2, 2, 1, 1");
            mPanel.add(mTxtCode, "4, 2, 1, 1");
            mPanel.add(mTxtName, "6, 2, 1, 1");
            mPanel.add(btnSelect, "8, 2, 1, 1");
            mPanel.add(mBtnRemove, "10, 2, 1, 1");
        }

        String getCode() {
            return mTxtCode.getText().trim();
        }

        String getName() {
            return mTxtName.getText().trim();
        }
    }

    public NewAppGlossLanguagesPanel(Settings settings, Lexicon lexicon,
        WritingSystem lexiconLanguage, BooleanSupplier isCreatingNewLexicon) {
        // Passes the new-lexicon predicate as the page-shown check and a null consumer, so Next
        // loads the lexicon directly.
        this(settings, lexicon, lexiconLanguage, isCreatingNewLexicon, null,
            "New_App_Gloss_Languages_Page_Title",
            "New_App_Gloss_Languages_Page_Subtitle",
            "New_App_Gloss_Languages_Info", null, null);
    }

    public NewAppGlossLanguagesPanel(Settings settings, Lexicon lexicon,
        WritingSystem lexiconLanguage, BooleanSupplier isPageShown,
        Consumer<Map<String, String>> saveLanguages, String titleKey,
        String subtitleKey, String infoKey) {
        this(settings, lexicon, lexiconLanguage, isPageShown, saveLanguages,
            titleKey, subtitleKey, infoKey, null, null);
    }

    public NewAppGlossLanguagesPanel(Settings settings, Lexicon lexicon,
        WritingSystem lexiconLanguage, BooleanSupplier isPageShown,
        Consumer<Map<String, String>> saveLanguages, String titleKey,
        String subtitleKey, String infoKey, Supplier<String> sourceFilename,
        ToolboxImportOptions sfmImportOptions) {
        super(settings);
        setAppDefinition(lexicon);
        mLexiconLanguage = lexiconLanguage;
        mIsPageShown = isPageShown;
        mSaveLanguages = saveLanguages;
        mTitleKey = titleKey;
        mSubtitleKey = subtitleKey;
        mInfoKey = infoKey;
        mSourceFilename = sourceFilename;
        mToolboxImportOptions = sfmImportOptions;

        setLayout(new BorderLayout());

        final JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        final JPanel infoPanel = new JPanel(
            new FormLayout("12dlu, 100dlu:grow, 12dlu", "20dlu, pref, 8dlu"));
        infoPanel.add(buildMultiLineLabel(getString(mInfoKey)), "2, 2, 1, 1");
        content.add(infoPanel);

        final JPanel headingPanel = createRowPanel();
        headingPanel.add(buildLabel(getString("New_App_Toolbox_Marker")),
            "2, 2, 1, 1");
        headingPanel.add(buildLabel(getString("Language_Code")), "4, 2, 1, 1");
        headingPanel.add(buildLabel(getString("Language_Name")), "6, 2, 1, 1");
        content.add(headingPanel);

        mGlossRowsPanel = new JPanel();
        mGlossRowsPanel.setLayout(new BoxLayout(mGlossRowsPanel, BoxLayout.Y_AXIS));
        content.add(mGlossRowsPanel);

        // This exact marker-less English row is what addDetectedToolboxGlossLanguages looks for
        // before replacing it with scanned rows.
        addGlossRow("", DEFAULT_GLOSS_CODE, DEFAULT_GLOSS_NAME);

        final JPanel addPanel = new JPanel(
            new FormLayout(ROW_COLUMNS, "8dlu, pref"));
        final JButton btnAddGloss = new JButton(
            getString("New_App_Lexicon_Add_Gloss_Language"));
        btnAddGloss.addActionListener(e -> addGlossRow("", "", ""));
        addPanel.add(btnAddGloss, "4, 2, 3, 1, left, default");
        content.add(addPanel);

        add(content, BorderLayout.NORTH);
    }

    @Override
    public String getPageTitle() {
        return getString(mTitleKey);
    }

    @Override
    public String getPageSubtitle() {
        return getString(mSubtitleKey);
    }

    @Override
    public boolean isPageShown() {
        return mIsPageShown.getAsBoolean();
    }

    @Override
    public void initialise() {
        // Scanning must run first so that any "v" rows exist before they are synced to the current
        // lexicon language.
        addDetectedToolboxGlossLanguages();
        refreshVernacularGlossRows();
    }

    @Override
    public void update() {
        // Runs only in direct-load mode for a new lexicon file. If the lexicon already has gloss
        // writing systems, they replace all rows as marker-less rows; with none, the current rows
        // stay.
        if (mSaveLanguages == null && hasAppDefinition() &&
            DabFileManager.isNewLexiconFile(getLexicon().getLexiconDb())) {
            final List<WritingSystem> glossWritingSystems = new ArrayList<>();
            for (WritingSystem ws : getLexicon().getWritingSystems()) {
                if (ws.isGloss()) {
                    glossWritingSystems.add(ws);
                }
            }
            if (!glossWritingSystems.isEmpty()) {
                // Iterates a copy because removeGlossRow changes mGlossRows.
                for (GlossRow row : new ArrayList<>(mGlossRows)) {
                    removeGlossRow(row);
                }
                for (WritingSystem ws : glossWritingSystems) {
                    addGlossRow("", ws.getCode(), ws.getNames().getFirstText());
                }
            }
        }
    }

    /**
     * Next is allowed only when there is at least one row, every row has a
     * non-blank code and name, and every row without a Toolbox marker has a
     * code that differs (case insensitive) from the lexicon language and from
     * the other rows without a marker.
     */
    @Override
    public boolean canNext() {
        boolean result = !mGlossRows.isEmpty();
        final Set<String> codes = new HashSet<>();
        // Seeding the set with the lexicon tag rejects marker-less rows that repeat the lexicon
        // language. For example, with lexicon "fr" and marker-less rows "EN" and "en", the second
        // add returns false and Next stays disabled, while rows with markers skip the set.
        codes.add(mLexiconLanguage.getLanguageTag().getFullTag().toLowerCase());
        for (GlossRow row : mGlossRows) {
            final boolean isComplete = StringUtils.isNotBlank(row.getCode()) &&
                StringUtils.isNotBlank(row.getName());
            // Rows detected from Toolbox markers may share a language code.
            final boolean isMarkerLanguage =
                StringUtils.isNotBlank(row.mMarker);
            result = result && isComplete &&
                (isMarkerLanguage || codes.add(row.getCode().toLowerCase()));
        }
        return result;
    }

    @Override
    protected boolean onNextButtonClick() {
        final Map<String, String> glossLanguages = new LinkedHashMap<>();
        for (GlossRow row : mGlossRows) {
            // Rows whose code equals the lexicon language, such as "v" rows, are left out.
            // Duplicate codes keep the first name: two marker rows "en"/"English" and "en"/"Eng"
            // give one entry, "English". Keys are case sensitive, so "en" and "EN" both remain.
            final boolean isLexiconLanguage = row.getCode().equalsIgnoreCase(
                mLexiconLanguage.getLanguageTag().getFullTag());
            if (!isLexiconLanguage) {
                glossLanguages.putIfAbsent(row.getCode(), row.getName());
            }
        }

        boolean success = true;
        if (mSaveLanguages != null) {
            mSaveLanguages.accept(glossLanguages);
            // Marker mappings are saved only in consumer mode; direct-load mode never writes them.
            saveGlossMarkerMappings();
        } else {
            final DabFileManager fm = new DabFileManager();
            // The new lexicon is built from the lexicon language tag and first name plus the gloss
            // map; the page returns false when this fails.
            success = fm.loadNewLexicon(getLexicon(),
                getSettings().getProgramName(),
                mLexiconLanguage.getLanguageTag().getFullTag(),
                mLexiconLanguage.getNames().getFirstText(), glossLanguages);

            if (!success) {
                final String msg =
                    getString("Message_Failed_Load_Lexicon") + "\n" +
                        StringUtils.nullToEmpty(fm.getErrorMessage());
                JOptionPane.showMessageDialog(this, msg,
                    getSettings().getProgramName(),
                    JOptionPane.WARNING_MESSAGE);
            }
        }
        return success;
    }

    private void addGlossRow(String marker, String code, String name) {
        final GlossRow row = new GlossRow(marker, code, name);
        mGlossRows.add(row);
        mGlossRowsPanel.add(row.mPanel);
        updateGlossRows();
    }

    private void removeGlossRow(GlossRow row) {
        mGlossRows.remove(row);
        mGlossRowsPanel.remove(row.mPanel);
        updateGlossRows();
    }

    private void updateGlossRows() {
        for (int i = 0; i < mGlossRows.size(); i++) {
            GlossRow row = mGlossRows.get(i);
            // Remove buttons show only while more than one row exists, which keeps at least one
            // row.
            row.mBtnRemove.setVisible(mGlossRows.size() > 1);
        }
        // Adding or removing child panels needs an explicit revalidate and repaint before the new
        // layout shows.
        mGlossRowsPanel.revalidate();
        mGlossRowsPanel.repaint();
        notifyPageContentsChanged();
    }

    private static JPanel createRowPanel() {
        return new JPanel(
            new FormLayout(ROW_COLUMNS, "4dlu, pref"));
    }

    private JTextField createTextField(String text) {
        final JTextField field = new JTextField(text);
        field.getDocument().addDocumentListener(mDocListener);
        return field;
    }

    private void selectLanguage(JTextField txtCode, JTextField txtName) {
        final LanguageCodeDialog dlg =
            new LanguageCodeDialog(getRootWindow(), getSettings());
        dlg.setVisible(true);
        // The fields change only when the dialog reports success; cancelling leaves the typed code
        // and name as they were.
        if (dlg.isSuccessful()) {
            final LangCodeInfo codeInfo = dlg.getSelectedLanguageCode();
            txtCode.setText(codeInfo.getLangCode());
            txtName.setText(codeInfo.getLangName());
        }
    }

    private Lexicon getLexicon() {
        return (Lexicon) getAppDefinition();
    }

    private void addDetectedToolboxGlossLanguages() {
        // Scans only when a source file and import options were given and the rows are still the
        // single untouched English row, so calling initialise again after rows were replaced or
        // edited does not add scanned rows twice.
        if (mSourceFilename == null || mToolboxImportOptions == null ||
            !hasDefaultEnglishRow()) {
            return;
        }

        try {
            final ToolboxMarkerScanner scanner = new ToolboxMarkerScanner();
            final List<String> glossMarkers = scanner.getGlossMarkers(
                new File(mSourceFilename.get()),
                mToolboxImportOptions.getCharset(),
                mToolboxImportOptions.getToolboxSettings());
            if (!glossMarkers.isEmpty()) {
                // The default row is dropped only when at least one marker was found; with none,
                // the English row stays.
                removeGlossRow(mGlossRows.get(0));
                for (String marker : glossMarkers) {
                    addDetectedGlossRow(marker);
                }
            }
        } catch (IOException e) {
            // Ignore scanning errors: gloss languages can still be entered
            // manually.
        }
    }

    private boolean hasDefaultEnglishRow() {
        boolean result = mGlossRows.size() == 1;
        if (result) {
            final GlossRow row = mGlossRows.get(0);
            result = row.mMarker.isEmpty() &&
                DEFAULT_GLOSS_CODE.equalsIgnoreCase(row.getCode()) &&
                DEFAULT_GLOSS_NAME.equalsIgnoreCase(row.getName());
        }
        return result;
    }

    private void addDetectedGlossRow(String marker) {
        // Drops the first character, e.g. "gv" becomes "v". saveGlossMarkerMappings later rebuilds
        // the key by putting "g" in front.
        final String markerSuffix = marker.substring(1);
        String code = ToolboxMarkerGuesser
            .getSuggestedGlossLanguageCode(marker,
                getSettings().getLangCodes());
        // The code comes first from the marker guesser, then from the import options' marker
        // language code; if both are blank, the code and name stay empty for the user to fill.
        if (StringUtils.isBlank(code)) {
            code = mToolboxImportOptions.getToolboxMarkerLanguageCode(marker);
        }
        String name = getLanguageName(code);

        // If the field is marked as vernacular, use the lexicon's language
        // instead of the suggested code.
        if (isVernacularMarkerSuffix(markerSuffix)) {
            code = mLexiconLanguage.getLanguageTag().getFullTag();
            name = mLexiconLanguage.getNames().getFirstText();
            mVernacularRowCode = code;
        }
        addGlossRow(markerSuffix, code, name);
    }

    /**
     * Keep rows with the vernacular marker suffix ("v") paired with the
     * current lexicon language, unless their code has been changed by the
     * user.
     */
    private void refreshVernacularGlossRows() {
        final String code =
            mLexiconLanguage.getLanguageTag().getFullTag();
        // Does nothing when the lexicon code is blank or unchanged since the last sync. For
        // example, if "v" rows were filled with "abc" and the lexicon language is now "xyz", rows
        // still showing "abc" or left blank get "xyz", while a row the user changed to "fr" is
        // left alone.
        if (StringUtils.isNotBlank(code) && !code.equals(mVernacularRowCode)) {
            for (GlossRow row : mGlossRows) {
                final boolean isUnchanged = StringUtils.isBlank(row.getCode()) ||
                    row.getCode().equals(mVernacularRowCode);
                if (isVernacularMarkerSuffix(row.mMarker) && isUnchanged) {
                    row.mTxtCode.setText(code);
                    row.mTxtName.setText(
                        mLexiconLanguage.getNames().getFirstText());
                }
            }
            mVernacularRowCode = code;
        }
    }

    /**
     * An empty marker never matches, so hand-added rows are never treated as vernacular.
     */
    private static boolean isVernacularMarkerSuffix(String markerSuffix) {
        return markerSuffix.equalsIgnoreCase("v");
    }

    private void saveGlossMarkerMappings() {
        if (mToolboxImportOptions == null) {
            return;
        }
        for (GlossRow row : mGlossRows) {
            if (StringUtils.isNotBlank(row.mMarker) &&
                StringUtils.isNotBlank(row.getCode())) {
                // Rows with a blank code are skipped, so no mapping is stored without a language;
                // the "g" prefix restores the full marker, e.g. suffix "e" maps "ge".
                mToolboxImportOptions.setMarkerField("g" + row.mMarker,
                    ToolboxImportField.GLOSS, row.getCode());
            }
        }
    }

    /**
     * Looks the name up in the settings language codes first, then in the import options' gloss
     * languages; a null result becomes "". Called only while import options are set.
     */
    private String getLanguageName(String code) {
        String result = "";
        if (StringUtils.isNotBlank(code)) {
            result = getSettings().getLangCodes().getLangNameFromCode(code);
            if (StringUtils.isBlank(result)) {
                result = mToolboxImportOptions.getGlossLanguages().get(code);
            }
        }
        return StringUtils.nullToEmpty(result);
    }
}
