/*
 * Builds the builder's radio station editor: a tab with info text, an add button and a station
 * table, plus an optional phone preview tab when the settings enable the viewer. The constructor
 * builds the station tab, and updateTabs then fills the tabbed pane once, wrapping the viewer tab
 * in a PreviewBesideSettings when enabled. Station changes from the table or the add wizard go
 * through onStationsChanged, which toggles preview availability and schedules a preview refresh. A
 * preview refresh refills the station combo, then asks the ViewerPanel to update; the panel calls
 * back onWriteHtmlFilesForViewer, which writes the selected station's HTML. mPauseListeners
 * suppresses combo events while the combo is refilled by code.
 */
package org.renvaren.app.builder.common.reader.radio;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.PreviewBesideSettings;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.phone.PhoneRadioHtml;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.audio.RadioStations;

public class RadioPanel extends BaseCommonReaderPanel implements ViewerPanel.ViewerPanelListener {

    private RadioTablePane mTable;
    private final JTabbedPane mTabs;
    /**
     * Set to true while the combo is refilled by code, so that its action listener ignores those
     * events instead of treating them as user choices.
     */
    private boolean mPauseListeners = false;

    private final JPanel mTabPlans;

    private ViewerPanel mRadioViewer;
    private PhonePreviewPanel mRadioPreview;
    private PreviewBesideSettings mPreview;
    private JTextComponent mViewerInfoLabel;
    private FormLayout mViewerToolbarLayout;
    private JComboBox<String> cbxViewerStation;
    /**
     * Id of the station shown in the preview; a null or unknown id makes getViewerStation fall
     * back to the first station, and the combo index is recomputed from it on every refresh.
     */
    private String mCurrentViewerStationId;
    /**
     * Stays null until setPreviewNavigation runs after the viewer exists; every viewer callback
     * checks for null first.
     */
    private PhonePreviewNavigation mPreviewNavigation;

    public RadioPanel(CommonReaderSettings settings) {
        super(settings);
        setLayout(new BorderLayout());

        // Also creates mTable, which update() and updateTable use without a null check.
        mTabPlans = buildRadioStationsTab();

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        add(mTabs, BorderLayout.CENTER);

        updateTabs();
    }

    private boolean isViewerShown() {
        return (mPreview != null) && mPreview.isPreviewShown();
    }

    private void updateTabs() {
        // Only an empty pane is rebuilt, so the constructor's call populates it and later calls
        // from update() keep the existing tabs and mPreview.
        boolean rebuildTabs = mTabs.getTabCount() == 0;

        if (rebuildTabs) {
            mTabs.removeAll();
            mTabs.addTab(getString("Radio_Stations"), mTabPlans);

            // The viewer fields (mRadioViewer, mRadioPreview, cbxViewerStation, mPreview) are
            // created only on this path; with the viewer disabled they stay null, which the null
            // guards elsewhere rely on.
            if (getSettings().isViewerEnabled()) {
                // Java evaluates arguments left to right, so buildViewerTab() has assigned
                // mRadioViewer before the next argument reads it.
                mPreview = new PreviewBesideSettings(
                    this, mTabs, buildViewerTab(), mRadioViewer,
                    this::updateViewer,
                    shown -> PreviewBesideSettings.showInfoAboveToolbar(mViewerInfoLabel, mViewerToolbarLayout, shown));
                // Starts unavailable; updatePreviewAvailability enables it once the library has at
                // least one station.
                mPreview.setPreviewAvailable(false);
            }
        }
    }

    private JPanel buildRadioStationsTab() {
        final JPanel tab = new JPanel();
        tab.setLayout(new BorderLayout());

        // Build the top panel.
        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
            "6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",
            "12dlu, pref, 6dlu, pref, 6dlu");
        infoPanel.setLayout(layout);

        JTextComponent lbl = null;
        lbl = buildTextAreaLabel(getString("Radio_Stations_Info_1"));
        // "2, 2, 3, 1" places the label at column 2, row 2, spanning columns 2 to 4 (60dlu, 70dlu
        // and the growing column).
        infoPanel.add(lbl, "2, 2, 3, 1");

        lbl = buildTextAreaLabel(getString("Radio_Stations_Info_2"));
        infoPanel.add(lbl, "2, 4, 3, 1");

