/*
 * Builds the Swing editor for a reader app's contents menu, with four fixed tabs and an optional
 * viewer tab: a table of items and screens, title and display settings, navigation, image
 * resizing, and a live HTML preview. Control listeners call saveSettings, which writes every
 * control straight into the library's Contents, Features and styles. update() refills the controls
 * from the library while the mPauseListeners flag is set, so those programmatic changes are not
 * written back as edits. The viewer regenerates HTML for one chosen screen in one chosen interface
 * language whenever its tab is selected. Import and export move contents.xml and an images folder
 * through a cleaned temporary zip directory, and import remaps item ids and screen links.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.ColorShape;
import org.renvaren.app.builder.common.components.FontFamilyComboBox;
import org.renvaren.app.builder.common.dialog.ColorDialog;
import org.renvaren.app.builder.common.panel.ViewerPanel;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.components.ContentsNavigationComboBox;
import org.renvaren.app.builder.common.reader.components.ContentsTitleComboBox;
import org.renvaren.app.builder.common.reader.components.ImageWidthComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.reader.settings.AppLaunchSettings;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.writer.CommonReaderAppWriter;
import org.renvaren.app.builder.common.reader.writer.HtmlFileWriter;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.ContentsTitleType;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Serves as the table pane's ContentsListener, so item edits reach onContentsItemsChanged, and as
 * the viewer panel's listener, so the viewer obtains its HTML from onWriteHtmlFilesForViewer.
 */
