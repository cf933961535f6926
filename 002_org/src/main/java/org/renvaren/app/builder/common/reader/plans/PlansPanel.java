/*
 * Builds the study plans panel, which has three tabs: a plans list, the default reminder times,
 * and an optional HTML preview. The plans list is a table plus two buttons. One button adds plans
 * from chosen .sfm/.txt files and the other adds them from the gallery dialog. Either way, plan
 * and image files are copied into the app's data "plans" folder. When the library had no plans
 * before, bottom navigation buttons are added. The preview exports a plan chooser page in a chosen
 * interface language. The shared mPauseListeners flag stops combo listeners from reacting while
 * code fills or selects combo items.
 */
package org.renvaren.app.builder.common.reader.plans;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemBuilder;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.PlanParser;
import org.renvaren.app.lib.scripture.plans.PlanState;
import org.renvaren.app.lib.scripture.plans.Plans;

/**
 * The Study Plans panel
 */
public class PlansPanel extends BaseCommonReaderPanel implements ViewerPanel.ViewerPanelListener {

    /**
     * Not final because buildPlansTab assigns it, rather than the constructor doing so directly.
     */
    private PlansTablePane mTable;
    private final JTabbedPane mTabs;
    /**
     * While set, the reminder-time combos do not write to the plans features and the viewer
     * language combo does not refresh the viewer. Code sets it around its own combo changes,
     * because those changes fire action events too.
     */
    private boolean mPauseListeners = false;
    private final JPanel mTabPlans;
    private final JPanel mTabSettings;
    private ViewerPanel mPlansViewer;
    private JComboBox<InterfaceLanguageComboItem> cbxViewerLanguage;
    /**
     * Code of the interface language picked for the viewer. It stays null until a language is
     * chosen or selected, and getViewerLanguage then falls back to the translation mappings
     * language.
     */
    private String mCurrentViewerLanguage;

    /**
     * Each combo holds the half-hour slots built by fillTimeCombo, and saveSettings stores its
     * selection as a plans feature.
     */
    private JComboBox<String> cbxReminderTime1;
    private JComboBox<String> cbxReminderTime2;
    
    /**
     * Create a new panel.
     *
     * @param settings The builder settings.
     */
    public PlansPanel(CommonReaderSettings settings) {
        super(settings);
        setLayout(new BorderLayout());
        
        // Both tab panels are built before the tabbed pane exists, so updateTabs can add them as
        // ready-made components.
        mTabPlans = buildPlansTab();
        mTabSettings = buildSettingsTab();

        // build Tabs
        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        add(mTabs, BorderLayout.CENTER);

        updateTabs();
    }
    
    private void updateTabs() {
        // Tabs and the change listener are set up only while the pane has no tabs, which is on the
        // first call from the constructor. Later calls from update() leave the tabs and listener
        // as they are, so only one listener is ever registered.
        boolean rebuildTabs = (mTabs.getTabCount() == 0);
        
        // Setup Tabs
        if (rebuildTabs) {
            mTabs.removeAll();
            mTabs.addTab(getString("Plans"), mTabPlans);
            mTabs.addTab(getString("Plans_Settings"), mTabSettings);
            if (getSettings().isViewerEnabled()) {
                JPanel tabViewer = buildViewerTab();
                mTabs.addTab(getString("Contents_Tab_Viewer"), tabViewer);
            }

            // EVENT: Tab changed
            mTabs.addChangeListener((ChangeEvent e) -> {
                // The viewer is rebuilt only when its tab is selected, so switching to the other
                // tabs does no export work.
                int tabIndex = mTabs.getSelectedIndex();
                if (tabIndex == getViewerTabIndex()) {
                    updateViewer();
                }
            });
        }
    }
    
    private int getViewerTabIndex() {
        // The viewer tab is added third, so its index is 2. When the viewer is disabled, -1 is
        // returned, and callers comparing it with the selected index then never match a tab.
        return (getSettings().isViewerEnabled()) ? 2 : -1;
    }

