/*
 * Swing panel for editing an app's about text, with an optional live phone preview beside it when
 * the settings enable the viewer. Edits in the text area flow through a document listener into
 * save(), which stores the text on the app definition and schedules a viewer refresh. update()
 * goes the other way: it loads the font and text from the app definition while mPauseListeners is
 * set, so save() does nothing during that load. Viewer callbacks are forwarded to a
 * PhonePreviewNavigation only after setPreviewNavigation has created one. HTML written by
 * writeHtmlFilesForViewer is wrapped into a phone-frame page before the viewer or a caller
 * receives it.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AboutVariableComboBox;
import org.renvaren.app.builder.common.components.ViewportFillingComponent;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.writer.phone.PhoneBottomNavigationHtml;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

public class BaseAboutPanel extends BasePanel implements ViewerPanel.ViewerPanelListener {
    /**
     * Stays null until setPreviewNavigation runs while a viewer exists, so every viewer callback
     * checks it before forwarding.
     */
    private PhonePreviewNavigation mPreviewNavigation;

    private JTextArea txtAbout;
    /**
     * True only while update() is loading values, so that save() skips any change raised by that
     * load.
     */
    private boolean mPauseListeners = false;
    /**
     * Both viewer fields are assigned only inside buildViewerPanel, so they stay null when the
     * viewer is disabled.
     */
    private ViewerPanel mAboutViewer;
    private PhonePreviewPanel mAboutPreview;
    private final JTabbedPane mTabs;
    /**
     * Null when the viewer is disabled, which makes isViewerShown false and scheduleViewerUpdate a
     * no-op.
     */
    private PreviewBesideSettings mPreview;
    private JTextComponent mViewerInfoLabel;
    private FormLayout mViewerInfoLayout;

    public BaseAboutPanel(Settings settings) {
        super(settings);

        setLayout(new BorderLayout());
        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));

        JPanel panelAboutBox = buildAboutPanel();
        mTabs.addTab(getString("About"), panelAboutBox);
        // This runs inside the base constructor, so an override sees subclass fields before their
        // own initializers have run.
        addAdditionalTabs(mTabs);

        add(mTabs, BorderLayout.CENTER);

        if (settings.isViewerEnabled()) {
            // Java evaluates arguments left to right, so buildViewerPanel() assigns mAboutViewer
            // before it is read as the fourth argument.
            mPreview = new PreviewBesideSettings(this, mTabs, buildViewerPanel(), mAboutViewer, this::updateViewer, this::setViewerInfoShown);
        }
    }

    /**
     * Allow derived classes to add additional tabs.
     */
    protected void addAdditionalTabs(JTabbedPane tabs) {
    }

    private boolean isViewerShown() {
        return mPreview != null && mPreview.isPreviewShown();
    }

    private void updateViewer() {
        if (mAboutViewer != null) {
            mAboutViewer.update(getAppDefinition());
        }
    }

    private void scheduleViewerUpdate() {
        if (mPreview != null) {
            mPreview.scheduleUpdate();
        }
    }

    /**
     * Called back by PreviewBesideSettings and relies on buildViewerPanel having set both fields;
     * FormLayout rows are 1-based, so row 1 is the top spacer, which shrinks from 12dlu to 2dlu
     * when the label is hidden.
     */
    private void setViewerInfoShown(boolean shown) {
        mViewerInfoLabel.setVisible(shown);
        mViewerInfoLayout.setRowSpec(1, RowSpec.decode(shown ? "12dlu" : "2dlu"));
    }
    
    private JPanel buildAboutPanel() {
        JPanel panel = new AboutTabPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(0, 5, 5, 5));
        
        JPanel topPanel = new JPanel();
        // Column 2 grows with the panel, rows 2, 4 and 6 hold content, and the other rows are
        // fixed spacing.
        FormLayout layout = new FormLayout(
                "1dlu, 100dlu:grow, 12dlu", //columns
                "12dlu, pref, 3dlu, pref, 3dlu, pref, 6dlu");
        topPanel.setLayout(layout);
        
        JTextComponent lblInfo = buildTextAreaLabel(getString("About_Info_1"));
        topPanel.add(lblInfo, "2, 2, 1, 1");

        JLabel lbl = buildMultiLineLabel(getString("About_Info_2"));
        topPanel.add(lbl, "2, 4, 1, 1");

        JPanel variablesPanel = new JPanel();
        variablesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        
        JComboBox<String> cbxVariables = new AboutVariableComboBox();
        variablesPanel.add(cbxVariables);
        
        JButton btn = new JButton(getString("Button_Insert_Variable"));
        btn.setFocusable(false);
        btn.addActionListener(e -> insertVariableAtCaret(cbxVariables));
        variablesPanel.add(btn);
        
        // Spans columns 2 and 3, so the combo box and button sit at the right edge, including the
        // 12dlu margin.
        topPanel.add(variablesPanel, "2, 6, 2, 1, right, center");
        
        panel.add(topPanel, BorderLayout.NORTH);

        // Every insert, remove or change in the text area calls save(), which writes through to
        // the app definition.
        SimpleDocumentListener listener = e -> { save(); };
        txtAbout = buildTextArea(listener);
        JScrollPane scrollPane = new JScrollPane(txtAbout);
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }
    
    private JPanel buildViewerPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BorderLayout());
        
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 100dlu:grow, 12dlu", //columns
                "12dlu, pref, 0dlu");
        infoPanel.setLayout(layout);
        mViewerInfoLayout = layout;
        
        mViewerInfoLabel = buildTextAreaLabel(getString("About_Viewer_Info"));
        infoPanel.add(mViewerInfoLabel, "2, 2, 1, 1"); 

        pnlTop.add(infoPanel, BorderLayout.NORTH);

        JPanel buttonsPanel = new JPanel(new BorderLayout());
        // Insets are given in dialog units and converted to pixels so the spacing scales with the
        // font.
        buttonsPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(4), dialogUnitXToPixels(3), 0, dialogUnitXToPixels(3)));
        pnlTop.add(buttonsPanel, BorderLayout.PAGE_END);

        mAboutViewer = new ViewerPanel(getSettings(), this);
        mAboutPreview = new PhonePreviewPanel(getSettings(), mAboutViewer);
        buttonsPanel.add(mAboutPreview.getWidthButtonsForToolbar(), BorderLayout.LINE_START);

        JPanel actionButtonsPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, dialogUnitXToPixels(3), 0));

        JButton btnRefresh = mAboutPreview.buildRefreshButton(() -> mAboutViewer.refreshViewer());
        actionButtonsPanel.add(btnRefresh);

        JButton btnViewInBrowser = mAboutPreview.buildViewInBrowserButton(() -> mAboutViewer.viewInBrowser());
        actionButtonsPanel.add(btnViewInBrowser);
        actionButtonsPanel.add(mAboutPreview.buildFullScreenButton());

        buttonsPanel.add(actionButtonsPanel, BorderLayout.LINE_END);
        
        panel.add(pnlTop, BorderLayout.NORTH);
        panel.add(mAboutPreview, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Does nothing when the viewer is disabled. Method references are passed instead of values, so
     * navigation reads the current width and height each time.
     */
    public void setPreviewNavigation(PhonePreviewNavigation.Factory factory) {
        if (mAboutViewer != null) {
            mPreviewNavigation = factory.create(mAboutViewer, mAboutPreview::getContentMaxWidth, mAboutPreview::getScreenHeight,
                    NavigationMenuItemType.ABOUT, this::updateViewer);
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

    /**
     * Navigation state is reset before the HTML is regenerated. Wrapping happens only for a
     * non-blank path with a preview panel present; otherwise the raw path, or an empty string, is
     * returned.
     */
    @Override
    public String onWriteHtmlFilesForViewer() {
        if (mPreviewNavigation != null) {
            mPreviewNavigation.reset();
        }
        String htmlFilename = writeHtmlFilesForViewer();
        if (StringUtils.isNotBlank(htmlFilename) && mAboutPreview != null) {
            htmlFilename = addPhonePreview(htmlFilename);
        }
        return htmlFilename;
    }

    /**
     * The viewer's own page has no back link and always uses about-preview.html.
     */
    private String addPhonePreview(String htmlFilename) {
        return addPhonePreview(htmlFilename, null, mAboutPreview.getContentMaxWidth(), mAboutPreview.getScreenHeight(), "about-preview.html");
    }

    /**
     * Reads the generated file, embeds it in a phone frame with the title, back link, size and
     * background, and writes the result next to the source; for example, /out/about.html becomes
     * /out/about-preview.html. On any IOException the original path is returned unchanged.
     */
    private String addPhonePreview(String htmlFilename, String backLink, int contentMaxWidth, int screenHeight, String previewFilename) {
        String result = htmlFilename;
        try {
            Path source = Path.of(htmlFilename);
            String html = Files.readString(source, StandardCharsets.UTF_8);

            AppDefinition app = getAppDefinition();
            // The background is looked up from the "body.about" style selector together with the
            // "AboutBackgroundColor" key.
            String background = PhonePreviewHtml.getPageBackgroundColor(app.getAppConfig(),"body.about", "AboutBackgroundColor");

            PhonePreviewHtml phone = PhonePreviewHtml.forApp(app.getAppConfig());
            // Bottom navigation is added with ABOUT as the item type and an empty string as the
            // last argument.
            PhoneBottomNavigationHtml.addTo(phone, app, NavigationMenuItemType.ABOUT, "");

            html = phone.insertIntoHtml(html, getPreviewTitle(), backLink, contentMaxWidth, screenHeight, background, null);

            Path preview = source.resolveSibling(previewFilename);
            Files.writeString(preview, html, StandardCharsets.UTF_8);
            result = preview.toString();
        } catch (IOException ignored) {
            // keep original file on failure
        }
        return result;
    }

    /**
     * Render this tab's about content and wrap it in a phone-preview page with
     * {@code backLink} as its back link. Each call rewrites {@code about-back-preview.html}
     * beside the generated HTML file.
     * @return path to the phone-preview page, or {@code null} if about content could not be rendered.
     */
    public String exportAboutPreviewForContents(String backLink, int contentMaxWidth, int screenHeight) {
        // Returns null when there is no app definition or when nothing was written. Unlike
        // onWriteHtmlFilesForViewer, it neither resets navigation nor needs the viewer to exist,
        // because the size comes from the caller.
        String result = null;
        if (getAppDefinition() != null) {
            String htmlFilename = writeHtmlFilesForViewer();
            if (StringUtils.isNotBlank(htmlFilename)) {
                result = addPhonePreview(htmlFilename, backLink, contentMaxWidth, screenHeight, "about-back-preview.html");
            }
        }
        return result;
    }

    /** Title shown on the phone-preview document. Subclasses override with their own tab name. */
    protected String getPreviewTitle() {
        return getString("About");
    }

    /**
     * Write the about content to an HTML file. Subclasses override to provide content.
     * @return path of the generated HTML file, or empty if not generated.
     */
    protected String writeHtmlFilesForViewer() {
        // The base class writes nothing, so onWriteHtmlFilesForViewer returns an empty string and
        // exportAboutPreviewForContents returns null unless a subclass overrides this.
        return "";
    }
    
    public void save() {
        // Skipped when no app is loaded or while update() is filling the text area.
        if (getAppDefinition() != null && !mPauseListeners) {
            String aboutText = getTextFromTextArea(txtAbout);
            getAppDefinition().getAbout().setText(aboutText);
            
            scheduleViewerUpdate();
        }
    }
    
    private void insertVariableAtCaret(JComboBox<String> combo) {
        String selectedVariable = (String)combo.getSelectedItem();
        // A null or blank selection is ignored; otherwise the variable replaces any selected text,
        // or is inserted at the caret when nothing is selected.
        if (StringUtils.isNotBlank(selectedVariable)) {
            txtAbout.replaceSelection(selectedVariable);
        }
    }
    
    @Override
    public void update() {
        // Set before the text is loaded and cleared at the end, so save() ignores changes raised
        // by setTextInTextArea.
        mPauseListeners = true;
        AppDefinition app = getAppDefinition();
        if (app != null) {
            Font font = null;
            // The editor font follows the first variant of the font family named by the
            // "body.about" style. If the style or family is missing, null is passed to
            // updateTextFont.
            Style aboutStyle = app.getAppConfig().getStyles().getStyle("body.about");
            if (aboutStyle != null) {
                String fontFamily = aboutStyle.getPropertyValue("font-family");
                if (StringUtils.isNotBlank(fontFamily)) {
                    font = app.getAppConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
                }
            }
            updateTextFont(txtAbout, font);
        }
        // With no app loaded, the text area is cleared.
        String aboutText = (getAppDefinition() != null ? getAppDefinition().getAbout().getText() : "");
        setTextInTextArea(txtAbout, aboutText);
        
        // The viewer is refreshed only while the preview is visible, which avoids rendering HTML
        // for a hidden viewer.
        if (isViewerShown()) {
            updateViewer();
        }
        
        mPauseListeners = false;
    }
    
    /**
     * Has no members of its own; it only marks the about tab with the ViewportFillingComponent
     * type.
     */
    private static class AboutTabPanel extends JPanel implements ViewportFillingComponent {
    }
}
