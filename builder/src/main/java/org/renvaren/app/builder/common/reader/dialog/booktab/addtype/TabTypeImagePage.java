/*
 * Lets the user attach images to a tab type in one of two ways. Image files can be added through
 * an ImageTablePane, or one icon can be picked from a gallery built from the settings' menu item
 * images folder. The table is bound to the tab type's own image list, and update rebinds and
 * refreshes it. A gallery choice clears the current images and lets CommonReaderFileManager add
 * the images for the chosen icon folder. The wizard skips this page when the tab type's style is
 * TEXT.
 */
package org.renvaren.app.builder.common.reader.dialog.booktab.addtype;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ChooseImageFromGalleryDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ImageTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.config.TabStyle;
import org.renvaren.app.lib.scripture.config.TabType;

public class TabTypeImagePage extends BaseWizardPage {
    private final TabType mTabType;
    private final ImageTablePane mImageTablePane;

    public TabTypeImagePage(final Settings settings, final AppDefinition app, final TabType tabType) {
        super(settings);
        mTabType = tabType;
        setAppDefinition(app);
        setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());

        JPanel infoPanel = new JPanel();
        // The form has one growing content column between 6dlu margins. Its three content rows
        // (two text labels and the link label) are separated by spacers and framed by padding
        // rows.
        FormLayout layout = new FormLayout(
                "6dlu, 100dlu:grow, 6dlu", // columns
                "10dlu, " +         // padding
                        "pref, " +          // first line
                        "3dlu, " +          // spacer
                        "pref, " +          // second line
                        "3dlu, " +          // spacer
                        "pref, " +          // third line
                        "6dlu");            // padding
        infoPanel.setLayout(layout);
        JLabel lbl = buildMultiLineLabel(getString("Tab_Type_Image_Info"));
        infoPanel.add(lbl, "2, 2, 1, 1");

        lbl = buildMultiLineLabel(getString("Menu_Item_Image_Info_2"));
        infoPanel.add(lbl, "2, 4, 1, 1");

        // The link label shows the message for this key.
        LinkLabel lblInfo3 = new LinkLabel(getString("Menu_Item_Image_Info_3"));
        infoPanel.add(lblInfo3, "2, 6, 1, 1");
        lblInfo3.setListener(link -> launchWebsite("http://romannurik.github.io/AndroidAssetStudio/icons-generic.html#size=24&padding=2"));

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(6), dialogUnitYToPixels(2), dialogUnitXToPixels(6)));
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Images_Add_Image"));
        buttonsPanel.add(btnAdd, BorderLayout.SOUTH);

        JButton btnGallery = new JButton();
        btnGallery.setText(getString("Images_Choose_From_Icon_Gallery_Button"));
        btnGallery.addActionListener(e -> showGalleryDialog());
        buttonsPanel.add(btnGallery);

        topPanel.add(infoPanel, BorderLayout.CENTER);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        add(topPanel, BorderLayout.NORTH);

        mImageTablePane = new ImageTablePane(getSettings(), "tab");
        add(mImageTablePane);

        // The add button hands file selection over to the table pane, which is built just above.
        btnAdd.addActionListener(e -> mImageTablePane.addImages());

        // Binding the table in the constructor makes the page show the tab type's existing images
        // at once, for example when an existing tab type is opened in the edit dialog.
        update();
    }

    private void showGalleryDialog() {
        // The gallery offers only the 72px previews found by getImageFilenames. Thumbnails are off
        // and multi-select is disabled, so at most one icon comes back.
        ChooseImageFromGalleryDialog dlg = new ChooseImageFromGalleryDialog(getRootWindow(), getAppDefinition(), getSettings(),
                getImageFilenames(), 8);
        dlg.setUseThumbnails(false);
        dlg.setAllowMultiSelect(false);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            // The images are cleared on every successful close, before the selection is checked. A
            // success with no selected filename therefore leaves the tab type with no images.
            mTabType.getImages().clear();
            String imgFilename = dlg.getSelectedImageFilename();
            if (imgFilename != null) {
                // This reverses the naming used by getImageFilenames: a preview named
                // book_72px.png inside folder book yields the folder name book.
                String dir = FileUtils.filenameWithoutPath(imgFilename).replace("_72px.png", "");
                CommonReaderFileManager.addImagesFromGalleryToTabType(getAppDefinition(), mTabType, dir, getSettings());
            }
            // The table is refreshed so it shows the replaced image list.
            mImageTablePane.updateTable();
        }
    }

    /**
     * Builds one preview path per subfolder of the menu item images folder, in the form
     * menuDir/dir/dir_72px.png. Subfolders without that file are skipped, and a null subfolder
     * list gives an empty result.
     */
    private List<String> getImageFilenames() {
        String menuDir = getSettings().getMenuItemImagesDir();
        List<String> filenames = new ArrayList<>();
        List<String> dirList = FileUtils.getSubDirectoryList(menuDir);
        if (dirList != null) {
            for (String dir : dirList) {
                String filename = FileUtils.fileSep(menuDir, dir, dir + "_72px.png");
                if (FileUtils.fileExists(filename)) {
                    filenames.add(filename);
                }
            }
        }
        return filenames;
    }

    @Override
    public String getPageTitle() {
        return getString("Tab_Type_Image_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Tab_Type_Image_Page_Subtitle");
    }

    @Override
    public void update() {
        // The app definition and image list are rebound on every update, so the table follows
        // whichever TabType images list is current before it redraws.
        mImageTablePane.setAppDefinition(getAppDefinition());
        mImageTablePane.setImages(mTabType.getImages());
        mImageTablePane.updateTable();
    }

    @Override
    public boolean isPageShown() {
        // Tabs that show an image, alone or with text, need this page; text tabs skip it.
        return mTabType.getStyle() != TabStyle.TEXT;
    }
}
