/*
 * Shows and edits the images of one navigation menu item. The page has help text at the top,
 * buttons to add image files or to pick from a gallery of stock icons, and a table of the item's
 * current images. The table pane is bound to the item's image list in update, which the
 * constructor calls once. A gallery pick replaces the whole image list with every file in the
 * chosen icon's folder.
 */
package org.renvaren.app.builder.common.dialog.menuitem;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ChooseImageFromGalleryDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ImageTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;

public class MenuItemImagePage extends BaseWizardPage {
    
    private final NavigationMenuItem mMenuItem;
    private final ImageTablePane mImageTablePane;
    
    public MenuItemImagePage(Settings settings, AppDefinition app, NavigationMenuItem menuItem, boolean drawer) {
        super(settings);
        
        mMenuItem = menuItem;
        setAppDefinition(app);
        
        setLayout(new BorderLayout());
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 100dlu:grow, 6dlu",
                "10dlu, pref, 3dlu, pref, 3dlu, pref, 6dlu");
        infoPanel.setLayout(layout);

        // label 1
        JLabel lbl = buildMultiLineLabel(getString(drawer ? "Menu_Item_Image_Info_1" 
                : "Bottom_Navigation_Button_Image_Info"));
        infoPanel.add(lbl, "2, 2, 1, 1");

        lbl = buildMultiLineLabel(getString("Menu_Item_Image_Info_2"));
        infoPanel.add(lbl, "2, 4, 1, 1");
        
        LinkLabel lblInfo3 = new LinkLabel(getString("Menu_Item_Image_Info_3"));
        infoPanel.add(lblInfo3, "2, 6, 1, 1");
        
        // Clicking the link label opens an external icon-generation web page.
        lblInfo3.setListener((label) -> {
            launchWebsite("http://romannurik.github.io/AndroidAssetStudio/icons-generic.html#size=24&padding=2");
        });
        
        // Padding is converted from dialog units so that spacing scales with the font.
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBorder(new EmptyBorder(0, 
                dialogUnitXToPixels(6), 
                dialogUnitYToPixels(2), 
                dialogUnitXToPixels(6)));
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));

        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Images_Add_Image"));
        buttonsPanel.add(btnAdd, BorderLayout.SOUTH);
        
        JButton btnGallery = new JButton();
        btnGallery.setText(getString("Images_Choose_From_Icon_Gallery_Button"));
        btnGallery.addActionListener((e) -> {
            showGalleryDialog();
        });
        buttonsPanel.add(btnGallery);

        topPanel.add(infoPanel, BorderLayout.CENTER);
        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        add(topPanel, BorderLayout.NORTH);

        mImageTablePane = new ImageTablePane(getSettings(), "menu-item");
        add(mImageTablePane);

        // Adding image files goes through the table pane rather than directly through the menu
        // item.
        btnAdd.addActionListener((e) -> {
            mImageTablePane.addImages();
        });
        
        update();
    }

    /**
     * Offers one preview per icon folder and, on success, rebuilds the item's images from the
     * chosen folder. The selection is reduced to a folder name by removing its path and the
     * "_72px.png" suffix. For example, ".../star/star_72px.png" gives "star", which is then read
     * from the menu-item images directory.
     */
    private void showGalleryDialog() {
        ChooseImageFromGalleryDialog dlg = new ChooseImageFromGalleryDialog(getRootWindow(), getAppDefinition(), getSettings(),
                getImageFilenames(), 8);
        dlg.setUseThumbnails(false);
        dlg.setAllowMultiSelect(false);
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            // Images are cleared as soon as the dialog succeeds. A success with no selection, a
            // missing folder or a null listing therefore leaves the item with no images.
            mMenuItem.getImages().clear();
            String imgFilename = dlg.getSelectedImageFilename();
            if (imgFilename != null) {
                String dir = FileUtils.filenameWithoutPath(imgFilename).replace("_72px.png", "");
                String imgDir = FileUtils.fileSep(getSettings().getMenuItemImagesDir(), dir);
                if (FileUtils.directoryExists(imgDir)) {
                    List<String> fileList = FileUtils.getFilenameList(imgDir);
                    if (fileList != null) {
                        ImageManager imgManager = new ImageManager(getAppDefinition());
                        for (String filename : fileList) {
                            imgManager.addImage(mMenuItem.getImages(), FileUtils.fileSep(imgDir, filename));
                        }
                    }
                }
            }
            // The table is refreshed only on success; a cancelled dialog changes nothing.
            mImageTablePane.updateTable();
        }
    }

    /**
     * Builds the gallery list from each subdirectory of the menu-item images directory, taking its
     * "<dir>_72px.png" file if present, e.g. "star/star_72px.png". Folders without that file are
     * skipped, and a null directory listing gives an empty list.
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
        return getString("Menu_Item_Image_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Menu_Item_Image_Page_Subtitle");
    }

    @Override
    public void update() {
        mImageTablePane.setAppDefinition(getAppDefinition());
        mImageTablePane.setImages(mMenuItem.getImages());
        mImageTablePane.updateTable();
    }
}
