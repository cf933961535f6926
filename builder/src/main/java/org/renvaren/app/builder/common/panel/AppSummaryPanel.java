/*
 * Shows a read-only summary of one app definition as stacked cards: name, package and icon, a
 * details card, a build-status card and a latest-build card. Each row is a bold title of shared
 * width beside a wrapping text pane whose link ranges call onSummaryLinkClicked, which routes to
 * the NavigationListener, opens a folder or opens a website. update(app) sets the warnings to
 * loading and refills every row, update(app, warnings) later fills in the status card, and
 * updateStorePublishStatus and updateBuildOutputFiles refresh their own rows. When the viewer is
 * enabled, the summary sits in a split pane beside a start-screen phone preview. That preview
 * shows only after setPreviewNavigation, with an app set and enough panel width.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.CardPanel;
import org.renvaren.app.builder.common.dialog.AnalyticsProviderDialog;
import org.renvaren.app.builder.common.settings.BuildWarning;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.GooglePlayUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.FilePathResolver;
import org.renvaren.app.lib.common.config.FileVisitResult;
import org.renvaren.app.lib.common.config.FileVisitor;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.VideoType;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Which rows exist is fixed in the constructor from the isDab, isSab and isRab settings flags, so
 * the optional row fields stay null in other configurations and every refresh path null-checks
 * them.
 */
public class AppSummaryPanel extends BasePanel
{
	/**
	 * Side length in pixels of the square icon area; RoundedIconPanel sizes itself to it and
	 * scales any icon image to exactly this many pixels each way.
	 */
	private static final int ICON_SIZE = 80;
	/**
	 * Added to the widest measured title so the title column keeps a small gap even beside its
	 * longest label.
	 */
	private static final int SUMMARY_TITLE_PADDING = 8;
	private static final String LINK_VERSION = "version";
	private static final String LINK_APP_LANGUAGES = "appLanguages";
	private static final String LINK_ANALYTICS = "analytics";
	private static final String LINK_FONTS_FILES = "fonts:files";
	private static final String LINK_FONTS_MAIN = "fonts:main";
	/**
	 * Warning and build-file link ids are this prefix followed by a list index, such as
	 * "warning:0" or "buildFile:2", resolved through mWarningLinks and mBuildFileFilenames.
	 */
	private static final String LINK_WARNING = "warning:";
	private static final String LINK_BUILD_FILE = "buildFile:";
	private static final String LINK_GOOGLE_PLAY = "googlePlay";
	private static final String LINK_APP_STORE = "appStore";
	/**
	 * Used both between the version link and the store links and between the size and date of each
	 * build file.
	 */
	private static final String BUILD_FILE_INFO_SEPARATOR = "  ·  ";
	/**
	 * Sizes in dialog units, turned into pixels at use: least summary width kept beside the
	 * preview, extra width added to the fitted phone frame, and height reserved above the phone.
	 */
	private static final int SUMMARY_MIN_WIDTH_DLU = 260;
	private static final int PREVIEW_EXTRA_DLU = 20;
	private static final int ABOVE_PHONE_DLU = 24;

	/**
	 * Each colour comes as a light and dark pair; the hover pair is picked by getThemeColor, while
	 * the card pairs are handed to CardPanel together.
	 */
	private static final Color LINK_HOVER_COLOR = new Color(0, 102, 204);
	private static final Color LINK_HOVER_COLOR_DARK = new Color(93, 173, 255);
	private static final Color CARD_BACKGROUND_1 = new Color(252, 252, 252);
	private static final Color CARD_BACKGROUND_1_DARK = new Color(54, 57, 63);
	private static final Color CARD_BACKGROUND_2 = new Color(248, 248, 248);
	private static final Color CARD_BACKGROUND_2_DARK = new Color(48, 51, 56);
	/**
	 * The status card switches between the OK pair and the error pair in updateWarnings, depending
	 * on whether any warning message was listed.
	 */
	private static final Color WARNINGS_OK_BACKGROUND = new Color(232, 246, 234);
	private static final Color WARNINGS_OK_BACKGROUND_DARK = new Color(38, 61, 43);
	private static final Color WARNINGS_ERROR_BACKGROUND = new Color(252, 232, 232);
	private static final Color WARNINGS_ERROR_BACKGROUND_DARK = new Color(73, 42, 42);

	private final JLabel mAppName;
	private final JLabel mPackageName;
	private final JPanel mDetailsTopRows;
	private final SummaryLinkPane mVersion;
	private final SummaryLinkPane mAppLanguages;
	private final SummaryLinkPane mAnalytics;
	private final SummaryLinkPane mFonts;
	/**
	 * Plain text component rather than a link pane, so audio counts are not clickable.
	 */
	private final JTextComponent mAudioFiles;
	/**
	 * Videos and engagement rows exist only when isSab or isRab is set; otherwise these fields
	 * stay null.
	 */
	private JLabel mVideosTitle;
	private JTextComponent mVideos;
	private SummaryLinkPane mEngagement;
	private SummaryLinkPane mBookCollections;
	private final SummaryLinkPane mWarnings;
	private final SummaryLinkPane mBuildFiles;
	private final RoundedIconPanel mIconPanel;
	private final CardPanel mWarningsCard;
	/**
	 * Width of the title column in every card, measured once so titles in separate cards line up.
	 */
	private final int mSummaryTitleWidth;
	/**
	 * Warnings listed in the status card, where a link "warning:N" refers to the entry at index N;
	 * rebuilt on every updateWarnings.
	 */
	private final List<BuildWarning> mWarningLinks = new ArrayList<>();
	/**
	 * Copy of the last build output paths, where a link "buildFile:N" refers to the entry at index
	 * N.
	 */
	private final List<String> mBuildFileFilenames = new ArrayList<>();
	/**
	 * True between update(app) and update(app, warnings), while the status card shows its checking
	 * message instead of the list.
	 */
	private boolean mWarningsLoading;
	private BuildWarnings mWarningsList;
	/**
	 * Store state set through updateStorePublishStatus; it adds Google Play and App Store links
	 * after the version in updateVersionText.
	 */
	private boolean mPlayStorePublished;
	private String mAppStoreUrl;
	private NavigationListener mNavigationListener;
	private final JPanel mStartScreenPanel;
	private ViewerPanel mStartScreenViewer;
	private PhonePreviewPanel mStartScreenPreview;
	private PhonePreviewNavigation mPreviewNavigation;
	// Whether the start-screen preview is currently shown beside the summary (see updateStartScreenPlacement).
	private boolean mStartScreenShown = false;
	private final JScrollPane mSummaryScrollPane;
	private final JSplitPane mSplitPane;
	// True after the user drags the preview divider, so panel resizes keep that width instead of
	// jumping to a recomputed one. Resets when the preview is shown again.
	private boolean mDividerMovedByUser = false;

