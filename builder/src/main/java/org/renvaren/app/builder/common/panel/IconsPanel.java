/*
 * Builds and drives a tabbed Swing editor for an app's icons: Android launcher and legacy icon
 * tables, an adaptive icon, a notification icon tab and, on macOS only, an iOS legacy table and a
 * Liquid Glass icon set. The adaptive icon is made of a foreground image, a background image or
 * colour, and an inset slider. The constructor only creates the tabs. update() later loads the
 * current app definition into every control. User actions write back into the AdaptiveIcon held by
 * the app config, copy chosen files under the data directory and mark the definition modified.
 * Adaptive previews are rendered off screen: each layer PNG is read from disk, clipped to a mask
 * shape and composed into BufferedImages. The shared mPauseListeners flag is raised while controls
 * are refreshed from the model, so slider events fired by that refresh do not write back. The iOS
 * icon set is compiled with xcrun actool in a SwingWorker while its buttons are disabled.
 */
package org.renvaren.app.builder.common.panel;

import com.bric.swing.ColorPicker;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.components.AdaptiveIconImagePanel;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.dialog.icon.CreateIconWizard;
import org.renvaren.app.builder.common.images.IconGenerator;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ImageChangeListener;
import org.renvaren.app.builder.common.table.ImageTablePane;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.utils.AppPlatform;

/**
 * Implements ImageChangeListener so that the ImageTablePane instances built here can report edits
 * back through onImagesChanged; updateTable registers this panel on each table every time it
 * refreshes one.
 */
public class IconsPanel extends BasePanel implements ImageChangeListener {
    private final JTabbedPane mTabs;
    private ImageTablePane mAndroidIconTable;
    private ImageTablePane mIosIconTable;

    /**
     * Raised by update(), by onImagesChanged and by the inset slider's own listener while they
     * push model values into controls. The slider listener does nothing while it is set, so the
     * setValue call inside updateAdaptiveIconTab cannot recurse or overwrite the stored inset.
     * save() is also skipped while it is set.
     */
    private boolean mPauseListeners = false;

    private AdaptiveIconImagePanel mForegroundImage;
    private AdaptiveIconImagePanel mBackgroundImage;
    private AdaptiveIconImagePanel mCompositeImage;
    /**
     * The shape and size strips live on the first Android tab; each shows four square cells side
     * by side, rendered by buildAdaptiveIconShapePreviewImage and
     * buildAdaptiveIconSizePreviewImage.
     */
    private AdaptiveIconImagePanel mShapePreviewImage;
    private AdaptiveIconImagePanel mSizePreviewImage;
    private ImagePanel mIosIconSetImage;
    /**
     * These two buttons are disabled while a Liquid Glass compile runs in the background and
     * re-enabled in the worker's done(); on non-Mac systems they are never created.
     */
    private JButton btnIOSLGSelectImage;
    private JButton btnIOSLGClearImage;

    private JSlider mForegroundInsetSlider;
    private JLabel mForegroundInsetPercent;
    private JComboBox<String> mPreviewShapeComboBox;
    private JButton mClearBackgroundImageButton;
    /**
     * Only created when the Android legacy tab is built, so updateAdaptiveIconTab checks it for
     * null before enabling it.
     */
    private JButton mGenerateLegacyIconButton;
    private NotificationIconPanel mNotificationIconTab;
    private JLabel mPleaseWait;

    /**
     * Layer and viewport sizes are in preview pixels with a 3:2 ratio, so each layer extends (432
     * - 288) / 2 = 72 pixels beyond the visible viewport on every side and is clipped there.
     */
    private static final int ADAPTIVE_ICON_LAYER_SIZE = 432;
    private static final int ADAPTIVE_ICON_VIEWPORT_SIZE = 288;
    /**
     * Transparent margin around the viewport in each composite preview, giving square images of
     * 288 + 2 * 24 = 336 pixels.
     */
    private static final int ADAPTIVE_ICON_PREVIEW_BORDER = 24;

    private static final String URL_ADAPTIVE_ICONS = "https://developer.android.com/develop/ui/views/launch/icon_design_adaptive";

    /**
     * Declaration order here is not the order used elsewhere: the combo box lists rounded square,
     * circle, squircle, teardrop, while the shape strip draws squircle, circle, rounded square,
     * teardrop.
     */
    private enum IconPreviewShape {
        ROUNDED_SQUARE,
        CIRCLE,
        SQUIRCLE,
        TEARDROP
    }

    public IconsPanel(Settings settings) {
        super(settings);

        setLayout(new BorderLayout());
        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        add(mTabs, BorderLayout.CENTER);

        // Only the component tree is built here; no app data is shown until update() is called.
        updateTabs();
    }

    /**
     * Tab order matters: indices 0 to 3 are the four Android tabs and indices 4 and 5 the iOS
     * tabs, which getVisibleAppPlatform relies on when it splits at index 4. Because
     * isTabRebuildNeeded only answers true while there are no tabs, every later call from update()
     * leaves the existing tabs and their fields in place.
     */
    private void updateTabs()
    {
        // Build the tabs the first time through.

        if (isTabRebuildNeeded())
        {
            mTabs.removeAll();

            JPanel panelTabAndroidIcon = buildAndroidIconPanel();
            mTabs.addTab(getString("Images_Android_App_Icon"), panelTabAndroidIcon);

            JPanel panelTabAndroidIconAdaptive = buildAdaptiveIconPanel();
            mTabs.addTab(getString("Images_Android_App_Icon_Adaptive"), panelTabAndroidIconAdaptive);

            JPanel panelTabAndroidIconLegacy = buildIconPanel(AppPlatform.ANDROID);
            mTabs.addTab(getString("Images_Android_App_Icon_Legacy"), panelTabAndroidIconLegacy);

            mNotificationIconTab = new NotificationIconPanel(getSettings());
            mTabs.addTab(getString("Images_Android_Notification_Icon"), mNotificationIconTab);

            // On other systems the iOS tabs are never built, so mIosIconTable, mIosIconSetImage,
            // mPleaseWait and the two Liquid Glass buttons stay null; updateTable and
            // updateIosIconSetImage check for that.
            if (OsUtils.isMac())
            {
                JPanel panelTabIOsGlassIcon = buildIosIconSetPanel();
                mTabs.addTab(getString("Images_iOS_Liquid_Glass_App_Icon"), panelTabIOsGlassIcon);

                JPanel panelTabIOsIcon = buildIconPanel(AppPlatform.IOS);
                mTabs.addTab(getString("Images_iOS_App_Icon_Legacy"), panelTabIOsIcon);
            }
        }
    }

    /** returns true if the tab set needs to be rebuilt. */
    private boolean isTabRebuildNeeded() {
        return mTabs.getTabCount() == 0;
    }

    public void moveToTab(String tabTitleId)
    {
        // Delegates to the inherited moveToTabWithTitle with this panel's tabbed pane and the
        // given title string id.
        moveToTabWithTitle(mTabs, tabTitleId);
    }

