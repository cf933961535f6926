/*
 * Shows the app's PDF documents in a table with an add button, plus an optional viewer tab that
 * previews the selected PDF through a bundled pdf.js copy. The viewer tab is built only when
 * settings enable it, and it is attached to the tab pane only while the app definition holds
 * documents. Selecting it pulls the table's selection into the combo box, then writes a preview
 * folder under the app builder temp dir: the pdfjs folder, a copy of the PDF, and an index.html
 * that frames the pdf.js viewer at the chosen width. That HTML is loaded into the embedded
 * ViewerPanel, or served by a LocalWebServer and opened in a browser; that server is stopped when
 * the panel is removed or a new browser preview starts. mCurrentDocumentFilename is the selection
 * shared by the table, combo and preview writer.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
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

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.CommonGoToPageListener;
import org.renvaren.app.builder.common.components.DocumentComboBox;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.DocumentTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.LocalWebServer;
import org.renvaren.app.builder.common.writer.DocumentPreviewWriter;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.utils.StringUtils;

public class DocumentsPanel extends BasePanel implements ViewerPanel.ViewerPanelListener {
    /**
     * Phone and desktop values for the CSS max-width of the preview column, in CSS pixels.
     */
    private static final int VIEWER_CONTENT_WIDTH_PHONE = 360;
    private static final int VIEWER_CONTENT_WIDTH_DESKTOP = 800;
    /**
     * Fills the bands on either side of the preview column when the page is wider than the column.
     */
    private static final String VIEWER_SIDE_BACKGROUND_COLOR = "#E6E6E6";

    private final JTabbedPane mTabs;
    /**
     * Position of the viewer tab in mTabs, or -1 while it is not attached.
     */
    private int mViewerTabIndex;

    private DocumentTablePane mDocumentTable;

    private DocumentComboBox cbxDocument;
    /**
     * Null when the viewer is disabled, and then cbxDocument, mViewer and the width buttons also
     * stay null.
     */
    private final JPanel mViewerTab;

    private ViewerPanel mViewer;
    private JToggleButton mViewerPhoneWidthButton;
    private JToggleButton mViewerDesktopWidthButton;
    /**
     * The one browser preview server currently held, or null.
     */
    private LocalWebServer mBrowserPreviewServer;

    /**
     * Set while the combo is repopulated, so the action events it fires do not reload the viewer
     * mid-update.
     */
    private boolean mPauseListeners = false;
    /**
     * Empty means no explicit choice, and getSelectedDocument then falls back to the first
     * document.
     */
    private String mCurrentDocumentFilename = "";
    private int mViewerContentMaxWidth = VIEWER_CONTENT_WIDTH_DESKTOP;
    /**
     * Preview dir that pdfjs was last synced into, used to skip resyncing on every preview.
     */
    private String mPdfJsPreviewDir = "";
    private String mPreviewPdfFilename = "";
    /**
     * Source path, timestamp and length recorded at the last successful PDF copy, compared to
     * decide whether a copy is stale.
     */
    private String mPreviewSourcePdfFilename = "";
    private long mPreviewSourcePdfLastModified = 0;
    private long mPreviewSourcePdfLength = 0;

    public DocumentsPanel(Settings settings) {

        super(settings);
        setLayout(new BorderLayout());

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        // Starts at -1 because the viewer tab is attached later, by updateViewerTabVisibility,
        // once documents exist.
        mViewerTabIndex = -1;

        // Documents tab
        JPanel tabFeeds = buildDocumentsTab();
        mTabs.addTab(getString("Documents"), tabFeeds);

        // Built here but not added, so it can be attached or detached as the document list
        // changes.
        mViewerTab = settings.isViewerEnabled() ? buildViewerTab() : null;

        add(mTabs, BorderLayout.CENTER);
        // Refreshes the preview whenever the user switches onto the viewer tab.
        mTabs.addChangeListener(e -> updateViewerIfViewerTabSelected());
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Stops the browser preview server when the panel leaves the component hierarchy, so it
        // does not outlive the panel.
        stopBrowserPreviewServer();
    }

    private void updateViewerIfViewerTabSelected() {
        // Table selection is copied first so the viewer opens on the row the user picked in the
        // documents tab.
        if (mViewerTabIndex >= 0 && mTabs.getSelectedIndex() == mViewerTabIndex) {
            syncViewerSelectionFromTable();
            updateViewer();
        }
    }

    private JPanel buildDocumentsTab() {
        // Create page
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // Top area
        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 12dlu",
                "12dlu, pref, 5dlu, pref");
        infoPanel.setLayout(layout);
        JTextComponent lbl = buildTextAreaLabel(getString("Documents_Info_1"));
        infoPanel.add(lbl, "2,2,1,1");
        LinkLabel linkLabel = new LinkLabel(getString("Documents_Info_2"));
        infoPanel.add(linkLabel, "2,4,1,1");
        linkLabel.setListener(new LinkClickListener() {
            @Override
            public void onLinkClicked(String link) {
                int linkIndex = linkLabel.getLinkIndex(link);
                // Link 0 goes to the contents menu page only when isSab or isRab is set; every
                // other case goes to the navigation drawer page.
                if ((getSettings().isSab() || getSettings().isRab()) && linkIndex == 0) {
                    goToContentsMenuPage();
                } else {
                    goToNavigationMenuPage();
                }
            }
        });
        topPanel.add(infoPanel, BorderLayout.CENTER);
        // Button panel
        JPanel buttonsPanel = buildButtonPanel();
        addButtons(buttonsPanel);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        panel.add(topPanel, BorderLayout.PAGE_START);

        // Document table
        mDocumentTable = new DocumentTablePane(getSettings());
        addDocumentTableListener();
        panel.add(mDocumentTable, BorderLayout.CENTER);

        return panel;
    }

    private void addDocumentTableListener() {
        JViewport viewport = mDocumentTable.getViewport();
        Component view = viewport.getView();
        // The listener is attached only when the viewport holds a JTable; otherwise tab visibility
        // changes only through addDocuments and update.
        if (view instanceof JTable) {
            JTable table = (JTable) view;
            table.getModel().addTableModelListener(e -> {
                // UPDATE events are cell changes, while inserts and deletes can change whether any
                // documents exist and so whether the viewer tab should show.
                if (e.getType() != TableModelEvent.UPDATE) {
                    updateViewerTabVisibility();
                }
            });
        }
    }

    private JPanel buildViewerTab() {
        // Create page
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // Top area
        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BorderLayout());
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 180dlu, 10dlu:grow, 16dlu, 3dlu, 16dlu, 6dlu, 60dlu, 3dlu, 110dlu, 6dlu",
                "12dlu, pref, 6dlu, 15dlu, 4dlu");
        infoPanel.setLayout(layout);
        ActionListener actionListener = (e) -> onDocumentComboChanged();

        JLabel lbl = buildMultiLineLabel(getString("Documents_Viewer_Info"));
        infoPanel.add(lbl, "2, 2, 9, 1");

        cbxDocument = new DocumentComboBox();
        infoPanel.add(cbxDocument, "2, 4, 1, 1");
        cbxDocument.addActionListener(actionListener);
        mViewerPhoneWidthButton = buildViewerWidthButton(true);
        infoPanel.add(mViewerPhoneWidthButton, "4, 4, 1, 1");
        mViewerDesktopWidthButton = buildViewerWidthButton(false);
        infoPanel.add(mViewerDesktopWidthButton, "6, 4, 1, 1");
        ButtonGroup viewerWidthButtonGroup = new ButtonGroup();
        viewerWidthButtonGroup.add(mViewerPhoneWidthButton);
        viewerWidthButtonGroup.add(mViewerDesktopWidthButton);
        JButton btnRefresh = new JButton(getString("Button_Refresh"));
        btnRefresh.addActionListener(e -> refreshDocumentViewer());
        infoPanel.add(btnRefresh, "8, 4, 1, 1");
        // Gives both toggle buttons the refresh button's height so the control row lines up; their
        // icon-based width is kept.
        setViewerWidthButtonHeight(mViewerPhoneWidthButton, btnRefresh);
        setViewerWidthButtonHeight(mViewerDesktopWidthButton, btnRefresh);
        JButton btnViewInBrowser = new JButton(getString("Button_View_In_Browser"));
        btnViewInBrowser.addActionListener(e -> viewDocumentInBrowser());
        infoPanel.add(btnViewInBrowser, "10, 4, 1, 1");
        pnlTop.add(infoPanel, BorderLayout.NORTH);
        panel.add(pnlTop, BorderLayout.NORTH);

        // Viewer
        mViewer = new ViewerPanel(getSettings(), this);
        panel.add(mViewer, BorderLayout.CENTER);

        return panel;
    }

    private JToggleButton buildViewerWidthButton(boolean phoneWidth) {
        JToggleButton button = new JToggleButton(new ViewerWidthIcon(phoneWidth));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFocusable(false);
        // The initial state comes from mViewerContentMaxWidth, so with the desktop default only
        // the desktop button starts selected.
        button.setSelected(isViewerWidthButtonSelected(phoneWidth));
        button.setToolTipText(getString(phoneWidth ? "Viewer_Phone_Width" : "Viewer_Desktop_Width"));
        button.addActionListener(e -> {
            // The buttons share a ButtonGroup, so one stays selected; a click rewrites the preview
            // HTML with the new max-width.
            mViewerContentMaxWidth = phoneWidth ? VIEWER_CONTENT_WIDTH_PHONE : VIEWER_CONTENT_WIDTH_DESKTOP;
            refreshDocumentViewer();
        });
        return button;
    }

    private boolean isViewerWidthButtonSelected(boolean phoneWidth) {
        int width = phoneWidth ? VIEWER_CONTENT_WIDTH_PHONE : VIEWER_CONTENT_WIDTH_DESKTOP;
        return mViewerContentMaxWidth == width;
    }

    private void setViewerWidthButtonHeight(AbstractButton button, JButton referenceButton) {
        Dimension buttonSize = button.getPreferredSize();
        Dimension referenceSize = referenceButton.getPreferredSize();
        buttonSize.height = referenceSize.height;
        button.setPreferredSize(buttonSize);
        button.setMinimumSize(buttonSize);
    }

    private void goToNavigationMenuPage() {
        mGoToPageListener.onGoToNavigationDrawerPage(getAppDefinition());
    }

    private void goToContentsMenuPage() {
        mGoToPageListener.onGoToContentsMenuPage(getAppDefinition());
    }

    private void addButtons(JPanel buttonsPanel) {
        JButton btnAddDocuments = new JButton();
        btnAddDocuments.setName("addDocumentsButton");
        btnAddDocuments.setText(getString("Documents_Add_Documents"));
        btnAddDocuments.addActionListener((e) -> addDocuments());
        buttonsPanel.add(btnAddDocuments);
    }

    private void addDocuments() {
        // Uses the remembered "books" folder, falling back to an empty path when that folder no
        // longer exists.
        String startDir = getSettings().getDefaultFolder("books");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle(getString("Documents_Select_Documents"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Documents_PDF_Filter"), "pdf");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // Only the PDF filter is offered, so the chooser lists PDF files.
        fileChooser.setAcceptAllFileFilterUsed(false);
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Remembers the folder the user browsed to for the next add.
            getSettings().setDefaultFolder("books", fileChooser.getCurrentDirectory().getPath());
            File[] files = fileChooser.getSelectedFiles();
            mDocumentTable.addDocuments(Arrays.asList(files));
            mDocumentTable.updateTable();
            // Marks the app modified, then may attach the viewer tab and reload it if it is the
            // selected tab.
            getAppDefinition().setModified();
            updateViewerTabVisibility();
            updateViewerIfViewerTabSelected();
        }
    }

    /**
     * Keeps the viewer tab attached exactly while documents exist; with only the documents tab
     * present the tab count is 1, so the viewer tab gets index 1.
     */
    private void updateViewerTabVisibility() {
        if (mViewerTab != null) {
            boolean viewerTabShown = mViewerTabIndex >= 0;
            if (hasDocuments() && !viewerTabShown) {
                mViewerTabIndex = mTabs.getTabCount();
                mTabs.addTab(getString("Contents_Tab_Viewer"), mViewerTab);
            } else if (!hasDocuments() && viewerTabShown) {
                // Moves the selection to the documents tab before removal, and afterwards clears
                // the index and the remembered filename.
                if (mTabs.getSelectedIndex() == mViewerTabIndex) {
                    mTabs.setSelectedIndex(0);
                }
                mTabs.removeTabAt(mViewerTabIndex);
                mViewerTabIndex = -1;
                mCurrentDocumentFilename = "";
            }
        }
    }

    private boolean hasDocuments() {
        // A missing app definition counts as having no documents.
        return getAppDefinition() != null && !getAppDefinition().getDocuments().isEmpty();
    }

    private CommonGoToPageListener mGoToPageListener;

    public void setGoToPageListener(CommonGoToPageListener listener) {
        mGoToPageListener = listener;
    }

    private void onDocumentComboChanged() {
        // cbxDocument is null when the viewer is disabled.
        if (!mPauseListeners && cbxDocument != null) {
            mCurrentDocumentFilename = cbxDocument.getSelectedDocumentFilename();
            updateDocumentViewer();
        }
    }

    private void updateViewer() {
        if (mViewer != null) {
            mViewer.setAppDefinition(getAppDefinition());
        }
        updateViewerComboBox();
        updateDocumentViewer();
    }

    private void syncViewerSelectionFromTable() {
        if (mDocumentTable != null) {
            mCurrentDocumentFilename = mDocumentTable.getSelectedDocumentFilename();
        }
    }

    private void updateViewerComboBox() {
        if (cbxDocument != null) {
            mPauseListeners = true;
            // Reads the selection back after setting it, so the field holds what the combo
            // actually shows.
            cbxDocument.setAppDefinition(getAppDefinition());
            cbxDocument.setSelectedDocumentFilename(mCurrentDocumentFilename);
            mCurrentDocumentFilename = cbxDocument.getSelectedDocumentFilename();
            mPauseListeners = false;
        }
    }

    private void updateDocumentViewer() {
        if (mViewer != null) {
            mViewer.setUsingLocalWebServer(true);
            // An empty filename is passed straight to the viewer here, whereas refresh and browser
            // view show a warning instead.
            String htmlFilename = onWriteHtmlFilesForViewer();
            mViewer.loadHtmlFilename(htmlFilename);
        }
    }

    /**
     * Reached only from buttons on the viewer tab, which exist only when mViewer was built.
     */
    private void refreshDocumentViewer() {
        String htmlFilename = onWriteHtmlFilesForViewer();
        if (StringUtils.isNotBlank(htmlFilename)) {
            mViewer.loadHtmlFilename(htmlFilename);
        } else {
            showDocumentPreviewWarning();
        }
    }

    private void viewDocumentInBrowser() {
        String htmlFilename = onWriteHtmlFilesForViewer();
        if (StringUtils.isNotBlank(htmlFilename) && FileUtils.fileExists(htmlFilename)) {
            String previewDir = FileUtils.getParentDirOfFile(htmlFilename);
            String filename = FileUtils.filenameWithoutPath(htmlFilename);
            // Only one preview server is held, so the previous one is stopped before a new one is
            // created.
            stopBrowserPreviewServer();
            mBrowserPreviewServer = new LocalWebServer(previewDir);
            try {
                mBrowserPreviewServer.start(0);
                // The timestamp query makes each URL distinct, so the browser does not reuse a
                // cached copy of the page.
                String url = mBrowserPreviewServer.getServerUrl() + "/" + filename
                        + "?t=" + System.currentTimeMillis();
                FileUtils.viewWebsite(url);
            } catch (Exception e) {
                e.printStackTrace();
                FileUtils.viewHtmlFile(htmlFilename);
            }
        } else {
            showDocumentPreviewWarning();
        }
    }

    @Override
    public String onWriteHtmlFilesForViewer() {
        String htmlFilename = "";
        Document document = getSelectedDocument();
        if (document != null) {
            String pdfFilename = getFullDocumentFilename(document);
            if (FileUtils.fileExists(pdfFilename)) {
                String previewDir = getDocumentPreviewDir();
                String previewDocumentsDir = FileUtils.fileSep(previewDir, "documents");
                String previewPdfFilename = FileUtils.fileSep(previewDocumentsDir, document.getFilename());
                String pdfViewerHtmlFilename = FileUtils.fileSep(previewDir, "index.html");
                String relativePdfFilename = "../../documents/" + encodeFilenameForUrl(document.getFilename());
                // The PDF is copied only after pdfjs is in place, because && short-circuits.
                if (copyPdfJsToPreviewFolder(previewDir) && copyPdfToPreviewFolder(pdfFilename, previewPdfFilename)) {
                    writePdfViewerHtmlFile(pdfViewerHtmlFilename, relativePdfFilename);
                    htmlFilename = pdfViewerHtmlFilename;
                }
            }
        }
        return htmlFilename;
    }

    /**
     * Resyncs only when the preview dir changed (for example another package name) or the
     * destination is gone, yet returns true whenever the source pdfjs folder exists.
     */
    private boolean copyPdfJsToPreviewFolder(String previewDir) {
        boolean result = false;
        String srcDir = FileUtils.fileSep(getSettings().getBuildEnv().getAdkHtmlDir(), "pdfjs");
        String destDir = FileUtils.fileSep(previewDir, "pdfjs");
        if (FileUtils.directoryExists(srcDir)) {
            if (!previewDir.equals(mPdfJsPreviewDir) || !FileUtils.directoryExists(destDir)) {
                FileUtils.syncFolders(srcDir, destDir);
                mPdfJsPreviewDir = previewDir;
            }
            result = true;
        }
        return result;
    }

    /**
     * Copies when the preview file is missing or the source path, destination path, timestamp or
     * length differs from the last copy; a re-saved PDF with a new timestamp is copied again.
     */
    private boolean copyPdfToPreviewFolder(String pdfFilename, String previewPdfFilename) {
        boolean result = FileUtils.fileExists(previewPdfFilename);
        File pdfFile = new File(pdfFilename);
        long pdfLastModified = pdfFile.lastModified();
        long pdfLength = pdfFile.length();
        boolean needsCopy = !result
                || !pdfFilename.equals(mPreviewSourcePdfFilename)
                || !previewPdfFilename.equals(mPreviewPdfFilename)
                || pdfLastModified != mPreviewSourcePdfLastModified
                || pdfLength != mPreviewSourcePdfLength;
        if (needsCopy) {
            File previewPdfFile = new File(previewPdfFilename);
            FileUtils.makeDirectories(previewPdfFile.getParent());
            if (FileUtils.copy(pdfFilename, previewPdfFilename)) {
                // State is recorded only after a successful copy, so a failed copy is retried on
                // the next preview.
                mPreviewPdfFilename = previewPdfFilename;
                mPreviewSourcePdfFilename = pdfFilename;
                mPreviewSourcePdfLastModified = pdfLastModified;
                mPreviewSourcePdfLength = pdfLength;
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void writePdfViewerHtmlFile(String htmlFilename, String relativePdfFilename) {
        String pdfViewerUrl = "pdfjs/web/viewer.html?file=" + relativePdfFilename;
        // The content column is centred at the max width, and side bands appear only when the
        // window is wider; at 1000px with the desktop value each band is (1000 - 800) / 2 = 100px.
        List<String> html = Arrays.asList(new String[] {
                "<!DOCTYPE html>",
                "<html>",
                "<head>",
                "    <meta charset=\"UTF-8\">",
                "    <meta http-equiv=\"Cache-Control\" content=\"no-cache, no-store, must-revalidate\">",
                "    <style type=\"text/css\">",
                "        html, body {",
                "            height: 100%;",
                "            margin: 0;",
                "            padding: 0;",
                "            overflow: hidden;",
                "        }",
                "        body {",
                "            background: #FFFFFF;",
                "            position: relative;",
                "        }",
                "        #content {",
                "            width: 100%;",
                "            max-width: " + mViewerContentMaxWidth + "px;",
                "            height: 100%;",
                "            margin: 0 auto;",
                "            position: relative;",
                "            z-index: 1;",
                "            box-sizing: border-box;",
                "        }",
                "        @media (min-width: " + mViewerContentMaxWidth + "px) {",
                "        body::before,",
                "        body::after {",
                "            content: \"\";",
                "            position: fixed;",
                "            top: 0;",
                "            bottom: 0;",
                "            width: calc((100% - " + mViewerContentMaxWidth + "px) / 2);",
                "            background: " + VIEWER_SIDE_BACKGROUND_COLOR + ";",
                "            pointer-events: none;",
                "            z-index: 0;",
                "        }",
                "        body::before {",
                "            left: 0;",
                "        }",
                "        body::after {",
                "            right: 0;",
                "        }",
                "        }",
                "        #viewer-frame {",
                "            width: 100%;",
                "            height: 100%;",
                "            border: 0;",
                "            display: block;",
                "        }",
                "    </style>",
                "</head>",
                "<body>",
                "<div id=\"content\">",
                "<iframe id=\"viewer-frame\" src=\"" + pdfViewerUrl + "\"></iframe>",
                "</div>",
                "</body>",
                "</html>"});
        FileUtils.writeToFile(html, htmlFilename);
    }

    /**
     * Uses one folder per package name, or "default" when there is no app or the package name is
     * blank, so apps do not overwrite each other's previews.
     */
    private String getDocumentPreviewDir() {
        String previewDirName = "default";
        if (getAppDefinition() != null && StringUtils.isNotBlank(getAppDefinition().getPackageName())) {
            previewDirName = getAppDefinition().getPackageName();
        }
        return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "pdf-viewer", previewDirName);
    }

    public String exportDocumentPreviewForContents(String filename, String backLink, int contentMaxWidth,
            int screenHeight) {
        // The document is null when there is no app definition or the filename is not found, and
        // is passed to the writer as is.
        Document document = getAppDefinition() != null
                ? getAppDefinition().getDocuments().getFromFilename(filename)
                : null;
        return new DocumentPreviewWriter(getSettings()).writePreview(getAppDefinition(), document, contentMaxWidth, screenHeight, backLink);
    }

    /**
     * Falls back to the first document and stores its filename as the new selection; returns null
     * only with no app definition or no documents.
     */
    private Document getSelectedDocument() {
        Document document = null;
        if (getAppDefinition() != null && StringUtils.isNotBlank(mCurrentDocumentFilename)) {
            document = getAppDefinition().getDocuments().getFromFilename(mCurrentDocumentFilename);
        }
        if (document == null && getAppDefinition() != null && !getAppDefinition().getDocuments().isEmpty()) {
            document = getAppDefinition().getDocuments().get(0);
            mCurrentDocumentFilename = document.getFilename();
        }
        return document;
    }

    private String getFullDocumentFilename(Document document) {
        return FileUtils.fileSep(getAppDefinition().getDataDir(), "documents", document.getFilename());
    }

    private String encodeFilenameForUrl(String filename) {
        // URLEncoder turns spaces into '+', which is not a space in a URL path, so they become
        // %20; "my file.pdf" gives "my%20file.pdf".
        return URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void stopBrowserPreviewServer() {
        if (mBrowserPreviewServer != null) {
            mBrowserPreviewServer.stop();
            mBrowserPreviewServer = null;
        }
    }

    private void showDocumentPreviewWarning() {
        JOptionPane.showMessageDialog(this, getDocumentPreviewWarningMessage(),
                getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A missing PDF is reported before a missing pdfjs folder, and a generic message is used when
     * both exist or nothing is selected.
     */
    private String getDocumentPreviewWarningMessage() {
        String result = getString("Documents_Viewer_Open_Failed");
        // getSelectedDocument may also reset mCurrentDocumentFilename to the first document.
        Document document = getSelectedDocument();
        if (document != null) {
            String pdfFilename = getFullDocumentFilename(document);
            String pdfJsDir = FileUtils.fileSep(getSettings().getBuildEnv().getAdkHtmlDir(), "pdfjs");
            if (!FileUtils.fileExists(pdfFilename)) {
                result = String.format(getString("Documents_Viewer_File_Missing"), pdfFilename);
            } else if (!FileUtils.directoryExists(pdfJsDir)) {
                result = String.format(getString("Documents_Viewer_Pdfjs_Missing"), pdfJsDir);
            } else {
                result = getString("Documents_Viewer_Open_Failed");
            }
        }
        return result;
    }

    @Override
    public void update() {
        mDocumentTable.setAppDefinition(getAppDefinition());
        mDocumentTable.updateTable();
        updateViewerTabVisibility();
        if (mViewer != null) {
            mViewer.setAppDefinition(getAppDefinition());
        }
        updateViewerIfViewerTabSelected();
    }

    /**
     * 16 by 16 icon in the component's foreground colour, outlining a phone or a monitor on a
     * stand.
     */
    private static class ViewerWidthIcon implements Icon {
        private static final int SIZE = 16;
        private final boolean mPhone;

        ViewerWidthIcon(boolean phone) {
            mPhone = phone;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Draws on a copy of the Graphics so the antialiasing hint and colour do not leak to
            // the caller; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c.getForeground());
            if (mPhone) {
                g2.drawRoundRect(x + 5, y + 1, 7, 13, 2, 2);
                g2.fillOval(x + 8, y + 12, 1, 1);
            } else {
                g2.drawRect(x + 1, y + 3, 14, 8);
                g2.drawLine(x + 7, y + 12, x + 9, y + 12);
                g2.drawLine(x + 8, y + 11, x + 8, y + 13);
                g2.drawLine(x + 5, y + 14, x + 11, y + 14);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }

}
