/*
 * Manages reading plans in a Swing tabbed panel. One tab lists the plans through a table pane. A
 * settings tab stores two default reminder times in the plans' features. When the viewer setting
 * is on, a phone-style HTML preview is added. The preview is driven by three fields: the current
 * plan id, whether its days tab is shown, and the current day. Links clicked in the viewer change
 * these fields and refresh the viewer. The refresh exports either the chooser page or a plan page
 * under a temporarily switched translation language. It then edits the exported HTML by string
 * search to add tabs, a header image, phone chrome and scripts that send navigation back to the
 * viewer. Adding the first plan, from a file or from the gallery, also adds default bottom
 * navigation items.
 */
package org.renvaren.app.builder.common.reader.plans;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemBuilder;
import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.PreviewBesideSettings;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.phone.PhoneBottomNavigationHtml;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.PlanParser;
import org.renvaren.app.lib.scripture.plans.PlanState;
import org.renvaren.app.lib.scripture.plans.Plans;

/**
 * Acts as the viewer's listener, so links, clicks and page loads in the preview reach this panel.
 * Links it does not recognise are passed on to the optional preview-navigation module.
 */
public class PlansPanel extends BaseCommonReaderPanel implements ViewerPanel.ViewerPanelListener {
    private PlansTablePane mTable;
    private final JTabbedPane mTabs;
    /**
     * Set to true while the code itself fills or selects combo items, because those changes fire
     * action events. The settings listener and the viewer language listener both return early
     * while it is set, so programmatic changes neither save settings nor start a viewer refresh.
     */
    private boolean mPauseListeners = false;
    private final JPanel mTabPlans;
    private final JPanel mTabSettings;
    private ViewerPanel mPlansViewer;
    private PhonePreviewPanel mPlansPreview;
    private PreviewBesideSettings mPreview;
    private JTextComponent mViewerInfoLabel;
    private FormLayout mViewerToolbarLayout;
    private JComboBox<InterfaceLanguageComboItem> cbxViewerLanguage;
    /**
     * Stays null until the user picks a language or the language combo is rebuilt and selects an
     * item; getViewerLanguage supplies a fallback while it is blank.
     */
    private String mCurrentViewerLanguage;
    /**
     * A null id means the viewer shows the plan chooser rather than a single plan.
     */
    private String mCurrentViewerPlanId;
    private boolean mCurrentViewerPlanShowsDays = false;
    /**
     * Day numbers start at 1. A value beyond the plan's day count is clamped when the page is
     * exported.
     */
    private int mCurrentViewerPlanDay = 1;
    private JComboBox<String> cbxReminderTime1;
    private JComboBox<String> cbxReminderTime2;
    private PhonePreviewNavigation mPreviewNavigation;
    
    /**
     * Both fixed tabs are built before the tabbed pane exists, and updateTabs adds them because
     * the pane is still empty.
     */
    public PlansPanel(CommonReaderSettings settings) {
        super(settings);
        setLayout(new BorderLayout());
        mTabPlans = buildPlansTab();
        mTabSettings = buildSettingsTab();
        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        add(mTabs, BorderLayout.CENTER);
        
        updateTabs();
    }
    
    private boolean isViewerShown() {
        return (mPreview != null && mPreview.isPreviewShown());
    }
    private void scheduleViewerUpdate() {
        if (mPreview != null)
            mPreview.scheduleUpdate();
    }
    
    /**
     * Tabs are built only while the tabbed pane has no tabs. Later calls from update() therefore
     * do nothing while the tabs remain, so the viewer setting is read only on that first build.
     */
    private void updateTabs() {
        boolean rebuildTabs = (mTabs.getTabCount() == 0);
        if (rebuildTabs) {
            mTabs.removeAll();
            mTabs.addTab(getString("Plans"), mTabPlans);
            mTabs.addTab(getString("Plans_Settings"), mTabSettings);
            if (getSettings().isViewerEnabled()) {
                // Java evaluates arguments left to right, so buildViewerTab() assigns mPlansViewer
                // before the next argument reads it. When the viewer setting is off, the viewer,
                // preview panel and language combo are never created; that is why other methods
                // check them for null.
                mPreview = new PreviewBesideSettings(this, mTabs,
                        buildViewerTab(), mPlansViewer,
                        this::updateViewer,
                        shown -> PreviewBesideSettings.showInfoAboveToolbar(mViewerInfoLabel, mViewerToolbarLayout, shown));
                // The preview starts unavailable; updatePreviewAvailability enables it once the
                // library has at least one plan.
                mPreview.setPreviewAvailable(false);
            }
        }
    }
    
