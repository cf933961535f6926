/*
 * Builds a wizard page for choosing a launcher icon from a table. The table lists built-in icons
 * found under the settings icons folder, an icon made in CreateIconWizard, or the largest of the
 * custom icons. Pressing Next queues the chosen icon's files in the shared ImageManager, either
 * the size set of a built-in icon or every custom icon. mCreatedIconFilename and
 * mIconCreatedInWizard link the create wizard to the current selection. They decide whether the
 * app's adaptive icon settings survive when the icon is added.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.icon.CreateIconWizard;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ImageChooserTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

public class NewAppIconPanel extends BaseWizardPage implements ImageChooserTablePane.ImageTableListener {
    private boolean mPauseListeners = false;
    /**
     * True while the selected image is the one CreateIconWizard produced. addSelectedIconToApp
     * then keeps the adaptive icon config instead of clearing it.
     */
    private boolean mIconCreatedInWizard = false;
    /**
     * An empty string means no icon has been created yet. Every test on it uses isNotBlank or
     * isBlank.
     */
    private String mCreatedIconFilename = "";
    private final ImageManager mImageManager;
    private final ImageChooserTablePane mImageChooserTable;

    public NewAppIconPanel(Settings settings, AppDefinition app, ImageManager imgManager, boolean allowCustomImage) {
        super(settings);
        setAppDefinition(app);
        mImageManager = imgManager;

        // New App Icon  Layout
        FormLayout layout = new FormLayout(
                "12dlu, 0dlu, 50dlu:grow, 8dlu, 80dlu, 12dlu",               // add columns
                "12dlu, pref, 10dlu, 15dlu, 50dlu:grow, 12dlu"          // add rows
        );
        setLayout(layout);

        String info = getString("App_New_App_Icon_Page_Info_1");
        if (allowCustomImage) {
            info += " " + getString("App_New_App_Icon_Page_Info_2");
        }
        JLabel lblInfo = buildMultiLineLabel(info);
        add(lblInfo, "2, 2, 4, 1");

        // With the create button, the table covers only column 3 and shows 4 image columns,
        // leaving column 5 for the button. Without it, colSpans is 3, giving "3, 4, 3, 3" (columns
        // 3 to 5, rows 4 to 6) and 6 image columns.
        int maxColumns = allowCustomImage ? 4 : 6;
        mImageChooserTable = new ImageChooserTablePane(settings, "launcher", maxColumns, 90, this);
        int colSpans = allowCustomImage ? 1 : 3;
        add(mImageChooserTable, "3, 4, " + colSpans + ", 3");

        if (allowCustomImage) {
            JButton btnCreateIcon = new JButton();
            btnCreateIcon.setText(getString("Images_Android_App_Icon_Create_Button"));
            btnCreateIcon.addActionListener(e -> showCreateIconWizard());
            add(btnCreateIcon, "5, 4, 1, 1");
        }

        // Fills the table at construction, so it has content before the first update().
        updateTable();
    }

    @Override
    public void onImageSelectionChanged(String imageFilename) {
        if (!mPauseListeners) {
            // While update() reloads the table, selection events leave the flag as it is.
            // Otherwise the flag holds only if the new selection equals the created icon's name,
            // compared without case.
            mIconCreatedInWizard = StringUtils.isNotBlank(mCreatedIconFilename) && mCreatedIconFilename.equalsIgnoreCase(imageFilename);
        }
        // Runs even while paused, so the wizard always learns that the selection may have changed.
        notifyPageContentsChanged();
    }

    @Override
    public String getPageTitle() {
        return getString("App_New_App_Icon_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("App_New_App_Icon_Page_Subtitle");
    }

    @Override
    public void update() {
        if (getAppDefinition() != null) {
            mPauseListeners = true;
            updateTable();
            mPauseListeners = false;
        }
    }

    public void updateTable() {
        mImageChooserTable.setImageFilenames(getIconFilenames());
        mImageChooserTable.refreshTable();
    }

    private void refreshTable() {
        mImageChooserTable.refreshTable();
    }

    private void selectLastCell() {
        mImageChooserTable.selectLastCell();
    }

    // Called when the Next button is pressed.
    @Override
    public boolean onNextButtonClick() {
        addSelectedIconToApp();
        return true;
    }

    public void addSelectedIconToApp() {
        String filename = mImageChooserTable.getSelectedImageFilename();
        if (StringUtils.isNotBlank(filename)) {
            // The queue is emptied first, so pressing Next again replaces the queued files instead
            // of adding to them.
            mImageManager.clearQueuedIcons();
            // Clear any existing adaptive icon information.
            if (!mIconCreatedInWizard) {
                getAppDefinition().getAppConfig().getAdaptiveIcon().clear();
            }
            // A built-in icon is recognised by its path starting with the settings icons folder,
            // compared without case.
            if (filename.toLowerCase().startsWith(getSettings().getIconsDir().toLowerCase())) {
                // We have a built-in app icon.
                String baseFilename = getBaseIconFilename(filename);
                String dir = FileUtils.filePath(filename);
                queueIconToAdd(dir, baseFilename);
                queueIconToAdd(dir, baseFilename + "-36.png");
                queueIconToAdd(dir, baseFilename + "-48.png");
                queueIconToAdd(dir, baseFilename + "-72.png");
                queueIconToAdd(dir, baseFilename + "-96.png");
                queueIconToAdd(dir, baseFilename + "-144.png");
                queueIconToAdd(dir, baseFilename + "-192.png");
                queueIconToAdd(dir, baseFilename + ".png");
                // Adaptive icon data is applied only when the ImageManager finds gallery info for
                // this icon's folder.
                initAdaptiveIconFromGallery(dir);
            } else {
                // User added icon.
                for (String iconFilename : mImageManager.getCustomIconFilenames()) {
                    mImageManager.queueIconToAdd(iconFilename);
                }
            }
        }
    }

    public String getSelectedImageFilename() {
        return mImageChooserTable.getSelectedImageFilename();
    }

    /**
     * Removes the folder and extension, then deletes "-72", "-96" and "-144" wherever they occur
     * in the name. For example, "star-144.png" becomes "star".
     */
    private String getBaseIconFilename(String filename) {
        String baseFilename = FileUtils.filenameWithoutPathAndExt(filename);
        baseFilename = baseFilename.replace("-72", "");
        baseFilename = baseFilename.replace("-96", "");
        baseFilename = baseFilename.replace("-144", "");
        return baseFilename;
    }

    private void queueIconToAdd(String iconsDir, String filename) {
        mImageManager.queueIconToAdd(FileUtils.fileSep(iconsDir, filename));
    }

    private void initAdaptiveIconFromGallery(String iconDir) {
        ImageManager.GalleryAdaptiveIconInfo iconInfo = mImageManager.getGalleryAdaptiveIconInfo(iconDir);
        if (iconInfo != null) {
            mImageManager.initAdaptiveAndroidIconFromGallery(iconInfo);
        }
    }

    private void showCreateIconWizard() {
        // On success, the wizard's files replace the custom icon list. The main created file is
        // remembered so getIconFilenames lists it first and the selection counts as wizard-made.
        // The table is then rebuilt.
        CreateIconWizard dlg = new CreateIconWizard(getRootWindow(), getAppDefinition(), getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            mImageManager.clearQueuedIcons();
            mImageManager.getCustomIconFilenames().clear();
            mImageManager.getCustomIconFilenames().addAll(dlg.getCreatedIconFilenames());
            mCreatedIconFilename = dlg.getCreatedIconFilename();
            mIconCreatedInWizard = StringUtils.isNotBlank(mCreatedIconFilename);
            updateTable();
            notifyPageContentsChanged();
        }
    }

    public boolean hasSelectedImage() {
        return mImageChooserTable.hasSelectedImage();
    }

    // Build a list of icon filenames from the created icon, the icons folder and any custom icons.
    private List<String> getIconFilenames() {
        // Order is the created icon, then the folder icons, then the largest custom icon. The
        // custom icon is added only when no icon was created in the wizard, since the created one
        // already stands for that set.
        List<String> iconFilenames = new ArrayList<>();
        if (StringUtils.isNotBlank(mCreatedIconFilename)) {
            iconFilenames.add(mCreatedIconFilename);
        }
        addIconsFromFolder(getSettings().getIconsDir(), iconFilenames);
        if (!mImageManager.getCustomIconFilenames().isEmpty() && StringUtils.isBlank(mCreatedIconFilename)) {
            // We have a custom icon. Let's find the image for the largest icon and add it.
            int largestWidth = 0;
            String largestIconFilename = null;
            for (String imgFilename: mImageManager.getCustomIconFilenames()) {
                Dimension dim = FileUtils.getImageDimension(imgFilename);
                // Strict ">" keeps the first of equal widths. For example, custom icons 48, 192
                // and 96 wide select the 192 one.
                if (dim.width > largestWidth) {
                    largestWidth = dim.width;
                    largestIconFilename = imgFilename;
                }
            }
            iconFilenames.add(largestIconFilename);
        }
        return iconFilenames;
    }

    /**
     * Adds one preview per icon set. It takes the "-72.png" file, falls back to "-96.png" if no
     * -72 sibling exists, and to "-144.png" only if neither exists. For example, a folder holding
     * star-96.png and star-144.png adds only star-96.png.
     */
    private void addIconsFromFolder(String folder, List<String> iconFilenames) {
        List<String> filenames = FileUtils.getFilenameList(folder);
        if (filenames != null) {
            for (String imageFilename : filenames) {
                String fullFilename = FileUtils.fileSep(folder, imageFilename);
                if (imageFilename.toLowerCase().endsWith("-72.png")) {
                    iconFilenames.add(fullFilename);
                } else if (imageFilename.toLowerCase().endsWith("-96.png")) {
                    String filename72 = imageFilename.toLowerCase().replace("-96.png", "-72.png");
                    // The sibling name is built in lower case and looked up without case, so
                    // "Star-72.PNG" still counts as present.
                    if (!StringUtils.containsCaseInsensitive(filenames, filename72)) {
                        iconFilenames.add(fullFilename);
                    }
                } else if (imageFilename.toLowerCase().endsWith("-144.png")) {
                    String filename72 = imageFilename.toLowerCase().replace("-144.png", "-72.png");
                    String filename96 = imageFilename.toLowerCase().replace("-144.png", "-96.png");
                    if (!StringUtils.containsCaseInsensitive(filenames, filename72) &&
                        !StringUtils.containsCaseInsensitive(filenames, filename96)) {
                        iconFilenames.add(fullFilename);
                    }
                }
            }
        }

        // Recursion is depth-first, so icons in subfolders follow those of their parent. A null
        // file or folder list is skipped.
        List<String> subFolders = FileUtils.getSubDirectoryList(folder);
        if (subFolders != null) {
            for (String subFolder : subFolders) {
                String fullSubFolderPath = FileUtils.fileSep(folder, subFolder);
                addIconsFromFolder(fullSubFolderPath, iconFilenames);
            }
        }
    }
}
