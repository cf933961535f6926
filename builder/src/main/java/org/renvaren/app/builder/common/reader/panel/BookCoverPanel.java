/*
 * Shows a preview of an EPUB cover image and lets the user pick a new JPG or PNG for it. The cover
 * path lives in an EpubSettings object, which must be set through setEpubSettings before update
 * runs or the button is used, since both read it. Choosing an image writes the path into those
 * settings and then redraws the preview. update redraws it from whatever path is already stored.
 * When no usable path is stored, the preview falls back to cover.jpg in the settings' images
 * folder.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.EpubSettings;

public class BookCoverPanel extends BaseCommonReaderPanel {

    /**
     * Label whose icon holds the scaled preview; it carries no text.
     */
    private final JLabel mImage;
    private EpubSettings mEpubSettings;

    public BookCoverPanel(CommonReaderSettings settings) {
        super(settings);

        FormLayout layout = new FormLayout("6dlu, 12dlu, 100dlu, 100dlu, 100dlu, 10dlu:grow, 20dlu",
                "12dlu, 12dlu, pref, 12dlu, 15dlu, 185dlu, 12dlu, 15dlu, pref, 4dlu, 15dlu");
        setLayout(layout);

        JLabel lbl = buildBoldLabel(getString("Epub_Book_Cover"));
        add(lbl, "2, 2, 5, 1");
        lbl = buildMultiLineLabel(getString("Epub_Book_Cover_Info_1") + " " +
            getString("Epub_Book_Cover_Info_2") + " " + getString("Epub_Book_Cover_Info_3"));
        add(lbl, "2, 3, 5, 1");

        mImage = new JLabel();
        add(mImage, "3, 5, 2, 2");

        JButton btnSelectCover = new JButton(getString("Epub_Book_Cover_Select_Image"));
        add(btnSelectCover, "5, 5, 1, 1");
        btnSelectCover.addActionListener( (java.awt.event.ActionEvent evt) -> {
            selectImage();
        });

    }

    private void updateCoverImage() {
        try {
            String imageFilename = getImageFilename();
            if (StringUtils.isNotBlank(imageFilename)) {
                File imageFile = new File(imageFilename);
                Dimension dim = FileUtils.getImageDimension(imageFilename);
                DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

                // The preview is 200 dialog units high, and its width keeps the source aspect
                // ratio: a 600x900 image with a 300-pixel height gives 600 * (300/900) = 200
                // pixels wide.
                int height = unitConverter.dialogUnitYAsPixel(200, this);
                int width = (int)(dim.width * ((double)height/dim.height));
                BufferedImage myPicture = ImageIO.read(imageFile);

                // Scale image to dimensions specified
                Image scaledImage = myPicture.getScaledInstance(width, height, Image.SCALE_SMOOTH);
                mImage.setIcon(new ImageIcon(scaledImage));
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    private String getImageFilename() {
        String filename = this.getEpubSettings().getCoverImageFilename();
        // A blank name and a path that no longer exists both switch to the default cover file in
        // the images folder.
        if (StringUtils.isBlank(filename) || !FileUtils.fileExists(filename)) {
            filename = FileUtils.fileSep(this.getSettings().getImagesDir(), "cover.jpg");
        }
        return filename;
    }

    private void selectImage() {
        String startDir = this.getSettings().getDefaultFolder("images");
        // A remembered folder that has since been removed is replaced by an empty path rather than
        // passed to the chooser.
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Images_Select_Image"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.jpg, *.png)", "jpg", "png");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // Turning off the all-files filter leaves the JPG/PNG filter as the only choice;
        // FileNameExtensionFilter matches extensions without regard to case.
        fileChooser.setAcceptAllFileFilterUsed(false);
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            String imageFilename = fileChooser.getSelectedFile().getPath();
            // The chosen file's folder is remembered so the next dialog opens there. The path goes
            // into the settings before the redraw because updateCoverImage reads it back through
            // getImageFilename.
            this.getSettings().setDefaultFolder("images", FileUtils.filePath(imageFilename));
            this.getEpubSettings().setCoverImageFilename(imageFilename);
            updateCoverImage();
        }
    }


    @Override
    public void update() {
        updateCoverImage();
    }

    public EpubSettings getEpubSettings() {
        return mEpubSettings;
    }

    public void setEpubSettings(EpubSettings epubSettings) {
        mEpubSettings = epubSettings;
    }

}
