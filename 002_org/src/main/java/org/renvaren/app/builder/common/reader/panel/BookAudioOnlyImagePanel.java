/*
 * Builds a settings panel where the user picks, views or clears the image shown for a book in
 * audio-only mode. A header explains the setting; below it, an image preview sits on the left, and
 * the filename, dimensions and select/clear buttons sit on the right. Selecting copies the chosen
 * file into the illustrations folder and stores only its bare filename on the book. Clearing marks
 * that file for deletion only when no other book in the library uses the same name. Each change
 * calls update(), which refreshes the labels, preview and buttons from the book, so setBook must
 * be called before update or any button is used.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

@SuppressWarnings({
    "serial"
})
public class BookAudioOnlyImagePanel extends BaseCommonReaderPanel {

    // Book whose audio-only image is edited; stays null until setBook is called.
    private Book mBook;
    private ImagePanel mAudioAlbumPicture;
    private JLabel mAudioAlbumFilenameLabel;
    private JLabel mAudioAlbumDimensionsTitle;
    private JLabel mAudioAlbumDimensionsLabel;
    // Its caption is switched by update() between the select and change texts, depending on
    // whether the book has an image.
    private JButton mAudioAlbumImageButton;
    private JButton mClearImageButton;

    public BookAudioOnlyImagePanel(CommonReaderSettings settings) {
        super(settings);
        buildPanel();
    }

    private void buildPanel() {
        setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        // Constraint strings below read "column, row, column span, row span"; for example "2, 2,
        // 3, 1" starts at column 2, row 2 and spans the 12dlu, 140dlu and growing columns.
        FormLayout layout = new FormLayout("12dlu, 12dlu, 140dlu, 30dlu:grow, 12dlu",
                "12dlu, 12dlu, 1dlu, 12dlu, 10dlu");
        topPanel.setLayout(layout);
        JLabel lbl = buildBoldLabel(getString("Book_Audio_Only_Album_Image"));
        topPanel.add(lbl, "2, 2, 3, 1");
        lbl = buildMultiLineLabel(getString("Book_Audio_Only_Album_Image_Info"));
        topPanel.add(lbl, "2, 4, 3, 1");
        add(topPanel, BorderLayout.PAGE_START);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        Box leftPanel = Box.createVerticalBox();
        // EmptyBorder takes top, left, bottom and right, so the preview is indented 36 pixels from
        // the left edge and kept 12 pixels from the form.
        leftPanel.setBorder(new EmptyBorder(0, 36, 0, 12));
        mAudioAlbumPicture = new ImagePanel(getSettings());
        mAudioAlbumPicture.setDefaultImageWidth(250);
        mAudioAlbumPicture.setDefaultImageHeight(250);
        mAudioAlbumPicture.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftPanel.add(mAudioAlbumPicture);

        mAudioAlbumPicture.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click opens the viewer; single clicks and other
                // buttons are ignored.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    viewAudioAlbumImageInViewer();
                }
            }
        });

        bottomPanel.add(leftPanel, BorderLayout.WEST);

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());

        JPanel formPanel = new JPanel();
        layout = new FormLayout(
                "6dlu, 90dlu, 30dlu:grow, 6dlu",
                "8dlu, 12dlu, 0dlu, 12dlu, 6dlu, 12dlu, 0dlu, 12dlu, 16dlu, 15dlu, 6dlu, 15dlu");
        formPanel.setLayout(layout);

        lbl = buildBoldLabel(getString("Book_Story_Pages_Filename"));
        formPanel.add(lbl, "2, 2, 2, 1");
        mAudioAlbumFilenameLabel = buildLabel("");
        formPanel.add(mAudioAlbumFilenameLabel, "2, 4, 2, 1");

        mAudioAlbumDimensionsTitle = buildBoldLabel(getString("Book_Story_Pages_Dimensions"));
        formPanel.add(mAudioAlbumDimensionsTitle, "2, 6, 2, 1");
        mAudioAlbumDimensionsLabel = buildLabel("");
        formPanel.add(mAudioAlbumDimensionsLabel, "2, 8, 2, 1");

        mAudioAlbumImageButton = new JButton();
        mAudioAlbumImageButton.setText(getString("Button_Select_Image"));
        mAudioAlbumImageButton.addActionListener(e -> selectAudioAlbumImage());
        formPanel.add(mAudioAlbumImageButton, "2, 10, 1, 1");

        mClearImageButton = new JButton();
        mClearImageButton.setText(getString("Button_Clear_Image"));
        mClearImageButton.addActionListener(e -> {
            clearAudioAlbumImage();
        });
        formPanel.add(mClearImageButton, "2, 12, 1, 1");

        rightPanel.add(formPanel, BorderLayout.PAGE_START);

        bottomPanel.add(rightPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.CENTER);
    }

    // Does nothing when the book has no image filename; otherwise it detaches the image and
    // deletes the file only if it is unshared.
    private void clearAudioAlbumImage() {
        Book book = getBook();
        String imgFilename = book.getAudioOnlyImageFilename();
        if (StringUtils.isNotBlank(imgFilename)) {
            // See if the filename is being used anywhere else.
            boolean isUsedElsewhere = false;
            for (BookCollection bc : getLibrary().getBookCollections()) {
                for (Book b : bc.getBooks()) {
                    // Identity comparison skips the book being edited; the match ignores case, so
                    // "Cover.PNG" and "cover.png" count as one file. The break ends only the scan
                    // of the current collection, and once the flag is set, later collections
                    // cannot clear it.
                    if (b != book && b.hasAudioOnlyImage() && b.getAudioOnlyImageFilename().equalsIgnoreCase(imgFilename)) {
                        isUsedElsewhere = true;
                        break;
                    }
                }
            }

            if (!isUsedElsewhere) {
                // Mark the image filename for deletion.
                String fullImgFilename = getFullAudioOnlyAlbumImageFilename();
                FileManager.markFileForDeletion(imgFilename);
            }

            // The book loses its filename even when the file is kept for other books.
            book.setAudioOnlyImageFilename(null);
            update();
        }
    }

    private void selectAudioAlbumImage() {
        String startDir = getSettings().getDefaultFolder("images");
        // A saved folder that no longer exists falls back to an empty start path.
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Images_Select_Image"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);

        // Set filter to only pick image files.
        FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Images") + " (*.jpg, *.png)",
                "jpg", "png");
        // With the accept-all filter turned off, only files ending in .jpg or .png can be chosen;
        // a ".jpeg" file stays hidden.
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Save the last path we used.
            getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));

            // Copy the image file to the illustrations folder.
            String imgFilename = fileChooser.getSelectedFile().getPath();
            ImageManager.copyImageToIllustrationsFolder(imgFilename, getLibrary());

            // Only the bare name is kept, e.g. "/pics/cover.png" becomes "cover.png";
            // getFullAudioOnlyAlbumImageFilename later rebuilds the path inside the illustrations
            // folder, which is where the copy just went.
            getBook().setAudioOnlyImageFilename(FileUtils.filenameWithoutPath(imgFilename));
            update();
        }
    }

    private void updateAudioAlbumImage() {
        Book book = getBook();
        // Tolerates a missing book by passing a null filename to the preview.
        String imgFilename = (book != null) ? book.getAudioOnlyImageFilename() : null;
        mAudioAlbumPicture.updateImage(imgFilename, getLibrary());
    }

    private void viewAudioAlbumImageInViewer() {
        String imgFilename = getFullAudioOnlyAlbumImageFilename();
        // The viewer opens only when the rebuilt path points at an existing file.
        if (FileUtils.fileExists(imgFilename)) {
            ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), imgFilename, getSettings());
            dlg.setVisible(true);
        }
    }

    @Override
    public void update() {
        // mPauseListeners stays raised while controls are filled in from the book and is lowered
        // after the buttons are enabled.
        mPauseListeners = true;

        if (getBook().hasAudioOnlyImage()) {
            String filename = getBook().getAudioOnlyImageFilename();
            mAudioAlbumFilenameLabel.setText(filename);
            mAudioAlbumDimensionsTitle.setText(getString("Book_Story_Pages_Dimensions"));
            String fullFilename = getFullAudioOnlyAlbumImageFilename();
            String dims = ImageUtils.getImageDimensionsAsString(fullFilename);
            mAudioAlbumDimensionsLabel.setText(dims);
            mAudioAlbumImageButton.setText(getString("Button_Change_Image"));
        } else {
            // Without an image, the dimensions title and value are blanked; the filename label is
            // left as it was.
            mAudioAlbumImageButton.setText(getString("Button_Select_Image"));
            mAudioAlbumDimensionsTitle.setText("");
            mAudioAlbumDimensionsLabel.setText("");
        }
        updateAudioAlbumImage();

        enableDisableControls();

        mPauseListeners = false;
    }

    private void enableDisableControls() {
        // Enable clear image button only if an image is selected.
        mClearImageButton.setEnabled(getBook().hasAudioOnlyImage());
    }

    // Joins the illustrations folder under the app data directory with the stored bare filename.
    private String getFullAudioOnlyAlbumImageFilename() {
        String filename = getBook().getAudioOnlyImageFilename();
        return FileUtils.fileSep(FileManager.getIllustrationsFolder(getAppDefinition().getDataDir()), filename);
    }

    private Book getBook() {
        return mBook;
    }

    // Only stores the book; update() must be called afterwards to show its image.
    public void setBook(Book book) {
        mBook = book;
    }
}
