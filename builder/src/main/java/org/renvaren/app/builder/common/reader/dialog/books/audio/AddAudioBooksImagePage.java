/*
 * Wizard page where the user picks the cover image for audio-only books by browsing for a file,
 * choosing from the cover gallery, or clearing the current image. Each action writes into the
 * shared AddBooksInfo and then calls updatePage. updatePage redraws the filename and dimension
 * labels, the preview and the button states from that info. initialise runs
 * mInfo.useDefaultAudioOnlyImageIfNone before the first refresh. Pressing Next copies the chosen
 * image through copyAudioImageToAppData. The page is shown only for the AUDIO_ONLY type when
 * isDownloadFromFcbh is false.
 */
package org.renvaren.app.builder.common.reader.dialog.books.audio;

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

import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.books.AudioCoverGallery;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.reader.panel.BookAudioOnlyImagePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;

/**
 * Holds no image state of its own; mInfo is the single source that every refresh reads back.
 */
public class AddAudioBooksImagePage extends BaseWizardPage {

    private final AddBooksInfo mInfo;

    private final JLabel mAudioAlbumFilenameTitle;
    private final JLabel mAudioAlbumFilenameLabel;
    private final JLabel mAudioAlbumDimensionsTitle;
    private final JLabel mAudioAlbumDimensionsLabel;
    private final ImagePanel mAudioAlbumPicture;
    private final JButton mGalleryButton;
    private final JButton mClearImageButton;

