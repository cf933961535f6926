/*
 * Panel for choosing, showing and clearing the album image of an audio-only book. The image comes
 * from a file chooser or the audio cover gallery and is copied into the illustrations folder. Only
 * its bare filename is stored on the book, and getFullAudioOnlyAlbumImageFilename rebuilds the
 * full path from the app's data directory. Each change marks the library modified, calls update to
 * refresh labels, picture and buttons, then runs the optional change listener. setBook must be
 * called before update.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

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
import org.renvaren.app.builder.common.dialog.ChooseImageFromGalleryDialog;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.books.AudioCoverGallery;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class BookAudioOnlyImagePanel extends BaseCommonReaderPanel {

    private Book mBook;
    private ImagePanel mAudioAlbumPicture;
    private JLabel mAudioAlbumFilenameLabel;
    private JLabel mAudioAlbumDimensionsTitle;
    private JLabel mAudioAlbumDimensionsLabel;
    private JButton mAudioAlbumImageButton;
    private JButton mGalleryButton;
    private JButton mClearImageButton;
    /**
     * Optional callback run after the image is set or cleared; while it is null no one is
     * notified.
     */
    private Runnable mImageChangeListener;

    public BookAudioOnlyImagePanel(CommonReaderSettings settings) {
        super(settings);
        buildPanel();
    }

    private void buildPanel() {
        setLayout(new BorderLayout());

        // Top part of panel - description info
        JPanel topPanel = new JPanel();

        // JGoodies column and row specs. A constraint such as "2, 2, 3, 1" puts a component at
        // column 2, row 2, spanning three columns and one row, so the title and the description
        // cover the 12dlu, 140dlu and growing columns.
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 140dlu, 30dlu:grow, 12dlu",
                "12dlu, 12dlu, 1dlu, 12dlu, 10dlu");

        topPanel.setLayout(layout);

        JLabel lbl = buildBoldLabel(getString("Book_Audio_Only_Album_Image"));
        topPanel.add(lbl, "2, 2, 3, 1");

        lbl = buildMultiLineLabel(getString("Book_Audio_Only_Album_Image_Info"));
        topPanel.add(lbl, "2, 4, 3, 1");
        add(topPanel, BorderLayout.PAGE_START);


        // Bottom part of panel
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());

        // Left side of bottom panel
        Box leftPanel = Box.createVerticalBox();
        // An inset of 36 pixels on the left and 12 on the right separates the picture from the
        // panel edge and from the form column.
        leftPanel.setBorder(new EmptyBorder(0, 36, 0, 12));

        mAudioAlbumPicture = new ImagePanel(getSettings());
        mAudioAlbumPicture.setDefaultImageWidth(250);
        mAudioAlbumPicture.setDefaultImageHeight(250);
        mAudioAlbumPicture.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftPanel.add(mAudioAlbumPicture);
        // Only a left-button double click opens the viewer; single clicks and other buttons are
        // ignored.
        mAudioAlbumPicture.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    viewAudioAlbumImageInViewer();
                }
            }
        } );
        bottomPanel.add(leftPanel, BorderLayout.WEST);

        // Right side of bottom panel
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        JPanel formPanel = new JPanel();

        // Column 2 takes the width of its widest label or button. The 16dlu and 6dlu rows space
        // the three buttons at rows 10, 12 and 14, and each button fills the column width.
        layout = new FormLayout(
                "6dlu, pref, 30dlu:grow, 6dlu"
                ,"8dlu, 12dlu, 0dlu, 12dlu, 6dlu, 12dlu, 0dlu, 12dlu, 16dlu, 15dlu"
                    + ", 6dlu, 15dlu"
                    + ", 6dlu, 15dlu");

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
        formPanel.add(mAudioAlbumImageButton, "2, 10, fill, default");
        
        mGalleryButton = new JButton(getString("Images_Choose_From_Gallery"));
        mGalleryButton.addActionListener(e -> chooseAudioAlbumImageFromGallery());
        formPanel.add(mGalleryButton, "2, 12, fill, default");
        
        mClearImageButton = new JButton();
        mClearImageButton.setText(getString("Button_Clear_Image"));
        mClearImageButton.addActionListener(e -> clearAudioAlbumImage());
        formPanel.add(mClearImageButton, "2, 14, fill, default");

        rightPanel.add(formPanel, BorderLayout.PAGE_START);
        bottomPanel.add(rightPanel, BorderLayout.CENTER);

        add(bottomPanel, BorderLayout.CENTER);
    }

    /**
     * Does nothing when the book has no image filename. Otherwise the file is marked for deletion
     * only if no other book in any collection uses the same name, compared ignoring case; either
     * way the book's filename is cleared. Example: if book A clears "cover.png" while book B holds
     * "Cover.PNG", B counts as a match, the file is kept and only A loses its image.
     */
    private void clearAudioAlbumImage() {
        Book book = getBook();
        String imgFilename = book.getAudioOnlyImageFilename();
        if (StringUtils.isNotBlank(imgFilename)) {
            boolean isUsedElsewhere = false;
            for (BookCollection bc : getLibrary().getBookCollections()) {
                for (Book b: bc.getBooks()) {
                    if ((b != book) && (b.hasAudioOnlyImage()) &&
                                (b.getAudioOnlyImageFilename().equalsIgnoreCase(imgFilename)))
                    {
                        isUsedElsewhere = true;
                        // The break leaves only the inner loop; the outer loop keeps scanning, but
                        // nothing resets the flag once it is true.
                        break;
                    }
                }
            }
            if (!isUsedElsewhere)
            {
                String filename = getFullAudioOnlyAlbumImageFilename();
                FileManager.markFileForDeletion(imgFilename);
            }
            book.setAudioOnlyImageFilename(null);
            getLibrary().setModified(true);
            update();
            notifyImageChanged();
        }
    }

    private void selectAudioAlbumImage() {
        String startDir = getSettings().getDefaultFolder("images");
        // A remembered folder that no longer exists is replaced by an empty path before it reaches
        // the chooser.
        if (!FileUtils.directoryExists(startDir))
            startDir = "";

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Images_Select_Image"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        FileNameExtensionFilter filter = new FileNameExtensionFilter(getString("Images") + " (*.jpg, *.png)",
                                                "jpg", "png");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // With the accept-all filter off, only .jpg and .png files are offered.
        fileChooser.setAcceptAllFileFilterUsed(false);

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // The selected file's folder is remembered for the next chooser: picking
            // pics/cover.jpg stores pics as the images folder and "cover.jpg" as the book's
            // filename.
            getSettings().setDefaultFolder("images",
                    FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
            String imgFilename = fileChooser.getSelectedFile().getPath();
            // The copy happens before the name is stored, because the stored name is only ever
            // resolved against the illustrations folder.
            ImageManager.copyImageToIllustrationsFolder(imgFilename, getLibrary());
            getBook().setAudioOnlyImageFilename(FileUtils.filenameWithoutPath(imgFilename));
            getLibrary().setModified(true);
            update();
            notifyImageChanged();
        }
    }
    
    /**
     * Follows the same steps as a file selection, but the source is a gallery cover; a null result
     * from the gallery leaves the book and library untouched.
     */
    private void chooseAudioAlbumImageFromGallery() {
        String imgFilename = chooseCoverFromGallery(getRootWindow(), getAppDefinition(), getSettings());
        if (imgFilename != null)
        {
            ImageManager.copyImageToIllustrationsFolder(imgFilename, getLibrary());
            getBook().setAudioOnlyImageFilename(FileUtils.filenameWithoutPath(imgFilename));
            getLibrary().setModified(true);
            update();
            notifyImageChanged();
        }
    }
    
    /**
     * Public and static, needing only a window, app and settings. Returns null when the gallery
     * has no covers, when the dialog is not successful or when the selection is blank, and
     * otherwise the selected filename.
     */
    public static String chooseCoverFromGallery(Window window, AppDefinition app, Settings settings)        
    {
        String result = null;
        List<String> filenames = AudioCoverGallery.getCoverFilenames(settings);
        if (!filenames.isEmpty()) {
            // The selection is read after setVisible returns, and the dialog is disposed only
            // after the result has been taken.
            ChooseImageFromGalleryDialog dlg = new ChooseImageFromGalleryDialog(window, app, settings, filenames, 4);
            dlg.setAllowMultiSelect(false);
            dlg.setUseThumbnails(true);
            // Gallery thumbnails are written to a temporary "audio-covers" folder.
            dlg.setThumbnailWriteFolder(FileManager.getTempThumbnailsDir("audio-covers"));
            dlg.setVisible(true);
            String selected = dlg.getSelectedImageFilename();
            if (dlg.isSuccessful() && StringUtils.isNotBlank(selected))
                result = selected;
            dlg.dispose();
        }
        return result;
    }

    /**
     * Accepts a null book by passing a null filename to the picture panel.
     */
    private void updateAudioAlbumImage() {
        Book book = getBook();
        String imgFilename = (book != null ? book.getAudioOnlyImageFilename() : null);
        mAudioAlbumPicture.updateImage(imgFilename, getLibrary());
    }

    /**
     * Opens the viewer only if the image exists in the illustrations folder; a stored name whose
     * file is gone does nothing.
     */
    private void viewAudioAlbumImageInViewer() {
        String imgFilename = getFullAudioOnlyAlbumImageFilename();
        if (FileUtils.fileExists(imgFilename)) {
            ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(),
                    imgFilename, getSettings());
            dlg.setVisible(true);
        }
    }

    /**
     * mPauseListeners stays true while labels and buttons are set and is reset to false at the
     * end. Unlike updateAudioAlbumImage, this reads getBook() with no null check, so a book must
     * be set first.
     */
    @Override
    public void update() {
        mPauseListeners = true;

        if (getBook().hasAudioOnlyImage()) {
            String filename = getBook().getAudioOnlyImageFilename();
            mAudioAlbumFilenameLabel.setText(filename);
            mAudioAlbumDimensionsTitle.setText(getString("Book_Story_Pages_Dimensions"));
            String fullFilename = getFullAudioOnlyAlbumImageFilename();
            // Dimensions are read from the copy in the illustrations folder, not from the place
            // the user picked the file.
            String dims = ImageUtils.getImageDimensionsAsString(fullFilename);
            mAudioAlbumDimensionsLabel.setText(dims);
            // The select button's caption switches between change and select depending on whether
            // an image exists.
            mAudioAlbumImageButton.setText(getString("Button_Change_Image"));
        } else {
            mAudioAlbumImageButton.setText(getString("Button_Select_Image"));
            mAudioAlbumFilenameLabel.setText("");
            mAudioAlbumDimensionsTitle.setText("");
            mAudioAlbumDimensionsLabel.setText("");
        }
        updateAudioAlbumImage();
        enableDisableControls();

        mPauseListeners = false;
    }
    
    private void enableDisableControls() {
        // Clear is enabled only when the book has an image, and the gallery button only when the
        // gallery has covers.
        mClearImageButton.setEnabled(getBook().hasAudioOnlyImage());
        mGalleryButton.setEnabled(AudioCoverGallery.hasCovers(getSettings()));
    }

    /**
     * Joins the illustrations folder of the app's data directory with the stored bare filename.
     */
    private String getFullAudioOnlyAlbumImageFilename() {
        String filename = getBook().getAudioOnlyImageFilename();
        return FileUtils.fileSep(
                FileManager.getIllustrationsFolder(getAppDefinition().getDataDir()),
                filename);
    }

    public void setImageChangeListener(Runnable listener) {
        mImageChangeListener = listener;
    }

    /**
     * Called after update, so the listener sees the refreshed panel.
     */
    private void notifyImageChanged() {
        if (mImageChangeListener != null)
            mImageChangeListener.run();
    }

    private Book getBook() {
        return mBook;
    }

    /**
     * Only stores the reference; call update afterwards to show the new book's image.
     */
    public void setBook(Book book) {
        mBook = book;
    }
}