	/**
	 * Builds all cards up front with empty values; nothing is filled until an update method
	 * supplies an app definition.
	 */
	public AppSummaryPanel(Settings settings)
	{
		super(settings);
		setLayout(new BorderLayout());
		// Has to run before any addSummaryRow call below, since each row sizes its title label
		// from this width.
		mSummaryTitleWidth = getSummaryTitleWidth();

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 24, 12));
		// The wrapper pins the card grid to the top and makes it follow the viewport width, which
		// the wrapping link panes rely on.
		JScrollPane scrollPane = new JScrollPane(new ScrollableContentPanel(panel));
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		// The content tracks the viewport width, so a horizontal scrollbar is never needed.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		mSummaryScrollPane = scrollPane;
		add(scrollPane, BorderLayout.CENTER);


		CardPanel identityCard = new CardPanel(CARD_BACKGROUND_1, CARD_BACKGROUND_1_DARK);
		identityCard.setLayout(new GridBagLayout());
		identityCard.setBorder(new EmptyBorder(18, 18, 18, 18));

		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
		headerPanel.setOpaque(false);

		mAppName = buildLabel("");
		Font appNameFont = mAppName.getFont();
		// App name is bold and 8 points larger than the base label font; the package name below it
		// is bold at base size.
		mAppName.setFont(appNameFont.deriveFont(Font.BOLD, appNameFont.getSize2D() + 8.0f));
		mAppName.setAlignmentX(Component.LEFT_ALIGNMENT);

		mPackageName = buildLabel("");
		Font packageNameFont = mPackageName.getFont();
		mPackageName.setFont(packageNameFont.deriveFont(Font.BOLD));
		mPackageName.setAlignmentX(Component.LEFT_ALIGNMENT);

		headerPanel.add(mAppName);
		headerPanel.add(Box.createVerticalStrut(6));
		headerPanel.add(mPackageName);

		JPanel topDetailsPanel = new JPanel(new GridBagLayout());
		topDetailsPanel.setOpaque(false);
		// Version row spans the identity card's header without a title, so its offset from the
		// card edge is zero.
		addFullWidthSummaryRow(topDetailsPanel, 0, mVersion = buildSummaryLinkPane());
		topDetailsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		headerPanel.add(Box.createVerticalStrut(14));
		headerPanel.add(topDetailsPanel);

		CardPanel detailsCard = new CardPanel(CARD_BACKGROUND_2, CARD_BACKGROUND_2_DARK);
		detailsCard.setLayout(new GridBagLayout());
		detailsCard.setBorder(new EmptyBorder(18, 18, 18, 18));

		mDetailsTopRows = new JPanel(new GridBagLayout());
		mDetailsTopRows.setOpaque(false);
		// Row numbers advance only for rows actually added, so the grid has no gaps whatever flags
		// are set.
		int row = 0;
		// The extra top rows panel is only placed in the card here; its rows are added later
		// through addTopDetailsSummaryRow.
		if(getSettings().isDab())
		{
			addFullWidthSummaryRow(detailsCard, row++, mDetailsTopRows);
		}
		addSummaryRow(detailsCard, row++, getString("App_Summary_App_Languages"), mAppLanguages = buildSummaryLinkPane());
		addSummaryRow(detailsCard, row++, getString("App_Summary_Analytics"), mAnalytics = buildSummaryLinkPane());
		if(getSettings().isSab())
		{
			addSummaryRow(detailsCard, row++, getString("App_Summary_Book_Collections"), mBookCollections = buildSummaryLinkPane());
		}
		addSummaryRow(detailsCard, row++, getString("App_Summary_Fonts"), mFonts = buildSummaryLinkPane());
		addSummaryRow(detailsCard, row++, getString("App_Summary_Audio_Files"), mAudioFiles = buildSummaryTextLabel(""));
		if(getSettings().isSab() || getSettings().isRab())
		{
			mVideos = buildSummaryTextLabel("");
			mVideosTitle = addSummaryRow(detailsCard, row++, getString("App_Summary_Videos"), mVideos);
			// Video title and value start hidden; updateVideos shows them only when there is at
			// least one counted video.
			mVideosTitle.setVisible(false);
			mVideos.setVisible(false);
			addSummaryRow(detailsCard, row++, getString("App_Summary_Engagement"), mEngagement = buildSummaryLinkPane());
		}

		// Starts with the OK colours; updateWarnings recolours it on each refresh.
		mWarningsCard = new CardPanel(WARNINGS_OK_BACKGROUND, WARNINGS_OK_BACKGROUND_DARK);
		mWarningsCard.setLayout(new GridBagLayout());
		mWarningsCard.setBorder(new EmptyBorder(18, 18, 18, 18));
		addSummaryRow(mWarningsCard, 0, getString("App_Summary_Status"), mWarnings = buildSummaryLinkPane());

		CardPanel buildFilesCard = new CardPanel(CARD_BACKGROUND_2, CARD_BACKGROUND_2_DARK);
		buildFilesCard.setLayout(new GridBagLayout());
		buildFilesCard.setBorder(new EmptyBorder(18, 18, 18, 18));
		addSummaryRow(buildFilesCard, 0, getString("App_Summary_Latest_Build"), mBuildFiles = buildSummaryLinkPane());

		mIconPanel = new RoundedIconPanel();
		// Hand cursor on hover marks the icon as clickable; a click opens the icons page for the
		// current app.
		mIconPanel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				mIconPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				mIconPanel.setCursor(Cursor.getDefaultCursor());
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Clicks are ignored until both an app definition and a navigation listener have
				// been set.
				AppDefinition app = getAppDefinition();
				if(app != null && mNavigationListener != null)
					mNavigationListener.showIconsPage(app);
			}
		});
		// Header takes all spare width on the left, and the icon sits at the top right with a
		// 24-pixel gap.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		identityCard.add(headerPanel, constraints);

		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 24, 0, 0);
		constraints.anchor = GridBagConstraints.NORTHEAST;
		identityCard.add(mIconPanel, constraints);

		// Cards stack in rows 0 to 3 with 12 pixels between them, and the vertical glue in row 4
		// soaks up extra height so the cards stay at the top.
		addCard(panel, identityCard, 0, 0);
		addCard(panel, detailsCard, 1, 12);
		addCard(panel, mWarningsCard, 2, 12);
		addCard(panel, buildFilesCard, 3, 12);
		addVerticalFill(panel, 4);

		// Built only when a viewer is available; the preview is shown once navigation has been set
		// (see setPreviewNavigation).
		mStartScreenPanel = settings.isViewerEnabled() ? buildStartScreenPanel() : null;
		// Without a viewer there is neither a preview panel nor a split pane, and the summary
		// scroll pane stays directly in the centre.
		mSplitPane = (mStartScreenPanel != null) ? buildSplitPane() : null;
		if(mSplitPane != null)
		{
			// Preview's width depends on the panel height, so re-place it whenever we resize.
			addComponentListener(new ComponentAdapter()
			{
				@Override public void componentResized(ComponentEvent e) { updateStartScreenPlacement(); }
			});
		}
	}

	/// Build the horizontal split holding the start-screen preview to the right of the summary
	/// content, which joins it in the fill slot. The divider and the preview are hidden until the
	/// preview is shown. The summary keeps a minimum width so the preview can claim the rest.
	private JSplitPane buildSplitPane()
	{
		// The scroll pane was already added to this panel's centre by the constructor; it is moved
		// here into the split's left side.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setBorder(null);
		splitPane.setContinuousLayout(true);
		splitPane.setResizeWeight(1.0); // extra width goes to the summary on the left
		// With this minimum, dragging the divider cannot squeeze the summary below the same width
		// that updateStartScreenPlacement requires before showing the preview.
		mSummaryScrollPane.setMinimumSize(new Dimension(dialogUnitXToPixels(SUMMARY_MIN_WIDTH_DLU), 0));
		// Zero minimum lets the divider move all the way right when the preview panel is hidden.
		mStartScreenPanel.setMinimumSize(new Dimension(0, 0));
		mStartScreenPanel.setVisible(false); // hidden until it can be shown (see updateStartScreenPlacement)
		// A component can have one parent, so it is removed from the centre before going into the
		// split, which then takes the centre slot.
		remove(mSummaryScrollPane);
		splitPane.setLeftComponent(mSummaryScrollPane);
		splitPane.setRightComponent(mStartScreenPanel);
		add(splitPane, BorderLayout.CENTER);
		// Divider access depends on the basic split pane UI; other UIs get no drag tracking and a
		// visible divider.
		if(splitPane.getUI() instanceof BasicSplitPaneUI)
		{
			BasicSplitPaneDivider divider =
				((BasicSplitPaneUI)splitPane.getUI()).getDivider();
			divider.addMouseListener(new MouseAdapter()
			{
				@Override public void mouseReleased(MouseEvent e)
				{
					mDividerMovedByUser = true; // preserve the user's chosen width on later resizes
				}
			});
			divider.setVisible(false); // shown only alongside the preview
		}
		return splitPane;
	}

	/// Preview for the app's start screen, with a toolbar holding a title and the refresh and
	/// full-screen buttons.
	private JPanel buildStartScreenPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(12, 0, 12, 12));
		// Forwards each viewer callback to the preview navigation, and does nothing while
		// setPreviewNavigation has not yet supplied one.
		mStartScreenViewer = new ViewerPanel(getSettings(), new ViewerPanel.ViewerPanelListener()
		{
			@Override public String onWriteHtmlFilesForViewer()
			{
				String result = null;
				if(mPreviewNavigation != null)
				{
					// Navigation state is reset before writing, so each reload starts again from
					// the start screen; a null result comes back when there is no navigation.
					mPreviewNavigation.reset();
					result = mPreviewNavigation.writeStartScreen();
				}
				return result;
			}
			@Override public void onAppLinkInViewer(String link)
			{
				if(mPreviewNavigation != null)
					mPreviewNavigation.onAppLink(link);
			}
			@Override public void onLinkClickInViewer(String id)
			{
				if(mPreviewNavigation != null)
					mPreviewNavigation.onClick(id);
			}
			@Override public void onPageLoadedInViewer()
			{
				if(mPreviewNavigation != null)
					mPreviewNavigation.onPageLoaded();
			}
		});
		mStartScreenPreview = new PhonePreviewPanel(getSettings(), mStartScreenViewer);
		mStartScreenPreview.getWidthButtonsForToolbar();
		// Pause media when the viewer stops showing, unless it is just being moved.
		mStartScreenViewer.addHierarchyListener(e ->
		{
			// Reacts only to showing changes; a hide caused by moving the viewer keeps playback
			// running.
			if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L &&
				!mStartScreenViewer.isShowing() && !mStartScreenViewer.isMoving())
				mStartScreenViewer.pauseMedia();
		});
		JPanel toolbar = new JPanel(new BorderLayout());
		toolbar.setBorder(new EmptyBorder(0, 6, 3, 6));
		JLabel lblTitle = buildLabel(getString("App_Summary_Start_Screen"));
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD));
		toolbar.add(lblTitle, BorderLayout.CENTER);
		// Buttons right-aligned with a 3 dialog-unit gap, while the title takes the remaining
		// toolbar width.
		var buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, dialogUnitXToPixels(3), 0));
		// Refresh reruns updateStartScreen, which reloads only while the preview is shown.
		buttons.add(mStartScreenPreview.buildRefreshButton(this::updateStartScreen));
		buttons.add(mStartScreenPreview.buildFullScreenButton());
		toolbar.add(buttons, BorderLayout.EAST);
		panel.add(toolbar, BorderLayout.NORTH);
		panel.add(mStartScreenPreview, BorderLayout.CENTER);
		return panel;
	}

	/// Set up the navigation for the start-screen preview and place the preview. The factory wires the
	/// target web view to the phone preview width and this panel as the reload target.
	public void setPreviewNavigation(PhonePreviewNavigation.Factory factory)
	{
		// Without a viewer the factory is not used and the preview never appears.
		if(mStartScreenViewer != null)
		{
			// Width and height are passed as method references, so navigation reads the preview's
			// current sizes each time instead of values fixed now.
			mPreviewNavigation = factory.create(mStartScreenViewer, mStartScreenPreview::getContentMaxWidth,
				mStartScreenPreview::getScreenHeight, NavigationMenuItemType.DEFAULT, this::updateStartScreen);
			updateStartScreenPlacement();
		}
	}

	/// Preferred width of the side-by-side preview: the landscape phone frame zoomed to fit the
	/// panel's height, plus some extra room.
	private int getStartScreenWidth()
	{
		// Height left for the phone is the panel height minus the space above the phone and 24
		// pixels for the panel's top and bottom borders.
		int viewerHeight = getHeight() - dialogUnitYToPixels(ABOVE_PHONE_DLU) - 24;
		double zoom = PhonePreviewPanel.getZoomToFitPhone(viewerHeight); // landscape: scale phone height to fit
		int phoneWidth = PhonePreviewHtml.getLandscapeFrameHeight(360);
		// Worked example: with a frame width of 700 pixels and a zoom of 0.5, the preview asks for
		// ceil(350) = 350 pixels plus the pixel width of 20 dialog units.
		return (int)Math.ceil(phoneWidth * zoom) + dialogUnitXToPixels(PREVIEW_EXTRA_DLU);
	}

	/// Show the preview only when navigation is available and the panel is wide enough for a readable
	/// preview beside the full summary, then load the content.
	private void updateStartScreenPlacement()
	{
		if(mSplitPane != null)
		{
			// Width is recomputed on each call because it follows the current panel height.
			int width = getStartScreenWidth();
			// Example: if the summary minimum comes to 520 pixels and the preview wants 420, the
			// preview shows only when the panel is at least 940 pixels wide.
			boolean shown = (mPreviewNavigation != null) && (getAppDefinition() != null) && (getWidth() >= dialogUnitXToPixels(SUMMARY_MIN_WIDTH_DLU) + width);
			// Visibility side effects run only on a change, so repeated resizes do not reload the
			// viewer.
			if(shown != mStartScreenShown)
			{
				mStartScreenShown = shown;
				mStartScreenPanel.setVisible(shown);
				if(mSplitPane.getUI() instanceof BasicSplitPaneUI)
					((BasicSplitPaneUI)mSplitPane.getUI()).getDivider().setVisible(shown);
				if(shown)
				{
					mDividerMovedByUser = false; // fresh show: resume auto-sizing
					updateStartScreen();
				}
				else
				{
					// Hiding the panel alone does not stop audio or video in the viewer, so
					// playback is paused here.
					mStartScreenViewer.pauseMedia();
				}
			}
			// Example: with a 1000-pixel panel, a 420-pixel preview and an 8-pixel divider, the
			// divider goes to 572; Math.max keeps it at 0 or more when the panel is narrow.
			if(shown && !mDividerMovedByUser)
			{
				// Position the divider so the preview gets exactly the sized-to-fit width, leaving the
				// summary to take the rest. Skipped once the user has dragged the divider, so their
				// width survives panel resizes.
				mSplitPane.setDividerLocation(Math.max(0, getWidth() - width - mSplitPane.getDividerSize()));
			}
			// Revalidated on every call, also when nothing changed, so divider moves and
			// visibility changes are laid out.
			revalidate();
		}
	}

	/// Render the start-screen preview from the app definition. No-op when not showing.
	private void updateStartScreen()
	{
		// Needs both the shown flag and an app, so calls made while hidden or before the first
		// update do nothing.
		if(mStartScreenShown && (getAppDefinition() != null))
		{
			mStartScreenViewer.update(getAppDefinition());
		}
	}

	/// Refresh the preview when the app definition changes, if it's showing; otherwise re-place it,
	/// which picks it up on next show.
	private void updateStartScreenForApp()
	{
		// While hidden, a new app can make the preview eligible, since placement also checks that
		// an app is set.
		if(mStartScreenShown)
			updateStartScreen();
		else
			updateStartScreenPlacement();
	}

	/**
	 * Until this is set, icon and summary link clicks do nothing, since both handlers check for a
	 * listener.
	 */
	public void setNavigationListener(NavigationListener listener)
	{
		mNavigationListener = listener;
	}

	/**
	 * Pages the summary can open; each call receives the current app definition, and the warning
	 * and engagement calls also receive what was clicked.
	 */
	public interface NavigationListener
	{
		void showAnalyticsPage(AppDefinition app);

		void showApkPage(AppDefinition app);

		void showEngagementPage(AppDefinition app, String linkId);

		void showFontsPage(AppDefinition app, String titleKey);

		void showInterfaceLanguagesPage(AppDefinition app);

		void showWarningPage(AppDefinition app, BuildWarning warning);

		void showIconsPage(AppDefinition app);
	}

	/**
	 * One run of text in a link pane; a null text becomes empty and a blank link id makes the run
	 * plain.
	 */
	public static class SummaryTextPiece
	{
		private final String mText;
		private final String mLinkId;

		private SummaryTextPiece(String text, String linkId)
		{
			mText = StringUtils.nullToEmpty(text);
			mLinkId = linkId;
		}

		private boolean isLink()
		{
			return StringUtils.isNotBlank(mLinkId);
		}
	}

	/**
	 * Display text with its link id, used for engagement features so they can be sorted by text
	 * before being turned into pieces.
	 */
	public static class SummaryLinkValue
	{
		private final String mText;
		private final String mLinkId;

		private SummaryLinkValue(String text, String linkId)
		{
			mText = StringUtils.nullToEmpty(text);
			mLinkId = linkId;
		}

		private String getText()
		{
			return mText;
		}

		private String getLinkId()
		{
			return mLinkId;
		}
	}

	/**
	 * Viewport content that follows the viewport width and fills its height when the content is
	 * short enough.
	 */
	private static class ScrollableContentPanel extends JPanel implements Scrollable
	{
		ScrollableContentPanel(Component content)
		{
			super(new BorderLayout());
			setOpaque(false);
			// Placing the content at the north edge keeps it at its preferred height at the top
			// instead of stretching it.
			add(content, BorderLayout.NORTH);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			// Paging keeps 16 pixels of overlap: a 400-pixel visible area pages by 384, and very
			// small areas still page by 16.
			return Math.max(16, visibleRect.height - 16);
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			// Following the viewport width is what makes the link panes wrap instead of widening
			// the content.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			Container parent = getParent();
			// Fills the viewport while the content fits, and returns false once the content is
			// taller so vertical scrolling starts.
			return (parent != null) && (getPreferredSize().height <= parent.getHeight());
		}
	}

	/**
	 * Read-only styled text pane that looks like a label, wraps to the width left by its card, and
	 * turns recorded offset ranges into hoverable, clickable links.
	 */
	private static class SummaryLinkPane extends JTextPane
	{
		/**
		 * Bullet followed by two non-breaking spaces, so the bullet cannot be wrapped away from
		 * its text; applyBulletIndents matches paragraphs on this exact prefix.
		 */
		static final String BULLET_PREFIX = "•\u00A0\u00A0";
		private final LinkClickListener mLinkClickListener;
		/**
		 * Link ranges in document order, cleared and rebuilt by setPieces; mHoverLink is one of
		 * them or null.
		 */
		private final List<LinkRange> mLinks = new ArrayList<>();
		private LinkRange mHoverLink;
		/**
		 * Pixels taken from the available width for the title column and its gap beside this pane;
		 * zero for full-width rows.
		 */
		private int mParentWidthOffset;

		SummaryLinkPane(LinkClickListener listener)
		{
			mLinkClickListener = listener;
			setEditable(false);
			setFocusable(false);
			setOpaque(false);
			setBorder(new EmptyBorder(0, 0, 0, 0));
			setMargin(new Insets(0, 0, 0, 0));
			// A size change can alter the wrapping, so layout and paint are redone.
			addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(ComponentEvent e)
				{
					revalidate();
					repaint();
				}
			});
			MouseAdapter mouseAdapter = new MouseAdapter()
			{
				@Override
				public void mouseMoved(MouseEvent e)
				{
					// Hover is tracked on every move, so the underline follows the pointer from
					// one link to the next.
					updateHoverLink(findLinkAt(e.getPoint()));
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					updateHoverLink(null);
				}

				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Clicks hit only recorded link ranges; plain text clicks do nothing.
					LinkRange link = findLinkAt(e.getPoint());
					if(link != null && mLinkClickListener != null)
						mLinkClickListener.onLinkClicked(link.mLinkId);
				}
			};
			addMouseListener(mouseAdapter);
			addMouseMotionListener(mouseAdapter);
		}

		@Override
		public void updateUI()
		{
			// Runs on each look-and-feel change and re-reads the label font and colour.
			super.updateUI();
			Font labelFont = UIManager.getFont("Label.font");
			if(labelFont != null)
				setFont(labelFont);
			Color labelForeground = UIManager.getColor("Label.foreground");
			if(labelForeground != null)
				setForeground(labelForeground);
			// updateUI runs from the superclass constructor, before the fields are initialized
			if(mLinks != null)
			{
				StyledDocument document = getStyledDocument();
				if(document != null && document.getLength() > 0)
				{
					// Existing text keeps old font and colour attributes after a theme change, so
					// the whole document is restyled, the hovered link is styled again, and
					// indents are recomputed from the new font.
					document.setCharacterAttributes(0, document.getLength(), getLinkAttributes(false), false);
					if(mHoverLink != null)
						updateLinkStyle(mHoverLink, true);
					applyBulletIndents();
				}
			}
		}

		void setParentWidthOffset(int parentWidthOffset)
		{
			mParentWidthOffset = parentWidthOffset;
		}

		/**
		 * One plain run with no link ranges.
		 */
		void setPlainText(String text)
		{
			List<SummaryTextPiece> pieces = new ArrayList<>();
			pieces.add(new SummaryTextPiece(text, null));
			setPieces(pieces);
		}

		void setSingleLinkText(String text, String linkId)
		{
			List<SummaryTextPiece> pieces = new ArrayList<>();
			pieces.add(new SummaryTextPiece(text, linkId));
			setPieces(pieces);
		}

		/**
		 * Replaces the whole content with the pieces in order and records a range for each link
		 * piece, using document offsets taken just before each insert.
		 */
		void setPieces(List<SummaryTextPiece> pieces)
		{
			StyledDocument document = getStyledDocument();
			mLinks.clear();
			mHoverLink = null;
			setCursor(Cursor.getDefaultCursor());
			try
			{
				// Removing all text invalidates the old ranges, which is why the link list and
				// hover were cleared first.
				document.remove(0, document.getLength());
				for(SummaryTextPiece piece : pieces)
				{
					int start = document.getLength();
					// Example: "Version 2.1 (21)" as a link, then "  ·  ", then "View" as a link
					// gives ranges 0 to 16 and 21 to 25.
					document.insertString(start, piece.mText, getLinkAttributes(false));
					if(piece.isLink())
					{
						int end = start + piece.mText.length();
						mLinks.add(new LinkRange(start, end, piece.mLinkId));
					}
				}
			}
			catch(BadLocationException e)
			{
				e.printStackTrace();
			}
			// Indents are recomputed after each content change, because paragraphs and their first
			// characters may have changed.
			applyBulletIndents();
			revalidate();
			repaint();
		}

		/// Give paragraphs starting with the bullet prefix a hanging indent, so wrapped lines line up
		/// with the text after the bullet.
		private void applyBulletIndents()
		{
			StyledDocument document = getStyledDocument();
			// Hanging indent equals the pixel width of the bullet prefix in the current font.
			float indent = (float)getFontMetrics(getCurrentFont()).stringWidth(BULLET_PREFIX);
			Element root = document.getDefaultRootElement();
			for(int i = 0; i < root.getElementCount(); i++)
			{
				Element paragraph = root.getElement(i);
				int start = paragraph.getStartOffset();
				// Paragraph length includes its trailing newline, so the attributes cover the
				// whole paragraph.
				int length = paragraph.getEndOffset() - start;
				boolean isBullet = false;
				try
				{
					// Clamped to the text left in the document, so a paragraph shorter than the
					// prefix at the end is not read past the document's end.
					int prefixLength = Math.min(BULLET_PREFIX.length(), document.getLength() - start);
					isBullet = (prefixLength > 0) && document.getText(start, prefixLength).equals(BULLET_PREFIX);
				}
				catch(BadLocationException e)
				{
					e.printStackTrace();
				}

				SimpleAttributeSet attributes = new SimpleAttributeSet();
				// Non-bullet paragraphs are reset to zero indents, clearing any indent left from
				// earlier content.
				StyleConstants.setLeftIndent(attributes, isBullet ? indent : 0.0f);
				StyleConstants.setFirstLineIndent(attributes, isBullet ? -indent : 0.0f);
				document.setParagraphAttributes(start, length, attributes, false);
			}
		}

		@Override
		public Dimension getPreferredSize()
		{
			// Height is measured by laying out the root view at the available width, so wrapped
			// lines are counted.
			Dimension result = super.getPreferredSize();
			int width = getAvailableTextWidth();
			if(width > 0)
			{
				View rootView = getUI().getRootView(this);
				// Unbounded height lets the view lay out every wrapped line before its span is
				// read.
				rootView.setSize(width, Integer.MAX_VALUE);
				int height = (int)Math.ceil(rootView.getPreferredSpan(View.Y_AXIS));
				// At least one line high, so an empty pane keeps its row height.
				int minHeight = getFontMetrics(getCurrentFont()).getHeight();
				result = new Dimension(width, Math.max(height, minHeight));
			}
			return result;
		}

		@Override
		public Dimension getMinimumSize()
		{
			// Zero minimum width lets the grid shrink the pane, so the text wraps instead of
			// forcing the card wider.
			return new Dimension(0, getFontMetrics(getCurrentFont()).getHeight());
		}

		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			// When the width changes, the preferred height computed for the old wrapping is stale,
			// so layout is requested again; a height-only change does not trigger it.
			int oldWidth = getWidth();
			super.setBounds(x, y, width, height);
			if(oldWidth != width)
				revalidate();
		}

		private int getAvailableTextWidth()
		{
			// Example: narrowest ancestor 600, card insets 36, title offset 132 and a hidden
			// 15-pixel scrollbar leave 600 - 36 - 132 - 15 = 417 pixels.
			int result = 0;
			Container parent = getParent();
			if(parent != null)
			{
				result = getNarrowestAncestorWidth(parent)
					- getParentInsetsWidth(parent)
					- mParentWidthOffset
					- getHiddenScrollBarWidth();
			}
			// With no parent, or nothing left after the subtractions, the current width is used,
			// and negatives become zero.
			if(result <= 0)
				result = getWidth();
			return Math.max(result, 0);
		}

		private int getHiddenScrollBarWidth()
		{
			int result = 0;
			// Reserving room for a hidden vertical scrollbar keeps the wrap width the same whether
			// or not the scrollbar is showing.
			JScrollPane scrollPane = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
			if(scrollPane != null && scrollPane.getVerticalScrollBarPolicy() != JScrollPane.VERTICAL_SCROLLBAR_NEVER)
			{
				JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
				if(scrollBar != null && !scrollBar.isVisible())
					result = scrollBar.getPreferredSize().width;
			}
			return result;
		}

		private int getNarrowestAncestorWidth(Container parent)
		{
			// Starts at the parent's width and takes the smallest positive width above it;
			// zero-width ancestors that are not yet laid out are skipped.
			int result = parent.getWidth();
			for(Container ancestor = parent.getParent(); ancestor != null; ancestor = ancestor.getParent())
			{
				int width = ancestor.getWidth();
				if(width > 0)
					result = (result > 0) ? Math.min(result, width) : width;
			}
			return result;
		}

		private int getParentInsetsWidth(Container parent)
		{
			int result = 0;
			if(parent instanceof JComponent)
			{
				// Insets of the direct parent, such as a card's empty border, are left out of the
				// text width; non-Swing parents count as zero.
				Insets insets = ((JComponent)parent).getInsets();
				result = insets.left + insets.right;
			}
			return result;
		}

		private LinkRange findLinkAt(Point point)
		{
			LinkRange result = null;
			// A point can map to the offset just after the character under the pointer, so the
			// offset before it is tried too; this also catches the last character of a link, whose
			// end offset is outside its range.
			int position = viewToModel2D(point);
			if(position >= 0)
				result = findLinkAtPosition(position);
			if(result == null && position > 0)
				result = findLinkAtPosition(position - 1);
			return result;
		}

		private LinkRange findLinkAtPosition(int position)
		{
			LinkRange result = null;
			for(LinkRange link : mLinks)
			{
				// Ranges are half-open: start is inside and end is not.
				if(position >= link.mStart && position < link.mEnd)
				{
					result = link;
					break;
				}
			}
			return result;
		}

		private void updateHoverLink(LinkRange link)
		{
			// Work is done only when the hovered link changes, so plain mouse moves within one
			// link cause no restyling.
			if(mHoverLink != link)
			{
				if(mHoverLink != null)
					updateLinkStyle(mHoverLink, false);
				mHoverLink = link;
				if(mHoverLink != null)
				{
					updateLinkStyle(mHoverLink, true);
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
				else
				{
					setCursor(Cursor.getDefaultCursor());
				}
				repaint();
			}
		}

		private void updateLinkStyle(LinkRange link, boolean hover)
		{
			// Restyles only the link's own characters; the rest of the document is left untouched.
			getStyledDocument().setCharacterAttributes(link.mStart, link.mEnd - link.mStart, getLinkAttributes(hover), false);
		}

		private SimpleAttributeSet getLinkAttributes(boolean hover)
		{
			SimpleAttributeSet attributes = new SimpleAttributeSet();
			// Font attributes are copied from the component font so styled text matches labels,
			// since each run carries its own attributes.
			Font font = getCurrentFont();
			StyleConstants.setFontFamily(attributes, font.getFamily());
			StyleConstants.setFontSize(attributes, font.getSize());
			StyleConstants.setBold(attributes, font.isBold());
			StyleConstants.setItalic(attributes, font.isItalic());
			if(hover)
			{
				StyleConstants.setForeground(attributes, getThemeColor(LINK_HOVER_COLOR, LINK_HOVER_COLOR_DARK));
				StyleConstants.setUnderline(attributes, true);
			}
			else
			{
				// Falls back to the label colour and then black when no foreground is set.
				Color foreground = getForeground();
				if(foreground == null)
					foreground = UIManager.getColor("Label.foreground");
				if(foreground == null)
					foreground = Color.BLACK;
				StyleConstants.setForeground(attributes, foreground);
				StyleConstants.setUnderline(attributes, false);
			}
			return attributes;
		}

		private Font getCurrentFont()
		{
			// Font falls back to the label font and then to a new label's font.
			Font result = getFont();
			if(result == null)
				result = UIManager.getFont("Label.font");
			if(result == null)
				result = new JLabel().getFont();
			return result;
		}

		private interface LinkClickListener
		{
			void onLinkClicked(String linkId);
		}

		/**
		 * A link's half-open offset range in the document and the id passed to the click listener.
		 */
		private static class LinkRange
		{
			private final int mStart;
			private final int mEnd;
			private final String mLinkId;

			private LinkRange(int start, int end, String linkId)
			{
				mStart = start;
				mEnd = end;
				mLinkId = linkId;
			}
		}
	}

	private static class RoundedIconPanel extends JPanel
	{
		private BufferedImage mIcon;

		RoundedIconPanel()
		{
			// Fixed preferred and minimum size keep the icon's grid cell at 80 by 80 even before
			// an icon is set.
			setPreferredSize(new Dimension(ICON_SIZE, ICON_SIZE));
			setMinimumSize(new Dimension(ICON_SIZE, ICON_SIZE));
			setOpaque(false);
		}

		void updateIcon(BufferedImage icon)
		{
			mIcon = icon;
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if(mIcon != null)
			{
				// Hints and clip go on a copy of the graphics, which is disposed afterwards, so
				// they do not carry over to other painting.
				Graphics2D g2d = (Graphics2D)g.create();
				try
				{
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					// Rounded corners come from clipping to a rounded rectangle with 10-pixel
					// arcs, not from changing the image.
					Shape clip = new RoundRectangle2D.Float(0, 0, ICON_SIZE, ICON_SIZE, 10, 10);
					g2d.setClip(clip);
					g2d.drawImage(mIcon, 0, 0, ICON_SIZE, ICON_SIZE, null);
				}
				finally
				{
					g2d.dispose();
				}
			}
		}
	}

	/**
	 * Each card spans the full width of the column grid and fills it horizontally; topInset gives
	 * the gap above it.
	 */
	private void addCard(JPanel panel, JComponent card, int row, int topInset)
	{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(topInset, 0, 0, 0);
		panel.add(card, constraints);
	}

	private void addVerticalFill(JPanel panel, int row)
	{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		// Glue with full vertical weight takes all leftover height below the cards.
		panel.add(Box.createVerticalGlue(), constraints);
	}

	protected void addTopDetailsSummaryRow(int row, String title, JComponent value)
	{
		// Adds a titled row to the panel shown at the top of the details card, whose rows are
		// placed only when isDab is set.
		addSummaryRow(mDetailsTopRows, row, title, value);
		Dimension preferredSize = mDetailsTopRows.getPreferredSize();
		// Minimum height set to the new preferred height so the grid does not collapse the rows,
		// while zero width still allows shrinking.
		mDetailsTopRows.setMinimumSize(new Dimension(0, preferredSize.height));
		mDetailsTopRows.revalidate();
	}

	/**
	 * Returns the base text type so callers can hold it and pass it back to the setters below,
	 * which ignore any other component type.
	 */
	protected JTextComponent buildSummaryLinkLabel()
	{
		return buildSummaryLinkPane();
	}

	protected void setSummaryLinkLabelText(JTextComponent label, String text, String linkId)
	{
		if(label instanceof SummaryLinkPane)
			((SummaryLinkPane)label).setSingleLinkText(text, linkId);
	}

	protected void setSummaryLinkLabelPieces(JTextComponent label, List<SummaryTextPiece> pieces)
	{
		if(label instanceof SummaryLinkPane)
			((SummaryLinkPane)label).setPieces(pieces);
	}

	private JLabel addSummaryRow(JPanel panel, int row, String title, JComponent value)
	{
		return addSummaryRow(panel, row, title, value, false);
	}

	private JLabel addSummaryRow(JPanel panel, int row, String title, JComponent value, boolean extraTopSpacing)
	{
		// Title label is forced to the shared title width, so values in every card start at the
		// same x position.
		JLabel label = buildBoldLabel(title);
		Dimension labelSize = label.getPreferredSize();
		labelSize = new Dimension(mSummaryTitleWidth, labelSize.height);
		label.setMinimumSize(labelSize);
		label.setPreferredSize(labelSize);

		// Gap above a row: 18 pixels when requested, 0 for the first row, otherwise 6; row 3 gets
		// 6.
		int topInset = extraTopSpacing ? 18 : ((row == 0) ? 0 : 6);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(topInset, 0, 0, 12);
		panel.add(label, constraints);

		// Zero minimum width lets the value column shrink so the text wraps.
		value.setMinimumSize(new Dimension(0, value.getMinimumSize().height));
		if(value instanceof SummaryLinkPane)
			((SummaryLinkPane)value).setParentWidthOffset(labelSize.width + 12);
		constraints = new GridBagConstraints();
		constraints.gridx = 1;
		constraints.gridy = row;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(topInset, 0, 0, 0);
		panel.add(value, constraints);
		return label;
	}

	private void addFullWidthSummaryRow(JPanel panel, int row, JComponent value)
	{
		// Full-width rows have no title column, so nothing is subtracted beyond the parent's
		// insets.
		value.setMinimumSize(new Dimension(0, value.getMinimumSize().height));
		if(value instanceof SummaryLinkPane)
			((SummaryLinkPane)value).setParentWidthOffset(0);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		panel.add(value, constraints);
	}

	private int getSummaryTitleWidth()
	{
		// Measures the bold width of every title the current flags can show, including the two
		// extra ones when isDab is set, and keeps the widest.
		List<String> titleKeys = new ArrayList<>();
		titleKeys.add("App_Summary_Version");
		if(getSettings().isDab())
		{
			titleKeys.add("Lexicon_Lexicon_Languages");
			titleKeys.add("Lexicon_Gloss_Languages");
		}
		titleKeys.add("App_Summary_App_Languages");
		titleKeys.add("App_Summary_Analytics");
		if(getSettings().isSab())
			titleKeys.add("App_Summary_Book_Collections");
		titleKeys.add("App_Summary_Fonts");
		titleKeys.add("App_Summary_Audio_Files");
		if(getSettings().isSab() || getSettings().isRab())
		{
			titleKeys.add("App_Summary_Videos");
			titleKeys.add("App_Summary_Engagement");
		}
		titleKeys.add("App_Summary_Status");
		titleKeys.add("App_Summary_Latest_Build");

		int result = 0;
		for(String titleKey : titleKeys)
		{
			JLabel label = buildBoldLabel(getString(titleKey));
			result = Math.max(result, label.getPreferredSize().width);
		}
		// Example: if the widest bold title measures 112 pixels, every title column is 120 pixels
		// wide.
		return result + SUMMARY_TITLE_PADDING;
	}

	@Override
	public void update(AppDefinition app)
	{
		// Marks the status as loading until update(app, warnings) arrives, then refreshes the rows
		// and the preview for the new app.
		setAppDefinition(app);
		mWarningsLoading = true;
		mWarningsList = null;
		update();
		updateStartScreenForApp();
	}

	public void update(AppDefinition app, BuildWarnings warnings)
	{
		// Fills in the warnings for the app and refreshes the rows; unlike update(app), it leaves
		// the start-screen preview alone.
		setAppDefinition(app);
		mWarningsLoading = false;
		mWarningsList = warnings;
		update();
	}

	public void updateStorePublishStatus(boolean playStorePublished, String appStoreUrl)
	{
		// Only the version row depends on these values, so only it is rebuilt, and only once an
		// app is set.
		mPlayStorePublished = playStorePublished;
		mAppStoreUrl = appStoreUrl;
		AppDefinition app = getAppDefinition();
		if(app != null)
			updateVersionText(app);
	}

	private void updateVersionText(AppDefinition app)
	{
		List<SummaryTextPiece> pieces = new ArrayList<>();
		// Version is always one link; each store link is added with its own separator only when
		// that store applies.
		pieces.add(buildSummaryLinkPiece(getString("App_Summary_Version") + " " + getVersionText(app), LINK_VERSION));
		if(mPlayStorePublished)
		{
			pieces.add(buildSummaryTextPiece(BUILD_FILE_INFO_SEPARATOR));
			pieces.add(buildSummaryLinkPiece(getString("App_Summary_Google_Play_View"), LINK_GOOGLE_PLAY));
		}
		if(StringUtils.isNotBlank(mAppStoreUrl))
		{
			pieces.add(buildSummaryTextPiece(BUILD_FILE_INFO_SEPARATOR));
			pieces.add(buildSummaryLinkPiece(getString("App_Summary_App_Store_View"), LINK_APP_STORE));
		}
		mVersion.setPieces(pieces);
	}

	public void updateBuildOutputFiles(List<String> filenames)
	{
		// Copies the paths so later changes to the caller's list do not change which file an index
		// link opens.
		mBuildFileFilenames.clear();
		mBuildFileFilenames.addAll(filenames);
		// An empty list shows the None text with no links.
		if(mBuildFileFilenames.isEmpty())
		{
			mBuildFiles.setPlainText(getString("App_Summary_None"));
		}
		else
		{
			List<SummaryTextPiece> pieces = new ArrayList<>();
			boolean firstFile = true;
			for(int i = 0; i < mBuildFileFilenames.size(); i++)
			{
				if(!firstFile)
					pieces.add(buildSummaryTextPiece("\n"));
				String filename = mBuildFileFilenames.get(i);
				// Filename without its folder is the link; size and date follow as plain text, and
				// each file after the first starts on a new line.
				pieces.add(buildSummaryLinkPiece(FileUtils.filenameWithoutPath(filename), LINK_BUILD_FILE + i));
				pieces.add(buildSummaryTextPiece(BUILD_FILE_INFO_SEPARATOR + getBuildFileDetailsText(filename)));
				firstFile = false;
			}
			mBuildFiles.setPieces(pieces);
		}
	}

	private String getBuildFileDetailsText(String filename)
	{
		String size = FileUtils.getFileSizeAsString(filename);
		// Details read as size, separator, date; the date part is empty when the last-modified
		// value is not positive.
		String date = getFileLastModifiedString(FileUtils.getFileLastModified(filename));
		return size + BUILD_FILE_INFO_SEPARATOR + date;
	}

	private String getFileLastModifiedString(long value)
	{
		String result = "";
		if(value > 0)
		{
			// Pattern gives day, abbreviated month name, four-digit year and 24-hour time, using
			// the default locale and time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
			result = sdf.format(value);
		}
		return result;
	}

	@Override
	public void update()
	{
		// Does nothing before the first app is set; every refresh path comes through here to
		// refill all rows and the icon.
		AppDefinition app = getAppDefinition();
		if(app != null)
		{
			mAppName.setText(StringUtils.nullToEmpty(app.getAppName()));
			mPackageName.setText(StringUtils.nullToEmpty(app.getPackageName()));
			updateVersionText(app);
			updateAppLanguages(app);
			mAnalytics.setSingleLinkText(getAnalyticsText(app), LINK_ANALYTICS);
			updateFonts(app);
			mAudioFiles.setText(getAudioFilesText(app));
			updateVideos(app);
			if(mEngagement != null)
			{
				updateEngagement(app);
			}
			if(mBookCollections != null)
			{
				updateBookCollections(app);
			}
			// Warnings are rebuilt from the stored loading flag and list, so a plain update()
			// keeps the last known status.
			updateWarnings();
			mIconPanel.updateIcon(getAppIcon(app));
		}
	}

	protected void updateBookCollections(AppDefinition app)
	{
		// The base text is just None; the pieces overload lets other code show linked collections.
		setBookCollectionsText(getBookCollectionsText(app));
	}

	protected void setBookCollectionsText(String text)
	{
		if(mBookCollections != null)
			mBookCollections.setPlainText(text);
	}

	protected void setBookCollectionsText(List<SummaryTextPiece> pieces)
	{
		if(mBookCollections != null)
			mBookCollections.setPieces(pieces);
	}

	/**
	 * Helpers that create text and link pieces, where the constructors cannot be called directly.
	 */
	protected SummaryTextPiece buildSummaryTextPiece(String text)
	{
		return new SummaryTextPiece(text, null);
	}

	protected SummaryTextPiece buildSummaryLinkPiece(String text, String linkId)
	{
		return new SummaryTextPiece(text, linkId);
	}

	/**
	 * Dispatches a clicked link id; does nothing until both an app and a navigation listener are
	 * set.
	 */
	protected void onSummaryLinkClicked(String linkId)
	{
		AppDefinition app = getAppDefinition();
		if(app != null && mNavigationListener != null)
		{
			// Exact ids are checked before the prefix ids, so a fixed id is never mistaken for a
			// warning or build-file index; ids matching no branch are ignored.
			if(LINK_VERSION.equals(linkId))
				mNavigationListener.showApkPage(app);
			else if(LINK_APP_LANGUAGES.equals(linkId))
				mNavigationListener.showInterfaceLanguagesPage(app);
			else if(LINK_ANALYTICS.equals(linkId))
				mNavigationListener.showAnalyticsPage(app);
			else if(LINK_FONTS_MAIN.equals(linkId))
				mNavigationListener.showFontsPage(app, "Fonts_Main_Font");
			else if(LINK_FONTS_FILES.equals(linkId))
				mNavigationListener.showFontsPage(app, "Fonts_Font_Files");
			else if(isEngagementLink(linkId))
				mNavigationListener.showEngagementPage(app, linkId);
			else if(linkId.startsWith(LINK_WARNING))
			{
				// A stale or unknown index gives null and the click is ignored.
				BuildWarning warning = getWarningLink(linkId);
				if(warning != null)
					mNavigationListener.showWarningPage(app, warning);
			}
			else if(linkId.startsWith(LINK_BUILD_FILE))
			{
				// Opens the folder containing the file rather than the file itself.
				String filename = getBuildFileLink(linkId);
				if(filename != null)
					FileUtils.viewFolder(FileUtils.getParentDirOfFile(filename));
			}
			else if(LINK_GOOGLE_PLAY.equals(linkId))
			{
				// Store address is built from the package name through the Google Play helper.
				OsUtils.viewWebsite(GooglePlayUtils.getPlayStoreUrl(app.getPackageName()));
			}
			else if(LINK_APP_STORE.equals(linkId) && StringUtils.isNotBlank(mAppStoreUrl))
			{
				OsUtils.viewWebsite(mAppStoreUrl);
			}
		}
	}

	private BuildWarning getWarningLink(String linkId)
	{
		BuildWarning result = null;
		int index;
		try
		{
			// Example: "warning:3" parses to 3; "warning:x" or an index at or past the list size
			// gives null.
			index = Integer.parseInt(linkId.substring(LINK_WARNING.length()));
		}
		catch(NumberFormatException | IndexOutOfBoundsException e)
		{
			index = -1;
		}
		if(index >= 0 && index < mWarningLinks.size())
			result = mWarningLinks.get(index);
		return result;
	}

	private String getBuildFileLink(String linkId)
	{
		String result = null;
		int index;
		try
		{
			// Same parsing as getWarningLink, over the build file list.
			index = Integer.parseInt(linkId.substring(LINK_BUILD_FILE.length()));
		}
		catch(NumberFormatException | IndexOutOfBoundsException e)
		{
			index = -1;
		}
		if(index >= 0 && index < mBuildFileFilenames.size())
			result = mBuildFileFilenames.get(index);
		return result;
	}

	protected boolean isEngagementLink(String linkId)
	{
		// These ids match the link ids given to engagement features in getEngagementFeatureLinks.
		return "Feeds".equals(linkId) || "Onboarding".equals(linkId);
	}

	private SummaryLinkPane buildSummaryLinkPane()
	{
		// Each pane reports clicks to onSummaryLinkClicked and starts with the label font and
		// colour.
		SummaryLinkPane pane = new SummaryLinkPane(this::onSummaryLinkClicked);
		pane.setFont(UIManager.getFont("Label.font"));
		pane.setForeground(UIManager.getColor("Label.foreground"));
		return pane;
	}

	private JTextComponent buildSummaryTextLabel(String text)
	{
		// Margins cleared so plain text rows line up with the link pane rows, which also have zero
		// margins.
		JTextComponent label = buildTextAreaLabel(text);
		label.setMargin(new Insets(0, 0, 0, 0));
		return label;
	}

	private String getVersionText(AppDefinition app)
	{
		// Example: version name 2.1 with code 21 shows as "2.1 (21)".
		return app.getVersionName() + " (" + app.getVersionCode() + ")";
	}

	private void updateAppLanguages(AppDefinition app)
	{
		setLinkedValues(mAppLanguages, getAppLanguageValues(app), LINK_APP_LANGUAGES);
	}

	private List<String> getAppLanguageValues(AppDefinition app)
	{
		List<String> languages = new ArrayList<>();
		// Only enabled interface languages are listed, in the configured order.
		for(WritingSystem ws : app.getAppConfig().getInterfaceLanguages())
		{
			if(ws.isEnabled())
			{
				String language = ws.getNameToDisplay(getSettings().getInterfaceLanguage());
				// Falls back to the language code when no display name exists for the builder's
				// interface language, and skips entries with neither.
				if(StringUtils.isBlank(language))
					language = ws.getCode();
				if(StringUtils.isNotBlank(language))
					languages.add(language);
			}
		}
		return languages;
	}

	private String getAnalyticsText(AppDefinition app)
	{
		// A linked set drops providers sharing one display name while keeping their first order.
		Set<String> engines = new LinkedHashSet<>();
		Analytics analytics = app.getAppConfig().getAnalytics();
		// Analytics that are missing, disabled or without providers produce None.
		if(analytics != null && analytics.isEnabled() && analytics.hasProviders())
		{
			for(AnalyticsProvider provider : analytics.getProviders())
			{
				String engine = AnalyticsProviderDialog.getAnalyticsProviderTypeDisplayName(provider.getType());
				// Falls back to the type's own text when the dialog has no display name for it.
				if(StringUtils.isBlank(engine) && provider.getType() != null)
					engine = provider.getType().getText();
				if(StringUtils.isNotBlank(engine))
					engines.add(engine);
			}
		}

		return joinOrNone(new ArrayList<>(engines));
	}

	private void updateFonts(AppDefinition app)
	{
		List<String> fonts = getFontValues(app);
		// One font links to the main font section, several link to the font files section; zero
		// fonts shows None, so the id is not used.
		String linkId = (fonts.size() == 1) ? LINK_FONTS_MAIN : LINK_FONTS_FILES;
		setLinkedValues(mFonts, fonts, linkId);
	}

	private List<String> getFontValues(AppDefinition app)
	{
		// Linked set removes repeated display names, keeping first order; a blank display name
		// falls back to the family name.
		Set<String> fonts = new LinkedHashSet<>();
		for(String family : app.getAppConfig().getFonts().getFamilyNames())
		{
			String fontName = app.getAppConfig().getFonts().getDisplayNameForFamily(family);
			if(StringUtils.isBlank(fontName))
				fontName = family;
			if(StringUtils.isNotBlank(fontName))
				fonts.add(fontName);
		}
		return new ArrayList<>(fonts);
	}

	/**
	 * Each value becomes its own link with the same id, separated by plain ", ", so any of them
	 * opens the same page; an empty list shows None.
	 */
	private void setLinkedValues(SummaryLinkPane pane, List<String> values, String linkId)
	{
		if(values.isEmpty())
		{
			pane.setPlainText(getString("App_Summary_None"));
		}
		else
		{
			List<SummaryTextPiece> pieces = new ArrayList<>();
			boolean firstValue = true;
			for(String value : values)
			{
				if(!firstValue)
					pieces.add(buildSummaryTextPiece(", "));
				pieces.add(buildSummaryLinkPiece(value, linkId));
				firstValue = false;
			}
			pane.setPieces(pieces);
		}
	}

	private String getAudioFilesText(AppDefinition app)
	{
		// All four source types are seeded with zero, which fixes the listing order and lets
		// countAudioFile skip any other type.
		Map<AudioSourceType,Integer> counts = new EnumMap<>(AudioSourceType.class);
		counts.put(AudioSourceType.ASSETS, 0);
		counts.put(AudioSourceType.FCBH, 0);
		counts.put(AudioSourceType.FOLDER, 0);
		counts.put(AudioSourceType.DOWNLOAD, 0);
		// Failed visits count the same as successful ones, so files that could not be read still
		// appear in the totals.
		app.walkAudioFiles(new FileVisitor<>()
		{
			@Override
			public FileVisitResult visitFile(AudioFileInfo file, FilePathResolver resolver)
			{
				countAudioFile(counts, file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(AudioFileInfo file, FilePathResolver resolver, IOException exc)
			{
				countAudioFile(counts, file);
				return FileVisitResult.CONTINUE;
			}
		}, null);

		List<String> values = new ArrayList<>();
		addAudioFileCountText(values, counts, AudioSourceType.ASSETS, "App_Summary_Audio_Files_Assets");
		addAudioFileCountText(values, counts, AudioSourceType.FCBH, "App_Summary_Audio_Files_FCBH");
		addAudioFileCountText(values, counts, AudioSourceType.FOLDER, "App_Summary_Audio_Files_Folder");
		addAudioFileCountText(values, counts, AudioSourceType.DOWNLOAD, "App_Summary_Audio_Files_Download");

		return joinOrNone(values);
	}

	private void countAudioFile(Map<AudioSourceType,Integer> counts, AudioFileInfo file)
	{
		AudioSourceType type = file.getAudioSourceType();
		// Only files with a filename of one of the seeded types are counted.
		if(file.hasFilename() && counts.containsKey(type))
			counts.put(type, counts.get(type) + 1);
	}

	private void addAudioFileCountText(List<String> values, Map<AudioSourceType,Integer> counts, AudioSourceType type, String labelKey)
	{
		// Zero counts are left out; for example 3 asset files and 2 download files give "3 (...),
		// 2 (...)" in seeded order.
		int count = counts.get(type);
		if(count > 0)
			values.add(count + " (" + getString(labelKey) + ")");
	}

	private void updateVideos(AppDefinition app)
	{
		// Does nothing in configurations without the videos row.
		if(mVideosTitle != null && mVideos != null)
		{
			String text = getVideosText(app);
			boolean hasVideos = StringUtils.isNotBlank(text);
			// Relayout is requested only when visibility flips, since visibility changes the card
			// height.
			boolean visibilityChanged = (mVideos.isVisible() != hasVideos);
			mVideosTitle.setVisible(hasVideos);
			mVideos.setText(text);
			mVideos.setVisible(hasVideos);
			if(visibilityChanged)
			{
				revalidate();
				repaint();
			}
		}
	}

	private String getVideosText(AppDefinition app)
	{
		// Every label key is seeded with zero in display order, so the map lookup below always
		// finds a count.
		Map<String,Integer> counts = new LinkedHashMap<>();
		addVideoCountType(counts, "App_Summary_Videos_Jesus_Film");
		addVideoCountType(counts, "App_Summary_Videos_Gospel_Films");
		addVideoCountType(counts, "App_Summary_Videos_YouTube");
		addVideoCountType(counts, "App_Summary_Videos_MP4");
		addVideoCountType(counts, "App_Summary_Videos_Vimeo");
		addVideoCountType(counts, "App_Summary_Videos_HLS");
		addVideoCountType(counts, "App_Summary_Videos_Online");
		addVideoCountType(counts, "App_Summary_Videos_Other");
		for(Video video : app.getVideos())
		{
			String labelKey = getVideoCountLabelKey(video);
			if(StringUtils.isNotBlank(labelKey))
				counts.put(labelKey, counts.get(labelKey) + 1);
		}

		List<String> values = new ArrayList<>();
		for(Map.Entry<String,Integer> entry : counts.entrySet())
		{
			int count = entry.getValue();
			if(count > 0)
				values.add(count + " (" + getString(entry.getKey()) + ")");
		}
		// Empty when no video was counted, which makes updateVideos hide the row.
		return String.join(", ", values);
	}

	private void addVideoCountType(Map<String,Integer> counts, String labelKey)
	{
		counts.put(labelKey, 0);
	}

	private String getVideoCountLabelKey(Video video)
	{
		String result = null;
		if(video != null)
		{
			// A video with a local filename counts as MP4 whatever its online type.
			VideoType type = video.hasVideoFilename() ? VideoType.MP4 : video.getOnlineVideoType();
			switch(type)
			{
				case JESUS:
					result = "App_Summary_Videos_Jesus_Film";
					break;
				case GOSPEL_FILM:
					result = "App_Summary_Videos_Gospel_Films";
					break;
				case YOUTUBE:
					result = "App_Summary_Videos_YouTube";
					break;
				case MP4:
					result = "App_Summary_Videos_MP4";
					break;
				case VIMEO:
					result = "App_Summary_Videos_Vimeo";
					break;
				case HLS_PLAYLIST:
					result = "App_Summary_Videos_HLS";
					break;
				case NONE:
				case DAILY_MOTION:
				case OTHER:
					// Unrecognised online types count as online when a URL exists, otherwise as
					// other.
					if(video.hasOnlineVideoUrl())
						result = "App_Summary_Videos_Online";
					else
						result = "App_Summary_Videos_Other";
					break;
			}
		}
		return result;
	}

	private void updateEngagement(AppDefinition app)
	{
		List<SummaryLinkValue> features = getEngagementFeatureLinks(app);
		// Features are sorted by display text, so order follows the localized names.
		features.sort(Comparator.comparing(SummaryLinkValue::getText));
		if(features.isEmpty())
		{
			mEngagement.setPlainText(getString("App_Summary_None"));
		}
		else
		{
			List<SummaryTextPiece> pieces = new ArrayList<>();
			boolean firstFeature = true;
			for(SummaryLinkValue feature : features)
			{
				if(!firstFeature)
					pieces.add(buildSummaryTextPiece(", "));
				pieces.add(buildSummaryLinkPiece(feature.getText(), feature.getLinkId()));
				firstFeature = false;
			}
			mEngagement.setPieces(pieces);
		}
	}

	protected List<SummaryLinkValue> getEngagementFeatureLinks(AppDefinition app)
	{
		// Feeds and onboarding are the base features; each is listed only when the app has it.
		List<SummaryLinkValue> features = new ArrayList<>();
		if(hasNewsFeeds(app))
			features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_News_Feeds"), "Feeds"));
		if(hasOnboarding(app))
			features.add(buildSummaryLinkValue(getString("App_Summary_Engagement_Onboarding"), "Onboarding"));
		return features;
	}

	protected SummaryLinkValue buildSummaryLinkValue(String text, String linkId)
	{
		return new SummaryLinkValue(text, linkId);
	}

	protected boolean hasNewsFeeds(AppDefinition app)
	{
		return app.hasFeed();
	}

	protected boolean hasOnboarding(AppDefinition app)
	{
		return app.hasOnboardingScreen();
	}

	protected String getBookCollectionsText(AppDefinition app)
	{
		// Base text shown when nothing else sets the book collections row.
		return getString("App_Summary_None");
	}

	private void updateWarnings()
	{
		List<SummaryTextPiece> pieces = new ArrayList<>();
		// Index list is cleared before rebuilding so each new "warning:N" id matches its position.
		mWarningLinks.clear();
		boolean hasWarnings = false;
		// While loading, the checking message is shown and the card keeps OK colours.
		if(mWarningsLoading)
		{
			mWarnings.setPlainText(getString("App_Summary_Checking_Build_Status"));
		}
		else if(mWarningsList != null)
		{
			for(BuildWarning warning : mWarningsList)
			{
				// Blank messages are skipped and do not take an index.
				if(StringUtils.isNotBlank(warning.getMessage()))
				{
					if(!pieces.isEmpty())
						pieces.add(buildSummaryTextPiece("\n"));
					// Id uses the list size before adding, so the first warning is "warning:0".
					String linkId = LINK_WARNING + mWarningLinks.size();
					mWarningLinks.add(warning);
					pieces.add(buildSummaryTextPiece(SummaryLinkPane.BULLET_PREFIX));
					pieces.add(buildSummaryLinkPiece(warning.getMessage(), linkId));
					hasWarnings = true;
				}
			}
		}
		// No list or no listed warnings means ready to build.
		if(!mWarningsLoading)
		{
			if(pieces.isEmpty())
			{
				mWarnings.setPlainText(getString("App_Summary_Ready_To_Build"));
			}
			else
			{
				// Intro line goes in front of the bullets only when there is at least one warning.
				pieces.add(0, buildSummaryTextPiece(getString("Message_Before_Building") + "\n"));
				mWarnings.setPieces(pieces);
			}
		}
		// Error colours only when a warning was listed, otherwise OK colours.
		mWarningsCard.setBackgroundColor(hasWarnings ? WARNINGS_ERROR_BACKGROUND : WARNINGS_OK_BACKGROUND,
			hasWarnings ? WARNINGS_ERROR_BACKGROUND_DARK : WARNINGS_OK_BACKGROUND_DARK);
	}

	private static Color getThemeColor(Color lightColor, Color darkColor)
	{
		// Picks the dark colour when the panel background counts as dark.
		return isDarkLookAndFeel() ? darkColor : lightColor;
	}

	private static boolean isDarkLookAndFeel()
	{
		Color background = UIManager.getColor("Panel.background");
		// With no panel background colour set, the light theme is assumed.
		return (background != null) && ColorStringUtils.isDark(background);
	}

	protected String joinOrNone(List<String> values)
	{
		return joinOrNone(values, ", ");
	}

	private String joinOrNone(List<String> values, String delimiter)
	{
		// An empty list, or values that join to blank text, give the None text.
		String result = String.join(delimiter, values);
		if(StringUtils.isBlank(result))
			result = getString("App_Summary_None");
		return result;
	}

	private BufferedImage getAppIcon(AppDefinition app)
	{
		// Icon image comes from the file manager; a null result leaves the icon area empty when
		// painted.
		return FileManager.getAppIcon(app);
	}

}
