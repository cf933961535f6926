/*
 * Builds a Swing panel for managing feeds, with up to three tabs. The first tab shows info text,
 * an add button and the feed table. The second holds image-resizing settings stored in the feeds'
 * Features. The optional third renders the selected feed as HTML through a ViewerPanel, for which
 * this class supplies onWriteHtmlFilesForViewer. That method fetches the chosen feed
 * asynchronously with FeedManager, saves its XML and images under the data directory, then exports
 * HTML to the callback. Selection is shared state held in mCurrentFeedIndex, mCurrentFeedId and
 * mFeedFetchHandle, and mPauseListeners mutes control listeners while the code writes those
 * controls itself.
 */
package org.renvaren.app.builder.common.feed;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.BaseHtmlFileWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.feed.Feeds;

public class FeedsPanel extends BasePanel
    implements ViewerPanel.ViewerPanelListener {
    // Controls
    private final JTabbedPane mTabs;
    /**
     * Stays -1 when the viewer is disabled, so it matches no tab the user can select.
     */
    private int mViewerTabIndex;

    private FeedTablePane mFeedTable;

    private JComboBox<String> cbxFeed;
    private ViewerPanel mViewer;
    /**
     * Set to true while code fills the combo or settings controls, so that onFeedComboChanged and
     * saveSettings ignore the events those writes fire.
     */
    private boolean mPauseListeners = false;
    /**
     * Position of the viewed feed in getFeeds(); -1 means none, and every use clamps it into range
     * first.
     */
    private int mCurrentFeedIndex = -1;
    /**
     * Id of the feed last requested for the viewer; async callbacks compare against it and drop
     * results for any other feed. It is empty when nothing is selected.
     */
    private String mCurrentFeedId = "";
    /**
     * Handle of the pending fetch, if any. It is cancelled before a new fetch starts or when the
     * viewer is cleared, and reset to null once the current feed's callback runs.
     */
    private FeedManager.FeedFetchHandle mFeedFetchHandle;
    private JCheckBox chkFeedImagesResize;
    private JSpinner spnFeedImagesMaxWidth;

    public FeedsPanel(Settings settings) {
        super(settings);

        setLayout(new BorderLayout());

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        // Counts the tabs added so far, so the viewer's index equals its position: feeds is 0,
        // settings is 1, viewer is 2.
        int tabIndex = 0;
        mViewerTabIndex = -1;

        JPanel tabFeeds = buildFeedsTab();
        mTabs.addTab(getString("Feeds_Tab_Title"), tabFeeds);
        tabIndex++;

        JPanel tabSettings = buildSettingsTab();
        mTabs.addTab(getString("Feeds_Settings"), tabSettings);
        tabIndex++;

        if (settings.isViewerEnabled()) {
            JPanel tabViewer = buildViewerTab();
            mTabs.addTab(getString("Contents_Tab_Viewer"), tabViewer);
            mViewerTabIndex = tabIndex;
        }
        add(mTabs, BorderLayout.CENTER);

        // Registered after all tabs exist, so change events fired while adding tabs reach no
        // listener.
        mTabs.addChangeListener(e -> updateViewerIfViewerTabSelected());
    }

    /**
     * Refreshes the viewer only while its tab is showing, so update() on another tab starts no
     * feed fetch.
     */
    private void updateViewerIfViewerTabSelected() {
        int index = mTabs.getSelectedIndex();
        if (index == getViewerTabIndex()) {
            updateViewer();
        }
    }

    private int getViewerTabIndex() {
        return mViewerTabIndex;
    }

    private JPanel buildFeedsTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());

        // INFO PANEL
        JPanel infoPanel = new JPanel();
        // The grow column 2 holds both text blocks, in rows 2 and 4, with a 5dlu gap between them.
        FormLayout layout = new FormLayout(
            "6dlu, 100dlu:grow, 12dlu",  // columns
            "12dlu, pref, 5dlu, pref");  // rows

        infoPanel.setLayout(layout);
        JTextComponent lbl = buildTextAreaLabel(getString("Feeds_Info_1"));
        infoPanel.add(lbl, "2, 2, 1, 1");
        lbl = buildTextAreaLabel(getString("Feeds_Info_2"));
        infoPanel.add(lbl, "2, 4, 1, 1");

        topPanel.add(infoPanel, BorderLayout.CENTER);

        // BUTTON PANEL
        JPanel buttonsPanel = buildButtonPanel();
        addButtons(buttonsPanel);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);

        panel.add(topPanel, BorderLayout.PAGE_START);

        // TABLE
        mFeedTable = new FeedTablePane(getSettings());
        // Deleting rows in the table reports here, so the viewer's selection can follow the
        // remaining feeds.
        mFeedTable.setFeedTableListener(this::onFeedsDeleted);
        panel.add(mFeedTable, BorderLayout.CENTER);

        return panel;
    }

    private JPanel buildSettingsTab() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
            "6dlu, 12dlu, 80dlu, 6dlu, 50dlu, 6dlu, 70dlu, 10dlu:grow, 6dlu",  // columns
            "12dlu, 12dlu, 0dlu, 0dlu, 6dlu, 15dlu, 2dlu, 15dlu");  // rows

        panel.setLayout(layout);

        // Event listeners
        ActionListener actionListener = e -> saveSettings();
        ChangeListener changeListener = e -> saveSettings();

        JLabel lbl;

        // Feed Images group
        lbl = buildBoldLabel("Image Resizing");
        panel.add(lbl, "2, 2, 7, 1");

        // Checked by default, matching updateSettings, which treats a missing resize feature as
        // on.
        chkFeedImagesResize = new JCheckBox(getString("Images_Illustrations_Resize"), true);
        chkFeedImagesResize.addActionListener(actionListener);
        panel.add(chkFeedImagesResize, "2, 6, 7, 1");

        JLabel lblMaxWidth = buildLabel(getString("Images_Illustrations_Max_Width"));
        panel.add(lblMaxWidth, "3, 8, 1, 1");

        // Starts at 1080 with a range of 200 to 1600 in steps of 10; 1080 is also updateSettings'
        // fallback width.
        SpinnerModel modelCode = new SpinnerNumberModel(1080, 200, 1600, 10);
        spnFeedImagesMaxWidth = new JSpinner(modelCode);
        panel.add(spnFeedImagesMaxWidth, "5, 8, 1, 1");
        spnFeedImagesMaxWidth.addChangeListener(changeListener);

        JLabel lblPixels = buildLabel(getString("Images_Illustrations_Max_Width_Pixels"));
        panel.add(lblPixels, "7, 8, 1, 1");

        return panel;
    }

    private void addButtons(JPanel buttonsPanel) {
        JButton btnAddFeed = new JButton();
        btnAddFeed.setText(getString("Feeds_Add_Button"));
        btnAddFeed.addActionListener(e -> addFeed());
        buttonsPanel.add(btnAddFeed);
    }

    private void addFeed() {
        // The result is read right after setVisible returns, so the dialog's outcome must be
        // settled by then. Only on success are all tabs refreshed and the app marked modified.
        FeedDialog dlg = new FeedDialog(getRootWindow(),
            getSettings(), getAppDefinition(), getAppDefinition().getFeeds(), null);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            update();
            getAppDefinition().setModified();
        }
    }

    private JPanel buildViewerTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // Build top panel
        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BorderLayout());

        // Info panel
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
            "6dlu, 30dlu, 4dlu, 120dlu, 3dlu, 16dlu, 10dlu, 10dlu:grow, 60dlu, 3dlu, 110dlu, 6dlu",  // columns
            "12dlu, pref, 6dlu, 15dlu, 4dlu");  // rows

        infoPanel.setLayout(layout);

        // Combo selections go through onFeedComboChanged, which mPauseListeners gates during
        // rebuilds.
        ActionListener actionListener = e -> onFeedComboChanged();

        JTextComponent lbl = buildTextAreaLabel(getString("Feed_Viewer_Info"));
        infoPanel.add(lbl, "2, 2, 10, 1");

        JButton btnPrev = new JButton();
        btnPrev.setText("<");
        btnPrev.addActionListener(e -> goBackInViewer());
        infoPanel.add(btnPrev, "2, 4, 1, 1");

        cbxFeed = new JComboBox<>();
        infoPanel.add(cbxFeed, "4, 4, 1, 1");
        cbxFeed.addActionListener(actionListener);

        JButton btnRefresh = new JButton();
        btnRefresh.setText(getString("Button_Refresh"));
        btnRefresh.addActionListener(e -> {
            mViewer.refreshViewer();
        });
        infoPanel.add(btnRefresh, "9, 4, 1, 1");

        JButton btnViewInBrowser = new JButton();
        btnViewInBrowser.setText(getString("Button_View_In_Browser"));
        btnViewInBrowser.addActionListener(e -> {
            mViewer.viewInBrowser();
        });
        infoPanel.add(btnViewInBrowser, "11, 4, 1, 1");

        // Add the components
        pnlTop.add(infoPanel, BorderLayout.NORTH);
        panel.add(pnlTop, BorderLayout.NORTH);

        // Build main viewer component
        mViewer = new ViewerPanel(getSettings(), this);
        mViewer.setAsyncWrite(true);
        panel.add(mViewer, BorderLayout.CENTER);

        return panel;
    }

    private void onFeedComboChanged() {
        if (!mPauseListeners) {
            int index = cbxFeed.getSelectedIndex();
            // Clamps the combo index, e.g. -1 after the combo is emptied with 3 feeds gives max(0,
            // min(-1, 2)) = 0. With no feeds the result is 0 too, and onWriteHtmlFilesForViewer
            // checks isEmpty before using it.
            mCurrentFeedIndex = Math.max(0, Math.min(index, getFeeds().size() - 1));
            updateViewer();
        }
    }

    private void goBackInViewer() {
        mViewer.goBack();
    }

    private void updateViewer() {
        mViewer.update(getAppDefinition());

        // removeAllItems, addItem and setSelectedIndex fire action events; without the pause each
        // would re-enter updateViewer through onFeedComboChanged.
        mPauseListeners = true;
        cbxFeed.removeAllItems();
        for (int i = 0; i < getFeeds().size(); i++) {
            Feed feed = getFeeds().get(i);
            cbxFeed.addItem(feed.getTitle());
        }
        if (cbxFeed.getItemCount() > 0) {
            // Keeps the selection valid after feeds shrink, e.g. index 4 with 2 feeds becomes 1.
            mCurrentFeedIndex = Math.max(0, Math.min(mCurrentFeedIndex, getFeeds().size() - 1));
            cbxFeed.setSelectedIndex(mCurrentFeedIndex);
        }
        mPauseListeners = false;
    }

    /**
     * A deleted current feed clears the viewer. Otherwise earlier rows may have gone, so the index
     * is looked up again by id: a current feed at 3 moves to 2 when row 1 is deleted.
     */
    private void onFeedsDeleted(Feeds deletedFeeds) {
        if (isCurrentFeedDeleted(deletedFeeds)) {
            clearViewer();
        } else {
            mCurrentFeedIndex = getFeedIndex(mCurrentFeedId);
        }
    }

    private boolean isCurrentFeedDeleted(Feeds deletedFeeds) {
        boolean result = false;
        for (Feed feed : deletedFeeds) {
            if (mCurrentFeedId.equals(getFeedId(feed))) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void clearViewer() {
        // Cancelling the fetch and clearing the id together make any late callback fail
        // isCurrentFeed.
        if (mFeedFetchHandle != null) {
            mFeedFetchHandle.cancel();
            mFeedFetchHandle = null;
        }
        mCurrentFeedId = "";
        mCurrentFeedIndex = -1;
        setViewerBusy(false);
        if (mViewer != null) {
            // Loads an empty filename into the viewer after a delete.
            mViewer.loadHtmlFilename("");
        }
    }

    /**
     * Linear search by id; returns -1 when no feed matches.
     */
    private int getFeedIndex(String feedId) {
        int index = -1;
        Feeds feeds = getFeeds();
        for (int i = 0; i < feeds.size(); i++) {
            Feed feed = feeds.get(i);
            if (feedId.equals(getFeedId(feed))) {
                index = i;
                break;
            }
        }
        return index;
    }

    private Feeds getFeeds() {
        return getAppDefinition().getFeeds();
    }

    /**
     * Refreshes the table, then the settings controls, then the viewer, the last only if its tab
     * is selected.
     */
    @Override
    public void update() {
        updateFeedTable();
        updateSettings();
        updateViewerIfViewerTabSelected();
    }

    private void updateSettings() {
        mPauseListeners = true;
        if (chkFeedImagesResize != null && getAppDefinition() != null) {
            Features features = getAppDefinition().getFeeds().getFeatures();
            // A missing feature means resizing is on; when the key exists, hasFeature decides.
            boolean resizeImages = !features.featureExists("feed-images-resize") ||
                features.hasFeature("feed-images-resize");
            chkFeedImagesResize.setSelected(resizeImages);

            int maxWidth = features.getIntegerValue("feed-images-resize-width", 1080);
            spnFeedImagesMaxWidth.setValue(maxWidth);
        }
        mPauseListeners = false;
    }

    private void saveSettings() {
        AppDefinition app = getAppDefinition();
        // The null checks guard calls made before the app definition or controls are set.
        if (!mPauseListeners && app != null && chkFeedImagesResize != null) {
            Features features = app.getFeeds().getFeatures();
            // A snapshot taken before the writes. Comparing against it after them marks the app
            // modified only when a value really changed, so re-saving equal values leaves it
            // clean.
            Features savedFeatures = new Features(features);

            features.setBooleanValue("feed-images-resize", chkFeedImagesResize.isSelected());
            // The cast holds because the SpinnerNumberModel was built from int arguments.
            int maxWidth = (Integer) spnFeedImagesMaxWidth.getValue();
            features.setIntegerValue("feed-images-resize-width", maxWidth);

            if (!features.equals(savedFeatures)) {
                app.setModified();
            }
        }
    }

    private void updateFeedTable() {
        mFeedTable.setAppDefinition(getAppDefinition());
        mFeedTable.updateTable();
    }

    @Override
    public void onWriteHtmlFilesForViewer(ViewerPanel.HtmlWriteCallback callback) {
        // Marks the viewer busy until a callback or the empty-list branch clears it. With feeds
        // present, it clamps the index, records the chosen feed's id and starts one async read.
        Feeds feeds = getFeeds();
        setViewerBusy(true);
        if (!feeds.isEmpty()) {
            mCurrentFeedIndex = Math.max(0, Math.min(mCurrentFeedIndex, feeds.size() - 1));
            Feed feed = getFeeds().get(mCurrentFeedIndex);
            mCurrentFeedId = getFeedId(feed);
            FeedListener feedListener = new FeedListener() {
                @Override
                public void onSuccess(Feed feed, String xml) {
                    // Results are dropped for any feed that is no longer current, which stops a
                    // slow older fetch from overwriting the view.
                    if (isCurrentFeed(feed)) {
                        mFeedFetchHandle = null;
                        doOnFeedXmlSuccess(feed, xml, callback);
                        setViewerBusy(false);
                    }
                }

                @Override
                public void onNotModified(Feed feed) {
                    if (isCurrentFeed(feed)) {
                        mFeedFetchHandle = null;
                        doOnFeedNotModified(feed, callback);
                        setViewerBusy(false);
                    }
                }

                @Override
                public void onFailure(Feed feed, String message) {
                    // Unlike the two success paths, failure handling is posted to the Swing event
                    // thread in full. The success paths post only the HTML export, in
                    // updateViewerContents.
                    SwingUtilities.invokeLater(() -> {
                        if (isCurrentFeed(feed)) {
                            mFeedFetchHandle = null;
                            callback.onFailure(message);
                            setViewerBusy(false);
                        }
                    });
                }

                @Override
                public void log(String message) {
                    SwingUtilities.invokeLater(() -> System.out.println(message));
                }
            };

            // Only the newest handle is kept, so the previous fetch is cancelled before it is
            // replaced.
            if (mFeedFetchHandle != null) {
                mFeedFetchHandle.cancel();
            }

            FeedManager feedManager = new FeedManager(getAppDefinition(), getSettings());
            mFeedFetchHandle = feedManager.readFeed(feed, feedListener, FeedManager.Mode.ASYNC);
        } else {
            mCurrentFeedId = "";
            // An empty feed list is reported as success with an empty filename, and no fetch is
            // made.
            callback.onSuccess("");
            setViewerBusy(false);
        }
    }

    /**
     * The XML file and images are written before the export is scheduled, so they are on disk when
     * the HTML is produced.
     */
    private void doOnFeedXmlSuccess(Feed feed, String xml, ViewerPanel.HtmlWriteCallback callback) {
        writeFeedXmlToFile(feed, xml);
        downloadFeedImages(feed);
        updateViewerContents(feed, callback);
    }

    private boolean isCurrentFeed(Feed feed) {
        return mCurrentFeedId.equals(getFeedId(feed));
    }

    /**
     * Maps a null feed or a null id to "", so id comparisons never hit null.
     */
    private String getFeedId(Feed feed) {
        String feedId = "";
        if (feed != null && feed.getId() != null) {
            feedId = feed.getId();
        }
        return feedId;
    }

    private void updateViewerContents(Feed feed, ViewerPanel.HtmlWriteCallback callback) {
        // The HTML export and the callback run on the Swing event thread; the writer is told not
        // to launch a viewer.
        SwingUtilities.invokeLater(() -> {
            BaseHtmlFileWriter writer = new BaseHtmlFileWriter(getAppDefinition(), getSettings());
            writer.setLaunchViewer(false);
            String htmlFilename = writer.exportFeedAsHtml(feed);
            callback.onSuccess(htmlFilename);
        });
    }

    private void doOnFeedNotModified(Feed feed, ViewerPanel.HtmlWriteCallback callback) {
        loadFeedFromDataFile(feed);
        updateViewerContents(feed, callback);
    }

    /**
     * A not-modified reply carries no XML, so the content comes from the data file, and only when
     * the Feed object holds nothing yet.
     */
    private void loadFeedFromDataFile(Feed feed) {
        if (feed.isEmpty()) {
            FeedManager feedManager = new FeedManager(getAppDefinition(), getSettings());
            feedManager.loadFeedFromFile(feed);
        }
    }

    private void downloadFeedImages(Feed feed) {
        // Images go into a folder derived from the feed and the app's data directory, which is
        // created first.
        String feedImagesDir = FileManager.getFullFeedImagesFolder(feed, getAppDefinition().getDataDir());
        FileUtils.makeDirectories(feedImagesDir);
        FeedImageDownloader downloader = new FeedImageDownloader();
        downloader.downloadImages(feed, feedImagesDir, null);
    }

    private void writeFeedXmlToFile(Feed feed, String xml) {
        // The XML is saved as the feed's own filename inside the feeds folder, which is created if
        // missing.
        String feedsFolder = FileManager.getFullFeedsFolder(getAppDefinition().getDataDir());
        FileUtils.makeDirectories(feedsFolder);
        String feedFilename = FileUtils.fileSep(feedsFolder, feed.getFilename());
        FileUtils.writeToFile(xml, feedFilename);
    }

    /**
     * The viewer tab is optional, so mViewer may be null.
     */
    private void setViewerBusy(boolean busy) {
        if (mViewer != null) {
            mViewer.setBusy(busy);
        }
    }

}