public class ContentsPanel extends BaseCommonReaderPanel
    implements ContentsTablePane.ContentsListener, ViewerPanel.ViewerPanelListener
{
    private JTextField mTxtTitle;
    private JCheckBox chkShowTitles;
    private JCheckBox chkShowSubtitles;
    private JCheckBox chkShowRefs;
    private JCheckBox chkShowTextSizeButton;
    private ImageWidthComboBox cbxImageWidth;
    private ContentsNavigationComboBox cbxNavigation;

    private ContentsTablePane mItemsTablePane;
    private ViewerPanel mContentsViewer;
    private final JTabbedPane mTabs;
    /**
     * Stays -1 when the viewer is disabled. With tabs present getSelectedIndex never returns -1,
     * so every "selected tab is the viewer" check is then false and updateViewer is never reached.
     */
    private int mViewerTabIndex = -1;
    private JComboBox<String> cbxViewerScreen;
    private JComboBox<InterfaceLanguageComboItem> cbxViewerLanguage;
    /**
     * Index into getContents().getScreens() for the screen shown in the viewer.
     * onWriteHtmlFilesForViewer resets it to 0 when screens have been removed.
     */
    private int mCurrentScreenInViewer = 0;
    /**
     * Null or blank means no choice yet, and getViewerLanguage then falls back to the library's
     * translation language.
     */
    private String mCurrentViewerLanguage;
    private ContentsTitleComboBox cbxTitleType;
    private FontFamilyComboBox cbxFont;
    private JCheckBox chkResizeContentsImages;
    private JSpinner spnContentsImageMaxWidth;

    public ContentsPanel(CommonReaderSettings settings)
    {
        super(settings);
        setLayout(new BorderLayout());

        // The four tabs below always occupy indices 0 to 3, so the viewer tab, when present, is
        // index 4.
        JTabbedPane tabs = new JTabbedPane();
        tabs.setBorder(new EmptyBorder(3, 0, 0, 0));

        JPanel tab1 = buildMainContentsTab();
        tabs.addTab(getString("Contents_Tab_Main"), tab1);

        JPanel tab2 = buildSettingsTab();
        tabs.addTab(getString("Contents_Tab_Settings"), tab2);

        JPanel tab3 = buildNavigationTab();
        tabs.addTab(getString("Contents_Tab_Navigation"), tab3);

        JPanel tab4 = buildMoreSettingsTab();
        tabs.addTab(getString("Contents_Tab_More_Settings"), tab4);

        if (settings.isViewerEnabled())
        {
            JPanel tabViewer = buildViewerTab();
            tabs.addTab(getString("Contents_Tab_Viewer"), tabViewer);
            // With the four fixed tabs already added, getTabCount() is 5 here, which gives 4.
            mViewerTabIndex = tabs.getTabCount() - 1; // this will be the index of the viewer tab
        }

        add(tabs, BorderLayout.CENTER);
        // The field is assigned before the change listener is registered, so the listener always
        // sees a non-null mTabs.
        mTabs = tabs;

        // Regenerating only when the viewer tab becomes selected keeps a hidden viewer from
        // rebuilding HTML after every edit.
        tabs.addChangeListener(e ->
        {
            int tabIndex = mTabs.getSelectedIndex();
            if (tabIndex == getViewerTabIndex())
                updateViewer();
        });
    }

    private int getViewerTabIndex()
    {
        return mViewerTabIndex;
    }

    //--------------------------------------------The Main Tab
    private JPanel buildMainContentsTab()
    {
        JPanel tab = new JPanel();
        tab.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu",
                "12dlu, pref, 12dlu");
        infoPanel.setLayout(layout);

        JTextComponent lbl = buildTextAreaLabel(getString("Contents_Info"));
        infoPanel.add(lbl, "2, 2, 1, 1");

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout());

        // Passing this as the listener routes item changes made in the table back to
        // onContentsItemsChanged.
        mItemsTablePane = new ContentsTablePane(getSabSettings(), null, this);
        mItemsTablePane.setBorder(SwingUtils.createLineBorderWithPadding(0, 6, 3, 6, Color.LIGHT_GRAY));
        leftPanel.add(mItemsTablePane, BorderLayout.CENTER);

        JPanel rightPanel = new JPanel();
        // Buttons sit in rows 2, 4, 6 and 8, and the 20dlu row 5 separates the two add buttons
        // from export and import.
        FormLayout formLayout = new FormLayout("6dlu, 80dlu, 12dlu",
            "0dlu, 15dlu, 3dlu, 15dlu, 20dlu, 15dlu, 3dlu, 15dlu");
        rightPanel.setLayout(formLayout);

        mainPanel.add(leftPanel, BorderLayout.CENTER);
        mainPanel.add(rightPanel, BorderLayout.EAST);

        JButton btnAddItem = new JButton();
        btnAddItem.setText(getString("Contents_Add_Item"));
        rightPanel.add(btnAddItem, "2, 2, 1, 1");
        btnAddItem.addActionListener(e -> mItemsTablePane.addItem());

        JButton btnAddScreen = new JButton();
        btnAddScreen.setText(getString("Contents_Add_Screen"));
        rightPanel.add(btnAddScreen, "2, 4, 1, 1");
        btnAddScreen.addActionListener(e -> addScreen());

        // Add Export button
        JButton btnExport = new JButton();
        btnExport.setText(getString("Button_Export"));
        rightPanel.add(btnExport, "2, 6, 1, 1");
        btnExport.addActionListener(e -> exportContents());

        JButton btnImport = new JButton();
        btnImport.setText(getString("Button_Import"));
        rightPanel.add(btnImport, "2, 8, 1, 1");
        btnImport.addActionListener(e -> importContents());

        topPanel.add(infoPanel, BorderLayout.NORTH);

        tab.add(topPanel, BorderLayout.NORTH);
        tab.add(mainPanel, BorderLayout.CENTER);

        return tab;
    }

    //--------------------------------------------Panel: Settings
    private JPanel buildSettingsTab()
    {
        JPanel tab = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 12dlu, 40dlu, 130dlu, 6dlu, 40dlu, 3dlu, 100dlu, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, pref, 3dlu, 15dlu, 4dlu, 15dlu, 10dlu, 12dlu, 3dlu, 15dlu, 0dlu, 15dlu, 3dlu, 15dlu, 3dlu, pref, 3dlu, pref");
        tab.setLayout(layout);

        // Both listener kinds go through saveSettings. That method returns early while
        // mPauseListeners is set, so filling these controls in updateSettings does not write back
        // to the library.
        SimpleDocumentListener listener = e -> saveSettings();
        ActionListener actionListener = e -> saveSettings();

        JLabel lbl = buildBoldLabel(getString("Contents_Settings_Title_Heading"));
        tab.add(lbl, "2, 2, 7, 1");
        JTextComponent lblInfo = buildTextAreaLabel(getString("Contents_Settings_Title_Info"));
        tab.add(lblInfo, "2, 3, 7, 1");

        cbxTitleType = new ContentsTitleComboBox();
        tab.add(cbxTitleType, "3, 5, 2, 1");
        cbxTitleType.addActionListener(actionListener);

        mTxtTitle = new JTextField();
        tab.add(mTxtTitle, "6, 5, 3, 1");
        // Every keystroke in the title field triggers a full saveSettings pass.
        mTxtTitle.getDocument().addDocumentListener(listener);

        //----------------------------------------------
        chkShowTextSizeButton = new JCheckBox(getString("Contents_Settings_Show_Text_Size_Button"));
        chkShowTextSizeButton.addActionListener(actionListener);
        tab.add(chkShowTextSizeButton, "3, 7, 5, 1");

        //----------------------------------------------
        lbl = buildBoldLabel(getString("Contents_Settings_Display_Items_Heading"));
        tab.add(lbl, "2, 9, 7, 1");

        chkShowTitles = new JCheckBox(getString("Contents_Settings_Show_Item_Titles"));
        chkShowTitles.addActionListener(actionListener);
        tab.add(chkShowTitles, "3, 11, 6, 1");

        chkShowSubtitles = new JCheckBox(getString("Contents_Settings_Show_Item_Subtitles"));
        chkShowSubtitles.addActionListener(actionListener);
        tab.add(chkShowSubtitles, "3, 13, 6, 1");

        lbl = buildLabel(getString("Contents_Settings_Image_Width"));
        tab.add(lbl, "3, 15, 2, 1");

        cbxImageWidth = new ImageWidthComboBox(false);
        tab.add(cbxImageWidth, "6, 15, 1, 1");
        cbxImageWidth.addActionListener(actionListener);

        lbl = new JLabel(getString("Text_Font"));
        tab.add(lbl, "3, 17, 2, 1");

        cbxFont = new FontFamilyComboBox();
        cbxFont.addActionListener(actionListener);
        tab.add(cbxFont, "6, 17, 3, 1");

        JLabel lblBackgroundColor = buildLabel(getString("Contents_Settings_Item_Background_Color"));
        tab.add(lblBackgroundColor, "3, 19, 2, 1");

        // White is shown only until updateDefaultContentsItemColorShape reads the stored color
        // during update().
        defaultContentsItemColorShape = new ColorShape(Color.WHITE);
        tab.add(defaultContentsItemColorShape, "6, 19, 1, 1, fill, fill");
        defaultContentsItemColorShape.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the swatch opens the same dialog as the Change Color button.
        defaultContentsItemColorShape.addMouseListener(
            new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    selectDefaultContentsItemColor();
                }
            }
        );

        JButton btnChangeDefaultColor = new JButton(getString("Contents_Settings_Change_Color"));
        btnChangeDefaultColor.addActionListener(e -> selectDefaultContentsItemColor());
        tab.add(btnChangeDefaultColor, "8, 19, 1, 1");

        return tab;
    }

    //--------------------------------------------Panel: Navigation
    private JPanel buildNavigationTab()
    {
        JPanel tab = new JPanel();

        FormLayout layout = new FormLayout("6dlu, 12dlu, 40dlu, 130dlu, 6dlu, 40dlu, 100dlu, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu");
        tab.setLayout(layout);

        ActionListener actionListener = e -> saveSettings();

        JLabel lbl = buildBoldLabel(getString("Contents_Settings_Navigation_Title"));
        tab.add(lbl, "2, 2, 7, 1");
        JTextComponent lblArea = buildTextAreaLabel(getString("Contents_Settings_Navigation_Info"));
        tab.add(lblArea, "2, 4, 7, 1");

        cbxNavigation = new ContentsNavigationComboBox();
        tab.add(cbxNavigation, "3, 6, 5, 1");
        cbxNavigation.addActionListener(actionListener);

        return tab;
    }

    //--------------------------------------------Panel: More Settings
    private JPanel buildMoreSettingsTab()
    {
        JPanel tab = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 12dlu, 80dlu, 6dlu, 50dlu, 6dlu, 70dlu, 10dlu:grow, 6dlu",
                "12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu");
        tab.setLayout(layout);

        ActionListener actionListener = e -> saveSettings();

        JLabel lbl = buildBoldLabel(getString("Contents_Settings_Image_Resizing_Heading"));
        tab.add(lbl, "2, 2, 7, 1");
        JTextComponent lblInfo = buildTextAreaLabel(getString("Contents_Settings_Image_Resizing_Info"));
        tab.add(lblInfo, "2, 4, 7, 1");

        chkResizeContentsImages = new JCheckBox(getString("Images_Illustrations_Resize"));
        chkResizeContentsImages.addActionListener(actionListener);
        tab.add(chkResizeContentsImages, "2, 6, 7, 1");

        //----------------------------------------------
        JLabel lblMaxWidth = buildLabel(getString("Images_Illustrations_Max_Width"));
        tab.add(lblMaxWidth, "3, 8, 1, 1");

        // Default 400, range 200 to 1600, step 10. 400 is also the fallback updateSettings uses
        // when the feature is absent.
        SpinnerModel modelCode = new SpinnerNumberModel(400, 200, 1600, 10);
        spnContentsImageMaxWidth = new JSpinner(modelCode);
        // setValue in updateSettings also fires this listener, so saving relies on the pause flag
        // being set during updates.
        spnContentsImageMaxWidth.addChangeListener(e -> saveSettings());
        tab.add(spnContentsImageMaxWidth, "5, 8, 1, 1");

        JLabel lblPixels = buildLabel(getString("Images_Illustrations_Max_Width_Pixels"));
        tab.add(lblPixels, "7, 8, 1, 1");

        return tab;
    }

    /**
     * Created in buildSettingsTab and refreshed from the ContentsItemBlockRefColor definition.
     */
    private ColorShape defaultContentsItemColorShape;

    /**
     * The dialog receives the library's color definition. Only a successful close re-reads the
     * swatch, marks the library modified and refreshes a visible viewer, so a cancel leaves the
     * modified flag alone.
     */
    private void selectDefaultContentsItemColor()
    {
        ColorDef color = getDefaultContentsItemColorDef();
        String title = getString("Contents_Item_Background_Change_Background_Color");
        String message = getString("Contents_Settings_Default_Item_Background_Color_Info");
        ColorDialog dlg = new ColorDialog(getRootWindow(), color,
                getAppDefinition(), title, message);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateDefaultContentsItemColorShape();
            getLibrary().setModified(true);
            if (mTabs.getSelectedIndex() == getViewerTabIndex())
                updateViewer();
        }
    }

    private ColorDef getDefaultContentsItemColorDef()
    {
        return getLibrary().getConfig().getColorDefs().getFromName("ContentsItemBlockRefColor");
    }

    private void updateDefaultContentsItemColorShape()
    {
        ColorDef color = getDefaultContentsItemColorDef();
        // The swatch shows only the "Normal" mapping. White is passed as the fallback used when
        // the color string cannot be parsed.
        ColorMapping mapping = color.getMapping("Normal");
        Color col = ColorStringUtils.getColorFromString(mapping.getColorString(), Color.WHITE);
        defaultContentsItemColorShape.setColor(col);
    }

    /**
     * The custom title field is shown only for CUSTOM_TITLE. Its text is still saved under the
     * other title types, because saveSettings does not check visibility.
     */
    private void enableDisableControls()
    {
        // Reads the type from Contents rather than from the combo. In saveSettings it therefore
        // has to run after setTitleType for the visibility to follow the new choice.
        boolean showTitleEdit = (getContents().getTitleType() ==
                ContentsTitleType.CUSTOM_TITLE);
        mTxtTitle.setVisible(showTitleEdit);
    }

    //------------------------------------Viewer Tab
    private JPanel buildViewerTab()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JPanel pnlTop = new JPanel();
        pnlTop.setLayout(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 100dlu, 6dlu, 100dlu, 10dlu:grow, 60dlu, 3dlu, 110dlu, 6dlu",
                "12dlu, pref, 6dlu, 15dlu, 3dlu");
        infoPanel.setLayout(layout);

        JTextComponent lbl = buildTextAreaLabel(getString("Contents_Viewer_Info"));
        infoPanel.add(lbl, "2, 2, 7, 1");

        // Repopulating the combos fires action events. Without the pause check, the listener would
        // overwrite mCurrentScreenInViewer with an index from a half-filled combo and call
        // updateViewer again from inside updateViewer.
        ActionListener screenActionListener = e -> {
            if (!mPauseListeners) {
                mCurrentScreenInViewer = cbxViewerScreen.getSelectedIndex();
                updateViewer();
            }
        };
        cbxViewerScreen = new JComboBox<>();
        infoPanel.add(cbxViewerScreen, "2, 4, 1, 1");
        cbxViewerScreen.addActionListener(screenActionListener);

        ActionListener languageActionListener = e -> {
            if (!mPauseListeners) {
                InterfaceLanguageComboItem item = (InterfaceLanguageComboItem) cbxViewerLanguage.getSelectedItem();
                // The selected item is null when the combo is empty, which leaves the language
                // unset so getViewerLanguage falls back.
                mCurrentViewerLanguage = (item != null) ? item.getCode() : null;
                updateViewer();
            }
        };
        cbxViewerLanguage = new JComboBox<>();
        infoPanel.add(cbxViewerLanguage, "4, 4, 1, 1");
        cbxViewerLanguage.addActionListener(languageActionListener);

        JButton btnRefresh = new JButton();
        btnRefresh.setText(getString("Button_Refresh"));
        btnRefresh.addActionListener(e -> mContentsViewer.refreshViewer());
        infoPanel.add(btnRefresh, "6, 4, 1, 1");

        JButton btnViewInBrowser = new JButton();
        btnViewInBrowser.setText(getString("Button_View_In_Browser"));
        btnViewInBrowser.addActionListener(e -> mContentsViewer.viewInBrowser());
        infoPanel.add(btnViewInBrowser, "8, 4, 1, 1");

        pnlTop.add(infoPanel, BorderLayout.NORTH);
        panel.add(pnlTop, BorderLayout.NORTH);

        // The viewer panel calls back into this class for its HTML through
        // onWriteHtmlFilesForViewer.
        mContentsViewer = new ViewerPanel(getSettings(), this);
        panel.add(mContentsViewer, BorderLayout.CENTER);

        return panel;
    }

    /**
     * The combos are rebuilt first so mCurrentViewerLanguage is normalized to an available
     * language before mContentsViewer.update asks for HTML.
     */
    private void updateViewer()
    {
        updateScreensComboForViewer();
        updateLanguageComboForViewer();
        mContentsViewer.update(getAppDefinition());
    }

    /**
     * Rebuilt on every refresh because screens may have been added through the main tab since the
     * last view.
     */
    private void updateScreensComboForViewer()
    {
        mPauseListeners = true;
        cbxViewerScreen.removeAllItems();
        for (ContentsScreen screen : getContents().getScreens())
        {
            cbxViewerScreen.addItem(screen.getTitle().getFirstText());
        }
        // When the remembered index is past the end, for example 5 with only 3 screens, the combo
        // keeps the first item that JComboBox selects on the first addItem.
        // onWriteHtmlFilesForViewer then also falls back to screen 0, so the two agree.
        if (mCurrentScreenInViewer < cbxViewerScreen.getItemCount())
            cbxViewerScreen.setSelectedIndex(mCurrentScreenInViewer);
        mPauseListeners = false;
    }

    /**
     * Wraps a writing-system code with its display name. toString is what the combo renders, for
     * example a name of English with code en shows as "English [en]".
     */
    private static class InterfaceLanguageComboItem
    {
        private final String mCode;
        private final String mName;

        InterfaceLanguageComboItem(String code, String name)
        {
            mCode = code;
            mName = name;
        }

        String getCode()
        {
            return mCode;
        }

        @Override
        public String toString()
        {
            return mName + " [" + mCode + "]";
        }
    }

    /**
     * The current language is read before the combo is cleared. Only enabled interface languages
     * are listed, and their names are shown in the builder's own interface language.
     */
    private void updateLanguageComboForViewer()
    {
        String selectedLang = getViewerLanguage();
        mPauseListeners = true;

        cbxViewerLanguage.removeAllItems();

        //-------Add Languages
        for (WritingSystem ws : getLibrary().getConfig().getInterfaceLanguages())
        {
            if (ws.isEnabled())
            {
                cbxViewerLanguage.addItem(new InterfaceLanguageComboItem(ws.getCode(),
                        ws.getNameToDisplay(getSettings().getInterfaceLanguage())));
            }
        }

        selectViewerLanguage(selectedLang);

        mPauseListeners = false;
    }

    /**
     * Matches codes case-insensitively, so a stored "EN" selects the item "en". With no match the
     * first item is chosen. With an empty combo nothing is selected and mCurrentViewerLanguage is
     * left unchanged.
     */
    private void selectViewerLanguage(String selectedLang)
    {
        int selectedIndex = -1;
        for (int i = 0; i < cbxViewerLanguage.getItemCount(); i++)
        {
            InterfaceLanguageComboItem item = cbxViewerLanguage.getItemAt(i);
            if (item.getCode().equalsIgnoreCase(selectedLang))
            {
                selectedIndex = i;
                break;
            }
        }

        if (selectedIndex < 0 && cbxViewerLanguage.getItemCount() > 0)
            selectedIndex = 0;

        if (selectedIndex >= 0)
        {
            cbxViewerLanguage.setSelectedIndex(selectedIndex);
            //---Remember selection
            InterfaceLanguageComboItem item = cbxViewerLanguage.getItemAt(selectedIndex);
            // Storing the code actually shown makes a fallback to the first item become the
            // remembered language.
            mCurrentViewerLanguage = item.getCode();
        }
    }

    /**
     * Writes the HTML for the screen chosen in the viewer, rendered in the viewer's language.
     * An mCurrentScreenInViewer past the end of the current screens list is reset to the first screen.
     */
    @Override
    public String onWriteHtmlFilesForViewer()
    {
        if (mCurrentScreenInViewer >= getContents().getScreens().size())
            mCurrentScreenInViewer = 0;
        ContentsScreen screen = getContents().getScreens().get(mCurrentScreenInViewer);
        HtmlFileWriter writer = new HtmlFileWriter(getLibrary(),
                (CommonReaderSettings)getSettings());
        writer.setLaunchViewer(false);
        String htmlFilename;
        // The library-wide translation language is switched temporarily so the screen renders in
        // the viewer's language. The finally block restores it even if the export throws, so other
        // writers are not left in the viewer's language.
        String originalLang = getLibrary().getConfig().getTranslationMappings().getLanguage();
        try
        {
            getLibrary().getConfig().getTranslationMappings().setLanguage(getViewerLanguage());
            htmlFilename = writer.exportContentsScreensAsHtml(getContents(), screen);
        }
        finally
        {
            getLibrary().getConfig().getTranslationMappings().setLanguage(originalLang);
        }
        return htmlFilename;
    }

    private String getViewerLanguage()
    {
        String result = mCurrentViewerLanguage;

        if (StringUtils.isBlank(result))
            result = getLibrary().getConfig().getTranslationMappings().getLanguage();

        return result;
    }

    /**
     * Writes every control into the library on each change, not just the control that changed. It
     * does nothing before a library is set and while update() is refilling the controls.
     */
    private void saveSettings()
    {
        if (getLibrary() != null && !mPauseListeners)
        {
            Contents contents = getContents();
            Features features = contents.getFeatures();

            //-------Title
            String title = mTxtTitle.getText().trim();
            // A blank title removes the DEFAULT translation instead of storing an empty string.
            if (StringUtils.isNotBlank(title)) {
                contents.getTitle().addOrModify(Translations.DEFAULT, title);
            } else {
                contents.getTitle().deleteTranslation(Translations.DEFAULT);
            }

            contents.setTitleType(cbxTitleType.getSelectedType());

            features.setBooleanValue("show-text-size-button", chkShowTextSizeButton.isSelected());
            features.setBooleanValue("show-titles", chkShowTitles.isSelected());
            features.setBooleanValue("show-subtitles", chkShowSubtitles.isSelected());

            //-------Image Width
            String widthStr = cbxImageWidth.getSelectedImageWidth();
            // A blank width selection leaves the contents-image-block style untouched.
            if (StringUtils.isNotBlank(widthStr)) {
                Style style = getLibrary().getConfig().getStyles().getStyle(
                        "div.contents-image-block");
                if (style != null) {
                    style.addOrModifyDeclaration("width", widthStr);
                    style.setIsDefault(false);
                }
            }

            //-------Font Family
            String fontFamily = cbxFont.getSelectedFontFamily();
            // The font family is written on every save, whatever control triggered it.
            Style style = getLibrary().getConfig().getStyles().getStyle("body.contents");
            if (style != null) {
                style.addOrModifyDeclaration("font-family", fontFamily);
                style.setIsDefault(false);
            }

            //-------Navigation
            contents.setNavigationType(cbxNavigation.getSelectedType());

            //------Images
            if (chkResizeContentsImages != null)
            {
                features.setBooleanValue("contents-images-resize", chkResizeContentsImages.isSelected());

                // The spinner's model was built from int arguments, so its values are Integer and
                // the cast holds.
                int maxWidth = (Integer)spnContentsImageMaxWidth.getValue();
                features.setIntegerValue("contents-images-resize-width", maxWidth);
            }

            //------Other
            enableDisableControls();
        }
    }

    protected Contents getContents()
    {
        return getLibrary().getContents();
    }

    @Override
    public void onContentsItemsChanged()
    {
        if (AppLaunchSettings.normalizeForContentsMenu(getLibrary()))
            getLibrary().setModified(true);
    }

    /**
     * A null last argument opens the dialog for a new screen. Only a successful close refreshes
     * the table, renormalizes and marks the library modified.
     */
    private void addScreen()
    {
        ContentsScreenDialog dlg = new ContentsScreenDialog(getRootWindow(),
            getLibrary(), getSettings(), null);
        dlg.setVisible(true);

        if (dlg.isSuccessful())
        {
            mItemsTablePane.updateTable();
            // The normalization result is ignored here, because the library is marked modified
            // regardless.
            AppLaunchSettings.normalizeForContentsMenu(getLibrary());
            getLibrary().setModified(true);
        }
    }

    /**
     * Reloads everything from the library with listeners paused for the whole pass, including the
     * viewer refresh. The home screen is ensured first so the table and viewer read a list that
     * includes it.
     */
    @Override
    public void update()
    {
        mPauseListeners = true;

        getLibrary().getContents().addHomeScreenIfNotAlready();

        if (AppLaunchSettings.normalizeForContentsMenu(getLibrary()))
            getLibrary().setModified(true);

        mItemsTablePane.setLibrary(getLibrary());
        mItemsTablePane.updateTable();
        updateSettings();

        if (mTabs.getSelectedIndex() == getViewerTabIndex())
            updateViewer();

        mPauseListeners = false;
    }

    /**
     * Copies the stored contents settings, styles and features into the controls. This is the
     * inverse of saveSettings and relies on the caller having paused listeners.
     */
    private void updateSettings()
    {
        AppLibrary library = getLibrary();

        cbxTitleType.setSelectedType(getContents().getTitleType());

        if (getContents().hasTitle()) {
            // Shows the first available title text, whatever its language. Saving then writes the
            // field back under the DEFAULT translation.
            mTxtTitle.setText(getContents().getTitle().getFirstText());
        } else {
            mTxtTitle.setText("");
        }

        Features contentFeatures = getContents().getFeatures();

        chkShowTextSizeButton.setSelected(contentFeatures.getBooleanValue("show-text-size-button"));
        chkShowTitles.setSelected(contentFeatures.getBooleanValue("show-titles"));
        chkShowSubtitles.setSelected(contentFeatures.getBooleanValue("show-subtitles"));

        updateDefaultContentsItemColorShape();

        //------Images
        if (chkResizeContentsImages != null)
        {
            // The checkbox shows the stored boolean value, so a stored "false" shows as unchecked.
            chkResizeContentsImages.setSelected(contentFeatures.getBooleanValue("contents-images-resize"));
            // 400 is used when the feature is absent, matching the spinner's initial value.
            int maxWidth = contentFeatures.getIntegerValue("contents-images-resize-width", 400);
            spnContentsImageMaxWidth.setValue(maxWidth);
        }

        cbxNavigation.setSelectedType(getContents().getNavigationType());

        //------Image Width
        Style style = library.getConfig().getStyles().getStyle("div.contents-image-block");
        if (style != null)
        {
            String widthStr = style.getPropertyValue("width");
            cbxImageWidth.setSelectedImageWidth(widthStr);
        }

        //------Font Family
        cbxFont.setAppDefinition(library);
        String fontFamily = null;
        style = library.getConfig().getStyles().getStyle("body.contents");
        if (style != null)
            fontFamily = style.getPropertyValue("font-family");

        // Fallback chain for the font: the body.contents font-family, then the first book
        // collection's text font, then the first configured font. If all are blank or absent, null
        // is passed to the combo.
        if (StringUtils.isBlank(fontFamily))
        {
            if (library.hasBookCollection())
                fontFamily = library.getFirstBookCollection().getStylesInfo().getTextFontFamily();

            if (StringUtils.isBlank(fontFamily))
            {
                Font font = library.getConfig().getFonts().getFirst();
                if (font != null)
                    fontFamily = font.getFamily();
            }
        }
        cbxFont.setSelectedFontFamily(fontFamily);

        //------Enable/disable controls as needed
        enableDisableControls();
    }

    //---------------------------------------Import/Export buttons
    private void importContents()
    {
        // Falls back to an empty start path when the remembered contents folder no longer exists.
        String startDir = getSettings().getDefaultFolder("contents");
        if (!FileUtils.directoryExists(startDir))
            startDir = "";
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Contents_Import_Dialog_Title"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
            "Contents Package (*.zip)", "zip");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int returnVal = fileChooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            // The chosen folder is remembered even if the selected file turns out not to exist.
            getSettings().setDefaultFolder("contents",
                fileChooser.getCurrentDirectory().getPath());
            String srcFilename = fileChooser.getSelectedFile().getPath();
            // The library is marked modified and the table refreshed only after an import from an
            // existing file.
            if (FileUtils.fileExists(srcFilename)) {
                importContentsFromFile(srcFilename);
                getLibrary().setModified(true);
                mItemsTablePane.updateTable();
            }
        }
    }

    /**
     * Unzips the package into a freshly cleaned temp directory, loads its contents.xml into a
     * separate Contents, then appends its items and screens to the library's contents. Existing
     * items are never replaced.
     */
    private void importContentsFromFile(String srcFilename)
    {
        String tempZipDir = getCleanTempZipDir();
        ZipUtils.unZipFileToDir(srcFilename, tempZipDir);
        Contents contents = new Contents();
        String contentsFilename = FileUtils.fileSep(tempZipDir, "contents.xml");
        CommonReaderFileManager.loadContentsFromFile(contentsFilename, contents);

        Contents thisContents = getContents();
        String imageDestDir = CommonReaderFileManager.getDataContentsImagesDir(getLibrary());
        FileUtils.makeDirectories(imageDestDir);

        //------------Paste Contents Items
        for (ContentsItem item : contents.getItems())
        {
            // Each imported item gets a new id from the destination list. Overwriting the source
            // item's id with that new id lets the later screen and link passes find the copy by
            // id.
            ContentsItem newItem = thisContents.getItems().add();
            copyItem(item, newItem);

            item.setId(newItem.getId()); // set it so that we can get it by ID when we do the screens

            String srcImageFilename = FileUtils.fileSep(tempZipDir, "images", item.getImageFilename());
            String destImageFilename = FileUtils.fileSep(imageDestDir, item.getImageFilename());

            // The image is copied only when both canonical paths stay inside their directories and
            // the source exists. Otherwise the item is still added, just without its image file.
            if (isInsideDir(imageDestDir, destImageFilename) &&
                isInsideDir(tempZipDir, srcImageFilename) &&
                FileUtils.fileExists(srcImageFilename))
                FileUtils.copy(srcImageFilename, destImageFilename);
        }

        //------------- Paste Contents Screens
        for (ContentsScreen screen : contents.getScreens())
        {
            ContentsScreen destScreen;
            // A merge happens only when the destination has exactly one screen and the imported
            // screen is the package's first. With two or more destination screens, an imported
            // home screen is added as a new screen.
            if (thisContents.getScreens().size() == 1 && contents.isFirstScreen(screen))
            {
                //----If there is an existing Home Screen and the one we are importing is a Home
                // Screen, then use the Home Screen of this contents rather than adding a new one.
                // In other words, the Home Screen of the imported contents becomes part of "this"
                // contents.
                destScreen = thisContents.getFirstScreen();
            }
            else
            {
                //----Otherwise just add the new screen
                destScreen = thisContents.getScreens().add();
            }

            if (destScreen != null)
            {
                //----Copy screen attributes
                for (Translation tr : screen.getTitle())
                    destScreen.getTitle().addOrModify(tr.getLanguage(), tr.getText());

                //----Add the items for this screen
                for (ContentsItem item : screen.getItems())
                {
                    // Works because the item pass already rewrote these ids to the destination
                    // ids.
                    ContentsItem itemForScreen = thisContents.getItemFromId(item.getId());
                    destScreen.addItemIfNotAlready(itemForScreen);
                }

                //----Go through all the pasted items and make sure that
                // if it links to the source screen, that it now links to
                // the corresponding destination screeen
                String screenId = screen.getId();
                // For each screen, every imported item that links to the source screen's id is
                // retargeted. For example, an item linking to source screen A, which became
                // destination screen B, now links to B.
                for (ContentsItem item : contents.getItems())
                {
                    if (item.isLinkToScreen() && item.hasLinkTarget() &&
                        item.getLinkTarget().equals(screenId))
                    {
                        ContentsItem newItem = thisContents.getItemFromId(item.getId());
                        if (newItem != null)
                            newItem.setLinkTarget(destScreen.getId());
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. Requiring a
     * separator after the base means a sibling such as "zipx" does not count as inside "zip", and
     * neither does the directory itself. Any IOException yields false.
     */
    private static boolean isInsideDir(String dir, String filename)
    {
        try
        {
            String base = new File(dir).getCanonicalPath();
            String target = new File(filename).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Copies titles, subtitles, image name, link and features. The id is not copied, so the new
     * item keeps the id assigned by the destination list.
     */
    private void copyItem(ContentsItem item, ContentsItem newItem)
    {
        for (Translation tr : item.getTitle())
            newItem.getTitle().addOrModify(tr.getLanguage(), tr.getText());
        for (Translation tr : item.getSubtitle())
            newItem.getSubtitle().addOrModify(tr.getLanguage(), tr.getText());

        newItem.setImageFilename(item.getImageFilename());
        newItem.setLinkType(item.getLinkType());
        newItem.setLinkTarget(item.getLinkTarget());

        if (item.hasFeatures())
            newItem.getFeatures().copyFrom(item.getFeatures());
    }

    /**
     * When no contents folder exists yet, creates a "Contents" folder beside the app.def folder.
     * For example, a project folder X/App gives X/Contents, which becomes the remembered contents
     * folder.
     */
    private void createContentsFolderIfNotAlready()
    {
        if (!FileUtils.directoryExists(getSettings().getDefaultFolder("contents")))
        {
            String projDir = getSettings().getDefaultFolder("app.def");
            if (FileUtils.directoryExists(projDir))
            {
                String parentDir = FileUtils.getParentDir(projDir);
                String contentsDir = FileUtils.fileSep(parentDir, "Contents");
                FileUtils.makeDirectories(contentsDir);

                getSettings().setDefaultFolder("contents", contentsDir);
            }
        }
    }

    private void exportContents()
    {
        createContentsFolderIfNotAlready();

        String startDir = getSettings().getDefaultFolder("contents");
        if (!FileUtils.directoryExists(startDir))
            startDir = "";
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Contents_Export_Dialog_Title"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
            "Contents Package (*.zip)", "zip");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int returnVal = fileChooser.showSaveDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            getSettings().setDefaultFolder("contents",
                fileChooser.getCurrentDirectory().getPath());
            String destFilename = fileChooser.getSelectedFile().getPath();
            String ext = FileUtils.getFilenameExt(destFilename);
            // Appends .zip unless the name already ends in zip, case-insensitively. "menu" becomes
            // "menu.zip", and "menu.ZIP" is kept as is.
            if (!ext.equalsIgnoreCase("zip"))
                destFilename += ".zip";

            // The directory is cleaned first so files left by an earlier import or export are not
            // packed into this archive.
            String tempZipDir = getCleanTempZipDir();

            String contentsFilename = FileUtils.fileSep(tempZipDir, "contents.xml");
            // The contents.xml plus images/ layout written here is the same layout
            // importContentsFromFile reads back.
            CommonReaderAppWriter.writeContentsFile(getLibrary().getContents(),
                contentsFilename);

            CommonReaderAppWriter.copyContentsImagesToFolder(getLibrary(),
                FileUtils.fileSep(tempZipDir, "images"));

            // A zip failure is printed to standard error only, and no message is shown to the
            // user.
            try {
                ZipUtils.zip(tempZipDir, destFilename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Import and export share this single directory under the builder's temp folder. Each call
     * empties it, so a later call discards whatever an earlier one left there.
     */
    private String getCleanTempZipDir()
    {
        String tempZipDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "zip");
        FileUtils.makeDirectories(tempZipDir);
        FileUtils.cleanDirectory(tempZipDir);
        return tempZipDir;
    }
}
