/*
 * Swing settings panel for the text-on-image feature, split into tabs: an enable tab, a background
 * images tab and a watermark tab that appears only outside simple view. Every control writes
 * straight into the app config's Features through save(). update() reads the Features back into
 * the controls, with mPauseListeners set so the change listeners don't save half-loaded state.
 * Background and watermark images live in the app config's "background" and "watermark" image
 * collections. updateWatermarkImage() draws the first background and the watermark onto a
 * 1024-pixel square preview, using the width, margin and position controls.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.ChooseImageFromGalleryDialog;
import org.renvaren.app.builder.common.reader.components.GoToPageListener;
import org.renvaren.app.builder.common.reader.components.ImagePositionComboBox;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.table.ImageTablePane;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.PointXY;
import org.renvaren.app.lib.scripture.config.ImagePosition;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class TextOnImagePanel extends BaseCommonReaderPanel {
    
    /**
     * Tab order matters: gotoBackgroundsPage selects index 1, which is the backgrounds tab added
     * second in addTabs.
     */
    private final JTabbedPane mTabs;
    /**
     * Built once in addTabs and kept, so updateWatermarkTab can add or remove the same panel
     * whenever the view mode changes.
     */
    private JPanel mTabWatermark;
    /**
     * Starts true, so the watermark tab is hidden until setSimpleView(false) is called.
     */
    private boolean mSimpleView = true;
    private JCheckBox chkTextOnImageEnabled;
    private JCheckBox chkTextOnImageVideoEnabled;
    private ImageTablePane mBackgroundsTable;
    private JCheckBox chkBackgroundsCrop;
    private JCheckBox chkBackgroundsResize;
    private JSpinner spnBackgroundsMaxWidth;
    private GoToPageListener mGoToPageListener;
    private JSlider mWatermarkWidthSlider;
    private JSlider mWatermarkMarginSlider;
    private ImagePanel mWatermarkImage;
    private ImagePositionComboBox cbxWatermarkPosition;
    /**
     * Cached decoded watermark file; null forces updateWatermarkImage to read it from disk again.
     */
    private BufferedImage mWatermarkBufferedImage;
    /**
     * Cached decoded first background image; it is reset to null only in update(), so a background
     * change appears in the preview after the next update().
     */
    private BufferedImage mWatermarkBackgroundImage;
    /**
     * Kept as a field because updateWatermarkImage enables it only while a watermark file exists.
     */
    private JButton btnClearForegroundImage;

    /**
     * Target sites for the background info link; onLinkClicked picks one by the clicked link text.
     */
    private static final String URL_UNSPLASH_WEBSITE = "https://unsplash.com";
    private static final String URL_PEXELS_WEBSITE = "https://www.pexels.com";
    private static final String URL_PIXABAY_WEBSITE = "https://pixabay.com";

    /**************************************************************************
     * Constructor.
     *************************************************************************/
    public TextOnImagePanel(CommonReaderSettings settings) {
        super(settings);
        
        setLayout(new BorderLayout());
        
        mTabs = new JTabbedPane();        
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        // mTabs must be assigned before this call, because updateWatermarkTab reads the field
        // rather than the tabs parameter.
        addTabs(mTabs);
        add(mTabs, BorderLayout.CENTER);
    }
    
    /**************************************************************************
     * Add the tabs to the tabbed panel. The watermark tab is only shown when
     * not in simple view.
     *************************************************************************/
    protected void addTabs(JTabbedPane tabs) {
        // The text-on-image tab must come first and the backgrounds tab second, to keep the index
        // used by gotoBackgroundsPage.
        JPanel tabTextOnImage = buildTextOnImagePanel();
        tabs.addTab(getString("Text_On_Image"), tabTextOnImage);
        
        JPanel tabBackgrounds = buildBackgroundImagesPanel();
        tabs.addTab(getString("Images_Backgrounds"), tabBackgrounds);
        
        mTabWatermark = buildWatermarkPanel();
        // Passes !mSimpleView, so with the initial simple view the built watermark panel is not
        // shown yet.
        updateWatermarkTab();
    }
    
    private void updateWatermarkTab() {
        updateOptionalTab(mTabs, !mSimpleView, "Text_On_Image_Watermark", mTabWatermark);
    }

    @Override
    public void setSimpleView(boolean simpleView) {
        // Acts only on a real change, so repeated calls with the same mode don't touch the tabs.
        if (mSimpleView != simpleView) {
            mSimpleView = simpleView;
            
            // update the tabs
            updateWatermarkTab();
        }
    }

    /**************************************************************************
     * Build the Creating Text On Image Products panel.
     *************************************************************************/
    protected JPanel buildTextOnImagePanel() {
        JPanel panel = new JPanel();
        // JGoodies column and row specs; each component constraint below reads "column, row,
        // column span, row span" within this grid.
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 20dlu, 20dlu:grow, 24dlu",
                "12dlu, 12dlu, 1dlu, pref, 6dlu, 15dlu, 12dlu, pref, 6dlu, pref, 6dlu, pref, 16dlu, 12dlu, 3dlu, 15dlu");
        panel.setLayout(layout);
        // Checkbox actions save at once; setSelected in update() fires no ActionEvent, so these
        // need no pause check.
        ActionListener actionListener = e -> save();

        // Create text on image products
        JLabel lbl = this.buildBoldLabel(getString("Text_On_Image"));
        panel.add(lbl, "2, 2, 3, 1");
        lbl = this.buildMultiLineLabel(getString("Text_On_Image_Info"));
        panel.add(lbl, "2, 4, 3, 1");
        chkTextOnImageEnabled = new JCheckBox(getString("Text_On_Image_Enabled"));
        chkTextOnImageEnabled.addActionListener(actionListener);
        panel.add(chkTextOnImageEnabled, "3, 6, 2, 1");
        
        // Configuration settings
        lbl = this.buildMultiLineLabel(getString("Text_On_Image_Config_1"));
        panel.add(lbl, "2, 8, 3, 1");
        LinkLabel lblConfigImages = new LinkLabel(getString("Text_On_Image_Config_2"));
        // Stays inside this panel by switching to the backgrounds tab.
        lblConfigImages.setListener(link -> gotoBackgroundsPage());
        panel.add(lblConfigImages, "3, 10, 2, 1");
        LinkLabel lblConfigFonts = new LinkLabel(getString("Text_On_Image_Config_3"));
        // Hands navigation to the listener given through setGoToPageListener, passing the current
        // library.
        lblConfigFonts.setListener(link -> getGoToPageListener().onGoToFontFilesPage(getLibrary()));
        panel.add(lblConfigFonts, "3, 12, 2, 1");

        // Additional settings
        lbl = this.buildBoldLabel(getString("Text_On_Image_Additional_Settings"));
        panel.add(lbl, "2, 14, 3, 1");
        chkTextOnImageVideoEnabled = new JCheckBox(getString("Text_On_Image_Allow_Save_As_Video"));
        chkTextOnImageVideoEnabled.addActionListener(actionListener);
        panel.add(chkTextOnImageVideoEnabled, "3, 16, 2, 1");
        
        return panel;
    }

    /**************************************************************************
     * Go to the background settings page.
     *************************************************************************/
    private void gotoBackgroundsPage() {
        // Index 1 is the backgrounds tab, as set by the order in addTabs.
        mTabs.setSelectedIndex(1);
    }

    /**************************************************************************
     * Go to the sharing page for the first book collection.
     *************************************************************************/
    private void gotoSharingPage() {
        // Uses the library's first book collection as the one whose sharing page is opened.
        BookCollection bc = getLibrary().getFirstBookCollection();
        this.getGoToPageListener().onGoToBookCollectionSharingPage(getLibrary(), bc);
    }

    /**************************************************************************
     * Build the image background panel to select images. There is an info panel
     * at the top and below it a table for showing the images.
     *************************************************************************/
    private JPanel buildBackgroundImagesPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
        JPanel topPanel = new JPanel(new BorderLayout());
        
        JPanel infoPanel = new JPanel();

        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 36dlu, 70dlu, 40dlu, 6dlu, 30dlu, 100dlu:grow, 12dlu",
                "12dlu, pref, 3dlu, pref, 3dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");
        infoPanel.setLayout(layout);
        ActionListener actionListener = e -> save();
        // The spinner fires ChangeEvents when update() calls setValue, so the pause flag stops
        // those programmatic changes from saving.
        ChangeListener changeListener = e -> {
            if (!mPauseListeners) {
                save();
            }
        };
        
        JLabel lblInfo = this.buildMultiLineLabel(getString("Images_Backgrounds_Info_1"));
        infoPanel.add(lblInfo, "2, 2, 7, 1");
        JLabel lblInfo2 = this.buildMultiLineLabel(getString("Images_Backgrounds_Info_2"));
        infoPanel.add(lblInfo2, "2, 4, 7, 1");        
        LinkLabel lblInfo3 = new LinkLabel(getString("Images_Backgrounds_Websites"));
        infoPanel.add(lblInfo3, "2, 6, 7, 1");
        lblInfo3.setListener(new LinkClickListener() {
            @Override
            public void onLinkClicked(String link) {
                // Match is a case-insensitive substring test on the clicked link text; text that
                // matches none of the three names opens nothing.
                if (link.toLowerCase().contains("unsplash")) {
                    launchWebsite(URL_UNSPLASH_WEBSITE);
                } else if (link.toLowerCase().contains("pexels")) {
                    launchWebsite(URL_PEXELS_WEBSITE);
                } else if (link.toLowerCase().contains("pixabay")) {
                    launchWebsite(URL_PIXABAY_WEBSITE);
                }
            }

            @Override
            public String onGetLinkToolTip(String link) {
                // Tooltip is the matching site URL, or an empty string when the link text names no
                // known site.
                String url = "";
                if (link.toLowerCase().contains("unsplash")) {
                    url = URL_UNSPLASH_WEBSITE;
                } else if (link.toLowerCase().contains("pexels")) {
                    url = URL_PEXELS_WEBSITE;
                } else if (link.toLowerCase().contains("pixabay")) {
                    url = URL_PIXABAY_WEBSITE;
                }
                return url;
            }
        });
        
        // Crop and resize start checked; update() then replaces them with the stored feature
        // values.
        chkBackgroundsCrop = new JCheckBox(getString("Images_Backgrounds_Crop"), true);
        chkBackgroundsCrop.addActionListener(actionListener);
        infoPanel.add(chkBackgroundsCrop, "3, 8, 6, 1");
        
        chkBackgroundsResize = new JCheckBox(getString("Images_Illustrations_Resize"), true);
        chkBackgroundsResize.addActionListener(actionListener);
        infoPanel.add(chkBackgroundsResize, "3, 10, 6, 1");
        
        JLabel lblMaxWidth = this.buildLabel(getString("Images_Illustrations_Max_Width"));
        infoPanel.add(lblMaxWidth, "4, 12, 1, 1");

        // Initial 1080, limits 200 to 1600, step 10, so the arrows move 1080 to 1090 and stop at
        // the bounds.
        SpinnerModel modelCode = new SpinnerNumberModel(1080, 200, 1600, 10);
        spnBackgroundsMaxWidth = new JSpinner(modelCode);
        infoPanel.add(spnBackgroundsMaxWidth, "5, 12, 1, 1");
        spnBackgroundsMaxWidth.addChangeListener(changeListener);

        JLabel lblPixels = this.buildLabel(getString("Images_Illustrations_Max_Width_Pixels"));
        infoPanel.add(lblPixels, "7, 12, 1, 1");
        
        topPanel.add(infoPanel, BorderLayout.CENTER);
        
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(new EmptyBorder(0, 6, 6, 6));
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Images_Add_Image"));
        // After adding images, the full update() reloads every control and clears the preview
        // caches, so a new first background reaches the watermark preview.
        btnAdd.addActionListener(e -> {
            mBackgroundsTable.addImages();
            update();
        });
        buttonsPanel.add(btnAdd);
        
        JButton btnGallery = new JButton();
        btnGallery.setText(getString("Images_Choose_From_Gallery"));
        btnGallery.addActionListener(e -> showBackgroundImageGalleryDialog());
        buttonsPanel.add(btnGallery);
        
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        
        panel.add(topPanel, BorderLayout.PAGE_START);
        
        // The add-button lambda reads this field only when clicked, so creating the table after
        // the buttons is fine.
        mBackgroundsTable = new ImageTablePane(getSettings(), "background");
        panel.add(mBackgroundsTable, BorderLayout.CENTER);
        
        return panel;
    }
    
    /**************************************************************************
     * Update the background images table.
     *************************************************************************/
    protected void updateBackgroundImagesTable(ImageTablePane table) {
        // Null tolerant; when a table is given, it gets the current background collection and app
        // definition before it redraws.
        if (table != null) {
            table.setImages(getBackgroundImages());
            table.setAppDefinition(getAppDefinition());
            table.updateTable();
        }
    }
      
    /**************************************************************************
     * Show the background image gallery dialog from which they can select
     * images to use.
     *************************************************************************/
    private void showBackgroundImageGalleryDialog() {
        // Offers every image file in the settings' background gallery folder; the dialog shows
        // what the user may pick.
        ChooseImageFromGalleryDialog dlg = new ChooseImageFromGalleryDialog(
                this.getRootWindow(), getAppDefinition(), getSettings(),
                getBackgroundImageGalleryFilenames(), 4);
        dlg.setAllowMultiSelect(true);
        dlg.setUseThumbnails(true);
        // Thumbnails are read first from the gallery's own thumbnails subfolder, then from the
        // temp folder, and new 200-pixel thumbnails are written only to the temp folder.
        String thumbnailsFolder = FileUtils.fileSep(getSettings().getBackgroundImagesDir(), "thumbnails");
        String writeFolder = FileManager.getTempThumbnailsDir("");
        List<String> thumbnailFolders = new ArrayList<>();
        thumbnailFolders.add(thumbnailsFolder);
        thumbnailFolders.add(writeFolder);
        dlg.setThumbnailReadFolders(thumbnailFolders);
        dlg.setThumbnailWriteFolder(writeFolder);
        dlg.setThumbnailWidth(200);
        dlg.setVisible(true);
        
        // Nothing is added if the dialog was cancelled; otherwise each selected file goes into the
        // "background" collection through ImageManager.
        if (dlg.isSuccessful()) {
            Images images = getAppConfig().getImageCollections().getImages("background");
            List<String> imgFilenames = dlg.getSelectedImageFilenames();
            ImageManager imgManager = new ImageManager(getAppDefinition());
            for (String imgFilename : imgFilenames) {
                imgManager.addImage(images, imgFilename);
            }
            // Only the table is redrawn here; the watermark preview keeps its cached background
            // until update() runs.
            mBackgroundsTable.updateTable();
        }
    }

    /**************************************************************************
     * Get the filenames in the background images gallery.
     *************************************************************************/
    private List<String> getBackgroundImageGalleryFilenames() {
        // Returns full paths of the gallery folder's image-type files only; a null listing gives
        // an empty list.
        String dir = getSettings().getBackgroundImagesDir();
        List<String> imgFilenames = FileUtils.getFilenameList(dir);
        List<String> filenames = new ArrayList<>();
        if (imgFilenames != null) {
            for (String imgFilename : imgFilenames) {
                if (FileType.isImage(imgFilename)) {
                    filenames.add(FileUtils.fileSep(dir, imgFilename));
                }
            }
        }
        return filenames;
    }

    /**************************************************************************
     * Build the watermark panel.
     *************************************************************************/
    private JPanel buildWatermarkPanel() {
        JPanel panel = new JPanel();
        // The preview sits in column 3 and the buttons, position, width and margin controls stack
        // in column 5.
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 204dlu, 18dlu, 110dlu, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, pref, 3dlu, pref, 12dlu, 15dlu, 3dlu, 15dlu, 10dlu, 12dlu, 1dlu, 15dlu, 10dlu, 12dlu, 1dlu, 15dlu, 10dlu, 12dlu, 1dlu, 15dlu, 120dlu");
        panel.setLayout(layout);
        
        // Slider handler: it raises the pause flag during its own work, so events set off by save
        // or the redraw are ignored, then it marks the library modified. It runs on every slider
        // change, so dragging redraws the preview continuously.
        ChangeListener changeListener = e -> {
            if (!mPauseListeners) {
                mPauseListeners = true;
                save();
                updateWatermarkImage();
                getLibrary().setModified();
                mPauseListeners = false;
            }
        };
        // Position handler: same save, redraw and modified steps as the slider handler, but
        // without the pause check.
        ActionListener actionListener = e -> {
            save();
            updateWatermarkImage();
            getLibrary().setModified();
        };

        // Introduction
        JLabel lbl = this.buildBoldLabel(getString("Text_On_Image_Watermark"));
        panel.add(lbl, "2, 2, 5, 1");

        lbl = this.buildMultiLineLabel(getString("Text_On_Image_Watermark_Info_1"));
        panel.add(lbl, "2, 3, 5, 1");
        lbl = this.buildMultiLineLabel(getString("Text_On_Image_Watermark_Info_2"));
        panel.add(lbl, "2, 5, 5, 1");
        
        // Build the image panel with the buttons
        int imageSize = dialogUnitYToPixels(200);
        mWatermarkImage = new ImagePanel(getSettings());  
        mWatermarkImage.setDefaultImageWidth(imageSize);
        mWatermarkImage.setDefaultImageHeight(imageSize);
        mWatermarkImage.setFixedBorders(true);
        // Spans 16 rows, rows 7 to 22, so the preview runs beside all the controls in column 5.
        panel.add(mWatermarkImage, "3, 7, 1, 16");
        
        JButton btnSelectForegroundImage = new JButton();
        btnSelectForegroundImage.setText(getString("Button_Select_Image"));
        btnSelectForegroundImage.addActionListener(e -> selectWatermarkImage());
        panel.add(btnSelectForegroundImage, "5, 7, 1, 1");
        
        btnClearForegroundImage = new JButton();
        btnClearForegroundImage.setText(getString("Button_Clear_Image"));
        btnClearForegroundImage.addActionListener(e -> clearWatermarkImage());
        panel.add(btnClearForegroundImage, "5, 9, 1, 1");
        
        lbl = this.buildLabel(getString("Text_On_Image_Watermark_Position"));
        panel.add(lbl, "5, 11, 1, 1");
        cbxWatermarkPosition = new ImagePositionComboBox();
        panel.add(cbxWatermarkPosition, "5, 13, 1, 1");
        cbxWatermarkPosition.addActionListener(actionListener);
        
        lbl = this.buildLabel(getString("Text_On_Image_Watermark_Width"));
        panel.add(lbl, "5, 15, 1, 1");
        
        // Watermark width as a percent of the preview width: 5 to 100, default 15.
        mWatermarkWidthSlider = new JSlider(JSlider.HORIZONTAL, 5, 100, 15);
        mWatermarkWidthSlider.setMajorTickSpacing(10);
        mWatermarkWidthSlider.setMinorTickSpacing(5);
        mWatermarkWidthSlider.setPaintTicks(true);
        mWatermarkWidthSlider.addChangeListener(changeListener);
        panel.add(mWatermarkWidthSlider, "5, 17, 1, 1");
        
        lbl = this.buildLabel(getString("Text_On_Image_Watermark_Margin"));
        panel.add(lbl, "5, 19, 1, 1");
        
        // Margin percent passed to ImagePosition.getPosition: 0 to 10, default 1.
        mWatermarkMarginSlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 1);
        mWatermarkMarginSlider.setMajorTickSpacing(2);
        mWatermarkMarginSlider.setMinorTickSpacing(1);
        mWatermarkMarginSlider.setPaintTicks(true);
        mWatermarkMarginSlider.addChangeListener(changeListener);
        panel.add(mWatermarkMarginSlider, "5, 21, 1, 1");
        
        return panel;
    }
    
    /**************************************************************************
     * Select the watermark image.
     *************************************************************************/
    private void selectWatermarkImage() {
        // When the remembered images folder no longer exists, an empty path is used instead.
        String startDir = getSettings().getDefaultFolder("images");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        String title = this.getString("Images_Select_Image");
        fileChooser.setDialogTitle(title);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        // Only PNG files can be chosen, because the all-files filter is turned off below.
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Images (*.png)", "png");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);
        DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {          
            // Remembers the chosen file's folder as the next start folder, even if the file check
            // below fails.
            getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
            String imageFilename = fileChooser.getSelectedFile().getPath();
            if (FileUtils.fileExists(imageFilename)) {
                // At most one watermark is kept: old entries are removed, and the cached image is
                // cleared, before the new file is added and the preview redrawn.
                removeExistingWatermarkImages();
                ImageManager imgManager = new ImageManager(getAppDefinition());
                imgManager.addImage(getWatermarkImages(), imageFilename);
                updateWatermarkImage();
            }
        }
    }
    
    /**************************************************************************
     * Remove any watermark images. There shouldn't be more than one, but we'll
     * remove all of them.
     *************************************************************************/
    private void removeExistingWatermarkImages() {
        // Files are only marked for deletion through FileManager; they are found under the library
        // data dir's watermark folder. A null collection is skipped.
        Images images = getWatermarkImages();
        if (images != null) {
            String watermarkFolder = FileManager.getWatermarkImagesFolder(getLibrary().getDataDir());
            for (Image image : images) {
                String imgFilename = FileUtils.fileSep(watermarkFolder, image.getFilename());
                FileManager.markFileForDeletion(imgFilename);
            }
            images.clear();
            // Clearing the cache stops updateWatermarkImage from drawing the removed image.
            mWatermarkBufferedImage = null;
            getLibrary().setModified();
        }
    }
    
    /**************************************************************************
     * Clear the watermark image and mark its file for deletion.
     *************************************************************************/
    private void clearWatermarkImage() {
        removeExistingWatermarkImages();
        updateWatermarkImage();
    }
    
    /**************************************************************************
     * Save all settings
     *************************************************************************/
    private void save() {
            
        // Writes the state of every control into the shared Features object; update() reads the
        // same keys back.
        Features features = getAppDefinition().getAppConfig().getFeatures();
        
        // Each group is guarded by one of its controls; the other controls in the group are built
        // in the same method.
        if (chkTextOnImageEnabled != null) {
            features.setBooleanValue("text-on-image", chkTextOnImageEnabled.isSelected());
            features.setBooleanValue("text-on-image-video", chkTextOnImageVideoEnabled.isSelected());
        }
        
        if (chkBackgroundsResize != null) {
            features.setBooleanValue("backgrounds-crop", chkBackgroundsCrop.isSelected());
            features.setBooleanValue("backgrounds-resize", chkBackgroundsResize.isSelected());
            // The model was built from int values, so its value is an Integer.
            int maxWidth = (Integer)spnBackgroundsMaxWidth.getValue();
            features.setIntegerValue("backgrounds-resize-width", maxWidth);
        }

        features.setIntegerValue("text-on-image-watermark-width", getWatermarkWidth());
        features.setIntegerValue("text-on-image-watermark-margin", getWatermarkMargin());
        ImagePosition imagePosition = getWatermarkPosition();
        // With no selected position, BOTTOM_RIGHT's text is stored, so the key always gets a
        // value.
        String imagePositionValue = (imagePosition != null) ? imagePosition.getText() : ImagePosition.BOTTOM_RIGHT.getText();
        features.setValue("text-on-image-watermark-position", imagePositionValue);
    }
    
    /**************************************************************************
     * Update the GUI display based on the settings.
     *************************************************************************/
    @Override
    public void update() {
        // The base class is updated first; then listeners pause while the controls are loaded.
        super.update();
        
        // Without the pause, setting the margin slider at 526 would call save() while the width
        // slider still held its old value, writing that stale width back before it is read at 527.
        mPauseListeners = true;
        
        Features features = getAppDefinition().getAppConfig().getFeatures();
        
        if (chkTextOnImageEnabled != null) {
            chkTextOnImageEnabled.setSelected(features.hasFeature("text-on-image"));
            chkTextOnImageVideoEnabled.setSelected(features.hasFeature("text-on-image-video"));
        }
        
        // Reloads the background table from the config before the other controls are filled.
        updateBackgroundImagesTable(mBackgroundsTable);
            
        if (chkBackgroundsResize != null) {
            chkBackgroundsCrop.setSelected(features.hasFeature("backgrounds-crop"));
            chkBackgroundsResize.setSelected(features.hasFeature("backgrounds-resize"));
            spnBackgroundsMaxWidth.setValue(features.getIntegerValue("backgrounds-resize-width"));
        }

        int marginPercent = features.getIntegerValue("text-on-image-watermark-margin");
        mWatermarkMarginSlider.setValue(marginPercent);
        int widthPercent = features.getIntegerValue("text-on-image-watermark-width");
        mWatermarkWidthSlider.setValue(widthPercent);
        ImagePosition imagePos = ImagePosition.fromString(features.getValue("text-on-image-watermark-position"));
        cbxWatermarkPosition.setSelectedPosition(imagePos);
        
        // Both caches are cleared so the preview rereads the files and picks up changed background
        // or watermark images.
        mWatermarkBufferedImage = null;
        mWatermarkBackgroundImage = null;
        updateWatermarkImage();
        
        mPauseListeners = false;
    }

    /**************************************************************************
     * Get the listener that handles jumping to specific pages.
     *************************************************************************/
    protected GoToPageListener getGoToPageListener() {
        // Returns whatever was set through setGoToPageListener.
        return mGoToPageListener;
    }
    
    /**************************************************************************
     * Set the listener that handles jumping to specific pages.
     *************************************************************************/
    public void setGoToPageListener(GoToPageListener listener) {
        mGoToPageListener = listener;
    }
    
    /**************************************************************************
     * Update the image showing the watermark image and optional background
     * images.
     *************************************************************************/
    public void updateWatermarkImage() {
        // The background is read once and cached; if its file is missing the cache stays null and
        // is tried again on the next call.
        try {
            if (mWatermarkBackgroundImage == null) {
                String backgroundFilename = getFullFirstBackgroundFilename();
                if (FileUtils.fileExists(backgroundFilename)) {
                    mWatermarkBackgroundImage = ImageIO.read(new File(backgroundFilename));
                }
            }
            
            // Preview is composed on a 1024 by 1024 ARGB canvas; the background is stretched to
            // fill the square whatever its shape.
            int imageSize = 1024;
            BufferedImage image = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            boolean hasBackground = false;
            if (mWatermarkBackgroundImage != null) {
                g2d.drawImage(mWatermarkBackgroundImage, 0, 0, imageSize, imageSize, this);
                hasBackground = true;
            }
        
            String watermarkFilename = getFullWatermarkImageFilename();
            boolean hasWatermark = FileUtils.fileExists(watermarkFilename);
            if (hasWatermark) {
                if (mWatermarkBufferedImage == null) {
                    mWatermarkBufferedImage = ImageIO.read(new File(watermarkFilename));
                }
            
                // Width is a percent of 1024 in integer math, and the height keeps the watermark's
                // aspect ratio. For example, 15 percent gives 15360/100 = 153, and a 400 by 200
                // watermark then gets height 0.5 × 153 = 76.
                int watermarkWidth = imageSize * getWatermarkWidth() / 100;
                int watermarkHeight = (int)((double)mWatermarkBufferedImage.getHeight() / 
                    (double)mWatermarkBufferedImage.getWidth() * watermarkWidth);
                
                // Determine the position of the image
                int marginPercent = getWatermarkMargin();
                ImagePosition imagePos = getWatermarkPosition();
                // ImagePosition.getPosition turns the chosen corner or edge, the canvas size, the
                // watermark size and the margin percent into the top-left drawing point.
                PointXY pos = ImagePosition.getPosition(imagePos, imageSize, imageSize,
                    watermarkWidth, watermarkHeight, marginPercent);

                g2d.drawImage(mWatermarkBufferedImage, pos.getX(), pos.getY(), watermarkWidth, watermarkHeight, this);                                    
            }
            
            // The preview is blanked only when neither image exists; a background alone is still
            // shown.
            if (!hasWatermark && !hasBackground) {
                mWatermarkImage.blankImage();
            } else {
                mWatermarkImage.updateImage(image);
            }
            
            // Watermark controls are enabled only while a watermark file exists, because they have
            // no effect without one.
            btnClearForegroundImage.setEnabled(hasWatermark);
            mWatermarkWidthSlider.setEnabled(hasWatermark);
            mWatermarkMarginSlider.setEnabled(hasWatermark);
            cbxWatermarkPosition.setEnabled(hasWatermark);
                
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**************************************************************************
     * Get the full watermark filename path.
     *************************************************************************/
    private String getFullWatermarkImageFilename() {
        // Builds the full path of the first watermark entry under the library's watermark folder,
        // or returns an empty string when the collection is empty.
        String imgFilename = "";
        Images images = getWatermarkImages();
        if (!images.isEmpty()) {
            String watermarkFolder = FileManager.getWatermarkImagesFolder(getLibrary().getDataDir());
            imgFilename = FileUtils.fileSep(watermarkFolder, images.get(0).getFilename());
        }
        return imgFilename;
    }
    
    /**************************************************************************
     * Get the full first background image filename path.
     *************************************************************************/
    private String getFullFirstBackgroundFilename() {
        // Only the first background entry is used, resolved under the library's background images
        // folder; an empty collection gives an empty string.
        String imgFilename = "";
        Images images = getBackgroundImages();
        if (!images.isEmpty()) {
            String backgroundFolder = FileManager.getBackgroundImagesFolder(getLibrary().getDataDir());
            imgFilename = FileUtils.fileSep(backgroundFolder, images.get(0).getFilename());
        }
        return imgFilename;
    }
    
    /**************************************************************************
     * Get the background images list.
     *************************************************************************/
    private Images getBackgroundImages() {
        // Same "background" collection that the gallery dialog and the table add to.
        return getAppConfig().getImageCollections().getImages("background");
    }
    
    /**************************************************************************
     * Get the watermark images list.
     *************************************************************************/
    private Images getWatermarkImages() {
        // Watermark collection; selectWatermarkImage keeps it at one entry.
        return getAppConfig().getImageCollections().getImages("watermark");
    }
    
    /**************************************************************************
     * Get the watermark image position.
     *************************************************************************/
    private ImagePosition getWatermarkPosition() {
        // Reads the live combo box, so save and the preview always use what is currently shown.
        return cbxWatermarkPosition.getSelectedPosition();
    }

    /**************************************************************************
     * Get the watermark logo width.
     *************************************************************************/
    private int getWatermarkWidth() {
        // Live slider value, as a percent from 5 to 100.
        return mWatermarkWidthSlider.getValue();
    }

    /**************************************************************************
     * Get the watermark logo margin.
     *************************************************************************/
    private int getWatermarkMargin() {
        // Live slider value, as a percent from 0 to 10.
        return mWatermarkMarginSlider.getValue();
    }
}