    private JPanel buildAndroidIconPanel()
    {
        JPanel panel = new JPanel();
        // FormLayout constraints used below read as column, row, column span, row span, with
        // optional horizontal and vertical alignment.
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, pref, 12dlu:grow, 12dlu",
                "12dlu, pref, 6dlu, pref, 14dlu, pref, 4dlu, pref, 12dlu, pref, 4dlu, pref, 12dlu:grow");
        panel.setLayout(layout);

        int previewHeight = dialogUnitYToPixels(80);
        // Each strip holds four square cells in one row, so the panel is four times as wide as it
        // is tall, matching the 1344 by 336 strip images.
        int previewWidth = previewHeight * 4;

        JTextComponent lblArea = buildTextAreaLabel(getString("Images_Android_App_Icon_Info"));
        panel.add(lblArea, "2, 2, 3, 1");

        JButton btnCreateIcon = new JButton(getString("Images_Android_App_Icon_Create_Button"));
        btnCreateIcon.addActionListener(e -> { showCreateIconWizard(); });
        panel.add(btnCreateIcon, "3, 4, 1, 1, left, center");

        lblArea = buildTextAreaLabel(getString("Images_Android_App_Icon_Shapes_Preview_Info"));
        panel.add(lblArea, "2, 6, 3, 1");

        mShapePreviewImage = buildAndroidIconPreviewImagePanel(previewWidth, previewHeight);
        panel.add(mShapePreviewImage, "3, 8, 1, 1");

        lblArea = buildTextAreaLabel(getString("Images_Android_App_Icon_Sizes_Preview_Info"));
        panel.add(lblArea, "2, 10, 3, 1");

        mSizePreviewImage = buildAndroidIconPreviewImagePanel(previewWidth, previewHeight);
        panel.add(mSizePreviewImage, "3, 12, 1, 1");

