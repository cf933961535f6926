/*
 * A wizard page where the user picks, views or clears an album picture for audio-only books, with
 * the chosen path kept in the shared AddBooksInfo. The Select and Clear buttons write the filename
 * into that info object and then call updatePage. updatePage refreshes the filename and dimension
 * labels, the ImagePanel and the Clear button's enabled state from the info. initialise runs the
 * same refresh, so the page shows whatever image the info already holds. Double-clicking the
 * picture opens a viewer, and Next asks the info object to copy the image into app data.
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

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksType;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;

/** The {@link AddAudioBooksImagePage} class is a wizard page where the album picture can
    be specified. */
@SuppressWarnings("serial")
public class AddAudioBooksImagePage extends BaseWizardPage {
    /**
     * Shared wizard state: this page reads and writes only the audio-only image filename, and
     * other pages can see the same object.
     */
    private final AddBooksInfo mInfo;

    /**
     * The two title labels are hidden and the two value labels emptied when there is no image, so
     * no blank headings show.
     */
    private final JLabel mAudioAlbumFilenameTitle;
    private final JLabel mAudioAlbumFilenameLabel;
    private final JLabel mAudioAlbumDimensionsTitle;
    private final JLabel mAudioAlbumDimensionsLabel;

    private final ImagePanel mAudioAlbumPicture;

    /**
     * Kept as a field because updateAudioAlbumImage enables it only when the image file exists on
     * disk.
     */
    private final JButton mClearImageButton;

    /**
     * Initialises a new instance of the {@link AddAudioBooksImagePage} class.
     * @param settings the settings
     * @param info the Add Books wizard info
     */
    public AddAudioBooksImagePage(Settings settings, AddBooksInfo info) {
        super(settings);
        mInfo = info;

        // Build the page
        setLayout(new BorderLayout());

        // Info panel
        JPanel topPanel = new JPanel();
        // Three columns and three rows: the info label sits in column 2, which takes all spare
        // width, and row 2, after the 20dlu top gap.
        FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu", // columns
            "20dlu, 12dlu, 12dlu"); // rows
        topPanel.setLayout(layout);

        JLabel lbl = buildLabel(getString("Add_Books_Wizard_Audio_Books_Image_Info"));
        topPanel.add(lbl, "2, 2, 1, 1");
        add(topPanel, BorderLayout.PAGE_START);

