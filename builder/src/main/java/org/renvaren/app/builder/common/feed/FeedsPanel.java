/*
 * A Swing panel that lists an app's feeds, edits the image-resize options stored as feed features,
 * and, when the viewer is enabled, previews one chosen feed on a phone-sized page. Calling
 * update() refreshes the table and the settings controls, and refreshes the viewer only while it
 * is shown. The viewer then calls onWriteHtmlFilesForViewer, which fetches the current feed
 * asynchronously through FeedManager, writes its XML and images under the data folder, exports
 * HTML on the Swing thread and hands the filename back. The current feed is tracked both by id and
 * by index, and mPauseListeners stops control listeners from reacting while the panel changes
 * those controls itself. exportFeedPreviewForContents uses its own fetch handle, so it does not
 * cancel the viewer's fetch.
 */
package org.renvaren.app.builder.common.feed;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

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
import org.renvaren.app.builder.common.panel.PhoneColorTheme;
import org.renvaren.app.builder.common.panel.PhonePreviewNavigation;
import org.renvaren.app.builder.common.panel.PhonePreviewPanel;
import org.renvaren.app.builder.common.panel.PreviewBesideSettings;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.BaseHtmlFileWriter;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.feed.Feeds;

/**
 * Implements the viewer listener so the viewer can ask this panel to write HTML and can pass back
 * link clicks, app links and page-load events.
 */
public class FeedsPanel extends BasePanel implements ViewerPanel.ViewerPanelListener {

	private final JTabbedPane mTabs;
	/**
	 * Stays null when the viewer is disabled in settings, and every use checks for that.
	 */
	private PreviewBesideSettings mPreviewPlacement;
	private JTextComponent mViewerInfoLabel;
	private FormLayout mViewerToolbarLayout;
	private FeedTablePane mFeedTable;
	private JComboBox<String> cbxFeed;
	private ViewerPanel mViewer;
	private PhonePreviewPanel mPreview;
	/**
	 * Set while the panel changes the combo box, checkbox or spinner itself, so that
	 * onFeedComboChanged and saveSettings ignore those programmatic events.
	 */
	private boolean mPauseListeners = false;
	/**
	 * Position in getFeeds() of the previewed feed, or -1 for none; it is clamped into range
	 * before each use because the list can shrink.
	 */
	private int mCurrentFeedIndex = -1;
	/**
	 * Id of the previewed feed, or "" for none; fetch callbacks compare against it to drop results
	 * for a feed that is no longer current.
	 */
	private String mCurrentFeedId = "";
	/**
	 * Non-null while a viewer fetch is in flight; onPreviewWidthChanged re-exports only when it is
	 * null, meaning the data is already loaded.
	 */
	private FeedManager.FeedFetchHandle mFeedFetchHandle;
	/**
	 * Kept apart from the viewer handle so a contents export cancels only an earlier contents
	 * export.
	 */
	private FeedManager.FeedFetchHandle mContentsFeedFetchHandle;
	private PhonePreviewNavigation mPreviewNavigation;
	private JCheckBox chkFeedImagesResize;
	private JSpinner spnFeedImagesMaxWidth;