    public AddAudioBooksImagePage(Settings settings, AddBooksInfo info) {
        super(settings);
        mInfo = info;

        // Sets the gallery's default cover filename on the info at construction, before initialise
        // calls useDefaultAudioOnlyImageIfNone.
        mInfo.setDefaultAudioOnlyImageFilename(AudioCoverGallery.getDefaultCoverFilename(settings));

        setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "12dlu, 10dlu:grow, 12dlu",       // columns
                "20dlu, pref, 4dlu, pref, 12dlu");  // rows
        topPanel.setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("Add_Books_Wizard_Audio_Books_Image_Info"));
        topPanel.add(lbl, "2, 2, 1, 1");
        lbl = buildMultiLineLabel(getString("Add_Books_Wizard_Audio_Books_Image_Default_Info"));
        topPanel.add(lbl, "2, 4, 1, 1");

        add(topPanel, BorderLayout.PAGE_START);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());

        Box leftPanel = Box.createVerticalBox();
        leftPanel.setBorder(new EmptyBorder(0, 48, 0, 12));
        mAudioAlbumPicture = new ImagePanel(getSettings());
        mAudioAlbumPicture.setDefaultImageWidth(200);
        mAudioAlbumPicture.setDefaultImageHeight(200);
        mAudioAlbumPicture.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftPanel.add(mAudioAlbumPicture);

        // Only a double click with the left button opens the viewer; single clicks and other
        // buttons are ignored.
        mAudioAlbumPicture.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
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
                "6dlu, pref, 10dlu:grow, 6dlu",       // columns
                "0dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 12dlu, 12dlu, 0dlu, 12dlu, 6dlu, 12dlu, 0dlu, 12dlu");  // rows
        formPanel.setLayout(layout);

        JButton btnSelectImage = new JButton();
        btnSelectImage.setText(getString("Button_Select_Image"));
        btnSelectImage.addActionListener(e -> selectAudioAlbumImage());
        formPanel.add(btnSelectImage, "2, 2, fill, default");

        mGalleryButton = new JButton(getString("Images_Choose_From_Gallery"));
        mGalleryButton.addActionListener(e -> chooseAudioAlbumImageFromGallery());
        formPanel.add(mGalleryButton, "2, 4, fill, default");

        mClearImageButton = new JButton();
        mClearImageButton.setText(getString("Button_Clear_Image"));
        mClearImageButton.addActionListener(e -> clearAudioAlbumImage());
        formPanel.add(mClearImageButton, "2, 6, fill, default");

        mAudioAlbumFilenameTitle = buildBoldLabel(getString("Book_Story_Pages_Filename"));
        formPanel.add(mAudioAlbumFilenameTitle, "2, 8, 2, 1");
        mAudioAlbumFilenameLabel = buildLabel("");
        formPanel.add(mAudioAlbumFilenameLabel, "2, 10, 2, 1");

        mAudioAlbumDimensionsTitle = buildBoldLabel(getString("Book_Story_Pages_Dimensions"));
        formPanel.add(mAudioAlbumDimensionsTitle, "2, 12, 2, 1");
        mAudioAlbumDimensionsLabel = buildLabel("");
        formPanel.add(mAudioAlbumDimensionsLabel, "2, 14, 2, 1");

        rightPanel.add(formPanel, BorderLayout.PAGE_START);

        bottomPanel.add(rightPanel, BorderLayout.CENTER);

        add(bottomPanel, BorderLayout.CENTER);
    }

    /**
     * Sets the filename to null and also sets a separate cleared flag on the info, then refreshes
     * the page so the labels hide.
     */
    private void clearAudioAlbumImage() {
        mInfo.setAudioOnlyImageFilename(null);
        mInfo.setAudioOnlyImageCleared(true);
        updatePage();
    }

    private void chooseAudioAlbumImageFromGallery() {
        String imgFilename = BookAudioOnlyImagePanel.chooseCoverFromGallery(getRootWindow(), getAppDefinition(), getSettings());
        // When the gallery returns null, the current image and page are left exactly as they were.
        if ((imgFilename != null)) {
            mInfo.setAudioOnlyImageFilename(imgFilename);
            updatePage();
        }
    }

    private void viewAudioAlbumImageInViewer() {
        String imgFilename = mInfo.getAudioOnlyImageFilename();
        // Opens the viewer only when the filename names an existing file, so a double click on an
        // empty or missing image does nothing.
        if (FileUtils.fileExists(imgFilename)) {
            ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), imgFilename, getSettings());
            dlg.setVisible(true);
        }
    }

    private void selectAudioAlbumImage() {
        String startDir = getSettings().getDefaultFolder("images");
        // Uses an empty start path when the remembered images folder no longer exists, so the
        // chooser is not pointed at a missing directory.
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Images_Select_Image"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        // The jpg/png filter is preselected and the all-files option is removed, so only those two
        // extensions can be picked.
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.jpg, *.png)", "jpg", "png");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        // Show it
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Saves FileUtils.filePath of the chosen path as the images default folder, so the
            // next selection starts from there.
            getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
            String imgFilename = fileChooser.getSelectedFile().getPath();
            mInfo.setAudioOnlyImageFilename(imgFilename);
            updatePage();
        }
    }

    private void updatePage() {
        // hasAudioOnlyImage decides whether the filename and dimension titles show; without an
        // image, titles are hidden and values blanked.
        boolean hasImage = mInfo.hasAudioOnlyImage();
        if (hasImage) {
            mAudioAlbumFilenameTitle.setVisible(true);
            String filename = FileUtils.filenameWithoutPath(mInfo.getAudioOnlyImageFilename());
            mAudioAlbumFilenameLabel.setText(filename);
            mAudioAlbumDimensionsTitle.setVisible(true);
            String dims = ImageUtils.getImageDimensionsAsString(mInfo.getAudioOnlyImageFilename());
            mAudioAlbumDimensionsLabel.setText(dims);
        } else {
            mAudioAlbumFilenameTitle.setVisible(false);
            mAudioAlbumFilenameLabel.setText("");
            mAudioAlbumDimensionsTitle.setVisible(false);
            mAudioAlbumDimensionsLabel.setText("");
        }

        // Runs in both branches, so the preview and buttons stay in step with the labels after a
        // clear.
        updateAudioAlbumImage();
    }

    private void updateAudioAlbumImage() {
        String imgFilename = mInfo.getAudioOnlyImageFilename();
        mAudioAlbumPicture.updateImage(imgFilename, getAppDefinition());
        // Clear is enabled only for a filename that exists on disk; the gallery button follows
        // AudioCoverGallery.hasCovers, checked again on each refresh.
        mClearImageButton.setEnabled(FileUtils.fileExists(imgFilename));
        mGalleryButton.setEnabled(AudioCoverGallery.hasCovers(getSettings()));
    }

    @Override
    public boolean isPageShown() {
        return (mInfo.getType() == AddBooksType.AUDIO_ONLY) && !mInfo.isDownloadFromFcbh();
    }

    @Override
    public void initialise() {
        // The default is applied before updatePage, so the first display already shows it.
        mInfo.useDefaultAudioOnlyImageIfNone();
        updatePage();
    }

    @Override
    protected boolean onNextButtonClick() {
        // Copies on each Next click and always returns true, so the wizard moves on after every
        // copy call.
        mInfo.copyAudioImageToAppData();
        return true;
    }

    @Override
    public String getPageTitle() {
        return getString("Add_Books_Wizard_Audio_Books_Image_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Add_Books_Wizard_Audio_Books_Image_Page_Subtitle");
    }
}