        // Bottom panel
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout()); // 2 panels: one left, one right

        // Define a vertical box layout on the left to contain the picture image
        Box leftPanel = Box.createVerticalBox();
        // 48 units of left inset and 12 on the right push the picture in from the page edge and
        // away from the buttons.
        leftPanel.setBorder(new EmptyBorder(0, 48, 0, 12)); // no bottom space

        // Add the operative image panel to the left panel
        mAudioAlbumPicture = new ImagePanel(getSettings());
        mAudioAlbumPicture.setDefaultImageWidth(200);
        mAudioAlbumPicture.setDefaultImageHeight(200);
        mAudioAlbumPicture.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftPanel.add(mAudioAlbumPicture);

        // Add a mouse listener to the image
        mAudioAlbumPicture.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double-click with the left button opens the viewer; single clicks and
                // other buttons are ignored.
                if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1)) {
                    viewAudioAlbumImageInViewer();
                }
            }
         });

        // Add the left panel
        bottomPanel.add(leftPanel, BorderLayout.WEST);

        // Add a panel on the right
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());

        JPanel formPanel = new JPanel();
        // The 0dlu and 6dlu rows are spacers, so each component goes on an even row (2, 4, 6, 8,
        // 10, 12) in column 2. The labels span columns 2 and 3 so long text can use the growing
        // column.
        layout = new FormLayout("6dlu, 90dlu, 10dlu:grow, 6dlu", // columns
                "0dlu, 15dlu, 6dlu, 15dlu, 12dlu, 12dlu, 0dlu, 12dlu, 6dlu, 12dlu, 0dlu, 12dlu"); // rows
        formPanel.setLayout(layout);

        JButton btnSelectImage = new JButton();
        btnSelectImage.setText(getString("Button_Select_Image"));
        btnSelectImage.addActionListener(e -> {
            selectAudioAlbumImage();
        });
        formPanel.add(btnSelectImage, "2, 2, 1, 1");

        mClearImageButton = new JButton();
        mClearImageButton.setText(getString("Button_Clear_Image"));
        mClearImageButton.addActionListener(e -> {
            clearAudioAlbumImage();
        });
        formPanel.add(mClearImageButton, "2, 4, 1, 1");

        mAudioAlbumFilenameTitle =
            buildBoldLabel(getString("Book_Story_Pages_Filename"));
        formPanel.add(mAudioAlbumFilenameTitle, "2, 6, 2, 1");

        mAudioAlbumFilenameLabel = buildLabel("");
        formPanel.add(mAudioAlbumFilenameLabel, "2, 8, 2, 1");

        mAudioAlbumDimensionsTitle =
            buildBoldLabel(getString("Book_Story_Pages_Dimensions"));
        formPanel.add(mAudioAlbumDimensionsTitle, "2, 10, 2, 1");

        mAudioAlbumDimensionsLabel = buildLabel("");
        formPanel.add(mAudioAlbumDimensionsLabel, "2, 12, 2, 1");

        rightPanel.add(formPanel, BorderLayout.PAGE_START);

        bottomPanel.add(rightPanel, BorderLayout.CENTER);

        // Add the bottom panel
        add(bottomPanel, BorderLayout.CENTER);
    }

    /**
     * The current path is read and marked for deletion before the info is set to null; reversing
     * these steps would lose the path. The Clear button is disabled when the file does not exist,
     * so this normally runs with a real file.
     */
    private void clearAudioAlbumImage() {
        String imgFilename = mInfo.getAudioOnlyImageFilename();
        FileManager.markFileForDeletion(imgFilename);
        mInfo.setAudioOnlyImageFilename(null);
        updatePage();
    }

    private void viewAudioAlbumImageInViewer() {
        String imgFilename = mInfo.getAudioOnlyImageFilename();
        // If the stored path is null or the file is gone, the double-click does nothing.
        if (FileUtils.fileExists(imgFilename)) {
            ImageViewerDialog dlg = new ImageViewerDialog(
                getRootWindow(), getAppDefinition(), imgFilename, getSettings());
            dlg.setVisible(true);
        }
    }

    private void selectAudioAlbumImage() {
        String startDir = getSettings().getDefaultFolder("images");
        // A missing default images folder falls back to an empty path, so the chooser does not
        // start in a folder that is not there.
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Images_Select_Image"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);

        FileNameExtensionFilter filter = new FileNameExtensionFilter(
            "Images (*.jpg, *.png)", "jpg", "png");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // With the catch-all filter turned off, only .jpg and .png files can be picked.
        fileChooser.setAcceptAllFileFilterUsed(false);

        int result = fileChooser.showOpenDialog(this);
        // Cancelling or closing the chooser leaves the info and the page unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
            // Remembers the folder of the chosen file, so the next selection starts there.
            getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));

            String imgFilename = fileChooser.getSelectedFile().getPath();
            mInfo.setAudioOnlyImageFilename(imgFilename);

            updatePage();
        }
    }

    private void updatePage() {
        // Label visibility follows hasAudioOnlyImage, but the Clear button follows a file-exists
        // check in updateAudioAlbumImage. The two can disagree if a path is set but the file is
        // missing.
        boolean hasImage = mInfo.hasAudioOnlyImage();
        if (hasImage) {
            mAudioAlbumFilenameTitle.setVisible(true);
            // Only the bare file name is shown; the full path stays in the info.
            String filename = FileUtils.filenameWithoutPath(mInfo.getAudioOnlyImageFilename());
            mAudioAlbumFilenameLabel.setText(filename);

            mAudioAlbumDimensionsTitle.setVisible(true);
            // The dimensions text is read from the image file each time the page refreshes.
            String dims = ImageUtils.getImageDimensionsAsString(mInfo.getAudioOnlyImageFilename());
            mAudioAlbumDimensionsLabel.setText(dims);
        }
        else {
            mAudioAlbumFilenameTitle.setVisible(false);
            mAudioAlbumFilenameLabel.setText("");

            mAudioAlbumDimensionsTitle.setVisible(false);
            mAudioAlbumDimensionsLabel.setText("");
        }

        // Runs in both branches, so the picture and the Clear button are updated after a clear as
        // well as after a selection.
        updateAudioAlbumImage();
    }

    private void updateAudioAlbumImage() {
        String imgFilename = mInfo.getAudioOnlyImageFilename();
        mAudioAlbumPicture.updateImage(imgFilename, getAppDefinition());
        // For example, a stored path to a deleted file shows no usable image, and the button stays
        // disabled.
        mClearImageButton.setEnabled(FileUtils.fileExists(imgFilename));
    }

    /**
     * Checks whether this page should be shown within the wizard.
     * @return <c>true</c> if the page should be shown; otherwise <c>false</c>
     */
    @Override
    public boolean isPageShown() {
        // Shown only for audio-only additions when the download flag is off, because downloaded
        // books do not use a local album picture.
        return (mInfo.getType() == AddBooksType.AUDIO_ONLY && !mInfo.isDownloadFromFcbh());
    }

    /** Initializes the wizard page. */
    @Override
    public void initialise() {
        // Brings the labels and picture into line with any filename set before the page was
        // reached.
        updatePage();
    }

    /** Saves updates. */
    @Override
    protected boolean onNextButtonClick() {
        // Copies the chosen image into app data and always returns true, so the wizard always
        // moves on.
        mInfo.copyAudioImageToAppData();
        return true;
    }

    /**
     * Gets the page title.
     * @return the page title
     */
    @Override
    public String getPageTitle() {
        return getString("Add_Books_Wizard_Audio_Books_Image_Page_Title");
    }

    /**
     * Gets the page sub-title.
     * @return the page sub-title
     */
    @Override
    public String getPageSubtitle() {
        return getString("Add_Books_Wizard_Audio_Books_Image_Page_Subtitle");
    }
}