	public FeedsPanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());

		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		JPanel tabFeeds = buildFeedsTab();
		mTabs.addTab(getString("Feeds_Tab_Title"), tabFeeds);
		JPanel tabSettings = buildSettingsTab();
		mTabs.addTab(getString("Feeds_Settings"), tabSettings);
		add(mTabs, BorderLayout.CENTER);

		// The viewer tab is built only here, so mViewer, mPreview and cbxFeed stay null when the
		// viewer is disabled.
		if (settings.isViewerEnabled()) {
			mPreviewPlacement = new PreviewBesideSettings(this, mTabs, buildViewerTab(), mViewer,
					this::updateViewer,
					shown -> PreviewBesideSettings.showInfoAboveToolbar(mViewerInfoLabel,
							mViewerToolbarLayout, shown));
			// Starts unavailable; updatePreviewAvailability enables it once a definition with at
			// least one feed is loaded.
			mPreviewPlacement.setPreviewAvailable(false);
		}
	}

	private void updatePreviewAvailability() {
		if (mPreviewPlacement != null) {
			mPreviewPlacement.setPreviewAvailable(getAppDefinition() != null
					&& !getFeeds().isEmpty());
		}
	}

	private void updateViewerIfViewerTabSelected() {
		if (mPreviewPlacement != null && mPreviewPlacement.isPreviewShown()) {
			updateViewer();
		}
	}

	private JPanel buildFeedsTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 100dlu:grow, 12dlu",
				"12dlu, pref, 5dlu, pref");
		infoPanel.setLayout(layout);

		JTextComponent lbl = buildTextAreaLabel(getString("Feeds_Info_1"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		lbl = buildTextAreaLabel(getString("Feeds_Info_2"));
		infoPanel.add(lbl, "2, 4, 1, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);

		JPanel buttonsPanel = buildButtonPanel();
		addButtons(buttonsPanel);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		panel.add(topPanel, BorderLayout.PAGE_START);

		mFeedTable = new FeedTablePane(getSettings());
		// Deletions made in the table come back through onFeedsDeleted, which keeps the
		// current-feed state consistent.
		mFeedTable.setFeedTableListener(this::onFeedsDeleted);
		panel.add(mFeedTable, BorderLayout.CENTER);

		return panel;
	}
	
	private JPanel buildSettingsTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 80dlu, 6dlu, 50dlu, 6dlu, 70dlu, 10dlu:grow, 6dlu",
				"12dlu, 12dlu, 0dlu, 0dlu, "
				+ "6dlu, 15dlu, 2dlu, 15dlu");
		panel.setLayout(layout);

		// Both listeners route to saveSettings, which does nothing while mPauseListeners is set.
		ActionListener actionListener = e -> saveSettings();
		ChangeListener changeListener = e -> saveSettings();

		JLabel lbl = buildBoldLabel("Image Resizing");
		panel.add(lbl, "2, 2, 7, 1");

		chkFeedImagesResize = new JCheckBox(getString("Images_Illustrations_Resize"), true);
		chkFeedImagesResize.addActionListener(actionListener);
		panel.add(chkFeedImagesResize, "2, 6, 7, 1");

		JLabel lblMaxWidth = buildLabel(getString("Images_Illustrations_Max_Width"));
		panel.add(lblMaxWidth, "3, 8, 1, 1");
		// The default of 1080 matches the fallback read in updateSettings; values run from 200 to
		// 1600 in steps of 10.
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
		FeedDialog dlg = new FeedDialog(getRootWindow(), getSettings(), getAppDefinition(),
				getAppDefinition().getFeeds(), null);
		dlg.setVisible(true);
		// The table is refreshed and the definition marked modified only when the dialog reports
		// success.
		if (dlg.isSuccessful()) {
			update();
			getAppDefinition().setModified();
		}
	}

	private JPanel buildViewerTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		mViewer = new ViewerPanel(getSettings(), this);
		mViewer.setAsyncWrite(true);
		mPreview = new PhonePreviewPanel(getSettings(), mViewer);
		mPreview.setWidthChangeListener(this::onPreviewWidthChanged);
		JPanel pnlTop = new JPanel();
		pnlTop.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();

		// Row 2: info label; row 4: width buttons, back button, feed combo box,
		// refresh, view in browser and full screen buttons
		FormLayout layout = new FormLayout(
				"6dlu, pref, 6dlu, pref, 4dlu, default, 0dlu, 0dlu, 0dlu, 6dlu:grow, pref, 3dlu, pref, 3dlu, pref, 6dlu",
				"12dlu, pref, 6dlu, 15dlu, 4dlu");
		infoPanel.setLayout(layout);
		// Kept so the PreviewBesideSettings callback can show or hide the info row above the
		// toolbar.
		mViewerToolbarLayout = layout;

		infoPanel.add(mPreview.getWidthButtonsForToolbar(), "2, 4, 1, 1");

		ActionListener actionListener = e -> onFeedComboChanged();
		mViewerInfoLabel = buildTextAreaLabel(getString("Feed_Viewer_Info"));
		infoPanel.add(mViewerInfoLabel, "2, 2, 14, 1");

		JButton btnPrev = mPreview.buildBackButton(this::goBackInViewer);
		infoPanel.add(btnPrev, "4, 4, 1, 1");

		cbxFeed = new JComboBox<>();
		setShrinkableWidth(cbxFeed, 120, 40);
		infoPanel.add(cbxFeed, "6, 4, 1, 1");
		cbxFeed.addActionListener(actionListener);

		JButton btnRefresh = mPreview.buildRefreshButton(() -> mViewer.refreshViewer());
		infoPanel.add(btnRefresh, "11, 4, 1, 1");

		JButton btnViewInBrowser = mPreview.buildViewInBrowserButton(() -> mViewer.viewInBrowser());
		infoPanel.add(btnViewInBrowser, "13, 4, 1, 1");

		infoPanel.add(mPreview.buildFullScreenButton(), "15, 4, 1, 1");

		pnlTop.add(infoPanel, BorderLayout.NORTH);
		panel.add(pnlTop, BorderLayout.NORTH);
		panel.add(mPreview, BorderLayout.CENTER);

		return panel;
	}

	private void onFeedComboChanged() {
		if (!mPauseListeners) {
			int index = cbxFeed.getSelectedIndex();
			// Clamps the selection into the feed list; with 3 feeds, -1 becomes 0 and 5 becomes 2,
			// and with no feeds the result is 0.
			mCurrentFeedIndex = Math.max(0, Math.min(index, getFeeds().size() - 1));
			updateViewer();
		}
	}

	private void goBackInViewer() {
		mViewer.goBack();
	}

	private void onPreviewWidthChanged() {
		int index = getFeedIndex(mCurrentFeedId);
		// Looks the feed up again by id, so a reordered list still finds it; nothing is exported
		// while a fetch is still pending.
		if (index >= 0 && mFeedFetchHandle == null) {
			buildHtmlFileWriter().exportFeedAsHtml(getFeeds().get(index));
		}
	}

	private BaseHtmlFileWriter buildHtmlFileWriter() {
		BaseHtmlFileWriter writer = new BaseHtmlFileWriter(getAppDefinition(), getSettings());
		writer.setLaunchViewer(false);
		// Export size follows the preview's current content width and screen height, so a width
		// change produces a matching page.
		writer.setPreviewSize(mPreview.getContentMaxWidth(),
				mPreview.getScreenHeight());
		return writer;
	}

	@Override
	public void onAppLinkInViewer(String link) {
		// The "feed-back" link is handled here as a back step; any other app link goes to the
		// navigation helper, if one was set.
		if ("feed-back".equals(link)) {
			goBackInViewer();
		} else if (mPreviewNavigation != null) {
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

	public void setPreviewNavigation(PhonePreviewNavigation.Factory factory) {
		// Without a viewer there is nothing to navigate, so the factory is not used.
		if (mViewer != null) {
			mPreviewNavigation = factory.create(mViewer,
					mPreview::getContentMaxWidth, mPreview::getScreenHeight,
					NavigationMenuItemType.FEED, this::updateViewer);
		}
	}

	private void updateViewer() {
		mViewer.update(getAppDefinition());
		// Listeners are paused so that removeAllItems, addItem and setSelectedIndex do not fire
		// onFeedComboChanged, which would call updateViewer again.
		mPauseListeners = true;
		cbxFeed.removeAllItems();
		for (int i = 0; i < getFeeds().size(); i++) {
			Feed feed = getFeeds().get(i);
			cbxFeed.addItem(feed.getTitle());
		}
		if (cbxFeed.getItemCount() > 0) {
			// Clamps again, since feeds may have been removed since the index was stored.
			mCurrentFeedIndex = Math.max(0, Math.min(mCurrentFeedIndex, getFeeds().size() - 1));
			cbxFeed.setSelectedIndex(mCurrentFeedIndex);
		}
		mPauseListeners = false;
	}
	
	private void onFeedsDeleted(Feeds deletedFeeds) {
		// If the previewed feed was deleted, the viewer is cleared; otherwise the index is found
		// again by id, so a feed at index 2 becomes index 1 after the feed at index 0 is deleted.
		if (isCurrentFeedDeleted(deletedFeeds)) {
			clearViewer();
		} else {
			mCurrentFeedIndex = getFeedIndex(mCurrentFeedId);
		}
		updatePreviewAvailability();
		updateViewerIfViewerTabSelected();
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
		if (mFeedFetchHandle != null) {
			// Cancels the pending fetch, and with the id reset to "" any late callback also fails
			// the isCurrentFeed test.
			mFeedFetchHandle.cancel();
			mFeedFetchHandle = null;
		}
		mCurrentFeedId = "";
		mCurrentFeedIndex = -1;
		setViewerBusy(false);
		if (mViewer != null) {
			mViewer.loadHtmlFilename("");
		}
	}
	
	private int getFeedIndex(String feedId) {
		// Linear search by id that returns -1 if nothing matches; ids go through getFeedId, so a
		// feed with a null id compares as "".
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

	@Override
	public void update() {
		// The table update also refreshes preview availability, and the viewer is rebuilt only
		// while it is shown.
		updateFeedTable();
		updateSettings();
		updateViewerIfViewerTabSelected();
	}
	
	private void updateSettings() {
		mPauseListeners = true;
		
		if (chkFeedImagesResize != null && getAppDefinition() != null) {
			Features features = getAppDefinition().getFeeds().getFeatures();
			// Resizing is on when the feature is absent and off only when the feature exists but
			// is not set.
			boolean resizeImages = !features.featureExists("feed-images-resize") || features.hasFeature("feed-images-resize");
			chkFeedImagesResize.setSelected(resizeImages);
			int maxWidth = features.getIntegerValue("feed-images-resize-width", 1080);
			spnFeedImagesMaxWidth.setValue(maxWidth);
		}
		
		mPauseListeners = false;
	}
	
	private void saveSettings() {
		AppDefinition app = getAppDefinition();
		if (!mPauseListeners && app != null && chkFeedImagesResize != null) {
			Features features = app.getFeeds().getFeatures();
			// The copy is taken before writing, so the definition is marked modified only when a
			// value actually changed.
			Features savedFeatures = new Features(features);
			features.setBooleanValue("feed-images-resize", chkFeedImagesResize.isSelected());
			// The cast holds because the spinner model was built with int values.
			int maxWidth = (Integer)spnFeedImagesMaxWidth.getValue();
			features.setIntegerValue("feed-images-resize-width", maxWidth);
			if (!features.equals(savedFeatures)) {
				app.setModified();
			}
		}
	}

	private void updateFeedTable() {
		mFeedTable.setAppDefinition(getAppDefinition());
		mFeedTable.updateTable();
		updatePreviewAvailability();
	}

	@Override
	public void onWriteHtmlFilesForViewer(ViewerPanel.HtmlWriteCallback callback) {
		if (mPreviewNavigation != null) {
			// Navigation state is reset before each new page is written.
			mPreviewNavigation.reset();
		}
		Feeds feeds = getFeeds();
		// Busy is cleared by whichever callback matches the current feed, or at once when there
		// are no feeds.
		setViewerBusy(true);
		if (!feeds.isEmpty()) {
			mCurrentFeedIndex = Math.max(0, Math.min(mCurrentFeedIndex, feeds.size() - 1));
			Feed feed = getFeeds().get(mCurrentFeedIndex);
			mCurrentFeedId = getFeedId(feed);
			// Success and not-modified do their file work on the calling thread and post only the
			// HTML export to the Swing thread; failure posts all its work there. Each handler
			// first checks that the feed is still current.
			FeedListener feedListener = new FeedListener() {
				@Override
				public void onSuccess(Feed feed, String xml) {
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
			
			// Cancels the earlier fetch, so at most one viewer fetch is outstanding.
			if (mFeedFetchHandle != null) {
				mFeedFetchHandle.cancel();
			}
			FeedManager feedManager = new FeedManager(getAppDefinition(), getSettings());
			mFeedFetchHandle = feedManager.readFeed(feed, feedListener, FeedManager.Mode.ASYNC);
		} else {
			mCurrentFeedId = "";
			// With no feeds, the callback receives an empty filename and the id is reset.
			callback.onSuccess("");
			setViewerBusy(false);
		}
	}

	public void exportFeedPreviewForContents(String feedId, String backLink, int contentMaxWidth, int screenHeight,
			Consumer<String> onWritten) {
		// An unknown id, or no definition, reports null to onWritten straight away.
		Feed feed = getAppDefinition() != null ? getFeeds().getFromId(feedId) : null;
		if (feed == null) {
			onWritten.accept(null);
		} else {
			// Writes on the Swing thread with the caller's size and back link; the phone theme is
			// applied only when screenHeight is positive.
			Runnable writePages = () -> SwingUtilities.invokeLater(() -> {
				BaseHtmlFileWriter writer = new BaseHtmlFileWriter(getAppDefinition(), getSettings());
				writer.setLaunchViewer(false);
				writer.setPreviewSize(contentMaxWidth, screenHeight);
				writer.setFeedBackLink(backLink);
				AppConfig config = screenHeight > 0 ? getAppDefinition().getAppConfig() : null;
				onWritten.accept(PhoneColorTheme.applyTo(config,
						() -> writer.exportFeedAsHtml(feed)));
			});
			FeedListener feedListener = new FeedListener() {
				@Override
				public void onSuccess(Feed feed, String xml) {
					// Runs the same file and image steps as the viewer path, but with no
					// current-feed check, since each call cancels the previous contents fetch.
					writeFeedXmlToFile(feed, xml);
					downloadFeedImages(feed);
					writePages.run();
				}
				@Override
				public void onNotModified(Feed feed) {
					loadFeedFromDataFile(feed);
					writePages.run();
				}
				@Override
				public void onFailure(Feed feed, String message) {
					// A failure is reported as a null filename on the Swing thread.
					SwingUtilities.invokeLater(() -> onWritten.accept(null));
				}
				@Override
				public void log(String message) {
					SwingUtilities.invokeLater(() -> System.out.println(message));
				}
			};

			if (mContentsFeedFetchHandle != null) {
				mContentsFeedFetchHandle.cancel();
			}
			FeedManager feedManager = new FeedManager(getAppDefinition(), getSettings());
			mContentsFeedFetchHandle = feedManager.readFeed(feed, feedListener, FeedManager.Mode.ASYNC);
		}
	}

	private void doOnFeedXmlSuccess(Feed feed, String xml, ViewerPanel.HtmlWriteCallback callback) {
		writeFeedXmlToFile(feed, xml);
		downloadFeedImages(feed);
		updateViewerContents(feed, callback);
	}

	/**
	 * A fetch result counts as current only while its id still matches mCurrentFeedId, which
	 * clearViewer resets to "".
	 */
	private boolean isCurrentFeed(Feed feed) {
		return mCurrentFeedId.equals(getFeedId(feed));
	}

	private String getFeedId(Feed feed) {
		String feedId = "";
		if (feed != null && feed.getId() != null) {
			feedId = feed.getId();
		}
		return feedId;
	}

	private void updateViewerContents(Feed feed, ViewerPanel.HtmlWriteCallback callback) {
		SwingUtilities.invokeLater(() -> {
			// App colors are applied only while the viewer shows the phone frame; otherwise the
			// config passed is null.
			AppConfig config = mViewer.isPhoneShown() ? getAppDefinition().getAppConfig() : null;
			String htmlFilename = PhoneColorTheme.applyTo(config,
					() -> buildHtmlFileWriter().exportFeedAsHtml(feed));
			callback.onSuccess(htmlFilename);
		});
	}

	private void doOnFeedNotModified(Feed feed, ViewerPanel.HtmlWriteCallback callback) {
		loadFeedFromDataFile(feed);
		updateViewerContents(feed, callback);
	}

	private void loadFeedFromDataFile(Feed feed) {
		// When the feed was not modified, it is read from its saved data file only if it holds
		// nothing in memory.
		if (feed.isEmpty()) {
			FeedManager feedManager = new FeedManager(getAppDefinition(), getSettings());
			feedManager.loadFeedFromFile(feed);
		}
	}

	private void downloadFeedImages(Feed feed) {
		// The image folder is derived from the feed and the data directory and created before the
		// download starts.
		String feedImagesDir = FileManager.getFullFeedImagesFolder(feed, getAppDefinition().getDataDir());
		FileUtils.makeDirectories(feedImagesDir);
		FeedImageDownloader downloader = new FeedImageDownloader();
		downloader.downloadImages(feed, feedImagesDir, null);
	}

	private void writeFeedXmlToFile(Feed feed, String xml) {
		// The XML goes into the feeds folder under the feed's own filename, and the folder is
		// created first.
		String feedsFolder = FileManager.getFullFeedsFolder(getAppDefinition().getDataDir());
		FileUtils.makeDirectories(feedsFolder);
		String feedFilename = FileUtils.fileSep(feedsFolder, feed.getFilename());
		FileUtils.writeToFile(xml, feedFilename);
	}

	private void setViewerBusy(boolean busy) {
		// The viewer is absent when disabled in settings, so the busy state is only set when it
		// exists.
		if (mViewer != null) {
			mViewer.setBusy(busy);
		}
	}
}