    private JPanel buildPlansTab() {
        JPanel tab = new JPanel();
        tab.setLayout(new BorderLayout());
        
        // Instructions panel
        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 6dlu, pref, 0dlu");
        infoPanel.setLayout(layout);
        JTextComponent lbl = buildTextAreaLabel(getString("Plans_Info_1"));
        // JGoodies cell constraints read column, row, column span, row span. Each label starts at
        // column 2 and spans the 60dlu, 70dlu and growing columns.
        infoPanel.add(lbl, "2, 2, 3, 1");
        lbl = buildTextAreaLabel(getString("Plans_Info_2"));
        infoPanel.add(lbl, "2, 4, 3, 1");
  
        topPanel.add(infoPanel, BorderLayout.CENTER);
        
        // buttons panel
        JPanel buttonsPanel = buildButtonPanel();

        // Add Plan button
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Plans_Add_Plan_Button"));
        btnAdd.addActionListener((ActionEvent e) -> {
            addPlan();
        });
        buttonsPanel.add(btnAdd);

        // Add Plan from Gallery button
        JButton btnAddFromGallery = new JButton();
        btnAddFromGallery.setText(getString("Plans_Add_Plan_From_Gallery_Button"));
        btnAddFromGallery.addActionListener((ActionEvent e) -> {
            addPlanFromGallery();
        });
        buttonsPanel.add(btnAddFromGallery);

        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        
        tab.add(topPanel, BorderLayout.PAGE_START);
        
        // main content table
        mTable = new PlansTablePane(getLibrary(), getSettings(), false);
        // The false flag is passed to the table here, while the gallery dialog passes true for its
        // version of the same table.
        tab.add(mTable, BorderLayout.CENTER);
        
        return tab;
    }

    private void saveSettings() {
    	// Programmatic selections in updateSettingsTab set the flag, so reloading the stored times
    	// does not write them straight back.
    	if (!mPauseListeners) {
	    	Features features = getLibrary().getPlans().getFeatures();
	    	features.setValue("default-reminder-time-1", (String)cbxReminderTime1.getSelectedItem());
	    	features.setValue("default-reminder-time-2", (String)cbxReminderTime2.getSelectedItem());
    	}
    }
    
    private void updateSettingsTab() {
    	// The flag is raised before the combos are selected, because each setSelectedItem or
    	// setSelectedIndex call fires the action listener that would call saveSettings.
    	mPauseListeners = true;
    	Features features = getLibrary().getPlans().getFeatures();
    	setTimeinCombo(cbxReminderTime1, features.getValue("default-reminder-time-1"));
    	setTimeinCombo(cbxReminderTime2, features.getValue("default-reminder-time-2"));
    	mPauseListeners = false;
    }
    
