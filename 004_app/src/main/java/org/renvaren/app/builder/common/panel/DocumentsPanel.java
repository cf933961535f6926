/*
 * Builds a panel with a documents tab, where the user adds PDF files to a table, and an optional
 * viewer that shows the chosen document as HTML written by a preview writer. The viewer exists
 * only when the settings enable it. The current document is tracked by filename in
 * mCurrentDocumentFilename, which the table selection, the combo box and getSelectedDocument all
 * read and write. PreviewBesideSettings decides where the preview appears and calls back into
 * showViewer, which copies the table selection into that filename before rebuilding the combo box
 * and reloading. A phone/desktop toggle pair sets the content width and zoom, and a local web
 * server, started on demand, serves the preview to an external browser until the panel leaves its
 * hierarchy.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.components.DocumentComboBox;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.components.ViewerWidthIcon;
import org.renvaren.app.builder.common.components.icons.OpenInNewIcon;
import org.renvaren.app.builder.common.components.icons.RefreshIcon;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.DocumentTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.LocalWebServer;
import org.renvaren.app.builder.common.writer.DocumentPreviewWriter;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.utils.StringUtils;

public class DocumentsPanel extends BasePanel implements ViewerPanel.ViewerPanelListener {

    /**
     * Content max widths handed to the preview writer. The phone value is also the starting width,
     * and comparing against it is how isViewerPhoneWidth tells the two modes apart.
     */
    private static final int VIEWER_CONTENT_WIDTH_PHONE = 360;
    private static final int VIEWER_CONTENT_WIDTH_DESKTOP = 800;
    private final JTabbedPane mTabs;
    /**
     * Stays null when the viewer is disabled in settings, so every viewer-related path checks it
     * before use.
     */
    private PreviewBesideSettings mPreviewPlacement;
    private JLabel mViewerInfoLabel;
    private FormLayout mViewerToolbarLayout;

    private DocumentTablePane mDocumentTable;

    private DocumentComboBox cbxDocument;

    private final JPanel mViewerTab;
    private ViewerPanel mViewer;
    private JToggleButton mViewerPhoneWidthButton;
    private JToggleButton mViewerDesktopWidthButton;
    private JPanel mViewerWidthButtons;
    private LocalWebServer mBrowserPreviewServer;
    /**
     * Set while updateViewerComboBox changes the combo box from code, so onDocumentComboChanged
     * ignores the action events that this fires.
     */
    private boolean mPauseListeners = false;
    /**
     * Empty means no choice yet, in which case getSelectedDocument falls back to the first
     * document and stores that document's filename here.
     */
    private String mCurrentDocumentFilename = "";
    private int mViewerContentMaxWidth = VIEWER_CONTENT_WIDTH_PHONE;
    /**
     * Last zoom pushed to the viewer, kept so updateViewerZoom calls setZoom only when the value
     * actually changes.
     */
    private double mViewerZoom = 1.0;
    private final DocumentPreviewWriter mPreviewWriter;
    private CommonGoToPageListener mGoToPageListener;

    public DocumentsPanel(Settings settings) {
        super(settings);

        mPreviewWriter = new DocumentPreviewWriter(settings);

        setLayout(new BorderLayout());

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));

        JPanel tabFeeds = buildDocumentsTab();
        mTabs.addTab(getString("Documents"), tabFeeds);

        // When the viewer is disabled, mViewer, cbxDocument and the toolbar fields also stay null,
        // because only buildViewerTab assigns them.
        mViewerTab = settings.isViewerEnabled() ? buildViewerTab() : null;

        add(mTabs, BorderLayout.CENTER);
        if (mViewerTab != null) {
            // The placement object gets showViewer to render whenever the preview becomes visible,
            // plus a callback that moves the info label above or out of the toolbar.
            mPreviewPlacement = new PreviewBesideSettings(this, mTabs, mViewerTab, mViewer,
                    this::showViewer,
                    shown -> PreviewBesideSettings.showInfoAboveToolbar(mViewerInfoLabel, mViewerToolbarLayout, shown));
            // Starts unavailable; update or addDocuments turns it on once at least one document
            // exists.
            mPreviewPlacement.setPreviewAvailable(false);
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Stops any browser preview server when the panel is removed, so it is not left running
        // with no panel to stop it later.
        stopBrowserPreviewServer();
    }

    private void updateViewerIfViewerTabSelected() {
        // Refreshes only while the preview is visible, so no HTML is written for a hidden viewer.
        if (mPreviewPlacement != null && mPreviewPlacement.isPreviewShown()) {
            showViewer();
        }
    }

    private void showViewer() {
        // The order matters: the table selection must be copied into mCurrentDocumentFilename
        // before updateViewer rebuilds the combo box, which selects by that filename.
        syncViewerSelectionFromTable();
        updateViewer();
    }

    private JPanel buildDocumentsTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 12dlu",
            "12dlu, pref, 5dlu, pref");
        infoPanel.setLayout(layout);

        JTextComponent lbl = buildTextAreaLabel(getString("Documents_Info_1"));
        infoPanel.add(lbl, "2, 2, 1, 1");

        LinkLabel linkLabel = new LinkLabel(getString("Documents_Info_2"));
        infoPanel.add(linkLabel, "2, 4, 1, 1");
        linkLabel.setListener(new LinkClickListener() {
            @Override
            public void onLinkClicked(String link) {
                int linkIndex = linkLabel.getLinkIndex(link);
                // When either the isSab or the isRab flag is set, the first link (index 0) opens
                // the contents menu page. Every other link, and every link when both flags are
                // off, opens the navigation drawer page.
                if ((getSettings().isSab() || getSettings().isRab()) && linkIndex == 0)
                    goToContentsMenuPage();
                else
                    goToNavigationMenuPage();
            }
        });

        topPanel.add(infoPanel, BorderLayout.CENTER);

        // Buttons
        JPanel buttonsPanel = buildButtonPanel();
        addButtons(buttonsPanel);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);

        panel.add(topPanel, BorderLayout.PAGE_START);

        // Documents Table
        mDocumentTable = new DocumentTablePane(getSettings());
        // Must run after mDocumentTable is assigned, because the listener setup reads that table's
        // viewport.
        addDocumentTableListener();
        panel.add(mDocumentTable, BorderLayout.CENTER);

        return panel;
    }

    private void addDocumentTableListener() {
        JViewport viewport = mDocumentTable.getViewport();
        Component view = viewport.getView();
        // Listeners are attached only when the viewport holds a JTable; with any other view the
        // panel never reacts to edits or selection changes.
        if (view instanceof JTable) {
            JTable table = (JTable) view;
            table.getModel().addTableModelListener(e -> {
                // Any event other than UPDATE (inserts, deletes, structure changes) can change
                // whether documents exist, so availability is rechecked. Plain cell updates are
                // skipped.
                if (e.getType() != TableModelEvent.UPDATE)
                    updateViewerTabVisibility();
            });
            table.getSelectionModel().addListSelectionListener(e -> {
                // The viewer follows the selection only when the preview sits beside the table and
                // is shown. The adjusting check skips the intermediate events fired during a drag.
                if (!e.getValueIsAdjusting() && mPreviewPlacement != null && mPreviewPlacement.isBeside()
                        && mPreviewPlacement.isPreviewShown())
                    showViewer();
            });
        }
    }

    private JPanel buildViewerTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BorderLayout());

        JPanel infoPanel = new JPanel();
        // Column 2 holds the width buttons and column 3 the combo box, then a growing gap. Columns
        // 5, 7 and 9 hold the refresh, browser and full-screen buttons, separated by 3dlu gaps.
        FormLayout layout = new FormLayout("6dlu, pref, default, 10dlu:grow, pref, 3dlu, pref, 3dlu, pref, 6dlu",
                "12dlu, pref, 6dlu, 15dlu, 4dlu");
        layout.setHonorsVisibility(true); // respect hidden responsive buttons without leaving gaps
        infoPanel.setLayout(layout);
        ActionListener actionListener = e -> onDocumentComboChanged();
        mViewerToolbarLayout = layout;

        mViewerInfoLabel = buildMultiLineLabel(getString("Documents_Viewer_Info"));
        // The info label spans columns 2 through 9, the whole toolbar width.
        infoPanel.add(mViewerInfoLabel, "2, 2, 8, 1");

        // A throwaway button with a one-space label supplies the normal text-button height, which
        // the icon buttons then copy so the row lines up.
        JButton btnTextHeight = new JButton(" ");
        int buttonHeight = btnTextHeight.getPreferredSize().height;
        mViewerPhoneWidthButton = buildViewerWidthButton(true, buttonHeight);
        mViewerDesktopWidthButton = buildViewerWidthButton(false, buttonHeight);

        // Grouping the two toggles makes them mutually exclusive, so exactly one width mode looks
        // selected.
        ButtonGroup viewerWidthButtonGroup = new ButtonGroup();
        viewerWidthButtonGroup.add(mViewerPhoneWidthButton);
        viewerWidthButtonGroup.add(mViewerDesktopWidthButton);
        mViewerWidthButtons = new JPanel();
        mViewerWidthButtons.setLayout(new javax.swing.BoxLayout(mViewerWidthButtons, javax.swing.BoxLayout.X_AXIS));
        mViewerWidthButtons.setOpaque(false);
        mViewerWidthButtons.add(mViewerPhoneWidthButton);
        mViewerWidthButtons.add(Box.createHorizontalStrut(dialogUnitXToPixels(3)));
        mViewerWidthButtons.add(mViewerDesktopWidthButton);
        mViewerWidthButtons.add(Box.createHorizontalStrut(dialogUnitXToPixels(6)));
        infoPanel.add(mViewerWidthButtons, "2, 4, 1, 1");

        cbxDocument = new DocumentComboBox();
        setShrinkableWidth(cbxDocument, 180, 40);
        infoPanel.add(cbxDocument, "3, 4, 1, 1");
        cbxDocument.addActionListener(actionListener);

        JButton btnRefresh = new JButton(new RefreshIcon());
        btnRefresh.setMargin(new Insets(2, 6, 2, 6));
        btnRefresh.setToolTipText(getString("Button_Refresh"));
        btnRefresh.addActionListener(e -> refreshDocumentViewer());
        setViewerWidthButtonHeight(btnRefresh, btnTextHeight);
        infoPanel.add(btnRefresh, "5, 4, 1, 1");

        JButton btnViewInBrowser = new JButton(new OpenInNewIcon());
        btnViewInBrowser.setMargin(new Insets(2, 6, 2, 6));
        btnViewInBrowser.setToolTipText(getString("Button_View_In_Browser"));
        btnViewInBrowser.addActionListener(e -> viewDocumentInBrowser());
        setViewerWidthButtonHeight(btnViewInBrowser, btnTextHeight);
        infoPanel.add(btnViewInBrowser, "7, 4, 1, 1");

        pnlTop.add(infoPanel, BorderLayout.NORTH);

        panel.add(pnlTop, BorderLayout.NORTH);

        mViewer = new ViewerPanel(getSettings(), this);
        // Passes a method reference, so the viewer reads the current mode each time it asks rather
        // than a value fixed at build time.
        mViewer.setPhoneShown(this::isViewerPhoneWidth);
        panel.add(mViewer, BorderLayout.CENTER);

        JButton btnFullScreen = FullScreenViewer.buildFullScreenButton(mViewer, buttonHeight);
        infoPanel.add(btnFullScreen, "9, 4, 1, 1");

        // Hide the responsive width buttons when the info panel is too narrow to
        // fit them alongside every other toolbar component.
        JComponent[] otherToolbarComponents = new JComponent[] {
            cbxDocument, btnRefresh, btnViewInBrowser, btnFullScreen,
        };
        // Recomputes on every toolbar resize whether the width buttons still fit.
        infoPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateViewerWidthButtonsFit(infoPanel, otherToolbarComponents);
            }
        });

        // Phone-mode zoom depends on the viewer's height, so each viewer resize recomputes it.
        mViewer.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateViewerZoom();
            }
        });

        return panel;
    }

    private void updateViewerWidthButtonsFit(JPanel toolbar, JComponent[] otherComponents) {
        // The space needed is 28 dialog units of fixed gaps plus the strip's preferred width plus
        // the other components' minimum widths. For example, with a 42 px gap, a 70 px strip and
        // 300 px of others, 412 px are needed, so a 400 px toolbar hides the strip. Its preferred
        // width still counts while hidden, so it can reappear once there is room.
        int needed = dialogUnitXToPixels(28) + mViewerWidthButtons.getPreferredSize().width;
        for (JComponent component : otherComponents) {
            needed += component.getMinimumSize().width;
        }
        boolean fits = toolbar.getWidth() >= needed;
        // Calls setVisible and revalidate only when visibility flips, not on every resize.
        if (fits != mViewerWidthButtons.isVisible()) {
            mViewerWidthButtons.setVisible(fits);
            toolbar.revalidate();
        }
    }

    private JToggleButton buildViewerWidthButton(boolean phoneWidth, int height) {
        JToggleButton button = new JToggleButton(new ViewerWidthIcon(phoneWidth));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFocusable(false);
        // A fixed size of 16 dialog units wide by the given height. Setting minimum and maximum as
        // well keeps BoxLayout from stretching or squeezing the button.
        Dimension buttonSize = new Dimension(dialogUnitXToPixels(16), height);
        button.setPreferredSize(buttonSize);
        button.setMinimumSize(buttonSize);
        button.setMaximumSize(buttonSize);
        // The initial state comes from mViewerContentMaxWidth, so with the default width the phone
        // button starts selected.
        button.setSelected(isViewerWidthButtonSelected(phoneWidth));
        button.setToolTipText(getString(phoneWidth ? "Viewer_Phone_Width" : "Viewer_Desktop_Width"));
        button.addActionListener(e -> {
            // The width is set first because both updateViewerZoom and the preview writer read it.
            mViewerContentMaxWidth = phoneWidth ? VIEWER_CONTENT_WIDTH_PHONE : VIEWER_CONTENT_WIDTH_DESKTOP;
            updateViewerZoom();
            refreshDocumentViewer();
        });
        return button;
    }

    private void updateViewerZoom() {
        // In phone mode the zoom is computed to fit the viewer's current height; in desktop mode
        // it is always 1.0.
        double zoom = isViewerPhoneWidth()
                ? PhonePreviewPanel.getZoomToFitPhone(mViewer.getViewerHeight())
                : 1.0;
        if (zoom != mViewerZoom) {
            mViewerZoom = zoom;
            mViewer.setZoom(zoom);
        }
    }

    private boolean isViewerWidthButtonSelected(boolean phoneWidth) {
        int width = phoneWidth ? VIEWER_CONTENT_WIDTH_PHONE : VIEWER_CONTENT_WIDTH_DESKTOP;
        return mViewerContentMaxWidth == width;
    }

    private void setViewerWidthButtonHeight(AbstractButton button, JButton referenceButton) {
        // Copies only the reference height; the button keeps its own preferred width. The maximum
        // size is left unchanged.
        Dimension buttonSize = button.getPreferredSize();
        Dimension referenceSize = referenceButton.getPreferredSize();
        buttonSize.height = referenceSize.height;
        button.setPreferredSize(buttonSize);
        button.setMinimumSize(buttonSize);
    }

    private void goToNavigationMenuPage() {
        // Needs setGoToPageListener to have been called before any link is clicked, since
        // mGoToPageListener is used without a check.
        mGoToPageListener.onGoToNavigationDrawerPage(getAppDefinition());
    }

    private void goToContentsMenuPage() {
        mGoToPageListener.onGoToContentsMenuPage(getAppDefinition());
    }

    private void addButtons(JPanel buttonsPanel) {
        JButton btnAddDocuments = new JButton();
        btnAddDocuments.setName("addDocumentsButton");
        btnAddDocuments.setText(getString("Documents_Add_Documents"));
        btnAddDocuments.addActionListener(e -> addDocuments());
        buttonsPanel.add(btnAddDocuments);
    }

    private void addDocuments() {
        // The folder remembered under the "books" key is reused when it still exists; otherwise
        // the start directory is an empty path.
        String startDir = getSettings().getDefaultFolder("books");
        if (!FileUtils.directoryExists(startDir))
            startDir = "";
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        fileChooser.setDialogTitle(getString("Documents_Select_Documents"));

        FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Documents_PDF_Filter"), "pdf");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // With the accept-all filter disabled, the PDF filter is the only one offered.
        fileChooser.setAcceptAllFileFilterUsed(false);

        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Saves the folder the dialog ended in, so the next dialog opens there.
            getSettings().setDefaultFolder("books", fileChooser.getCurrentDirectory().getPath());
            File[] files = fileChooser.getSelectedFiles();
            // The order is add files, rebuild the table, mark the definition modified, recompute
            // availability, then refresh the viewer if it is visible.
            mDocumentTable.addDocuments(Arrays.asList(files));
            mDocumentTable.updateTable();
            getAppDefinition().setModified();
            updateViewerTabVisibility();
            updateViewerIfViewerTabSelected();
        }
    }

    private void updateViewerTabVisibility() {
        if (mPreviewPlacement != null) {
            boolean available = hasDocuments();
            if (!available)
                mCurrentDocumentFilename = "";
            mPreviewPlacement.setPreviewAvailable(available);
        }
    }

    private boolean hasDocuments() {
        return getAppDefinition() != null && !getAppDefinition().getDocuments().isEmpty();
    }

    public void setGoToPageListener(CommonGoToPageListener listener) {
        mGoToPageListener = listener;
    }

    private void onDocumentComboChanged() {
        if (!mPauseListeners && cbxDocument != null) {
            // need to update **before** updateDocumentViewer() uses it.
            mCurrentDocumentFilename = cbxDocument.getSelectedDocumentFilename();
            updateDocumentViewer();
        }
    }

    private void updateViewer() {
        // Hands the viewer the current definition before the combo box and HTML are rebuilt from
        // it.
        if (mViewer != null)
            mViewer.setAppDefinition(getAppDefinition());
        updateViewerComboBox();
        updateDocumentViewer();
    }

    private void syncViewerSelectionFromTable() {
        if (mDocumentTable != null)
            mCurrentDocumentFilename = mDocumentTable.getSelectedDocumentFilename();
    }

    private void updateViewerComboBox() {
        if (cbxDocument != null) {
            // Pausing listeners stops the combo box's own action events, fired by the calls below,
            // from triggering a second reload.
            mPauseListeners = true;

            cbxDocument.setAppDefinition(getAppDefinition());
            cbxDocument.setSelectedDocumentFilename(mCurrentDocumentFilename);
            // Reads the value back in case the combo box could not select the requested filename,
            // so the field matches what the combo box actually shows.
            mCurrentDocumentFilename = cbxDocument.getSelectedDocumentFilename();

            mPauseListeners = false;
        }
    }

    private void updateDocumentViewer() {
        if (mViewer != null) {
            mViewer.setUsingLocalWebServer(true);
            String htmlFilename = onWriteHtmlFilesForViewer();
            // Loads whatever the writer returned, even if blank; refreshDocumentViewer checks for
            // blank and warns instead.
            mViewer.loadHtmlFilename(htmlFilename);
        }
    }

    private void refreshDocumentViewer() {
        // Reached only from the refresh and width buttons built in buildViewerTab, so mViewer
        // already exists. A blank filename from the writer is treated as a failure and shows the
        // warning.
        String htmlFilename = onWriteHtmlFilesForViewer();
        if (StringUtils.isNotBlank(htmlFilename))
            mViewer.loadHtmlFilename(htmlFilename);
        else
            showDocumentPreviewWarning();
    }

    private void viewDocumentInBrowser() {
        String htmlFilename = onWriteHtmlFilesForViewer();
        // Needs a non-blank filename whose file exists; otherwise the warning dialog explains the
        // likely cause.
        if (StringUtils.isNotBlank(htmlFilename) && FileUtils.fileExists(htmlFilename)) {
            String previewDir = FileUtils.getParentDirOfFile(htmlFilename);
            String filename = FileUtils.filenameWithoutPath(htmlFilename);

            // Any earlier server is stopped first, so this panel holds at most one at a time.
            stopBrowserPreviewServer();
            mBrowserPreviewServer = new LocalWebServer(previewDir);
            try {
                mBrowserPreviewServer.start(0);
                // The current time in the query string makes each URL different, so the browser
                // does not reuse a cached copy of an earlier preview.
                String url = mBrowserPreviewServer.getServerUrl() + "/" + filename + "?t="
                        + System.currentTimeMillis();
                FileUtils.viewWebsite(url);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure to start the server or open the URL falls back to opening the HTML
                // file directly.
                FileUtils.viewHtmlFile(htmlFilename);
            }
        } else
            showDocumentPreviewWarning();
    }

    @Override
    public String onWriteHtmlFilesForViewer() {
        // Phone mode passes a screen height of 720 and desktop mode passes 0, both alongside the
        // chosen content width.
        int screenHeight = isViewerPhoneWidth() ? 720 : 0;
        // The last argument, the back link, is null for the in-panel viewer, unlike
        // exportDocumentPreviewForContents, which passes its caller's link.
        return mPreviewWriter.writePreview(getAppDefinition(), getSelectedDocument(),
                mViewerContentMaxWidth, screenHeight, null);
    }

    public String exportDocumentPreviewForContents(String filename, String backLink, int contentMaxWidth,
            int screenHeight) {
        // With no app definition loaded, the document is null and the writer receives null.
        Document document = getAppDefinition() != null
                ? getAppDefinition().getDocuments().getFromFilename(filename)
                : null;
        return mPreviewWriter.writePreview(getAppDefinition(), document, contentMaxWidth, screenHeight, backLink);
    }

    private boolean isViewerPhoneWidth() {
        return mViewerContentMaxWidth == VIEWER_CONTENT_WIDTH_PHONE;
    }

    private Document getSelectedDocument() {
        // Looks up the current filename first. If that is blank or finds nothing, falls back to
        // the first document and stores its filename so later calls agree. The result is null only
        // when there is no definition or no document at all.
        Document document = null;
        if (getAppDefinition() != null && StringUtils.isNotBlank(mCurrentDocumentFilename))
            document = getAppDefinition().getDocuments().getFromFilename(mCurrentDocumentFilename);
        if (document == null && getAppDefinition() != null && !getAppDefinition().getDocuments().isEmpty()) {
            document = getAppDefinition().getDocuments().get(0);
            mCurrentDocumentFilename = document.getFilename();
        }
        return document;
    }

    private String getFullDocumentFilename(Document document) {
        // Builds the path as the data directory, then "documents", then the document's filename.
        return FileUtils.fileSep(getAppDefinition().getDataDir(), "documents", document.getFilename());
    }

    private void stopBrowserPreviewServer() {
        if (mBrowserPreviewServer != null) {
            mBrowserPreviewServer.stop();
            mBrowserPreviewServer = null;
        }
    }

    private void showDocumentPreviewWarning() {
        JOptionPane.showMessageDialog(
                this,
                getDocumentPreviewWarningMessage(),
                getSettings().getProgramName(),
                JOptionPane.WARNING_MESSAGE);
    }

    private String getDocumentPreviewWarningMessage() {
        // Picks the most specific cause it can find: a missing PDF first, then a missing pdfjs
        // folder under the ADK HTML directory, otherwise the generic text. getSelectedDocument
        // here may also set mCurrentDocumentFilename as a side effect.
        String result = getString("Documents_Viewer_Open_Failed");
        Document document = getSelectedDocument();
        if (document != null) {
            String pdfFilename = getFullDocumentFilename(document);
            String pdfJsDir = FileUtils.fileSep(getSettings().getBuildEnv().getAdkHtmlDir(), "pdfjs");
            if (!FileUtils.fileExists(pdfFilename))
                result = StringUtils.format(getString("Documents_Viewer_File_Missing"), pdfFilename);
            else if (!FileUtils.directoryExists(pdfJsDir))
                result = StringUtils.format(getString("Documents_Viewer_Pdfjs_Missing"), pdfJsDir);
            else
                result = getString("Documents_Viewer_Open_Failed");
        }
        return result;
    }

    @Override
    public void update() {
        // Pushes the definition to the table and rebuilds it, recomputes availability, updates the
        // viewer, then refreshes the preview if it is shown.
        mDocumentTable.setAppDefinition(getAppDefinition());
        mDocumentTable.updateTable();
        updateViewerTabVisibility();
        if (mViewer != null)
            mViewer.setAppDefinition(getAppDefinition());
        updateViewerIfViewerTabSelected();
    }

}