        topPanel.add(infoPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = buildButtonPanel();
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Radio_Stations_Add_Button"));
        btnAdd.addActionListener(e -> addRadioStation());
        buttonsPanel.add(btnAdd);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);

        tab.add(topPanel, BorderLayout.PAGE_START);

        mTable = new RadioTablePane(getLibrary(), getSettings());
        // Table edits take the same path as the add button, so preview availability and refresh
        // stay in step with the station list.
        mTable.setStationsChangedListener(this::onStationsChanged);
        tab.add(mTable, BorderLayout.CENTER);
        return tab;
    }

    private JPanel buildViewerTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        mRadioViewer = new ViewerPanel(getSettings(), this);
        mRadioPreview = new PhonePreviewPanel(getSettings(), mRadioViewer);

        JPanel infoPanel = new JPanel();
        // Row 2 holds the info label spanning columns 2 to 10; row 4 is the toolbar, with width
        // buttons in 2, the combo in 4, a growing gap in 5, and refresh, browser and full-screen
        // buttons in 6, 8 and 10.
        FormLayout layout = new FormLayout(
            "6dlu, pref, 6dlu, default, 6dlu:grow, pref, 3dlu, pref, 3dlu, pref, 6dlu",
            "12dlu, pref, 6dlu, 15dlu, 3dlu");
        infoPanel.setLayout(layout);
        // Kept so that showInfoAboveToolbar can show or hide the info row when the preview is
        // toggled.
        mViewerToolbarLayout = layout;

        mViewerInfoLabel = buildTextAreaLabel(getString("Radio_Viewer_Info"));
        infoPanel.add(mViewerInfoLabel, "2, 2, 9, 1");

        infoPanel.add(mRadioPreview.getWidthButtonsForToolbar(), "2, 4, 1, 1");

        cbxViewerStation = new JComboBox<String>();
        setShrinkableWidth(cbxViewerStation, 120, 50);
        infoPanel.add(cbxViewerStation, "4, 4, 1, 1");
        cbxViewerStation.addActionListener(e -> {
            if (!mPauseListeners) {
                int index = cbxViewerStation.getSelectedIndex();
                RadioStations stations = getLibrary().getRadioStations();
                // The index is -1 when nothing is selected; a null id then makes getViewerStation
                // pick the first station.
                mCurrentViewerStationId = index >= 0 && index < stations.size()
                    ? stations.get(index).getId()
                    : null;
                updateViewer();
            }
        });

        infoPanel.add(mRadioPreview.buildRefreshButton(this::updateViewer), "6, 4, 1, 1");
        infoPanel.add(mRadioPreview.buildViewInBrowserButton(() -> mRadioViewer.viewInBrowser()), "8, 4, 1, 1");
        infoPanel.add(mRadioPreview.buildFullScreenButton(), "10, 4, 1, 1");

        panel.add(infoPanel, BorderLayout.NORTH);
        panel.add(mRadioPreview, BorderLayout.CENTER);

        return panel;
    }

    private void updateViewer() {
        // The combo is refilled before rendering, so it lists the current stations and shows the
        // station that gets written.
        updateStationComboForViewer();
        mRadioViewer.update(getAppDefinition());
    }

    private void updateStationComboForViewer() {
        mPauseListeners = true;
        cbxViewerStation.removeAllItems();

        // Resolved before the items are added; for example, if the stored id was deleted, the
        // first station becomes the selection and its id is stored below.
        RadioStation selected = getViewerStation(); // Fall back to first station if needed.
        RadioStations stations = getLibrary().getRadioStations();
        for (RadioStation station : stations) {
            // Combo positions follow the RadioStations order, which the combo listener relies on
            // to map a selected index back to a station.
            cbxViewerStation.addItem(station.hasName() ? station.getName() : station.getId());
        }

        if (selected != null) {
            // Adding items to an empty combo can auto-select the first one, so the index is set
            // explicitly to match the resolved station.
            cbxViewerStation.setSelectedIndex(stations.indexOf(selected));
            mCurrentViewerStationId = selected.getId();
        }

        mPauseListeners = false;
    }

    private RadioStation getViewerStation() {
        RadioStations stations = getLibrary().getRadioStations();
        RadioStation result = StringUtils.isNotBlank(mCurrentViewerStationId)
            ? stations.getFromId(mCurrentViewerStationId)
            : null;
        // An empty list leaves the result null, and callers then write no HTML.
        if (result == null && !stations.isEmpty()) {
            result = stations.get(0);
        }
        return result;
    }

    public void setPreviewNavigation(PhonePreviewNavigation.Factory factory) {
        // Has effect only when the viewer tab was built, so it must be called after construction
        // with the viewer enabled; otherwise navigation stays null.
        if (mRadioViewer != null) {
            mPreviewNavigation = factory.create(
                mRadioViewer,
                mRadioPreview::getContentMaxWidth,
                mRadioPreview::getScreenHeight,
                NavigationMenuItemType.DEFAULT,
                this::updateViewer);
        }
    }

    @Override
    public void onAppLinkInViewer(String link) {
        if (mPreviewNavigation != null) {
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

    @Override
    public String onWriteHtmlFilesForViewer() {
        if (mPreviewNavigation != null) {
            // Navigation state is cleared before each rewrite of the preview page.
            mPreviewNavigation.reset();
        }

        String result = null;
        RadioStation station = getViewerStation();

        if (station != null) {
            // A null back link is used for the in-builder preview, while
            // exportRadioPreviewForContents passes "CONTENTS-BACK".
            result = writeRadioPreview(station, null,
                mRadioPreview.getContentMaxWidth(), mRadioPreview.getScreenHeight());
        }

        return result;
    }

    /**
     * Looks the station up by id and returns null when there is no library or no matching station;
     * otherwise it returns what the HTML writer returns.
     */
    public String exportRadioPreviewForContents(String stationId, int contentMaxWidth, int screenHeight) {
        String result = null;
        RadioStation station = (getLibrary() != null)
            ? getLibrary().getRadioStations().getFromId(stationId)
            : null;
        if (station != null) {
            result = writeRadioPreview(station, "CONTENTS-BACK", contentMaxWidth, screenHeight);
        }
        return result;
    }
    private String writeRadioPreview(RadioStation station, String backLink, int contentMaxWidth, int screenHeight) {
        // Preview and export both write under the HTML output directory, in a subfolder named by
        // the package name and then "radio".
        String destDir = FileUtils.fileSep(
            getSettings().getBuildEnv().getHtmlOutputDir(),
            getLibrary().getPackageName(),
            "radio"
        );

        PhoneRadioHtml writer = new PhoneRadioHtml(getLibrary(), station, getString("Radio_Viewer_Stream_Error"));
        writer.setBackLink(backLink);

        return writer.writeHtmlFile(destDir, contentMaxWidth, screenHeight);
    }

    private void addRadioStation() {
        RadioStationAddWizard dlg = new RadioStationAddWizard(
            getRootWindow(), getSettings(), getLibrary());
        dlg.setVisible(true);

        // The table refresh, modified flag and notification happen only when the wizard reports
        // success; a cancelled dialog changes nothing.
        if (dlg.isSuccessful()) {
            updateTable();
            getLibrary().setModified();
            onStationsChanged();
        }
    }

    private void onStationsChanged() {
        updatePreviewAvailability();
        if (mPreview != null) {
            mPreview.scheduleUpdate();
        }
    }

    private void saveSettings() {
        if (!mPauseListeners) {
        }
    }

    private void updateSettingsTab() {
        mPauseListeners = true;
        mPauseListeners = false;
    }

    private JPanel buildSettingsTab() {
        // Build the settings panel
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 30dlu, 60dlu, 160dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu"
            );
        panel.setLayout(layout);

        return panel;
    }

    @Override
    public void update() {
        // updateTabs runs first so the tabs exist before the table and viewer are refreshed.
        updateTabs();
        updateTable();
        updateSettingsTab();
        // The preview HTML is rewritten only while the preview is visible.
        if (isViewerShown()) {
            updateViewer();
        }
    }

    private void updateTable() {
        // The table is re-bound to the current library before refreshing, since update() can run
        // after the library changes.
        mTable.setAppDefinition(getLibrary());
        mTable.updateTable();
        updatePreviewAvailability();
    }

    private void updatePreviewAvailability() {
        if (mPreview != null) {
            // Available only with a loaded library holding at least one station, so an empty list
            // cannot open a preview with nothing to render.
            mPreview.setPreviewAvailable(
                getLibrary() != null &&
                !getLibrary().getRadioStations().isEmpty());
        }
    }
}
