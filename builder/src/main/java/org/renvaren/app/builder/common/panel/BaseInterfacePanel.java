/*
 * Builds a three-tab settings panel for an app's interface: the interface languages with a
 * default, per-language string translations, and the layout direction. The language table and the
 * translation tables are rebuilt lazily: dirty flags mark them stale, and the outer tab change
 * listener rebuilds only the table on the tab now showing. update() loads everything from the
 * current app definition, and mPauseListeners keeps the direction radios from writing back while
 * it sets them. Translations can be imported from or exported to xlsx or txt files, and each
 * language tab has a find field that filters its own table.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.ViewportFillingComponent;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.InterfaceLanguagesTablePane;
import org.renvaren.app.builder.common.table.TranslationsTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppLayoutDirection;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.TranslationMappingsXlsxReader;
import org.renvaren.app.lib.common.config.TranslationMappingsXlsxWriter;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Acts as the listener for both the languages table and the default-language panel, so a change in
 * one refreshes the other and the translation tables.
 */
public class BaseInterfacePanel extends BasePanel implements
        InterfaceLanguagesTablePane.InterfaceLanguageChangeListener,
        DefaultInterfaceLanguagePanel.DefaultInterfaceLanguageChangeListener {

    private final JTabbedPane mTabs;
    /**
     * True only while update() runs; saveChangesToDirectionTab checks it so that selecting a radio
     * from the loaded config does not write a value back into the features.
     */
    private boolean mPauseListeners = false;
    private JTabbedPane mTranslationTabs;
    private DefaultInterfaceLanguagePanel mDefaultPanel;
    private InterfaceLanguagesTablePane mLanguagesTable;
    /**
     * Holds one table per enabled interface language, in the same order as the tabs in
     * mTranslationTabs, because updateCurrentTranslationTableIfRequired looks a table up by the
     * selected tab index.
     */
    private final List<TranslationsTablePane> mTranslationTables;
    private JRadioButton radDirectionLtr;
    private JRadioButton radDirectionRtl;
    private JRadioButton radDirectionInterfaceLanguage;
    private JRadioButton radDirectionText;
    /**
     * Stale flags: set by the mark methods, cleared only when the matching table is actually
     * rebuilt.
     */
    private boolean mLanguagesTableNeedsUpdating;
    private boolean mTranslationTablesNeedUpdating;

    public BaseInterfacePanel(Settings settings) {
        super(settings);

        setLayout(new BorderLayout());

        mTranslationTables = new ArrayList<>();

        JPanel languagesTab = buildLanguagesTab();
        JPanel translationsTab = buildTranslationsTab();
        JPanel directionTab = buildDirectionTab();

        // The tables start out stale, so the first update() or the first switch to their tab fills
        // them.
        markAllTablesForUpdating();

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        mTabs.addTab(getString("Interface_Languages"), languagesTab);
        mTabs.addTab(getString("Interface_Translations"), translationsTab);
        mTabs.addTab(getString("Interface_Direction"), directionTab);

        add(mTabs, BorderLayout.CENTER);

        // Registered after the tabs are added, so selecting the first tab during construction
        // triggers no rebuild before any app is loaded.
        mTabs.addChangeListener(e -> updateCurrentTableIfRequired());
    }

    /**
     * Index 0 is the languages tab and index 1 the translations tab; the direction tab (2) has no
     * table, so selecting it does nothing.
     */
    private void updateCurrentTableIfRequired() {
        int tabIndex = mTabs.getSelectedIndex();
        switch (tabIndex) {
            case 0:
                if (mLanguagesTableNeedsUpdating) {
                    updateLanguageTable();
                }
                break;
            case 1:
                if (mTranslationTablesNeedUpdating) {
                    updateTranslationTables();
                }
                break;
        }
    }

    private JPanel buildLanguagesTab() {

        JPanel tab = new JPanel();
        tab.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());

        // Passing this registers the panel for onDefaultInterfaceLanguageChanged callbacks.
        mDefaultPanel = new DefaultInterfaceLanguagePanel(getSettings(), this);
        topPanel.add(mDefaultPanel, BorderLayout.CENTER);

        JPanel langsInfoPanel = new JPanel();
        langsInfoPanel.setLayout(new BorderLayout());
        langsInfoPanel.setBorder(new EmptyBorder(0, 0, 3, 0));
        JPanel leftPanel = new JPanel();
        FormLayout leftPanelLayout = new FormLayout("6dlu, 100dlu:grow, 6dlu", "4dlu, pref");
        leftPanel.setLayout(leftPanelLayout);
        JTextComponent lbl = buildTextAreaLabel(getString("Interface_Languages_Choice"));
        leftPanel.add(lbl, "2, 2, 1, 1");
        JPanel rightPanel = new JPanel();
        FormLayout rightPanelLayout = new FormLayout("0dlu, 90dlu, 3dlu", "2dlu, 15dlu");
        rightPanel.setLayout(rightPanelLayout);
        JButton btnAdd = new JButton(getString("Interface_Language_Add_Button"));
        // The lambda reads mLanguagesTable at click time, so it is safe that the field is only
        // assigned further down.
        btnAdd.addActionListener(e -> mLanguagesTable.addInterfaceLanguage());
        rightPanel.add(btnAdd, "2, 2, 1, 1");
        langsInfoPanel.add(leftPanel, BorderLayout.CENTER);
        langsInfoPanel.add(rightPanel, BorderLayout.EAST);
        topPanel.add(langsInfoPanel, BorderLayout.SOUTH);

        tab.add(topPanel, BorderLayout.PAGE_START);

        mLanguagesTable = new InterfaceLanguagesTablePane(getSettings(), this, true);
        tab.add(mLanguagesTable, BorderLayout.CENTER);

        return tab;
    }

    /**
     * Called when the default interface language is changed.
     */
    @Override
    public void onDefaultInterfaceLanguageChanged() {
        // Rebuilds the languages table at once, whatever its stale flag, since that table is on
        // the tab being used.
        updateLanguageTable();
    }

    /**
     * Called when the interface languages are changed.
     */
    @Override
    public void onInterfaceLanguagesChanged() {
        // Translation tables are only marked here; they are rebuilt the next time the translations
        // tab is selected.
        mDefaultPanel.update();
        markTranslationTablesForUpdating();
    }

    private JPanel buildTranslationsTab() {

        // TranslationsTabPanel is a plain JPanel tagged as ViewportFillingComponent.
        JPanel tab = new TranslationsTabPanel();
        tab.setLayout(new BorderLayout());

        // Info area at top, with Import and Export buttons below.
        JPanel topPanel = new JPanel(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 60dlu, 90dlu, 20dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 3dlu, pref");
        infoPanel.setLayout(layout);

        JTextComponent lblInfo = buildTextAreaLabel(getString("Interface_Translations_Info"));
        // The info text starts at column 2, row 2, and spans six columns, reaching the grow
        // column.
        infoPanel.add(lblInfo, "2, 2, 6, 1");

        topPanel.add(infoPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(new EmptyBorder(6, 6, 0, 6));
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

        JButton btnImport = new JButton(getString("Button_Import"));
        btnImport.addActionListener(e -> importStrings());
        buttonsPanel.add(btnImport);

        JButton btnExport = new JButton(getString("Button_Export"));
        btnExport.addActionListener(e -> exportStrings());
        buttonsPanel.add(btnExport);

        topPanel.add(buttonsPanel, BorderLayout.SOUTH);

        tab.add(topPanel, BorderLayout.PAGE_START);

        mTranslationTabs = new JTabbedPane();
        mTranslationTabs.setBorder(new EmptyBorder(3, 0, 0, 0));

        tab.add(mTranslationTabs, BorderLayout.CENTER);

        return tab;
    }

    private JPanel buildDirectionTab() {
        JPanel tab = new JPanel();
        tab.setLayout(new BorderLayout());
        // One listener is shared by all four direction radios; it reads whichever one is selected.
        ActionListener actionListener = e -> saveChangesToDirectionTab();

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 12dlu, 30dlu, 100dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 12dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");
        infoPanel.setLayout(layout);

        JTextComponent lblInfo = buildTextAreaLabel(getString("Interface_Direction_Info_1"));
        infoPanel.add(lblInfo, "2, 2, 4, 1");
        lblInfo = buildTextAreaLabel(getString("Interface_Direction_Info_2"));
        infoPanel.add(lblInfo, "2, 4, 4, 1");

        this.radDirectionLtr = new JRadioButton(getString("Interface_Direction_LTR"), true);
        infoPanel.add(this.radDirectionLtr, "3, 6, 3, 1");
        this.radDirectionLtr.addActionListener(actionListener);

        this.radDirectionRtl = new JRadioButton(getString("Interface_Direction_RTL"), false);
        infoPanel.add(this.radDirectionRtl, "3, 8, 3, 1");
        this.radDirectionRtl.addActionListener(actionListener);

        this.radDirectionInterfaceLanguage = new JRadioButton(getString("Interface_Direction_Interface_Language"), false);
        infoPanel.add(this.radDirectionInterfaceLanguage, "3, 10, 3, 1");
        this.radDirectionInterfaceLanguage.addActionListener(actionListener);

        this.radDirectionText = new JRadioButton(getString("Interface_Direction_Text"), false);
        infoPanel.add(this.radDirectionText, "3, 12, 3, 1");
        this.radDirectionText.addActionListener(actionListener);

        // The group keeps exactly one direction selected once the user clicks; it starts with LTR
        // selected.
        ButtonGroup radGroup = new ButtonGroup();
        radGroup.add(this.radDirectionLtr);
        radGroup.add(this.radDirectionRtl);
        radGroup.add(this.radDirectionInterfaceLanguage);
        radGroup.add(this.radDirectionText);

        tab.add(infoPanel, BorderLayout.PAGE_START);

        return tab;
    }

    /**
     * Shows a save dialog starting in the remembered translations folder and writes the app's
     * mappings as xlsx or as a commented text file.
     */
    private void exportStrings() {
        String startDir = getExportStringsFolder();

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(getString("Interface_Export_Select_File"));

        FileNameExtensionFilter xlsxFilter = new FileNameExtensionFilter(getString("Excel_Files") +
                " (*.xlsx)", "xlsx");
        FileNameExtensionFilter txtFilter = new FileNameExtensionFilter(getString("Text_Files") +
                " (*.txt)", "txt");
        fileChooser.addChoosableFileFilter(xlsxFilter);
        fileChooser.addChoosableFileFilter(txtFilter);
        // The text format is preselected, and with the accept-all filter removed the user must
        // pick xlsx or txt.
        fileChooser.setFileFilter(txtFilter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int returnVal = fileChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Remembers the chosen folder under the same key that importStrings and
            // getExportStringsFolder use.
            getSettings().setDefaultFolder("string-translations",
                    fileChooser.getCurrentDirectory().getPath());
            String filename = fileChooser.getSelectedFile().getPath();

            // xlsx is used if its filter is chosen or the typed name already ends in .xlsx. For
            // example, "strings.xlsx" under the txt filter gives xlsx, while "strings" under the
            // txt filter becomes "strings.txt".
            boolean useXlsx = (fileChooser.getFileFilter() == xlsxFilter ||
                    FileUtils.getFilenameExt(filename).equalsIgnoreCase("xlsx"));

            if (useXlsx) {
                if (!FileUtils.getFilenameExt(filename).equalsIgnoreCase("xlsx")) {
                    filename = filename + ".xlsx";
                }
                TranslationMappingsXlsxWriter.writeToFile(getMappings(), filename);
            } else {
                if (!FileUtils.getFilenameExt(filename).equalsIgnoreCase("txt")) {
                    filename = filename + ".txt";
                }
                List<String> strs = getMappings().getLinesForWritingStringsToFile();
                // Four header lines (title, program name and version, creation time, blank
                // separator) are inserted before the mapping lines, in indices 0 to 3.
                strs.add(0, "# Interface Translations");
                strs.add(1, "# " + getSettings().getProgramName() + " " + getSettings().getVersion());
                String dateStr = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date());
                strs.add(2, "# Created: " + dateStr);
                strs.add(3, "");
                FileUtils.writeToFile(strs, filename);
            }
        }
    }

    /**
     * Reads translations into the app's mappings from a chosen file, then refreshes the tables.
     */
    private void importStrings() {
        String startDir = getExportStringsFolder();

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(getString("Interface_Import_Select_File"));

        FileNameExtensionFilter allFilter = new FileNameExtensionFilter(getString("All_Translation_Files") +
                " (*.xlsx, *.txt)", "xlsx", "txt");
        FileNameExtensionFilter xlsxFilter = new FileNameExtensionFilter(getString("Excel_Files") +
                " (*.xlsx)", "xlsx");
        FileNameExtensionFilter txtFilter = new FileNameExtensionFilter(getString("Text_Files") +
                " (*.txt)", "txt");
        fileChooser.addChoosableFileFilter(allFilter);
        fileChooser.addChoosableFileFilter(xlsxFilter);
        fileChooser.addChoosableFileFilter(txtFilter);
        fileChooser.setFileFilter(allFilter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            getSettings().setDefaultFolder("string-translations",
                    fileChooser.getCurrentDirectory().getPath());

            String filename = fileChooser.getSelectedFile().getPath();
            // The format is chosen only by extension: .xlsx goes to the xlsx reader, and any other
            // file goes to the text loader.
            if (FileUtils.getFilenameExt(filename).equalsIgnoreCase("xlsx")) {
                TranslationMappingsXlsxReader.readFromFile(getMappings(), filename);
            } else {
                FileManager.loadLocalisationStrings(getMappings(), filename);
            }
            // The imported strings can affect both the language and translation tables, so both
            // are marked and the visible one is rebuilt now.
            markAllTablesForUpdating();
            updateCurrentTableIfRequired();
        }
    }

    private void markAllTablesForUpdating() {
        mLanguagesTableNeedsUpdating = true;
        markTranslationTablesForUpdating();
    }

    private void markTranslationTablesForUpdating() {
        mTranslationTablesNeedUpdating = true;
    }

    /**
     * Returns the remembered folder, or falls back to a "String Translations" folder under the
     * apps folder in the user's documents, creating it if needed.
     */
    private String getExportStringsFolder() {
        String startDir = getSettings().getDefaultFolder("string-translations");
        if (!FileUtils.directoryExists(startDir)) {
            // Our default directory doesn't exist, so let's go with the
            // "String Translations" folder in our Apps directory.
            startDir = FileUtils.fileSep(getSettings().getAppsFolderInMyDocuments(), "String Translations");
            FileUtils.makeDirectories(startDir);
        }
        return startDir;
    }

    private TranslationMappings getMappings() {
        return getAppConfig().getTranslationMappings();
    }

    /**
     * Maps the selected radio to a layout direction and stores its text form in the app features.
     * If no radio is selected it falls back to left-to-right.
     */
    private void saveChangesToDirectionTab() {
        if (!mPauseListeners) {
            AppLayoutDirection dir;

            if (this.radDirectionLtr.isSelected()) {
                dir = AppLayoutDirection.LEFT_TO_RIGHT;
            } else if (this.radDirectionRtl.isSelected()) {
                dir = AppLayoutDirection.RIGHT_TO_LEFT;
            } else if (this.radDirectionInterfaceLanguage.isSelected()) {
                dir = AppLayoutDirection.FROM_INTERFACE_LANGUAGE;
            } else if (this.radDirectionText.isSelected()) {
                dir = AppLayoutDirection.FROM_TEXT;
            } else {
                dir = AppLayoutDirection.LEFT_TO_RIGHT;
            }

            getAppConfig().getFeatures().setValue("app-layout-direction", dir.getText());
        }
    }

    /**
     * Pauses the direction listener, reloads the default-language panel, runs the updateMappings
     * hook, and rebuilds the visible table. It then selects the radio for the stored direction and
     * releases the pause last.
     */
    @Override
    public void update() {
        mPauseListeners = true;

        mDefaultPanel.update(getAppDefinition());

        // Runs before the tables are marked, so a subclass's changes to the mappings are seen by
        // the rebuilt tables.
        updateMappings();

        markAllTablesForUpdating();
        updateCurrentTableIfRequired();

        AppLayoutDirection dir = getAppConfig().getAppLayoutDirection();
        // Each of the four directions has its own radio. With no default branch, any other value
        // leaves the current selection unchanged.
        switch (dir) {
            case LEFT_TO_RIGHT:
                this.radDirectionLtr.setSelected(true);
                break;
            case RIGHT_TO_LEFT:
                this.radDirectionRtl.setSelected(true);
                break;
            case FROM_INTERFACE_LANGUAGE:
                this.radDirectionInterfaceLanguage.setSelected(true);
                break;
            case FROM_TEXT:
                this.radDirectionText.setSelected(true);
                break;
        }

        mPauseListeners = false;
    }

    /**
     * Discards all language tabs and builds one per enabled interface language; disabled languages
     * get no tab.
     */
    private void updateTranslationTables() {
        mTranslationTabs.removeAll();
        mTranslationTables.clear();
        // Build up a tab for each interface language.
        for (WritingSystem ws : getAppConfig().getInterfaceLanguages()) {
            if (ws.isEnabled()) {
                TranslationsTablePane table = new TranslationsTablePane(getSettings());
                table.setLanguageCode(ws.getCode());
                JPanel translationsTab = buildTranslationsTab(table);
                // The tab title is the language's first name, or its code when that name is blank.
                String tabTitle = ws.getNames().getFirstText();
                if (StringUtils.isBlank(tabTitle)) {
                    tabTitle = ws.getCode();
                }
                mTranslationTabs.addTab(tabTitle, translationsTab);
                mTranslationTables.add(table);
            }
        }
        // Selecting a language tab fills that tab's table when it is first viewed.
        mTranslationTabs.addChangeListener(e -> updateCurrentTranslationTableIfRequired());

        // Records on every mapping whether isMappingDisplayed accepts it, before any table is
        // filled.
        for (TranslationMapping mapping : getMappings()) {
            mapping.setEnabled(isMappingDisplayed(mapping));
        }

        // Update table data.
        for (TranslationsTablePane table : mTranslationTables) {
            // Only the app definition is set here; rows are loaded later, when a table is shown.
            table.setAppDefinition(getAppDefinition());
        }
        // Only the selected language's table is filled now; the others are filled when their tabs
        // are selected.
        updateCurrentTranslationTableIfRequired();
        mTranslationTablesNeedUpdating = false;
    }

    /**
     * Builds a panel for an interface language tab.
     */
    private JPanel buildTranslationsTab(TranslationsTablePane translationsTable) {
        // The tab has a find field at the top, followed by a table of
        // settings where one can change the translations.

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JTextField txtFinder = new JTextField();

        JPanel formPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 40dlu, 60dlu, 40dlu:grow, 3dlu", "8dlu, 15dlu, 1dlu");
        formPanel.setLayout(layout);
        JLabel lbl = buildLabel(getString("Styles_Find"));
        formPanel.add(lbl, "2, 2, 1, 1");

        // Each tab has its own find field and listener, bound to that tab's table, so filtering
        // one language leaves the others unaffected.
        SimpleDocumentListener listener = e -> onFindChanged(translationsTable, txtFinder);
        formPanel.add(txtFinder, "3, 2, 2, 1");
        txtFinder.getDocument().addDocumentListener(listener);

        panel.add(formPanel, BorderLayout.NORTH);
        panel.add(translationsTable, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Called when the find field is changed.
     * @param translationsTable The translations table that should be filtered.
     * @param txtFinder The text field containing the search term.
     */
    private void onFindChanged(TranslationsTablePane translationsTable, JTextField txtFinder) {
        // Surrounding spaces are trimmed, so a field holding only spaces filters with an empty
        // string.
        translationsTable.filterTable(txtFinder.getText().trim());
    }

    /**
     * The bounds check covers index -1 when there are no tabs. An empty table is treated as never
     * filled and is loaded on selection.
     */
    private void updateCurrentTranslationTableIfRequired() {
        int tabIndex = mTranslationTabs.getSelectedIndex();
        if (tabIndex >= 0 && tabIndex < mTranslationTables.size()) {
            TranslationsTablePane table = mTranslationTables.get(tabIndex);
            if (table.getRowCount() == 0) {
                table.updateTable();
            }
        }
    }

    /**
     * Returns true if the mapping should be displayed in the table of translations.
     */
    protected boolean isMappingDisplayed(TranslationMapping mapping) {
        // By default, all mappings are included, but this can be overridden for different
        // subclass implementations.
        boolean isDisplayed = true;
        String id = mapping.getId();
        Security security = getAppConfig().getSecurity();
        // PIN and user-list strings are shown only when the security mode requires a code.
        if (id.equals("Menu_Users_Add") ||
                id.equals("Menu_Users_List") ||
                id.equals("Security_Enter_PIN") ||
                id.equals("Security_Incorrect_PIN") ||
                id.equals("Security_Device_Id")) {
            isDisplayed = (security.getMode() == SecurityMode.CODE_REQUIRED);
        }
        // This check is separate from the others, so the calculator string is shown only in
        // calculator mode.
        if (id.equals("Security_Calculator")) {
            isDisplayed = (security.getMode() == SecurityMode.CALCULATOR);
        }
		// Checked before the general "Game_" prefix. For example, "Game_Snake" is shown only in
		// snake mode, while any other "Game_" id is shown in either game mode.
		if (id.equals("Game_Falling_Blocks")) {
			isDisplayed = (security.getMode() == SecurityMode.FALLING_BLOCKS);
		} else if (id.equals("Game_Snake")) {
			isDisplayed = (security.getMode() == SecurityMode.SNAKE);
		} else if (id.startsWith("Game_")) {
			isDisplayed =
					(security.getMode() == SecurityMode.FALLING_BLOCKS ||
							security.getMode() == SecurityMode.SNAKE);
		}
        // Checked last, so for an id with the "Account_" prefix the user-accounts feature alone
        // decides.
        if (id.startsWith("Account_")) {
            isDisplayed = getAppConfig().getFeatures().hasFeature("user-accounts");
        }
        return isDisplayed;
    }

    /**
     * Clears the stale flag only after the table has been refilled from the current app
     * definition.
     */
    private void updateLanguageTable() {
        mLanguagesTable.setAppDefinition(getAppDefinition());
        mLanguagesTable.updateTable();
        mLanguagesTableNeedsUpdating = false;
    }

    /**
     * Performs any configuration of translation mappings.
     */
    protected void updateMappings() {
        // Not implemented for base class.
    }

    /**
     * Adds one finder item per translation mapping, all under the same page and the translations
     * section.
     */
    @Override
    public void addFinderItems(AppDefinition app, FinderItems finderItems, String pageId, String tabTitle) {
        // Add the value of each translation mapping.
        TranslationMappings mappings = getMappings();
        // The language comes from the builder's own settings, not from the app being edited. Each
        // mapping falls back to its default or first string when that language has no entry.
        String lang = getSettings().getTranslationMappings().getLanguage();
        for (TranslationMapping mapping : mappings) {
            String stringForLanguage = mapping.getTranslations().getStringForLanguageOrDefaultOrFirst(lang);
            // Item text has the form "<Translation label> | <translated string>".
            String itemText = getString("Translation") + " | " + stringForLanguage;
            finderItems.add(pageId, getString("Interface_Translations"), null, itemText);
        }
    }

    /**
     * Panel for the translations tab, marked as filling the viewport.
     */
    private static class TranslationsTabPanel extends JPanel implements ViewportFillingComponent {
    }

}