        return panel;
    }

    /**
     * The result is read as soon as setVisible returns; on success both the adaptive icon tab and
     * the Android launcher table are reloaded from the app definition.
     */
    private void showCreateIconWizard()
    {
        CreateIconWizard dlg = new CreateIconWizard(getRootWindow(), getAppDefinition(), getSettings());
        dlg.setVisible(true);

        if (dlg.isSuccessful()) {
            updateAdaptiveIconTab();
            updateTable(mAndroidIconTable, "launcher");
        }
    }

    private AdaptiveIconImagePanel buildAndroidIconPreviewImagePanel(int previewWidth, int previewHeight)
    {
        AdaptiveIconImagePanel panel = new AdaptiveIconImagePanel(getSettings());
        panel.setShowTransparencyCheckerboard(false);
        panel.setDefaultImageWidth(previewWidth);
        panel.setDefaultImageHeight(previewHeight);
        return panel;
    }

    /**
     * Generates legacy launcher images from the current adaptive icon; only the Android launcher
     * table is refreshed, and nothing changes on screen if the generator reports failure.
     */
    private void generateLegacyIconsFromAdaptiveIcon() {
        IconGenerator generator = new IconGenerator(getAppDefinition());
        boolean success = generator.generate(getAdaptiveIcon());

        if (success) {
            updateTable(mAndroidIconTable, "launcher");
        }
    }

    /**
     * Shared by the Android legacy tab and the iOS legacy tab: the platform picks the string ids
     * and which table field is assigned. Only the Android variant gets the generate-from-adaptive
     * button.
     */
    private JPanel buildIconPanel(AppPlatform platform)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 100dlu:grow, 12dlu",
                "12dlu, 12dlu, 0dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");
        infoPanel.setLayout(layout);

        String strId = (platform == AppPlatform.ANDROID) ? "Images_Android_App_Icon_Legacy_Title" :
                        "Images_iOS_App_Icon";
        JLabel lbl = buildBoldLabel(getString(strId));
        infoPanel.add(lbl, "2, 2, 1, 1");

        strId = (platform == AppPlatform.ANDROID) ? "Images_Android_App_Icon_Info_1" :
                "Images_iOS_App_Icon_Info_1";
        JTextComponent lblArea = buildTextAreaLabel(
                getString(strId));
        infoPanel.add(lblArea, "2, 4, 1, 1");

        strId = (platform == AppPlatform.ANDROID) ? "Images_Android_App_Icon_Info_2" :
                "Images_iOS_App_Icon_Info_2";
        lblArea = buildTextAreaLabel(
                getString(strId));
        infoPanel.add(lblArea, "2, 6, 1, 1");

        topPanel.add(infoPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = buildButtonPanel();

        if (platform == AppPlatform.ANDROID)
        {
            mGenerateLegacyIconButton = new JButton();
            mGenerateLegacyIconButton.setText(getString("Images_Generate_From_Adaptive_Icon_Button"));
            // Starts disabled; updateAdaptiveIconTab enables it once the adaptive icon reports
            // itself defined.
            mGenerateLegacyIconButton.setEnabled(false);
            mGenerateLegacyIconButton.addActionListener(e -> generateLegacyIconsFromAdaptiveIcon());
            buttonsPanel.add(mGenerateLegacyIconButton);
        }

        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Images_Add_Icon_Images"));
        // Chooses the target table from the selected tab index rather than from the platform this
        // panel was built for, so it depends on the tab order set in updateTabs.
        btnAdd.addActionListener(e -> getVisibleAppIconTable().addImages());
        buttonsPanel.add(btnAdd);

        topPanel.add(buttonsPanel, BorderLayout.SOUTH);

        panel.add(topPanel, BorderLayout.PAGE_START);

        // The table type strings "launcher" and "ios-launcher" must match those passed in update()
        // and tested in onImagesChanged; a platform other than these two gets no table.
        switch (platform)
        {
            case ANDROID:
                mAndroidIconTable = new ImageTablePane(getSettings(), "launcher");
                panel.add(mAndroidIconTable, BorderLayout.CENTER);
                break;
            case IOS:
                mIosIconTable = new ImageTablePane(getSettings(), "ios-launcher");
                panel.add(mIosIconTable, BorderLayout.CENTER);
                break;
        }

        return panel;
    }
    /**
     * Lays out the adaptive icon editor: foreground preview with the inset slider, background
     * preview with colour and image buttons, and a masked composite preview whose shape comes from
     * the combo box.
     */
    private JPanel buildAdaptiveIconPanel()
    {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 94dlu, 6dlu, 110dlu, 24dlu, 0dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 0dlu, 0dlu, 8dlu, 12dlu, 0dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 28dlu, 15dlu, 10dlu, 12dlu, 0dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 44dlu");
        panel.setLayout(layout);

        // The slider works in half-percent steps: a value of 25 stores an inset of 12.5 percent,
        // and the full range 0 to 80 maps to 0 to 40 percent. The flag is set before
        // updateAdaptiveIconTab, which calls setValue on this same slider, and is cleared
        // afterwards.
        ChangeListener changeListener = (e)-> {
            if (!mPauseListeners) {
                mPauseListeners = true;
                int sliderValue = mForegroundInsetSlider.getValue();
                getAdaptiveIcon().setForegroundInset((double)sliderValue / 2.0);
                updateAdaptiveIconTab();
                mPauseListeners = false;
            }
        };

        LinkLabel lblAdaptiveInfo = new LinkLabel(
                getString("Images_App_Icon_Adaptive_Title_Info"));
        lblAdaptiveInfo.setWebsiteLink(URL_ADAPTIVE_ICONS);
        panel.add(lblAdaptiveInfo, "2, 2, 8, 1");

        JLabel lbl = buildBoldLabel(getString("Images_App_Icon_Preview"));
        panel.add(lbl, "8, 6, 1, 1");

        // With the 336 by 336 square preview, getAdaptiveIconPreviewDisplayWidth returns imageSize
        // unchanged, for example 150 stays 150.
        int imageSize = dialogUnitYToPixels(90);
        int previewWidth = getAdaptiveIconPreviewDisplayWidth(imageSize);
        mPreviewShapeComboBox = new JComboBox<>();
        mPreviewShapeComboBox.addItem(getIconPreviewShapeName(IconPreviewShape.ROUNDED_SQUARE));
        mPreviewShapeComboBox.addItem(getIconPreviewShapeName(IconPreviewShape.CIRCLE));
        mPreviewShapeComboBox.addItem(getIconPreviewShapeName(IconPreviewShape.SQUIRCLE));
        mPreviewShapeComboBox.addItem(getIconPreviewShapeName(IconPreviewShape.TEARDROP));
        // Squircle is the initial choice, which is also the fallback getAdaptiveIconPreviewShape
        // returns for any unmatched selection.
        mPreviewShapeComboBox.setSelectedItem(getIconPreviewShapeName(IconPreviewShape.SQUIRCLE));
        setPreviewShapeComboBoxWidth(previewWidth);
        panel.add(mPreviewShapeComboBox, "8, 8, 1, 1, left, center");

        mCompositeImage = new AdaptiveIconImagePanel(getSettings());
        mCompositeImage.setShowTransparencyCheckerboard(false);
        mCompositeImage.setDefaultImageWidth(previewWidth);
        mCompositeImage.setDefaultImageHeight(imageSize);
        panel.add(mCompositeImage, "8, 10, 1, 7, left, top");
        // Registered only after mCompositeImage exists and after the initial setSelectedItem, so
        // building the tab never asks for a composite to be drawn into a null panel. Changing the
        // shape only redraws the composite, not the shape and size strips, which use fixed shapes.
        mPreviewShapeComboBox.addActionListener(e -> updateCompositeAdaptiveIconImage(getAdaptiveIcon()));

        lbl = buildBoldLabel(getString("Images_App_Icon_Adaptive_Foreground"));
        panel.add(lbl, "2, 6, 6, 1");

        JTextComponent lblArea = buildTextAreaLabel(
                getString("Images_App_Icon_Adaptive_Foreground_Info"));
        panel.add(lblArea, "2, 8, 4, 1");

        mForegroundImage = new AdaptiveIconImagePanel(getSettings());
        mForegroundImage.setShowSafeZone(true);
        mForegroundImage.setDefaultImageWidth(imageSize);
        mForegroundImage.setDefaultImageHeight(imageSize);
        panel.add(mForegroundImage, "3, 10, 1, 7");

        // A left double-click opens the stored foreground file in the viewer; viewImageInViewer
        // does nothing when that file is absent.
        mForegroundImage.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getClickCount() == 2 && e.getButton() == java.awt.event.MouseEvent.BUTTON1) {
                    viewForegroundAdaptiveIconImageInViewer();
                }
            }
        });

        lblArea = buildTextAreaLabel(
                getString("Images_App_Icon_Adaptive_Foreground_Slider_Info"));
        panel.add(lblArea, "5, 10, 1, 5, fill, top");

        // Major ticks every 20 steps mark 10 percent of inset and minor ticks every 4 steps mark 2
        // percent.
        mForegroundInsetSlider = new JSlider(JSlider.HORIZONTAL, 0, 80, 0);
        mForegroundInsetSlider.setMajorTickSpacing(20);
        mForegroundInsetSlider.setMinorTickSpacing(4);
        mForegroundInsetSlider.setPaintTicks(true);
        mForegroundInsetSlider.addChangeListener(changeListener);
        panel.add(mForegroundInsetSlider, "5, 15, 1, 1");
        // Left blank here and filled with one decimal place by updateAdaptiveIconTab, for example
        // "12.5%".
        mForegroundInsetPercent = buildLabel("");
        mForegroundInsetPercent.setHorizontalAlignment(JLabel.CENTER);
        panel.add(mForegroundInsetPercent, "5, 16, 1, 1");

        lbl = buildBoldLabel(getString("Images_App_Icon_Adaptive_Background"));
        panel.add(lbl, "2, 18, 6, 1");

        lblArea = buildTextAreaLabel(
                getString("Images_App_Icon_Adaptive_Background_Info"));
        panel.add(lblArea, "2, 20, 6, 1");

        mBackgroundImage = new AdaptiveIconImagePanel(getSettings());
        mBackgroundImage.setShowTransparencyCheckerboard(false);
        mBackgroundImage.setDefaultImageWidth(imageSize);
        mBackgroundImage.setDefaultImageHeight(imageSize);
        panel.add(mBackgroundImage, "3, 22, 1, 6");

        mBackgroundImage.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getClickCount() == 2 && e.getButton() == java.awt.event.MouseEvent.BUTTON1) {
                    viewBackgroundAdaptiveIconImageInViewer();
                }
            }
        });

        JButton btnSelectBackgroundColor = new JButton(getString("Color_Select_Color_Button"));
        btnSelectBackgroundColor.addActionListener(e -> { selectBackgroundColor(); });
        panel.add(btnSelectBackgroundColor, "5, 22, 1, 1");

        JButton btnSelectBackgroundImage = new JButton(getString("Button_Select_Image"));
        btnSelectBackgroundImage.addActionListener(e -> selectAdaptiveIconBackgroundImage());
        panel.add(btnSelectBackgroundImage, "5, 24, 1, 1");

        // Enabled only while a background image filename is set; clearing also drops the
        // background colour.
        mClearBackgroundImageButton = new JButton(getString("Button_Clear_Image"));
        mClearBackgroundImageButton.addActionListener(e -> clearAdaptiveIconBackgroundImage());
        panel.add(mClearBackgroundImageButton, "5, 26, 1, 1");

        return panel;
    }

    /**
     * Lays out the Liquid Glass tab: a preview of one compiled icon image, select and clear
     * buttons, and a hidden wait label shown during compilation.
     */
    private JPanel buildIosIconSetPanel()
    {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 24dlu, 94dlu, 6dlu, 110dlu, 6dlu, 30dlu, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, 0dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 44dlu, 6dlu, 15dlu");
        panel.setLayout(layout);

        JLabel lbl = buildBoldLabel(getString("Images_iOS_Liquid_Glass_App_Icon"));
        panel.add(lbl, "2, 2, 7, 1");

        JTextComponent lblArea = buildTextAreaLabel(
                getString("Images_iOS_Icon_Asset_Set_Info"));
        panel.add(lblArea, "2, 4, 7, 1");

        int imageSize = dialogUnitYToPixels(90);

        mIosIconSetImage = new ImagePanel(getSettings());
        mIosIconSetImage.setDefaultImageWidth(imageSize);
        mIosIconSetImage.setDefaultImageHeight(imageSize);
        // Caching is switched off for this panel; the displayed file keeps the same path after
        // every recompile (see updateIosIconSetImage).
        mIosIconSetImage.setUsingCache(false);
        panel.add(mIosIconSetImage, "3, 6, 1, 6");

        btnIOSLGSelectImage = new JButton(getString("Button_Select_Image"));
        btnIOSLGSelectImage.addActionListener(e -> selectIOSIconSetImage());
        panel.add(btnIOSLGSelectImage, "5, 6, 1, 1");

        btnIOSLGClearImage = new JButton(getString("Button_Clear_Image"));
        btnIOSLGClearImage.addActionListener(e -> clearIOSIconSetImage());
        panel.add(btnIOSLGClearImage, "5, 8, 1, 1");

        mPleaseWait = buildLabel(getString("Images_iOS_Please_Wait"));
        panel.add(mPleaseWait, "3, 13, 1, 1");
        mPleaseWait.setVisible(false);

        return panel;
    }

    private void viewForegroundAdaptiveIconImageInViewer() {
        viewAdaptiveIconImageInViewer(getAdaptiveIcon().getForegroundImage());
    }

    private void viewBackgroundAdaptiveIconImageInViewer() {
        viewAdaptiveIconImageInViewer(getAdaptiveIcon().getBackgroundImage());
    }

    /**
     * Resolves the stored name against the mipmap-xxxhdpi folder under the data directory before
     * opening the viewer.
     */
    private void viewAdaptiveIconImageInViewer(Image image) {
        String imgFilename = getAdaptiveIconImageFullFilename(image);
        viewImageInViewer(imgFilename);
    }

    private void viewImageInViewer(String imageFilename) {
        if (FileUtils.fileExists(imageFilename))
        {
            ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), imageFilename, getSettings());
            dlg.setVisible(true);
        }
    }

    /**
     * Fetched afresh on every call from the current app config, so after a different app
     * definition is loaded the methods here work on its adaptive icon.
     */
    private AdaptiveIcon getAdaptiveIcon()
    {
        return getAppConfig().getAdaptiveIcon();
    }

    /**
     * Empties both the background image name and the background colour, marks the definition
     * modified and redraws the tab.
     */
    private void clearAdaptiveIconBackgroundImage() {
        getAdaptiveIcon().getBackgroundImage().setFilename("");
        getAdaptiveIcon().setBackgroundColor("");
        getAppDefinition().setModified();
        updateAdaptiveIconTab();
    }

    private void selectAdaptiveIconBackgroundImage() {
        boolean success = selectAdaptiveIconBackgroundImage(getAdaptiveIcon());
        if (success) {
            updateAdaptiveIconTab();
        }
    }

    /**
     * The chosen file is saved as ic_launcher_background, with ".png" appended in
     * selectAdaptiveIconImage.
     */
    private boolean selectAdaptiveIconBackgroundImage(AdaptiveIcon icon) {
        return selectAdaptiveIconImage(icon.getBackgroundImage(),
                "ic_launcher_background");
    }

    private void selectBackgroundColor() {
        boolean success = selectBackgroundColor(getAdaptiveIcon());
        if (success) {
            updateAdaptiveIconTab();
        }
    }

    /**
     * The picker is seeded with the stored colour, or white when it cannot be parsed. The title
     * drops the "..." used on the button. Returns false without touching the model when the dialog
     * is cancelled and yields null.
     */
    private boolean selectBackgroundColor(AdaptiveIcon icon) {
        boolean success = false;
        String title = getString("Color_Select_Color_Button");
        title = title.replace("...", "");
        Color color = ColorStringUtils.getColorFromString(icon.getBackgroundColor(), Color.WHITE);
        Color newColor = ColorPicker.showDialog(SwingUtilities.getWindowAncestor(this), title,
                color, false);
        if (newColor != null) {
            // For an opaque colour the top byte of getRGB is ff, so toHexString gives eight digits
            // and substring(2) keeps the RGB part: pure red 0xFFFF0000 becomes "ffff0000", then
            // "#ff0000".
            icon.setBackgroundColor("#" + Integer.toHexString(newColor.getRGB()).substring(2));
            getAppDefinition().setModified();
            success = true;
        }
        return success;
    }

    /**
     * Lets the user pick one PNG, copies it into the adaptive icon folder under destFilename and
     * stores only the copy's bare file name on the given Image. Returns true once a chosen file
     * exists and has been recorded, false on cancel.
     */
    private boolean selectAdaptiveIconImage(Image image, String destFilename) {
        boolean success = false;
        String destFilenameWithPath = null;

        String startDir = getSettings().getDefaultFolder("images");
        if (!FileUtils.directoryExists(startDir))
        {
            startDir = "";
        }

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        String title = getString("Images_Select_Image");
        fileChooser.setDialogTitle(title);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);

        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Images (*.png)", "png");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // The folder of the chosen file is remembered as the next start folder before the file
            // is checked, so it is kept even when nothing is copied.
            getSettings().setDefaultFolder("images",
                    FileUtils.filePath(fileChooser.getSelectedFile().getPath()));

            String imageFilename = fileChooser.getSelectedFile().getPath();

            if (FileUtils.fileExists(imageFilename)) {
                if (imageFilename.toLowerCase().endsWith(".png")) {
                    String destDir = getAdaptiveIconImageFolder();
                    FileUtils.makeDirectories(destDir);
                    // For example, picking /x/bg.png with destFilename ic_launcher_background
                    // copies it to <dataDir>/images/mipmap-xxxhdpi/ic_launcher_background.png and
                    // records "ic_launcher_background.png".
                    destFilenameWithPath = FileUtils.fileSep(destDir, destFilename) + ".png";
                    FileUtils.copy(imageFilename, destFilenameWithPath);
                }
                image.setFilename(FileUtils.filenameWithoutPath(destFilenameWithPath));
                getAppDefinition().setModified();
                success = true;
            }
        }
        return success;
    }

    /**
     * Loads the adaptive icon model into every control on the adaptive tab, then rebuilds the
     * composite and both Android preview strips. Callers that may trigger slider events raise
     * mPauseListeners first.
     */
    private void updateAdaptiveIconTab() {
        AdaptiveIcon ai = getAdaptiveIcon();

        // The inset is a double percentage: the padding shown is truncated to a whole percent and
        // the slider value is the inset doubled, so 12.5 percent gives padding 12 and slider 25.
        mForegroundImage.setPaddingPercent((int)ai.getForegroundInset());
        mForegroundInsetSlider.setValue((int)(ai.getForegroundInset() * 2));
        DecimalFormat df = new DecimalFormat("0.0");
        mForegroundInsetPercent.setText(df.format(ai.getForegroundInset()) + "%");

        if (ai.getForegroundImage().hasFilename()) {
            String imgFilename = getAdaptiveIconImageFullFilename(ai.getForegroundImage());
            // A stored foreground name whose file is missing neither updates nor blanks the panel,
            // so it keeps whatever it showed before.
            if (FileUtils.fileExists(imgFilename)) {
                mForegroundImage.updateImage(imgFilename, getAppDefinition());
            }
        }
        else {
            mForegroundImage.blankImage();
        }

        boolean hasForegroundImage = ai.getForegroundImage().hasFilename();
        mForegroundInsetSlider.setEnabled(hasForegroundImage);
        mForegroundInsetPercent.setEnabled(hasForegroundImage);

        // A background image takes precedence over a colour; the colour is only painted when no
        // background filename is set.
        if (ai.getBackgroundImage().hasFilename()) {
            String imgFilename = getAdaptiveIconImageFullFilename(ai.getBackgroundImage());
            if (FileUtils.fileExists(imgFilename)) {
                mBackgroundImage.updateImage(imgFilename, getAppDefinition());
                mBackgroundImage.setUseBackgroundColor(false);
            }
        }
        else if (ai.hasBackgroundColor()) {
            Color color = ColorStringUtils.getColorFromString(ai.getBackgroundColor(), Color.WHITE);
            if (color != null) {
                mBackgroundImage.setUseBackgroundColor(true);
                mBackgroundImage.setBackgroundColor(color);
                mBackgroundImage.blankImage();
            }
        }
        else {
            mBackgroundImage.setUseBackgroundColor(false);
            mBackgroundImage.blankImage();
        }

        mClearBackgroundImageButton.setEnabled(ai.getBackgroundImage().hasFilename());
        if (mGenerateLegacyIconButton != null) {
            mGenerateLegacyIconButton.setEnabled(ai.isDefined());
        }
        // Each preview rebuild reads both layer files from disk: four times for the shape strip,
        // once for the size strip and once for the composite.
        updateAndroidIconPreviewImages(ai);
        updateCompositeAdaptiveIconImage(ai);
    }

    private void updateAndroidIconPreviewImages(AdaptiveIcon ai) {
        updateAndroidIconPreviewImage(mShapePreviewImage, buildAdaptiveIconShapePreviewImage(ai));
        updateAndroidIconPreviewImage(mSizePreviewImage, buildAdaptiveIconSizePreviewImage(ai));
    }

    /**
     * A null image means there was nothing to compose and blanks the panel; a null panel is
     * ignored.
     */
    private void updateAndroidIconPreviewImage(AdaptiveIconImagePanel imagePanel, BufferedImage image) {
        if (imagePanel != null) {
            if (image != null) {
                imagePanel.updateImage(image);
            }
            else {
                imagePanel.blankImage();
            }
        }
    }

    private void updateCompositeAdaptiveIconImage(AdaptiveIcon ai) {
        BufferedImage image = buildCompositeAdaptiveIconImage(ai);
        if (image != null) {
            mCompositeImage.updateImage(image);
        }
        else {
            mCompositeImage.blankImage();
        }
    }

    private BufferedImage buildCompositeAdaptiveIconImage(AdaptiveIcon ai) {
        return buildCompositeAdaptiveIconImage(ai, getAdaptiveIconPreviewShape());
    }

    /**
     * Returns null only when there is no readable foreground, no readable background and no
     * background colour. Otherwise it paints a 336 by 336 ARGB image with the masked icon inside a
     * 24 pixel transparent border.
     */
    private BufferedImage buildCompositeAdaptiveIconImage(AdaptiveIcon ai, IconPreviewShape shapeType) {
        BufferedImage result = null;
        BufferedImage foreground = readImage(getAdaptiveIconImageFullFilename(ai.getForegroundImage()));
        BufferedImage background = readImage(getAdaptiveIconImageFullFilename(ai.getBackgroundImage()));
        Color backgroundColor = ai.hasBackgroundColor() ? ColorStringUtils.getColorFromString(
                ai.getBackgroundColor()) : null;

        if (foreground != null || background != null || backgroundColor != null) {
            result = new BufferedImage(getAdaptiveIconPreviewImageWidth(),
                    getAdaptiveIconPreviewImageHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = result.createGraphics();

            try {
                applyHighQualityRendering(g2d);
                paintMaskedAdaptiveIcon(g2d, ai, background, backgroundColor, foreground, shapeType);
            } finally {
                // Disposed in finally so the Graphics2D is released even if painting throws.
                g2d.dispose();
            }
        }
        return result;
    }

    /**
     * All four composites come from the same inputs, so they are either all null or all present; a
     * null first image makes the whole strip null.
     */
    private BufferedImage buildAdaptiveIconShapePreviewImage(AdaptiveIcon ai) {
        IconPreviewShape[] shapes = new IconPreviewShape[]{
                IconPreviewShape.SQUIRCLE,
                IconPreviewShape.CIRCLE,
                IconPreviewShape.ROUNDED_SQUARE,
                IconPreviewShape.TEARDROP
        };
        BufferedImage[] images = new BufferedImage[shapes.length];
        for (int i = 0; i < shapes.length; i++) {
            images[i] = buildCompositeAdaptiveIconImage(ai, shapes[i]);
        }

        return buildAdaptiveIconPreviewStrip(images);
    }

    /**
     * Draws the squircle composite at full, three-quarter, half and one-third size. With cellSize
     * 336 the sizes are 336, 252, 168 and 112, totalling 868 on a 1344-pixel strip. The gap is
     * (1344 - 868) / 5 = 95, so icons start at x = 95, 526, 873 and 1136. Each is vertically
     * centred, for example y = (336 - 252) / 2 = 42.
     */
    private BufferedImage buildAdaptiveIconSizePreviewImage(AdaptiveIcon ai) {
        BufferedImage iconImage = buildCompositeAdaptiveIconImage(ai, IconPreviewShape.SQUIRCLE);
        BufferedImage result = null;

        if (iconImage != null) {
            int cellSize = iconImage.getHeight();
            int[] sizes = new int[]{
                    cellSize,
                    cellSize * 3 / 4,
                    cellSize / 2,
                    cellSize / 3
            };
            result = new BufferedImage(cellSize * sizes.length, cellSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = result.createGraphics();

            try {
                applyHighQualityRendering(g2d);
                int totalIconWidth = 0;
                for (int size : sizes) {
                    totalIconWidth += size;
                }
                int gap = (result.getWidth() - totalIconWidth) / (sizes.length + 1);
                int x = gap;

                for (int iconSize : sizes) {
                    int y = (cellSize - iconSize) / 2;
                    g2d.drawImage(iconImage, x, y, iconSize, iconSize, null);
                    x += iconSize + gap;
                }
            } finally {
                g2d.dispose();
            }
        }

        return result;
    }

    /**
     * Cell width is taken from the first image's height and each image is drawn unscaled at
     * cellSize * i, which assumes square images like the 336 by 336 composites. Null entries after
     * the first leave their cells transparent.
     */
    private BufferedImage buildAdaptiveIconPreviewStrip(BufferedImage[] images) {
        BufferedImage result = null;

        if (images.length > 0 && images[0] != null) {
            int cellSize = images[0].getHeight();
            result = new BufferedImage(cellSize * images.length, cellSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = result.createGraphics();

            try {
                applyHighQualityRendering(g2d);
                for (int i = 0; i < images.length; i++) {
                    if (images[i] != null) {
                        g2d.drawImage(images[i], cellSize * i, 0, null);
                    }
                }
            } finally {
                g2d.dispose();
            }
        }

        return result;
    }

    /**
     * Works on a child Graphics2D so the mask clip does not stay on the caller's context.
     * Background is painted before foreground so the foreground layer sits on top, both clipped to
     * the shape placed at the 24 pixel border.
     */
    private void paintMaskedAdaptiveIcon(Graphics2D g2d, AdaptiveIcon ai, BufferedImage background,
                                         Color backgroundColor, BufferedImage foreground,
                                         IconPreviewShape shapeType) {
        Graphics2D iconGraphics = (Graphics2D)g2d.create();
        int x = ADAPTIVE_ICON_PREVIEW_BORDER;
        int y = ADAPTIVE_ICON_PREVIEW_BORDER;

        try {
            iconGraphics.setClip(getAdaptiveIconPreviewMask(shapeType, x, y));
            paintAdaptiveIconBackground(iconGraphics, background, backgroundColor, x, y);
            paintAdaptiveIconForeground(iconGraphics, ai, foreground, x, y);
        } finally {
            iconGraphics.dispose();
        }
    }

    /**
     * Any shape not matched by an earlier case falls through to the rounded square.
     */
    private Shape getAdaptiveIconPreviewMask(IconPreviewShape shapeType, int x, int y) {
        Shape shape;
        switch (shapeType) {
            case CIRCLE:
                shape = createAdaptiveIconCircle(x, y);
                break;
            case SQUIRCLE:
                shape = createAdaptiveIconSquircle(x, y);
                break;
            case TEARDROP:
                shape = createAdaptiveIconTeardrop(x, y);
                break;
            case ROUNDED_SQUARE:
            default:
                shape = createAdaptiveIconRoundedSquare(x, y);
                break;
        }

        return shape;
    }

    /**
     * The value is passed as the arc width and height, which RoundRectangle2D treats as the full
     * size of the corner arc: 288 * 0.125 = 36 gives corners curving over 18 pixels.
     */
    @NotNull
    private static Shape createAdaptiveIconRoundedSquare(int x, int y) {
        int cornerRadius = (int)(ADAPTIVE_ICON_VIEWPORT_SIZE * 0.125);
        Shape shape = new RoundRectangle2D.Float(x, y, ADAPTIVE_ICON_VIEWPORT_SIZE,
                ADAPTIVE_ICON_VIEWPORT_SIZE, cornerRadius, cornerRadius);
        return shape;
    }

    /**
     * Circle inscribed in the 288 pixel viewport square starting at (x, y).
     */
    private static Ellipse2D.@NotNull Float createAdaptiveIconCircle(int x, int y) {
        return new Ellipse2D.Float(x, y, ADAPTIVE_ICON_VIEWPORT_SIZE, ADAPTIVE_ICON_VIEWPORT_SIZE);
    }

    /**
     * Decodes the combo box selection by comparing it with the same localized names used to fill
     * it; squircle, a null selection or a missing combo box all give SQUIRCLE.
     */
    private IconPreviewShape getAdaptiveIconPreviewShape() {
        IconPreviewShape shapeType = IconPreviewShape.SQUIRCLE;

        if (mPreviewShapeComboBox != null) {
            String selectedItem = (String) mPreviewShapeComboBox.getSelectedItem();

            if (getIconPreviewShapeName(IconPreviewShape.ROUNDED_SQUARE).equals(selectedItem)) {
                shapeType = IconPreviewShape.ROUNDED_SQUARE;
            }
            else if (getIconPreviewShapeName(IconPreviewShape.CIRCLE).equals(selectedItem)) {
                shapeType = IconPreviewShape.CIRCLE;
            }
            else if (getIconPreviewShapeName(IconPreviewShape.TEARDROP).equals(selectedItem)) {
                shapeType = IconPreviewShape.TEARDROP;
            }
        }

        return shapeType;
    }

    /**
     * Used both to populate the combo box and to decode its selection, so the two stay consistent
     * only while every name comes from here.
     */
    private String getIconPreviewShapeName(IconPreviewShape shapeType) {
        String name;
        switch (shapeType) {
            case CIRCLE:
                name = getString("Images_App_Icon_Preview_Circle");
                break;
            case TEARDROP:
                name = getString("Images_App_Icon_Preview_Teardrop");
                break;
            case ROUNDED_SQUARE:
                 name = getString("Images_App_Icon_Preview_Rounded_Square");
                 break;
            case SQUIRCLE:
            default:
                name = getString("Images_App_Icon_Preview_Squircle");
                break;
        }
        return name;
    }

    /**
     * Setting preferred, minimum and maximum to the same size keeps the combo box two pixels wider
     * than the preview under any layout resize.
     */
    private void setPreviewShapeComboBoxWidth(int width) {
        Dimension size = mPreviewShapeComboBox.getPreferredSize();
        size.width = width + 2;
        mPreviewShapeComboBox.setPreferredSize(size);
        mPreviewShapeComboBox.setMinimumSize(size);
        mPreviewShapeComboBox.setMaximumSize(size);
    }

    /**
     * Traces a superellipse with exponent 4: each coordinate is the sign of cos or sin times the
     * square root of its magnitude, scaled by the 144 pixel radius, so x^4 + y^4 = radius^4. At 45
     * degrees a point lies 0.8409 * 144 = 121 pixels from the centre on each axis, against 102 for
     * a circle. The loop runs to i == segments, so the last point repeats the first.
     */
    private Shape createAdaptiveIconSquircle(int x, int y) {
        Path2D path = new Path2D.Double();
        double radius = ADAPTIVE_ICON_VIEWPORT_SIZE / 2.0;
        double centerX = x + radius;
        double centerY = y + radius;
        double exponent = 4.0;
        int segments = 96;

        for (int i = 0; i <= segments; i++) {
            double angle = 2.0 * Math.PI * i / segments;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double pointX = centerX + Math.copySign(Math.pow(Math.abs(cos), 2.0 / exponent), cos) * radius;
            double pointY = centerY + Math.copySign(Math.pow(Math.abs(sin), 2.0 / exponent), sin) * radius;

            if (i == 0) {
                path.moveTo(pointX, pointY);
            }
            else {
                path.lineTo(pointX, pointY);
            }
        }

        path.closePath();
        return path;
    }

    /**
     * Three corners are quarter-curves of half the size, with control points at 0.22 and 0.78. The
     * bottom-right corner runs from 0.72 to the edge, so only that corner is tight, giving the
     * teardrop point.
     */
    private Shape createAdaptiveIconTeardrop(int x, int y) {
        Path2D path = new Path2D.Double();
        double size = ADAPTIVE_ICON_VIEWPORT_SIZE;
        double right = x + size;
        double bottom = y + size;

        path.moveTo(x + size * 0.50, y);
        path.curveTo(x + size * 0.78, y, right, y + size * 0.22, right, y + size * 0.50);
        path.lineTo(right, y + size * 0.72);
        path.curveTo(right, y + size * 0.88, x + size * 0.88, bottom, x + size * 0.72, bottom);
        path.lineTo(x + size * 0.50, bottom);
        path.curveTo(x + size * 0.22, bottom, x, y + size * 0.78, x, y + size * 0.50);
        path.curveTo(x, y + size * 0.22, x + size * 0.22, y, x + size * 0.50, y);
        path.closePath();

        return path;
    }

    /**
     * A background image is stretched to the full 432 pixel layer and shifted by the 72 pixel
     * layer offset so its central 288 pixels land on the viewport. With x = 24 it spans -48 to
     * 384, and the mask clips the rest. Without an image the viewport is filled with the colour,
     * or with white when the colour is null.
     */
    private void paintAdaptiveIconBackground(Graphics2D g2d, BufferedImage background,
                                             Color backgroundColor, int x, int y) {
        int layerOffset = getAdaptiveIconPreviewLayerOffset();

        if (background != null) {
            g2d.drawImage(background, x - layerOffset, y - layerOffset,
                    ADAPTIVE_ICON_LAYER_SIZE, ADAPTIVE_ICON_LAYER_SIZE, null);
        }
        else {
            Color color = (backgroundColor != null) ? backgroundColor : Color.WHITE;
            g2d.setColor(color);
            g2d.fillRect(x, y, ADAPTIVE_ICON_VIEWPORT_SIZE, ADAPTIVE_ICON_VIEWPORT_SIZE);
        }
    }

    /**
     * The inset is a percentage of the full layer taken from both sides: at 10 percent, inset =
     * (int)(432 * 10 / 100) = 43, the image becomes 432 - 86 = 346 pixels and is drawn from 24 -
     * 72 + 43 = -5. At the slider's 40 percent limit it shrinks to 432 - 2 * 172 = 88.
     */
    private void paintAdaptiveIconForeground(Graphics2D g2d, AdaptiveIcon ai, BufferedImage foreground,
                                             int x, int y) {
        if (foreground != null) {
            int layerOffset = getAdaptiveIconPreviewLayerOffset();
            int inset = (int)(ADAPTIVE_ICON_LAYER_SIZE * ai.getForegroundInset() / 100.0);
            int imageSize = ADAPTIVE_ICON_LAYER_SIZE - (inset * 2);

            g2d.drawImage(foreground, x - layerOffset + inset, y - layerOffset + inset,
                    imageSize, imageSize, null);
        }
    }

    /**
     * Both dimensions are 288 + 2 * 24 = 336, so the preview image is square.
     */
    private int getAdaptiveIconPreviewImageWidth() {
        return ADAPTIVE_ICON_VIEWPORT_SIZE + (ADAPTIVE_ICON_PREVIEW_BORDER * 2);
    }

    private int getAdaptiveIconPreviewImageHeight() {
        return ADAPTIVE_ICON_VIEWPORT_SIZE + (ADAPTIVE_ICON_PREVIEW_BORDER * 2);
    }

    /**
     * Scales the on-screen width by the preview's aspect ratio; while the image is square this
     * returns imageSize.
     */
    private int getAdaptiveIconPreviewDisplayWidth(int imageSize) {
        return (imageSize * getAdaptiveIconPreviewImageWidth()) / getAdaptiveIconPreviewImageHeight();
    }

    /**
     * (432 - 288) / 2 = 72, the part of each layer hidden beyond one side of the viewport.
     */
    private int getAdaptiveIconPreviewLayerOffset() {
        return (ADAPTIVE_ICON_LAYER_SIZE - ADAPTIVE_ICON_VIEWPORT_SIZE) / 2;
    }

    /**
     * Returns null when the file does not exist, when ImageIO finds no reader for it, or after
     * printing an IOException, so callers treat an unreadable layer like an absent one.
     */
    private BufferedImage readImage(String filename) {
        BufferedImage result = null;
        if (FileUtils.fileExists(filename)) {
            try {
                result = ImageIO.read(new File(filename));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Bilinear interpolation matters most when layers are scaled to 432 pixels and when the size
     * strip shrinks the composite.
     */
    private void applyHighQualityRendering(Graphics2D g2d) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    private String getAdaptiveIconImageFullFilename(Image image) {
        String dataDir = getAdaptiveIconImageFolder();
        return FileUtils.fileSep(dataDir, image.getFilename());
    }

    /**
     * Adaptive icon layers live in <dataDir>/images/mipmap-xxxhdpi; stored filenames are relative
     * to this folder.
     */
    private String getAdaptiveIconImageFolder() {
        return FileUtils.fileSep(getAppDefinition().getDataDir(), "images", "mipmap-xxxhdpi");
    }

    /**
     * The Liquid Glass work folder, <dataDir>/images/ios/iconset; clearing the icon set empties
     * it.
     */
    private String getIosIconSetImageFolder() {
        return FileUtils.fileSep(getAppDefinition().getDataDir(), "images", "ios", "iconset");
    }

    private ImageTablePane getVisibleAppIconTable() {
        return (getVisibleAppPlatform() == AppPlatform.ANDROID) ?
                mAndroidIconTable : mIosIconTable;
    }

    /**
     * Tabs at indices 0 to 3 are the Android tabs built first in updateTabs; any later index is
     * treated as iOS.
     */
    private AppPlatform getVisibleAppPlatform() {
        return ((mTabs.getSelectedIndex() < 4) ? AppPlatform.ANDROID : AppPlatform.IOS);
    }

    /**
     * Empties the whole icon set folder, including the copied .icon folder and the compiled
     * images, then blanks the preview if it exists.
     */
    private void clearIOSIconSetImage() {
        String destDir = getIosIconSetImageFolder();
        FileUtils.cleanDirectory(destDir);
        if (mIosIconSetImage != null) {
            mIosIconSetImage.blankImage();
        }
    }

    /**
     * The user picks a folder, not a file; only an existing folder whose name ends in ".icon" in
     * any letter case starts a compile. Otherwise the dialog just closes after remembering the
     * parent folder.
     */
    private void selectIOSIconSetImage() {
        String destFilenameWithPath = null;
        Image image = null;
        String destFilename = "LGIcon.icon";

        String startDir = getSettings().getDefaultFolder("images");
        if (!FileUtils.directoryExists(startDir))
        {
            startDir = "";
        }

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        String title = getString("Images_Select_Image");
        fileChooser.setDialogTitle(title);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);

        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Icon Folders (*.icon)", "icon");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            getSettings().setDefaultFolder("images",
                    FileUtils.filePath(fileChooser.getSelectedFile().getPath()));

            String imageFilename = fileChooser.getSelectedFile().getPath();

            if (FileUtils.folderExists(imageFilename) && imageFilename.toLowerCase().endsWith(".icon")) {
                mPleaseWait.setVisible(true);
                btnIOSLGSelectImage.setEnabled(false);
                btnIOSLGClearImage.setEnabled(false);
                // doInBackground runs off the event thread and does the folder copy and the
                // compile. done() runs on the event thread afterwards, shows the compiled image or
                // clears the set, and its finally block always hides the wait label and re-enables
                // both buttons, even if the update throws.
                new SwingWorker<Object, Object>() {
                    boolean compiled = false;

                    @Override
                    protected Boolean doInBackground() throws Exception {
                        String destDir = getIosIconSetImageFolder();
                        String imageDir = FileUtils.fileSep(destDir, "images");

                        // Clear out any previous information.
                        clearIOSIconSetImage();

                        FileUtils.makeDirectories(destDir);
                        // The chosen folder is always copied under the fixed name LGIcon.icon, so
                        // the compiled icon name is independent of what the user's folder was
                        // called.
                        String destFilenameWithPath = FileUtils.fileSep(destDir, destFilename);
                        FileUtils.copyFolders(imageFilename, destFilenameWithPath);

                        // The images folder is created after the copy and receives the compiler's
                        // output, which updateIosIconSetImage later reads.
                        FileUtils.makeDirectories(imageDir);
                        compiled = compileIcon(imageDir, destDir, destFilenameWithPath);
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            if (compiled) {
                                updateIosIconSetImage();
                            }
                            else {
                                clearIOSIconSetImage();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            mPleaseWait.setVisible(false);
                            btnIOSLGSelectImage.setEnabled(true);
                            btnIOSLGClearImage.setEnabled(true);
                        }
                    }

                }.execute();
            }
        }
    }

    /**
     * Runs xcrun actool to compile the copied .icon folder for iphoneos into imageDir, writing a
     * partial info.plist into destDir. The app-icon name is the copy's base name, so "LGIcon.icon"
     * gives "LGIcon". The command is passed as an array, so paths containing spaces stay single
     * arguments. It blocks until the process exits and reports success only for exit status 0. An
     * IOException or interruption is printed and reported as failure.
     */
    private boolean compileIcon(String imageDir, String destDir, String filenameWithPath) {
        boolean success = false;
        String iconName = FileUtils.filenameWithoutPathAndExt(filenameWithPath);
        String infoName = FileUtils.fileSep(destDir, "info.plist");

        String[] acToolCommand = new String[]{
              "xcrun",
              "actool",
              "--compile",
                imageDir,
                filenameWithPath,
                "--platform",
                "iphoneos",
                "--minimum-deployment-target",
                "15.0",
                "--app-icon",
                iconName,
                "--output-partial-info-plist",
                infoName
        };

        try {
            Process pr = Runtime.getRuntime().exec(acToolCommand);
            int exitVal = pr.waitFor();
            success = (exitVal == 0);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * The preview file name joins the app-icon name "LGIcon" from compileIcon with a size suffix,
     * so it must change if the copied folder name in selectIOSIconSetImage changes. Without the
     * images folder the preview is blanked.
     */
    private void updateIosIconSetImage() {
        if (mIosIconSetImage != null) {
            String destDir = getIosIconSetImageFolder();
            String imageDir = FileUtils.fileSep(destDir, "images");
            if (FileUtils.folderExists(imageDir)) {
                String displayImage = FileUtils.fileSep(imageDir, "LGIcon60x60@2x.png");
                mIosIconSetImage.updateImage(displayImage, getAppDefinition());
            }
            else {
                mIosIconSetImage.blankImage();
            }
        }
    }

    /**
     * Does nothing without an app definition or while listeners are paused; otherwise it compares
     * the features against a fresh copy and then calls enableOrDisableControls.
     */
    protected void save() {
        AppConfig config;
        Features features;

        if (getAppDefinition() != null && !mPauseListeners)
        {
            config = getAppDefinition().getAppConfig();

            features = config.getFeatures();
            Features savedFeatures = new Features(features);

            // If any values have changed, mark as modified.
            if (!features.equals(savedFeatures))
            {
                getAppDefinition().setModified(true);
            }
            enableOrDisableControls();
        }
    }

    @SuppressWarnings("EmptyMethod")
    private void enableOrDisableControls()
    {
    }

    /**
     * Reloads every tab from the current app definition with listeners paused, so values set
     * programmatically are not written back. updateTabs runs first so that on a fresh panel every
     * component exists before it is filled.
     */
    @Override
    public void update()
    {
        mPauseListeners = true;
        updateTabs();

        updateIosIconSetImage();

        updateTable(mAndroidIconTable, "launcher");
        updateTable(mIosIconTable, "ios-launcher");
        mNotificationIconTab.update(getAppDefinition());
        updateAdaptiveIconTab();

        mPauseListeners = false;
    }

    /**
     * Skips a null table, as happens for the iOS table on systems other than macOS. Otherwise it
     * gives the table the images of the given type, the app definition and this panel as change
     * listener before redrawing it.
     */
    protected void updateTable(ImageTablePane table, String type) {
        if (table != null) {
            ImageCollections imgCollections = getImageCollections();
            table.setImages(imgCollections.getImages(type));
            table.setAppDefinition(getAppDefinition());
            table.setImageChangeListener(this);
            table.updateTable();
        }
    }

    private ImageCollections getImageCollections()
    {
        return getAppDefinition().getAppConfig().getImageCollections();
    }

    /**
     * Only changes to "launcher" images refresh the adaptive tab, with listeners paused so the
     * slider's setValue does not write back; "ios-launcher" and other types are ignored.
     */
    @Override
    public void onImagesChanged(String imageType) {
        if ("launcher".equals(imageType)) {
            mPauseListeners = true;
            updateAdaptiveIconTab();
            mPauseListeners = false;
        }
    }
}