    private JPanel buildSettingsTab() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, "
                + "12dlu, 60dlu, 50dlu, 160dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu");
        panel.setLayout(layout);
        
        // One listener is shared by both combos, and it saves both values whichever combo changed.
        ActionListener actionListener = e -> { saveSettings(); };
        
        // info label
        JTextComponent lblInfo = buildTextAreaLabel(getString("Plans_Settings_Notifications_Time_Info"));
        panel.add(lblInfo, "2, 2, 6, 1");

        // Reminder 1 time select
        JLabel lbl = buildLabel(getString("Plans_Settings_Reminder_1"));
        panel.add(lbl, "3, 4, 1, 1");
        cbxReminderTime1 = new JComboBox<>();
        // The combo is filled before its listener is attached, so adding the first item, which
        // makes it selected, does not trigger saveSettings while the panel is still being built.
        fillTimeCombo(cbxReminderTime1);
        panel.add(cbxReminderTime1, "4, 4, 1, 1");
    	cbxReminderTime1.addActionListener(actionListener);

        // Reminder 2 time select
        lbl = buildLabel(getString("Plans_Settings_Reminder_2"));
        panel.add(lbl, "3, 6, 1, 1");
        cbxReminderTime2 = new JComboBox<>();
        fillTimeCombo(cbxReminderTime2);
        panel.add(cbxReminderTime2, "4, 6, 1, 1");
    	cbxReminderTime2.addActionListener(actionListener);

        return panel;
    }
    
    private void fillTimeCombo(JComboBox<String> combo) {
    	// Hours 4 to 22 inclusive give 19 hours, each with a :00 and a :30 entry, so each combo
    	// holds 38 items. The first item is the 4 o'clock :00 slot and the last is the 22 o'clock
    	// :30 slot.
    	for (int i=4; i<=22; i++) {
    		String hour = StringUtils.padWithInitialZeros(i, 2);
    		combo.addItem(hour + ":00");
    		combo.addItem(hour + ":30");
    	}
    }
    
	/**
	 * Update the selected item on the specified combo box.
	 * @param comboBox The combo box.
	 * @param time The time.
	 */
	protected void setTimeinCombo(JComboBox<String> comboBox, String time) {
		// A stored time is selected only if it matches an item exactly. For an uneditable
		// JComboBox, an unknown value leaves the current selection unchanged.
		if (StringUtils.isNotBlank(time)) {
			comboBox.setSelectedItem(time);
		} else {
			// A blank or missing stored time falls back to the first slot, the 4 o'clock :00
			// entry.
			comboBox.setSelectedIndex(0);
		}
	}
    
    private JPanel buildViewerTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // Instructions panel
        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BorderLayout());
        
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
            "6dlu, 100dlu, "
                + "10dlu:grow, "
                + "60dlu, 3dlu, 110dlu, "
                + "6dlu", 
            "12dlu, pref, 6dlu, 15dlu, 3dlu");
        infoPanel.setLayout(layout);

        // info label
        JTextComponent lbl = buildTextAreaLabel(getString("Plans_Viewer_Info"));
        infoPanel.add(lbl, "2, 2, 5, 1");
        
        // Language combo
        cbxViewerLanguage = new JComboBox<>();
        infoPanel.add(cbxViewerLanguage, "2, 4, 1, 1");
        cbxViewerLanguage.addActionListener((ActionEvent e) -> {
            // Events fired while updateLanguageComboForViewer refills the combo are ignored here,
            // so a refill does not cause a second viewer refresh.
            if (!mPauseListeners) {
                InterfaceLanguageComboItem item = (InterfaceLanguageComboItem)cbxViewerLanguage.getSelectedItem();
                // The user's pick is stored before the refresh, because updateViewer rebuilds the
                // combo and reselects whatever getViewerLanguage returns.
                mCurrentViewerLanguage = (item != null) ? item.getCode() : null;
                updateViewer();
            }
        });

        // refresh button
        JButton btnRefresh = new JButton();
        btnRefresh.setText(getString("Button_Refresh"));
        btnRefresh.addActionListener((ActionEvent e) -> {
            updateViewer();
        });
        infoPanel.add(btnRefresh, "4, 4, 1, 1");

        // view in browser button
        JButton btnViewInBrowser = new JButton();
        btnViewInBrowser.setText(getString("Button_View_In_Browser"));
        btnViewInBrowser.addActionListener((ActionEvent e) -> {
            // mPlansViewer is created later in this method, but it is always set by the time a
            // user can click this button.
            mPlansViewer.viewInBrowser();
        });
        infoPanel.add(btnViewInBrowser, "6, 4, 1, 1");

        pnlTop.add(infoPanel, BorderLayout.NORTH);

        panel.add(pnlTop, BorderLayout.NORTH);

        // Create Viewer
        mPlansViewer = new ViewerPanel(getSettings(), this);
        // This panel is passed as the viewer's listener, and onWriteHtmlFilesForViewer is that
        // listener's callback for producing the HTML file.
        panel.add(mPlansViewer, BorderLayout.CENTER);

        return panel;
    }

    private void updateViewer() {
        // The language list is refreshed first, so mCurrentViewerLanguage is settled before the
        // viewer update reads it through getViewerLanguage.
        updateLanguageComboForViewer();
        mPlansViewer.update(getAppDefinition());
    }

    private void updateLanguageComboForViewer() {
        // The current language is read before the combo is cleared, because removeAllItems would
        // otherwise lose the selection it is based on.
        String selectedLang = getViewerLanguage();
        mPauseListeners = true;
        cbxViewerLanguage.removeAllItems();
        for (WritingSystem ws : getLibrary().getConfig().getInterfaceLanguages()) {
            if (ws.isEnabled()) {
                // Only enabled interface languages are listed. Each language is named in the
                // builder's own interface language and keeps its code for matching.
                cbxViewerLanguage.addItem(new InterfaceLanguageComboItem(ws.getCode(), ws.getNameToDisplay(getSettings().getInterfaceLanguage())));
            }
        }
        
        selectViewerLanguage(selectedLang);
        mPauseListeners = false;
    }

    private void selectViewerLanguage(String selectedLang) {
        // Select the requested interface language. If the language selected is not found,
        // select the first item.
        int selectedIndex = -1;
        // Codes are compared ignoring case. A null or unknown requested language matches nothing,
        // because equalsIgnoreCase(null) returns false.
        for (int i = 0; i < cbxViewerLanguage.getItemCount(); i++) {
            InterfaceLanguageComboItem item = cbxViewerLanguage.getItemAt(i);
            if (item.getCode().equalsIgnoreCase(selectedLang)) {
                selectedIndex = i;
                break;
            }
        }
        // With no match, the first listed language is used, for example when the previously chosen
        // language has since been disabled.
        if (selectedIndex < 0 && cbxViewerLanguage.getItemCount() > 0) {
            selectedIndex = 0;
        }
        // With an empty combo nothing is selected, and mCurrentViewerLanguage keeps its previous
        // value.
        if (selectedIndex >= 0) {
            cbxViewerLanguage.setSelectedIndex(selectedIndex);
            InterfaceLanguageComboItem item = cbxViewerLanguage.getItemAt(selectedIndex);
            mCurrentViewerLanguage = item.getCode();
        }
    }

    private String getViewerLanguage() {
        String result = mCurrentViewerLanguage;
        // Until a language has been picked, the viewer follows the language the translation
        // mappings already use.
        if (StringUtils.isBlank(result)) {
            result = getLibrary().getConfig().getTranslationMappings().getLanguage();
        }
        return result;
    }

    /**
     * Handle a request to export the HTML file to view in the Viewer panel.
     * @return The HTML filename just created.
     */
    @Override
    public String onWriteHtmlFilesForViewer() {
        String htmlFilename;
        // The export text comes from the translation mappings, so their language is switched to
        // the viewer language just for this export.
        String originalLang = getLibrary().getConfig().getTranslationMappings().getLanguage();
        try {
            getLibrary().getConfig().getTranslationMappings().setLanguage(getViewerLanguage());
            htmlFilename = exportPlanChooserAsHtml();
        }
        finally {
            // The finally block restores the original language even when the export throws, so the
            // app's configured language is never left changed.
            getLibrary().getConfig().getTranslationMappings().setLanguage(originalLang);
        }

        return htmlFilename;
    }

    public String exportPlanChooserAsHtml() {
        // Output goes to <HTML output dir>/<package name>/plans. The images and fonts subfolders
        // created below match the relative paths given to the writer.
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getLibrary().getPackageName(), "plans");
        FileUtils.makeDirectories(destDir);

        // Copy needed images to destination directory
        Plans plans = getLibrary().getPlans();
        String imgDir = FileUtils.fileSep(destDir, "images");
        FileUtils.makeDirectories(imgDir);
        for (Plan plan : plans) {
            for (Image image : plan.getImages()) {
                if (image.hasFilename()) {
                    // Image filenames are resolved against the app's data "plans" folder, and
                    // images missing there are skipped without error.
                    String imgFilename = FileUtils.fileSep(getPlansDataFolder(), image.getFilename());
                    if (FileUtils.fileExists(imgFilename)) {
                        // Only the base name is kept, so every image lands directly in the images
                        // folder.
                        String destFilename = FileUtils.filenameWithoutPath(imgFilename);
                        String destFilenameWithPath = FileUtils.fileSep(imgDir, destFilename);
                        FileUtils.copy(imgFilename, destFilenameWithPath);
                    }
                }
            }
        }
        
        // Copy needed fonts to destination directory
        String fontsDir = FileUtils.fileSep(destDir, "fonts");
        FileUtils.makeDirectories(fontsDir);
        // Every configured app font is copied from the library's data directory, so the page's
        // relative "fonts" path can find it.
        for (Font font : getLibrary().getAppConfig().getFonts()) {
            String srcFilename = FileManager.getFullFontFilename(font, getLibrary().getDataDir());
            String destFilename = FileUtils.fileSep(fontsDir, FileUtils.filenameWithoutPath(srcFilename));
            FileUtils.copy(srcFilename, destFilename);
        }
        
        // Copy missing italic fonts from the font source folder
        Fonts italicFonts = getMissingItalicsFontsFromFontGroups();
        // Only italic fonts that were actually found and copied are tracked, so exactly these can
        // be taken out of the font list afterwards.
        Fonts copiedItalicFonts = new Fonts();
        for (Font font : italicFonts) {
            String srcFilename = FileManager.getFullFontFilename(font, getSettings().getFontSourceDir());
            String destFilename = FileUtils.fileSep(fontsDir, FileUtils.filenameWithoutPath(font.getFilename()));
            // A blank source name means the italic font could not be found in the font source
            // folder, so it is neither copied nor added.
            if (StringUtils.isNotBlank(srcFilename)) {
                FileUtils.copy(srcFilename, destFilename);
                copiedItalicFonts.add(font);
            }
        }
        // The copied italic fonts are added to the app's font list only for the writer's use
        // during this export.
        getLibrary().getAppConfig().getFonts().addAll(copiedItalicFonts);
        String htmlFilename;
        try {
            // write html file to destination
            PlanDisplayWriter writer = new PlanDisplayWriter(getLibrary());
            writer.setExportType(ExportType.HTML);
            writer.setFontDir("fonts"); // make the relative path to the fonts folder
            writer.setImagesDir("images"); // make the relative path to the images folder
            // Only plans in the AVAILABLE state appear on the chooser page.
            String html = writer.getHtmlForPlanChooserPage(EnumSet.of(PlanState.AVAILABLE));
            String filename = "plans.html";
            htmlFilename = FileUtils.fileSep(destDir, filename);
            FileUtils.writeToFile(html, htmlFilename);
        } finally {
            // Removing the added fonts in finally keeps the app configuration as it was, even if
            // writing the page fails.
            getLibrary().getAppConfig().getFonts().removeAll(copiedItalicFonts);
        }
        // The full path of plans.html is returned, and onWriteHtmlFilesForViewer passes it on to
        // the viewer.
        return htmlFilename;
    }

    private void addPlan() {
        // attempt to get default folder from settings else use home folder
        String startDir = getSettings().getDefaultFolder("plans");
        // A remembered folder that no longer exists is dropped, so the chooser is not pointed at a
        // missing directory.
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }

        JFileChooser fileChooser = new JFileChooser();
        // Several files can be chosen at once, and only .sfm and .txt files are offered because
        // the accept-all filter is turned off.
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Plans_Add_Plan_Dialog_Title"));
        String description = getString("Plans") + " (*.sfm, *.txt)";
        FileNameExtensionFilter filter = new FileNameExtensionFilter(description, "sfm", "txt");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);
        int returnVal = fileChooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The chooser's current folder is saved as the "plans" default, so the next add starts
            // there.
            getSettings().setDefaultFolder("plans", fileChooser.getCurrentDirectory().getPath());
            File[] files = fileChooser.getSelectedFiles();
            if (files != null) {
                // loop through the selected files and add each one that is valid
                for (File file : files) {
                    String srcFilename = file.getPath();
                    // Selected files that no longer exist are skipped, and each remaining file is
                    // parsed and added on its own.
                    if (FileUtils.fileExists(srcFilename)) {
                        addPlanFromFile(srcFilename);
                    }
                }
            }
            // The table is refreshed after any approved dialog, even when no file was added.
            updateTable();
        }
    }
    
    private void addPlanFromFile(String srcFilename) {
        // Checked before the plan is added, so the navigation buttons are added only when the
        // library had no plans before this file. With several files selected, only the first can
        // qualify.
        boolean isFirstPlan = getLibrary().getPlans().isEmpty();
        PlanParser parser = new PlanParser(getLibrary());
        List<String> lines = FileUtils.readFileToStringList(srcFilename);
        // A file that cannot be read into lines is skipped entirely: no plan is added and nothing
        // is copied.
        if (lines != null) {
            Plan plan = new Plan();
            parser.loadPlanFromStringList(plan, lines);
            // Only the base filename is stored, matching the name the file is given when copied
            // into the data folder below.
            plan.setPlanFilename(FileUtils.filenameWithoutPath(srcFilename));
            getLibrary().getPlans().add(plan);

            // copy the plan file
            FileUtils.makeDirectories(getPlansDataFolder());
            // A file with the same name already in the data folder is overwritten by the copy.
            String destFilename = FileUtils.fileSep(getPlansDataFolder(), FileUtils.filenameWithoutPath(srcFilename));
            FileUtils.copy(srcFilename, destFilename);

            // also copy its image file if one is specified
            if (plan.hasImage()) {
                // The image named in the plan is looked up relative to the plan file's own folder.
                // If it is not there, it is not copied.
                String srcDir = FileUtils.filePath(srcFilename);
                String srcImageFilename = FileUtils.fileSep(srcDir, plan.getImage().getFilename());
                if (FileUtils.fileExists(srcImageFilename)) {
                    String destImageFilename = FileUtils.fileSep(getPlansDataFolder(), FileUtils.filenameWithoutPath(srcImageFilename));
                    FileUtils.copy(srcImageFilename, destImageFilename);
                }
            }

            if (isFirstPlan) {
                addBottomNavigationButtons();
            }
        }
    }

    private void addBottomNavigationButtons() {
        NavigationMenuItems bottomButtons = getLibrary().getConfig().getBottomNavigationItems();
        // Nothing is added if a plans button already exists. Otherwise contents and book buttons
        // are added first when missing, and the plans button always goes last.
        if (!bottomButtons.hasItemType(NavigationMenuItemType.PLANS)) {
            MenuItemBuilder builder = new MenuItemBuilder(getSettings(), getLibrary(), false);
            // A contents button is added only when the library has a contents screen.
            if (getLibrary().hasContentsScreen() && !bottomButtons.hasItemType(NavigationMenuItemType.CONTENTS)) {
                NavigationMenuItem item = new NavigationMenuItem();
                item.setType(NavigationMenuItemType.CONTENTS);
                builder.initialiseMenuItem(item);
                bottomButtons.add(item);
            }
            if (!bottomButtons.hasItemType(NavigationMenuItemType.BOOK)) {
                NavigationMenuItem item = new NavigationMenuItem();
                item.setType(NavigationMenuItemType.BOOK);
                builder.initialiseMenuItem(item);
                bottomButtons.add(item);
            }
            // Each new item is given its defaults through the same builder before it is appended.
            NavigationMenuItem item = new NavigationMenuItem();
            item.setType(NavigationMenuItemType.PLANS);
            builder.initialiseMenuItem(item);
            bottomButtons.add(item);
        }
    }
    
    private String getPlansDataFolder() {
        // This folder is the same one that exportPlanChooserAsHtml reads plan images from.
        return FileUtils.fileSep(getAppDefinition().getDataDir(), "plans");
    }
    
    private void addPlanFromGallery() {
        // Captured before the dialog opens, because the dialog's confirm adds the chosen plans to
        // the library.
        boolean isFirstPlan = getLibrary().getPlans().isEmpty();
        PlanGalleryDialog dlg = new PlanGalleryDialog(getRootWindow(), (CommonReaderSettings)getSettings(), getLibrary());
        dlg.setVisible(true);
        // The result is read as soon as setVisible returns. Navigation buttons and the table
        // change only when the user confirmed.
        if (dlg.isSuccessful()) {
            if (isFirstPlan) {
                addBottomNavigationButtons();
            }
            updateTable();
        }
    }
    
    /**
     * update the study plans panel
     */
    @Override
    public void update() {
        // Tabs are rebuilt only on the first call. The table and reminder times are reloaded every
        // time, because the library may have changed.
        updateTabs();
        updateTable();
    	updateSettingsTab();
        // The viewer's export runs only while its tab is showing. Otherwise the tab change
        // listener rebuilds it when the tab is next selected.
        if (mTabs.getSelectedIndex() == getViewerTabIndex()) {
            updateViewer();
        }
    }

    private void updateTable() {
        // The current library is passed on before each refresh, so the table shows the library's
        // plans at that moment.
        mTable.setAppDefinition(getLibrary());
        mTable.updateTable();
    }

    /**
     * This is the item in the combo box that holds the code and localized name
     * of an interface language.
     */
    private static class InterfaceLanguageComboItem {

        private final String mCode;
        private final String mName;

        InterfaceLanguageComboItem(String code, String name) {
            mCode = code;
            mName = name;
        }

        String getCode() {
            return mCode;
        }

        @Override
        public String toString() {
            // The combo box displays items through toString, so each entry reads as the localized
            // name followed by the code in brackets.
            return mName + " [" + mCode + "]";
        }
    }

}