    private JPanel buildPlansTab() {
        JPanel tab = new JPanel();
        tab.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 6dlu, pref, 0dlu");
        infoPanel.setLayout(layout);
        JTextComponent lbl = buildTextAreaLabel(getString("Plans_Info_1"));
        // The constraint "2, 2, 3, 1" places the text at column 2, row 2, spanning three columns
        // and one row, so it covers both fixed-width columns and the growing one.
        infoPanel.add(lbl, "2, 2, 3, 1");
        lbl = buildTextAreaLabel(getString("Plans_Info_2"));
        infoPanel.add(lbl, "2, 4, 3, 1");
        
        topPanel.add(infoPanel, BorderLayout.CENTER);
        
        JPanel buttonsPanel = buildButtonPanel();
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Plans_Add_Plan_Button"));
        // The anonymous listeners below call the panel's private add methods through this captured
        // reference.
        final PlansPanel parent = this;
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                parent.addPlan();
            }
        });
        buttonsPanel.add(btnAdd);
        
        JButton btnAddFromGallery = new JButton();
        btnAddFromGallery.setText(getString("Plans_Add_Plan_From_Gallery_Button"));
        btnAddFromGallery.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                parent.addPlanFromGallery();
            }
        });
        buttonsPanel.add(btnAddFromGallery);
        
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);

        tab.add(topPanel, BorderLayout.PAGE_START);

        mTable = new PlansTablePane(getLibrary(), getSettings(), false);
        // A change made in the table may turn an empty plan list into a non-empty one. Bottom
        // navigation is therefore re-checked; it only adds items when no Plans item exists. The
        // table, preview availability and viewer are refreshed as well.
        mTable.setPlansChangedListener(() -> {
            addBottomNavigationButtons();
            updateTable();
        });
        tab.add(mTable, BorderLayout.CENTER);
        
        return tab;
    }
    
    /**
     * Writes the selected text of both combos, even when only one changed. It is skipped while
     * mPauseListeners is set, because updateSettingsTab's own selections fire these action events.
     */
    private void saveSettings() {
        if (!mPauseListeners) {
            Features features = getLibrary().getPlans().getFeatures();

            features.setValue("default-reminder-time-1", (String) cbxReminderTime1.getSelectedItem());
            features.setValue("default-reminder-time-2", (String) cbxReminderTime2.getSelectedItem());
        }
    }
    
    /**
     * Copies the stored reminder times into the combos with the listeners paused, so loading the
     * values does not write them straight back.
     */
    private void updateSettingsTab() {
        mPauseListeners = true;
        Features features = getLibrary().getPlans().getFeatures();
        setTimeinCombo(cbxReminderTime1, features.getValue("default-reminder-time-1"));
        setTimeinCombo(cbxReminderTime2, features.getValue("default-reminder-time-2"));
        mPauseListeners = false;
    }
    
    private JPanel buildSettingsTab() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 60dlu, 50dlu, 160dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu");
        panel.setLayout(layout);
        
        // One listener serves both combos, so a change in either saves both values.
        final ActionListener actionListener = e -> {
            saveSettings();
        };
        
        JTextComponent lblInfo = buildTextAreaLabel(getString("Plans_Settings_Notifications_Time_Info"));
        panel.add(lblInfo, "2, 2, 6, 1");
        
        JLabel lbl = buildLabel(getString("Plans_Settings_Reminder_1"));
        panel.add(lbl, "3, 4, 1, 1");
        cbxReminderTime1 = new JComboBox<String>();
        fillTimeCombo(cbxReminderTime1);
        panel.add(cbxReminderTime1, "4, 4, 1, 1");
        cbxReminderTime1.addActionListener(actionListener);
        lbl = buildLabel(getString("Plans_Settings_Reminder_2"));
        panel.add(lbl, "3, 6, 1, 1");
        cbxReminderTime2 = new JComboBox<String>();
        fillTimeCombo(cbxReminderTime2);
        panel.add(cbxReminderTime2, "4, 6, 1, 1");
        cbxReminderTime2.addActionListener(actionListener);

        return panel;
    }
    
    /**
     * Each hour from 4 through 22 yields two items, ":00" and ":30" appended to the padded hour.
     * That gives 38 entries in half-hour steps, with the 4 o'clock entries first.
     */
    private void fillTimeCombo(JComboBox<String> combo) {
        for (int i = 4; i <= 22; i++) {
            String hour = StringUtils.padWithInitialZeros(i, 2);
            combo.addItem(hour + ":00");
            combo.addItem(hour + ":30");
        }
    }
    
    /**
     * A blank stored time selects the first item. A non-blank time that is not in the list leaves
     * the current selection unchanged, since an uneditable JComboBox ignores setSelectedItem for
     * values it does not contain.
     */
    protected void setTimeinCombo(JComboBox<String> comboBox, String time) {
        
        if (StringUtils.isNotBlank(time)) {
            comboBox.setSelectedItem(time);
        } else {
            comboBox.setSelectedIndex(0);
        }
    }
    
    private JPanel buildViewerTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
        mPlansViewer = new ViewerPanel(getSettings(), this);
        // The pattern matches exactly the link forms handled by onAppLinkInViewer's own branches:
        // "P-" plus a plan id, "PLANS-back", the two tab links, and "PLAN-DAY-" followed by
        // digits.
        mPlansViewer.setAppLinkPattern("^(P-.+|PLANS-back|PLAN-TAB-(INFO|DAYS)|PLAN-DAY-\\d+)$");
        mPlansPreview = new PhonePreviewPanel(getSettings(), mPlansViewer);
        
        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BorderLayout());
        
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, pref, 6dlu, default, 6dlu:grow, pref, 3dlu, pref, 3dlu, pref, 6dlu",
                "12dlu, pref, 6dlu, 15dlu, 3dlu");
        infoPanel.setLayout(layout);
        // Kept so the preview callback in updateTabs can move the info label above or beside the
        // toolbar when the preview is shown or hidden.
        mViewerToolbarLayout = layout;
        
        infoPanel.add(mPlansPreview.getWidthButtonsForToolbar(), "2, 4, 1, 1");
        
        mViewerInfoLabel = buildTextAreaLabel(getString("Plans_Viewer_Info"));
        infoPanel.add(mViewerInfoLabel, "2, 2, 9, 1");
        
        cbxViewerLanguage = new JComboBox<InterfaceLanguageComboItem>();
        setShrinkableWidth(cbxViewerLanguage, 100, 40);
        infoPanel.add(mPlansPreview.buildLanguageChooser(cbxViewerLanguage), "4, 4, 1, 1");
        // updateLanguageComboForViewer clears and refills this combo from inside updateViewer.
        // Without the pause check, those item events would call updateViewer again recursively.
        cbxViewerLanguage.addActionListener(e -> {
            if (!mPauseListeners) {
                InterfaceLanguageComboItem item = (InterfaceLanguageComboItem) cbxViewerLanguage.getSelectedItem();
                mCurrentViewerLanguage = (item != null) ? item.getCode() : null;
                updateViewer();
            }
        });
        
        JButton btnRefresh = mPlansPreview.buildRefreshButton(this::updateViewer);
        infoPanel.add(btnRefresh, "6, 4, 1, 1");
        
        JButton btnViewInBrowser = mPlansPreview.buildViewInBrowserButton(() -> mPlansViewer.viewInBrowser());
        infoPanel.add(btnViewInBrowser, "8, 4, 1, 1");
        
        infoPanel.add(mPlansPreview.buildFullScreenButton(), "10, 4, 1, 1");
        
        pnlTop.add(infoPanel, BorderLayout.NORTH);
        
        panel.add(pnlTop, BorderLayout.NORTH);
        panel.add(mPlansPreview, BorderLayout.CENTER);
        
        return panel;
    }
    
    /**
     * The combo is rebuilt first, so mCurrentViewerLanguage matches an enabled language before the
     * viewer update writes pages through onWriteHtmlFilesForViewer.
     */
    private void updateViewer() {
        updateLanguageComboForViewer();
        mPlansViewer.update(getAppDefinition());
    }
    
    /**
     * The branches do not overlap; for example, "PLANS-back" does not start with "P-". A "P-" link
     * naming an unknown plan is ignored, for example "P-x" when no plan has id "x". Opening a plan
     * always starts on its info tab at day 1. The days tab is ignored when no current plan is
     * found or the plan has no days.
     */
    @Override
    public void onAppLinkInViewer(String link) {
        if ("PLANS-back".equals(link)) {
            mCurrentViewerPlanId = null;
            mCurrentViewerPlanShowsDays = false;
            mCurrentViewerPlanDay = 1;
            updateViewer();
        } else if (link != null && link.startsWith("P-")) {
            String planId = link.substring(2);
            if (getLibrary().getPlans().getPlan(planId) != null) {
                mCurrentViewerPlanId = planId;
                mCurrentViewerPlanShowsDays = false;
                mCurrentViewerPlanDay = 1;
                updateViewer();
            }
        } else if ("PLAN-TAB-INFO".equals(link)) {
            mCurrentViewerPlanShowsDays = false;
            updateViewer();
        } else if ("PLAN-TAB-DAYS".equals(link)) {
            Plan plan = getLibrary().getPlans().getPlan(mCurrentViewerPlanId);
            if (plan != null && plan.getDayCount() > 0) {
                mCurrentViewerPlanShowsDays = true;
                updateViewer();
            }
        } else if (link != null && link.startsWith("PLAN-DAY-")) {
            // The parsed day must lie between 1 and the plan's day count, or nothing changes; for
            // example, "PLAN-DAY-5" on a 3-day plan is ignored.
            int day = StringUtils.parseToInt(link.substring("PLAN-DAY-".length()), 1);
            Plan plan = getLibrary().getPlans().getPlan(mCurrentViewerPlanId);
            if (plan != null && day > 0 && day <= plan.getDayCount()) {
                mCurrentViewerPlanShowsDays = true;
                mCurrentViewerPlanDay = day;
                updateViewer();
            }
        } else if (link != null && mPreviewNavigation != null) {
            mPreviewNavigation.onAppLink(link);
        }
    }
    
    @Override
    public void onLinkClickInViewer(String elementId) {
        if (mPreviewNavigation != null) {
            mPreviewNavigation.onClick(elementId);
        }
    }
    
    @Override
    public void onPageLoadedInViewer() {
        if (mPreviewNavigation != null) {
            mPreviewNavigation.onPageLoaded();
        }
    }
    
    /**
     * Installs the shared preview-navigation module, which handles the viewer links
     * that are not handled by this panel. The panel works without it.
     */
    public void setPreviewNavigation(PhonePreviewNavigation.Factory factory) {
        // Does nothing when the viewer was not built because the setting is off.
        // mPreviewNavigation then stays null, and every listener method skips it. The module
        // receives showPlanChooserInViewer as its way back to the chooser page.
        if (mPlansViewer != null) {
            mPreviewNavigation = factory.create(mPlansViewer, mPlansPreview::getContentMaxWidth,
                    mPlansPreview::getScreenHeight, NavigationMenuItemType.PLANS, this::showPlanChooserInViewer);
        }
    }
    
    /**
     * Clears the same state as the "PLANS-back" link, so the next export writes the chooser page.
     */
    private void showPlanChooserInViewer() {
        mCurrentViewerPlanId = null;
        mCurrentViewerPlanShowsDays = false;
        mCurrentViewerPlanDay = 1;
        updateViewer();
    }
    
    /**
     * The wanted language is read from the field before the combo is cleared. Because listeners
     * are paused, clearing and refilling cannot overwrite the field. Only enabled interface
     * languages are listed, and their names are shown in the builder's own interface language.
     */
    private void updateLanguageComboForViewer() {
        String selectedLang = getViewerLanguage();
        
        mPauseListeners = true;
        cbxViewerLanguage.removeAllItems();
        for (WritingSystem ws : getLibrary().getConfig().getInterfaceLanguages()) {
            if (ws.isEnabled()) {
                cbxViewerLanguage.addItem(new InterfaceLanguageComboItem(ws.getCode(), ws.getNameToDisplay(getSettings().getInterfaceLanguage())));
            }
        }
        
        selectViewerLanguage(selectedLang);
        mPauseListeners = false;
    }
    
    /**
     * Matching ignores case, so "EN" selects an item with code "en". A null or unmatched language
     * falls back to the first item, because equalsIgnoreCase(null) returns false. An empty combo
     * leaves mCurrentViewerLanguage unchanged.
     */
    private void selectViewerLanguage(String selectedLang) {
        int selectedIndex = -1;
        for (int i = 0; i < cbxViewerLanguage.getItemCount(); i++) {
            InterfaceLanguageComboItem item = cbxViewerLanguage.getItemAt(i);
            if (item.getCode().equalsIgnoreCase(selectedLang)) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex < 0 && cbxViewerLanguage.getItemCount() > 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= 0) {
            cbxViewerLanguage.setSelectedIndex(selectedIndex);
            InterfaceLanguageComboItem item = cbxViewerLanguage.getItemAt(selectedIndex);
            mCurrentViewerLanguage = item.getCode();
        }
    }
    
    /**
     * With no viewer language chosen, the current language of the translation mappings is used.
     */
    private String getViewerLanguage() {
        String result = mCurrentViewerLanguage;
        if (StringUtils.isBlank(result)) {
            result = getLibrary().getConfig().getTranslationMappings().getLanguage();
        }
        return result;
    }
    
    /**
     * The mappings language is switched only for the export and restored in finally, even if the
     * export throws. A blank plan id, or an id whose plan no longer exists, writes the chooser
     * page instead. The "PLANS-back" back link leads to the branch that clears the current plan.
     */
    @Override
    public String onWriteHtmlFilesForViewer() {
        if (mPreviewNavigation != null) {
            mPreviewNavigation.reset();
        }
        String originalLang = getLibrary().getConfig().getTranslationMappings().getLanguage();
        String htmlFilename;
        try {
            getLibrary().getConfig().getTranslationMappings().setLanguage(getViewerLanguage());
            Plan plan = StringUtils.isNotBlank(mCurrentViewerPlanId) ? getLibrary().getPlans().getPlan(mCurrentViewerPlanId) : null;
            htmlFilename = (plan != null) ? exportSelectedPlanPageForViewer(plan, mCurrentViewerPlanShowsDays, mCurrentViewerPlanDay, "PLANS-back") : exportPlanChooserAsHtml();
        } finally {
            getLibrary().getConfig().getTranslationMappings().setLanguage(originalLang);
        }
        return htmlFilename;
    }

    /**
     * Worked example: with requestedDay 5 and a day count of 3, the day becomes max(1, min(5, 3))
     * = 3. With no days, the day is 1 and showDays is false. For plan id "abc" on day 2, the page
     * read is "plan-abc-2.html" beside the table's export, and the result is written to
     * "plan-abc-2-preview.html". If reading or writing fails, the unmodified page path is returned
     * instead.
     */
    private String exportSelectedPlanPageForViewer(Plan plan, boolean requestedShowDays, int requestedDay, String backLink) {
        boolean showDays = requestedShowDays && plan.getDayCount() > 0;
        int day = Math.max(1, Math.min(requestedDay, plan.getDayCount()));
        String generatedFilename = mTable.exportPlanAsHtml(plan);
        Path detailsFile = Path.of(generatedFilename).resolveSibling("plan-" + plan.getId() + ".html");
        Path selectedFile = showDays ? detailsFile.resolveSibling("plan-" + plan.getId() + "-" + day + ".html") : detailsFile;
        Path previewFile = selectedFile.resolveSibling(selectedFile.getFileName().toString().replace(".html", "-preview.html"));
        String result = previewFile.toString();
        try {
            String html = Files.readString(selectedFile, StandardCharsets.UTF_8);
            String tabs = getPlanPreviewTabsHtml(plan, showDays);
            // The image tag is taken from the exported page before the tabs are inserted. Image
            // and tabs form the phone screen header, while the copy inserted into the page body is
            // hidden inside the phone frame by the tabs CSS.
            String header = getPlanImageHtml(html) + tabs;
            html = insertPlanPreviewTabs(html, tabs);
            html = routePlanButtonsToNoPreview(html);
            if (showDays) {
                html = routePlanDayChangesToViewer(html, plan);
            }
            // A plan without a title falls back to the localized "Plans" string.
            String title = plan.hasTitle() ? plan.getTitle().getStringForLanguageOrDefaultOrFirst(getViewerLanguage()) : getString("Plans");
            html = insertPhonePreview(html, title, backLink, getPlanTabsCss(), false, header);
            if (showDays) {
                html = hidePlanDaysScrollbar(html);
            }
            
            Files.writeString(previewFile, html, StandardCharsets.UTF_8);
        } catch (IOException e) {
            result = selectedFile.toString();
        }
        return result;
    }

    /**
     * The info tab is always present, and the days tab only when the plan has days. The current
     * tab gets the "selected" class. Both hrefs are app links handled by onAppLinkInViewer.
     */
    private String getPlanPreviewTabsHtml(Plan plan, boolean showDays) {
        return "<div class=\"plan-preview-tabs\">" +
                "<a class=\"plan-preview-tab" + (!showDays ? " selected" : "") + "\" href=\"PLAN-TAB-INFO\" aria-label=\"Info\" title=\"Info\">" +
                    "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M11,7h2v2h-2zM11,11h2v6h-2zM12,2C6.48,2 2,6.48 2,12s4.48,10 10,10 10,-4.48 10,-10S17.52,2 12,2zM12,20c-4.41,0 -8,-3.59 -8,-8s3.59,-8 8,-8 8,3.59 8,8 -3.59,8 -8,8z\"/></svg>" +
                "</a>" +
                (plan.getDayCount() > 0 ? "<a class=\"plan-preview-tab" + (showDays ? " selected" : "") + "\" href=\"PLAN-TAB-DAYS\" aria-label=\"Days\" title=\"Days\">" +
                    "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M19,4h-1V2h-2v2H8V2H6v2H5C3.89,4 3.01,4.9 3.01,6L3,20c0,1.1 0.89,2,2,2h14c1.1,0 2,-0.9 2,-2V6C21,4.9 20.1,4 19,4zM19,20H5V10h14V20zM9,14H7v-2h2V14zM13,14h-2v-2h2V14zM17,14h-2v-2h2V14zM9,18H7v-2h2V18zM13,18h-2v-2h2V18zM17,18h-2v-2h2V18z\"/></svg>" +
                "</a>" : "") +
                "</div>\n";
    }

    /**
     * Copies only the first "<img" tag found at or after the plan-image div's start, up to its
     * first '>', wrapped in a header div. It returns an empty string when the div, the tag or the
     * closing '>' is missing.
     */
    private String getPlanImageHtml(String html) {
        String result = "";
        int imageStart = html.indexOf("<div class=\"plan-image\">");
        int imgStart = imageStart >= 0 ? html.indexOf("<img", imageStart) : -1;
        int imgEnd = imgStart >= 0 ? html.indexOf('>', imgStart) : -1;
        if (imgEnd >= 0) {
            result = "<div class=\"plan-screen-image\">" + html.substring(imgStart, imgEnd + 1) + "</div>\n";
        }
        return result;
    }

    /**
     * When the plan-image div is missing, insertAt is -1. When its closing tag is missing,
     * insertAt is -1 + 6 = 5. Both are below the six-character length of "</div>", so both cases
     * fall back to just after the opening tag of the plan-page div. If that is also missing, the
     * HTML is returned unchanged.
     */
    private String insertPlanPreviewTabs(String html, String tabs) {
        int imageStart = html.indexOf("<div class=\"plan-image\">");
        int insertAt = imageStart >= 0 ? html.indexOf("</div>", imageStart) + "</div>".length() : -1;
        if (insertAt < "</div>".length()) {
            int planPageStart = html.indexOf("<div id=\"plan-page\">");
            int planPageStartEnd = planPageStart >= 0 ? html.indexOf('>', planPageStart) : -1;
            insertAt = planPageStartEnd >= 0 ? planPageStartEnd + 1 : -1;
        }
        return insertAt >= 0 ? html.substring(0, insertAt) + tabs + html.substring(insertAt) : html;
    }

    /**
     * Only the captured statement in the first onClickButton function is replaced. When the viewer
     * bridge object exists, a button click reports 'APP-BUILDER-NO-PREVIEW' to it; otherwise the
     * page keeps its original navigation. If the pattern finds nothing, the HTML is returned as
     * is.
     */
    private String routePlanButtonsToNoPreview(String html) {
        Matcher matcher = PLAN_BUTTON_NAVIGATION_PATTERN.matcher(html);
        String noPreview = "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('APP-BUILDER-NO-PREVIEW'); } else { window.location.href = target.id; }";
        return matcher.find() ? html.substring(0, matcher.start(1)) + noPreview + html.substring(matcher.end(1)) : html;
    }

    /**
     * For plan id "abc", this replaces the exact line that loads "plan-abc-" + dayId + ".html",
     * leading spaces included, with a call that sends 'PLAN-DAY-' + dayId to the viewer. Text that
     * does not match exactly is left as is.
     */
    private String routePlanDayChangesToViewer(String html, Plan plan) {
        String fileNavigation = "    window.location.href = \"plan-" + plan.getId() + "-\" + dayId + \".html\";";
        String appNavigation = "    if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('PLAN-DAY-' + dayId); } else { window.location.href = \"plan-" + plan.getId() + "-\" + dayId + \".html\"; }";
        return html.replace(fileNavigation, appNavigation);
    }
    
    private String hidePlanDaysScrollbar(String html) {
        // Clips the scrollbar off the bottom of the days scroller, keeping it up to date on resize,
        // and turns vertical mouse-wheel movement into horizontal scrolling.
        String script = "<script type=\"text/javascript\">\n"
                + "(function() {\n"
                + "  var el = document.getElementById('scroller');\n"
                + "  if (el) {\n"
                + "    var clipScrollbar = function() {\n"
                + "      var bar = el.offsetHeight - el.clientHeight;\n"
                + "      var clip = (bar > 0) ? 'inset(0 0 ' + bar + 'px 0)' : '';\n"
                + "      el.style.webkitClipPath = clip;\n"
                + "      el.style.clipPath = clip;\n"
                + "      el.style.marginBottom = (bar > 0) ? (6 - bar) + 'px' : '';\n"
                + "    };\n"
                + "    clipScrollbar();\n"
                + "    window.addEventListener('resize', clipScrollbar);\n"
                + "    el.addEventListener('wheel', function(e) {\n"
                + "      if (Math.abs(e.deltaY) > Math.abs(e.deltaX)) {\n"
                + "        el.scrollLeft += e.deltaY;\n"
                + "        e.preventDefault();\n"
                + "      }\n"
                + "    }, { passive: false });\n"
                + "  }\n"
                + "})();\n"
                + "</script>\n";
        // The script goes just before the last "</body>"; pages without one are returned
        // unchanged. As a worked case of the script's margin, a 17px scrollbar is clipped and gets
        // a margin-bottom of 6 - 17 = -11px, so only 6px of the hidden strip still takes space.
        int bodyEnd = html.lastIndexOf("</body>");
        return (bodyEnd >= 0) ? html.substring(0, bodyEnd) + script + html.substring(bodyEnd) : html;
    }
    
    /**
     * Blank style values fall back to fixed colours. A dark colour theme always replaces the
     * indicator colour, even one set in the config.
     */
    private String getPlanTabsCss() {
        AppConfig config = getLibrary().getAppConfig();
        String background = config.getStylePropertyColorValue("ui.plans.tabs", "background-color");
        String indicator = config.getStylePropertyColorValue("ui.plans.tabs", "color");
        String icon = config.getStylePropertyColorValue("ui.plans.tabs.icon", "color");
        if (StringUtils.isBlank(background)) {
            background = "#FFFFFF";
        }
        if (StringUtils.isBlank(indicator)) {
            indicator = "#3F51B5";
        }
        if (StringUtils.isBlank(icon)) {
            icon = "#444444";
        }
        if (getLibrary().getConfig().isDarkColorTheme()) {
            indicator = "#CCCCCC";
        }
        // The image is limited to 40% of the screen height using integer math; for example, a
        // 640px screen gives 256px. Without a preview the value is 0 and the max-height rule is
        // left out.
        int imageMaxHeight = mPlansPreview != null ? mPlansPreview.getScreenHeight() * 40 / 100 : 0;
        return ".plan-preview-tabs { display: flex; width: 100%; height: 48px; margin: 8px 0 12px; background: " + background + "; }\n" +
                ".plan-preview-tab { display: flex; flex: 1; align-items: center; justify-content: center; box-sizing: border-box; border-bottom: 4px solid transparent; }\n" +
                ".plan-preview-tab.selected { border-bottom-color: " + indicator + "; }\n" +
                ".plan-preview-tab svg { width: 24px; height: 24px; fill: " + icon + "; }\n" +
                "html.phone-frame #plan-page > .plan-image, html.phone-frame #plan-page > .plan-preview-tabs { display: none; }\n" +
                "html.phone-frame .screen-header .plan-preview-tabs { margin: 0; }\n" +
                ".plan-screen-image { margin: 4px 1px 3px; }\n" +
                ".plan-screen-image img { display: block; width: 100%; height: auto; object-fit: contain; " + (imageMaxHeight > 0 ? "max-height: " + imageMaxHeight + "px; " : "") + "}\n";
    }
    
    /**
     * Serves callers outside the viewer, using "CONTENTS-BACK" as the back link. The viewer's
     * plan, tab and day state are neither read nor changed. The mappings language is switched only
     * if a viewer language has been chosen, and it is restored in finally either way.
     */
    public String exportPlanPreviewForContents(String planId, boolean showDays, int day) {
        String originalLang = getLibrary().getConfig().getTranslationMappings().getLanguage();
        String result;
        try {
            if (StringUtils.isNotBlank(mCurrentViewerLanguage)) {
                getLibrary().getConfig().getTranslationMappings().setLanguage(mCurrentViewerLanguage);
            }
            Plan plan = StringUtils.isNotBlank(planId) ? getLibrary().getPlans().getPlan(planId) : null;
            result = (plan != null) ? exportSelectedPlanPageForViewer(plan, showDays, day, "CONTENTS-BACK") : exportPlanChooserAsHtml("CONTENTS-BACK");
        } finally {
            getLibrary().getConfig().getTranslationMappings().setLanguage(originalLang);
        }
        return result;
    }
    
    /**
     * Exports the chooser page with no back link.
     */
    public String exportPlanChooserAsHtml() {
        return exportPlanChooserAsHtml(null);
    }

    /**
     * Writes into a "plans" folder under the package's HTML output directory. The writer is given
     * the relative "fonts" and "images" folders that are filled first. Plan images are copied by
     * file name alone, so two images with the same name in different source folders end up as one
     * file.
     */
    private String exportPlanChooserAsHtml(String backLink) {
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
                getLibrary().getPackageName(), "plans");
        FileUtils.makeDirectories(destDir);

        // For each plan, copy its related image files, if any.
        Plans plans = getLibrary().getPlans();
        String imgDir = FileUtils.fileSep(destDir, "images");
        FileUtils.makeDirectories(imgDir);
        for (Plan plan : plans) {
            for (Image image : plan.getImages()) {
                if (image.hasFilename()) {
                    String imgFilename = FileUtils.fileSep(getPlansDataFolder(), image.getFilename());
                    if (FileUtils.fileExists(imgFilename)) {
                        String destFilename = FileUtils.filenameWithoutPath(imgFilename);
                        String destFilenameWithPath = FileUtils.fileSep(imgDir, destFilename);
                        FileUtils.copy(imgFilename, destFilenameWithPath);
                    }
                }
            }
        }

        // Copy the fonts specified for this app, plus the italic fonts
        // missing from the app font groups.
        String fontsDir = FileUtils.fileSep(destDir, "fonts");
        FileUtils.makeDirectories(fontsDir);
        for (Font font : getLibrary().getAppConfig().getFonts()) {
            String srcFilename = FileManager.getFullFontFilename(font, getLibrary().getDataDir());
            String destFilename = FileUtils.fileSep(fontsDir, FileUtils.filenameWithoutPath(srcFilename));
            FileUtils.copy(srcFilename, destFilename);
        }
        // Italic fonts with a blank source path are skipped and not added to copiedItalicFonts.
        // The finally block therefore removes exactly the fonts added here.
        Fonts italicFonts = getMissingItalicsFontsFromFontGroups();
        Fonts copiedItalicFonts = new Fonts();
        for (Font font : italicFonts) {
            String srcFilename = FileManager.getFullFontFilename(font, getSettings().getFontSourceDir());
            String destFilename = FileUtils.fileSep(fontsDir, FileUtils.filenameWithoutPath(font.getFilename()));
            if (StringUtils.isNotBlank(srcFilename)) {
                FileUtils.copy(srcFilename, destFilename);
                copiedItalicFonts.add(font);
            }
        }
        // The italic fonts are added to the app's font list only for this export, so the writer
        // includes them; the finally block below removes them again.
        getLibrary().getAppConfig().getFonts().addAll(copiedItalicFonts);
        
        // Write out the Plan Chooser page (with all available plans) in HTML format.
        String htmlFilename;
        try {
            PlanDisplayWriter writer = new PlanDisplayWriter(getLibrary());
            writer.setExportType(ExportType.HTML);
            writer.setFontDir("fonts");
            writer.setImagesDir("images");
            // Only plans in the AVAILABLE state are listed. The chooser is the one page exported
            // with the bottom navigation bar.
            String html = insertPhonePreview(
                    writer.getHtmlForPlanChooserPage(EnumSet.of(PlanState.AVAILABLE)),
                    StringManager.INSTANCE.getString("Menu_Plans"), backLink, "", true);
            String filename = "plans" + ".html";
            htmlFilename = FileUtils.fileSep(destDir, filename);
            FileUtils.writeToFile(html, htmlFilename);
        } finally {
            // Restore the list of fonts to the original list,
            // removing the italic fonts added above.
            getLibrary().getAppConfig().getFonts().removeAll(copiedItalicFonts);
        }
        return htmlFilename;
    }

    private String insertPhonePreview(String html, String title, String backLink) {
        return insertPhonePreview(html, title, backLink, "");
    }

    private String insertPhonePreview(String html, String title, String backLink, String extraCss) {
        return insertPhonePreview(html, title, backLink, extraCss, false);
    }

    private String insertPhonePreview(String html, String title, String backLink, String extraCss,
            boolean showBottomNavigation) {
        return insertPhonePreview(html, title, backLink, extraCss, showBottomNavigation, "");
    }

    /**
     * Leaves the HTML untouched unless a preview panel exists with a positive content width, so
     * pages stay plain when the viewer is disabled. The screen header is wrapped in the page
     * background colour. The extra CSS is prefixed with a rule that removes the plan page's width
     * limit.
     */
    private String insertPhonePreview(String html, String title, String backLink, String extraCss,
            boolean showBottomNavigation, String screenHeaderHtml) {
        String result = html;
        if (mPlansPreview != null && mPlansPreview.getContentMaxWidth() > 0) {
            AppConfig config = getLibrary().getAppConfig();
            String background = PhonePreviewHtml.getPageBackgroundColor(config,
                    "body.plan-chooser", "PlanBackgroundColor");
            PhonePreviewHtml phone = PhonePreviewHtml.forApp(config);
            if (showBottomNavigation) {
                PhoneBottomNavigationHtml.addTo(phone, getLibrary(), NavigationMenuItemType.PLANS, "");
            }
            if (StringUtils.isNotBlank(screenHeaderHtml)) {
                phone.setScreenHeaderHtml("<div style=\"background: " + background + ";\">" + screenHeaderHtml + "</div>");
            }
            result = phone.insertIntoHtml(html, title, backLink, mPlansPreview.getContentMaxWidth(),
                    mPlansPreview.getScreenHeight(), background,
                    "html.limited-width #plan-page { max-width: none; }\n" + extraCss);
        }
        return result;
    }

    private void addPlan() {
        // A remembered folder that no longer exists is replaced by "".
        String startDir = getSettings().getDefaultFolder("plans");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Plans_Add_Plan_Dialog_Title"));
        String description = getString("Plans") + " (*.sfm, *.txt)";
        FileNameExtensionFilter filter = new FileNameExtensionFilter(description, "sfm", "txt");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // Only .sfm and .txt files can be chosen, because the all-files filter is removed.
        fileChooser.setAcceptAllFileFilterUsed(false);
        int returnVal = fileChooser.showOpenDialog(this);
        // Cancelling changes nothing. After approval, the folder is remembered and the table is
        // refreshed once, after every selected file that still exists has been added.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            getSettings().setDefaultFolder("plans", fileChooser.getCurrentDirectory().getPath());
            File[] files = fileChooser.getSelectedFiles();
            if (files != null) {
                for (File file : files) {
                    String srcFilename = file.getPath();
                    if (FileUtils.fileExists(srcFilename)) {
                        addPlanFromFile(srcFilename);
                    }
                }
            }
            updateTable();
        }
    }

    /**
     * isFirstPlan is read before the plan is added. If the file cannot be read into lines, nothing
     * is added. The plan file is copied into the data folder under its own name, overwriting any
     * file with that name.
     */
    private void addPlanFromFile(String srcFilename) {
        // Parse the plan, then copy it and its image file into the plans data folder.
        boolean isFirstPlan = getLibrary().getPlans().isEmpty();
        PlanParser parser = new PlanParser(getLibrary());
        List<String> lines = FileUtils.readFileToStringList(srcFilename);
        if (lines != null) {
            Plan plan = new Plan();
            parser.loadPlanFromStringList(plan, lines);
            plan.setPlanFilename(FileUtils.filenameWithoutPath(srcFilename));
            getLibrary().getPlans().add(plan);
            
            FileUtils.makeDirectories(getPlansDataFolder());
            String destFilename = FileUtils.fileSep(getPlansDataFolder(), FileUtils.filenameWithoutPath(srcFilename));
            FileUtils.copy(srcFilename, destFilename);

            if (plan.hasImage()) {
                String srcDir = FileUtils.filePath(srcFilename);
                // The plan's image name is resolved against the folder of the source plan file.
                // The image is copied only if it exists there.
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

    /**
     * Items are appended in this order: Contents (only when the app has a contents screen), then
     * Book, then Plans, each only if missing. Because the Plans item is added last and gates the
     * whole block, a second call adds nothing.
     */
    private void addBottomNavigationButtons() {
        // if there is no Plans bottom navigation item yet, add the default items for this viewer.
        NavigationMenuItems bottomButtons = getLibrary().getConfig().getBottomNavigationItems();
        if (!bottomButtons.hasItemType(NavigationMenuItemType.PLANS)) {
            MenuItemBuilder builder = new MenuItemBuilder(getSettings(), getLibrary(), false);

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

            NavigationMenuItem item = new NavigationMenuItem();
            item.setType(NavigationMenuItemType.PLANS);
            builder.initialiseMenuItem(item);
            bottomButtons.add(item);
        }
    }

    private String getPlansDataFolder() {
        return FileUtils.fileSep(getAppDefinition().getDataDir(), "plans");
    }

    private void addPlanFromGallery() {
        // if there are no plans already, add bottom navigation when we add one from the gallery
        boolean isFirstPlan = getLibrary().getPlans().isEmpty();

        // Create a dialog containing the Plan Gallery
        PlanGalleryDialog dlg = new PlanGalleryDialog(getRootWindow(), (CommonReaderSettings)getSettings(), getLibrary());
        
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            if (isFirstPlan) {
                addBottomNavigationButtons();
            }
            
            updateTable();
        }
    }

    /**
     * updateTable already sets preview availability and schedules a viewer update. The direct
     * updateViewer call refreshes the viewer at once when it is shown.
     */
    @Override
    public void update() {
        updateTabs();
        updateTable();
        updateSettingsTab();
        if (isViewerShown()) {
            updateViewer();
        }
    }

    private void updateTable() {
        mTable.setAppDefinition(getLibrary());
        mTable.updateTable();
        updatePreviewAvailability();
        scheduleViewerUpdate();
    }

    /**
     * The preview is available only when a library is loaded and it has at least one plan.
     */
    private void updatePreviewAvailability() {
        if (mPreview != null) {
            mPreview.setPreviewAvailable(getLibrary() != null && !getLibrary().getPlans().isEmpty());
        }
    }

    private static class InterfaceLanguageComboItem {
        private final String mCode;
        private final String mName;

        InterfaceLanguageComboItem(String code, String name) {
            this.mCode = code;
            this.mName = name;
        }

        String getCode() {
            return mCode;
        }

        @Override
        public String toString() {
            // Shows the display name followed by the code in brackets, for example "English [en]".
            return mName + " [" + mCode + "]";
        }
    }

    /**
     * DOTALL lets the lazy ".*?" span lines, so group 1 is the first navigation statement after
     * the onClickButton function's opening brace.
     */
    private static final Pattern PLAN_BUTTON_NAVIGATION_PATTERN = Pattern.compile(
            "function onClickButton\\(e\\) \\{.*?(window\\.location\\.href = target\\.id;)", Pattern.DOTALL);

}
