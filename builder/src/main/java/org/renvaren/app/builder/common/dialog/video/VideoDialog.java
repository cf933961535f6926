/*
 * Edits one video entry of the app definition in a two-tab dialog, creating a new entry when none
 * is passed in. The Video tab collects the ID, title, online URL, local video file and file
 * source, while the Thumbnail tab gets an image from a chosen file, a frame of the local MP4 or a
 * YouTube preview image. Any new thumbnail is first copied into a temporary folder under a
 * timestamp name. Only on OK does saveVideo copy the video and thumbnail into the data video
 * folder and mark the replaced files for deletion. Cancel either removes the new entry or restores
 * the snapshot taken at construction.
 */
package org.renvaren.app.builder.common.dialog.video;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.FileSourceComboBox;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.VideoFrameGrab;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;

/**
 * The Video Dialog is for adding or editing a video to/from
 * the APP data.
 */
public class VideoDialog extends BaseDialog {

    /**
     * constructor
     */
    public VideoDialog(Window window, AppDefinition app, Settings settings, Video video) {
        super(window, VideoDialog.getDialogTitle());

        setSettings(settings);
        mApp = app;
        mVideo = video;

        // A null video means "add": an entry is appended to the app's list at once, so cancel must
        // remove it again. Otherwise a copy is kept in mSavedVideo, both to restore on cancel and
        // as the baseline that isVideoFileChanged and isThumbnailChanged compare against.
        if (mVideo == null) {
            mVideo = mApp.getVideos().add();
            mVideo.setSaved(false);
            mNewVideo = true;
            mVideoFilename = null;
            mThumbnailFilename = null;
            mThumbnailFrameNumber = -1;
        }
        else {
            mSavedVideo = new Video(video);
            mVideoFilename = FileManager.getFullVideoFilename(mVideo, mApp.getDataDir());
            // When no full path can be built from the data folder but the video still records a
            // filename, the stored name is used as it is, so the field and the change check still
            // see it.
            if (StringUtils.isBlank(mVideoFilename) && mVideo.hasVideoFilename()) {
                mVideoFilename = mVideo.getVideoFilename();
            }
            mThumbnailFilename = FileManager.getFullVideoThumbnailFilename(mVideo, mApp.getDataDir());
            mThumbnailFrameNumber = mVideo.getThumbnailFrameNumber();
        }
        // set the size of the dialog
        Dimension minSize = (OsUtils.isWindows()? new Dimension(600, 450) :
            new Dimension(700, 400));
        DefaultUnitConverter conv = DefaultUnitConverter.getInstance();
        // The size is the larger of an OS-specific minimum and 450x340 dialog units converted to
        // pixels. On Windows the result is at least 600x450 pixels, elsewhere at least 700x400.
        int h = Math.max(minSize.height, conv.dialogUnitYAsPixel(340, this));
        int w = Math.max(minSize.width, conv.dialogUnitXAsPixel(450, this));
        setSize(w, h);
        setLocationRelativeTo(window);

        JPanel panelMain = new JPanel();
        panelMain.setLayout(new BorderLayout());
        panelMain.setBorder(new EmptyBorder(6, 3, 6, 3));     // top,left,bottom,right
        this.setContentPane(panelMain);

        JTabbedPane tabbedPane = new JTabbedPane();
        addTabs(tabbedPane);

        panelMain.add(tabbedPane, BorderLayout.CENTER);

        // Switching tabs refreshes the thumbnail, so the image is sized to the picture panel's
        // real size once that panel is laid out. It also re-evaluates the Extract and Grab
        // buttons, because they are only updated here.
        tabbedPane.addChangeListener(e -> {
            updateThumbnailImage();
            enableDisableControls();
        });

        JPanel panelButtons = buildOkCancelButtonPanel();
        panelMain.add(panelButtons, BorderLayout.PAGE_END);

        // This must run after addTabs, because it fills the text fields and labels that the tab
        // builders create.
        initialiseDialog(mVideo);
    }
    /**
     * Lets subclasses reach the app definition, since mApp is private.
     */
    protected AppDefinition getAppDefinition() {
        return mApp;
    }

    /**
     * Return the video currently being edited.
     * It may not be saved if newly added or if any of
     * their controls have been changed.
     * @return the video being edited
     */
    protected Video getVideo() {
        return mVideo;
    }

    /**
     * Add the video and thumbnail tabs to the tabbed pane.
     */
    protected void addTabs(JTabbedPane tabbedPane) {
        // Both builders assign the control fields, so subclasses overriding this method must still
        // create every control that initialiseDialog and saveVideo read.
        JPanel panelFiles = buildVideoTab();
        tabbedPane.addTab(getString("Video"), panelFiles);

        JPanel panelThumbnail = buildThumbnailTab();
        tabbedPane.addTab(getString("Thumbnail"), panelThumbnail);
   }
    /**
     * Builds the Video tab on a FormLayout grid. The constraint strings give column, row, column
     * span and row span, so "2, 2, 7, 1" starts at column 2, row 2 and spans seven columns.
     */
    private JPanel buildVideoTab() {
        JPanel panel = new JPanel();
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 60dlu, 90dlu, 10dlu, 10dlu:grow, 6dlu, 60dlu, 12dlu",    // columns
                "16dlu, pref, 4dlu, 15dlu, 12dlu, pref, 4dlu, 15dlu, 14dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, "           // rows
                + "12dlu, 12dlu, 0dlu, pref, 4dlu, 15dlu, 4dlu, 15dlu");                        // rows

        panel.setLayout(layout);

        /****************************************************************************************************/
        // ID Info (row 2)
        JLabel lbl = buildMultiLineLabel(getString("Video_Id_Info"));
        panel.add(lbl, "2, 2, 7, 1");

        //  (row 4)  ID and Text
        lbl = buildLabel(getString("Video_Id"));
        panel.add(lbl, "3, 4, 1, 1");
        txtId = new JTextField();
        panel.add(txtId, "4, 4, 1, 1");

        /****************************************************************************************************/
        // Title Info (row 6)
        lbl = buildMultiLineLabel(getString("Video_Title_Info"));
        panel.add(lbl, "2, 6, 7, 1");

        //  (row 8)  Title and Text
        lbl = buildLabel(getString("Video_Title"));
        panel.add(lbl, "3, 8, 1, 1");
        txtTitle = new JTextField();
        panel.add(txtTitle, "4, 8, 5, 1");

        /****************************************************************************************************/
        // Online Video (row 10)
        lbl = buildBoldLabel(getString("Video_Online_Video"));
        panel.add(lbl, "2, 10, 7, 1");

        //  (row 12)  Info
        lbl = buildMultiLineLabel(getString("Video_Online_Video_Url_Info"));
        panel.add(lbl, "2, 12, 7, 1");

        //  (row 14)  Online Video URL and Text and View button
        lbl = buildLabel(getString("Video_Online_Video_URL"));
        panel.add(lbl, "3, 14, 1, 1");
        txtOnlineVideoUrl = new JTextField();
        panel.add(txtOnlineVideoUrl, "4, 14, 3, 1");

        JButton btnView = new JButton();
        btnView.setText(getString("Video_Button_View"));
        panel.add(btnView, "8, 14, 1, 1");
        // The URL is only opened in a browser when the trimmed text is not blank, so an empty
        // field makes the button do nothing.
        btnView.addActionListener(e -> {
            String url = txtOnlineVideoUrl.getText().trim();
            if (StringUtils.isNotBlank(url)) {
                FileUtils.viewWebsite(txtOnlineVideoUrl.getText().trim());
            }
        });

        /****************************************************************************************************/
        // Offline Video
        lbl = buildBoldLabel(getString("Video_Offline_Video"));
        panel.add(lbl, "2, 16, 7, 1");

        //  (row 18)  Info
        lbl = buildMultiLineLabel(getString("Video_Filename_Info"));
        panel.add(lbl, "2, 18, 7, 1");

        //  (row 20)  Video Filename and Text and Browse button
        lbl = buildLabel(getString("Video_Filename"));
        panel.add(lbl, "3, 20, 1, 1");
        txtVideoFilename = new JTextField();
        panel.add(txtVideoFilename, "4, 20, 3, 1");
        // Every edit to the filename field is copied into mVideoFilename, so typing a name
        // directly replaces any path chosen earlier.
        SimpleDocumentListener listener = (DocumentEvent e) -> {
            saveVideoFilename();
        };

        txtVideoFilename.getDocument().addDocumentListener(listener);

        JButton btnBrowse = new JButton();
        btnBrowse.setText(getString("Button_Browse"));
        panel.add(btnBrowse, "8, 20, 1, 1");
        btnBrowse.addActionListener(e -> {
            selectVideoFile();
        });

        //  (row 22)  File Source combo box
        lbl = buildLabel(getString("File_Source"));
        panel.add(lbl, "3, 22, 1, 1");
        cbxFileSource = new FileSourceComboBox(mApp);
        panel.add(cbxFileSource, "4, 22, 3, 1");

        /****************************************************************************************************/

        return panel;
    }
    /**
     * Ignored while mPauseListeners is set, because initialiseDialog shows only the bare filename.
     * Without the guard, the full path held in mVideoFilename would be overwritten with the name
     * alone, and the later file-exists checks would fail.
     */
    private void saveVideoFilename() {
        if (!mPauseListeners) {
            mVideoFilename = txtVideoFilename.getText().trim();
        }
    }
    /**
     * Opens a single-file MP4 chooser starting in the remembered "video" folder, or in the default
     * folder when that no longer exists. On approval it remembers the new folder and stores the
     * full path. Setting the field text fires the document listener, which stores the same trimmed
     * path again.
     */
    private void selectVideoFile() {
        String startDir = getSettings().getDefaultFolder("video");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new java.io.File(startDir));
        String title = getString("Video_Select_Videos");
        fileChooser.setDialogTitle(title);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);

        // add the file extension filter
        FileNameExtensionFilter filter = getFileExtensionFilter();
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            getSettings().setDefaultFolder("video", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
            File file = fileChooser.getSelectedFile();
            mVideoFilename = file.getPath();
            txtVideoFilename.setText(mVideoFilename);
        }
    }
    private FileNameExtensionFilter getFileExtensionFilter() {
        return new FileNameExtensionFilter("Videos (*.mp4)", "mp4");
    }
    private JPanel buildThumbnailTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(18, 18, 6, 6));     // top,left,bottom,right

        // Caching is turned off because each new thumbnail is shown from a freshly copied file.
        pnlPicturePanel = new ImagePanel(getSettings());
        pnlPicturePanel.setUsingCache(false);
        pnlPicturePanel.setAllowEnlargeImage(false);    // we have a dialog to view the image so disabled this
        pnlPicturePanel.setFixedBorders(true);
        pnlPicturePanel.setAlignmentX(LEFT_ALIGNMENT);
        pnlPicturePanel.setBorder(new EmptyBorder(0, 6, 6, 6));     // top,left,bottom,right

        pnlPicturePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click opens the full-size viewer, so single clicks do
                // nothing.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    viewThumnailImage();
                }
            }
        });

        JPanel panelRight = new JPanel();
        panelRight.setBorder(new EmptyBorder(0, 3, 6, 6));
        FormLayout layout = new FormLayout(
                "6dlu, 120dlu, 6dlu", 
                "8dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu, 20dlu, 12dlu, 0dlu, 12dlu, 10dlu, 12dlu, 0dlu, 12dlu");
        panelRight.setLayout(layout);

        // (row 2)
        JButton btnSelectFile = new JButton();
        btnSelectFile.setText(getString("Video_Button_Select_File"));
        btnSelectFile.addActionListener(e -> selectThumbnailFile());
        panelRight.add(btnSelectFile, "2, 2, 1, 1");

        // (row 4)
        btnExtractFrame = new JButton();
        btnExtractFrame.setText(getString("Video_Button_Select_Frame"));
        btnExtractFrame.addActionListener(e -> selectFrameFromVideo());
        panelRight.add(btnExtractFrame, "2, 4, 1, 1");

        // (row 6)
        btnGrabOnline = new JButton();
        btnGrabOnline.setText(getString("Video_Button_Grab_Online_Image"));
        btnGrabOnline.addActionListener(e -> grabOnlineImage());
        panelRight.add(btnGrabOnline, "2, 6, 1, 1");

        // Dimension (row 8, row 10)
        lblThumbnailDimensionsTitle = buildBoldLabel(getString("Dimensions"));
        panelRight.add(lblThumbnailDimensionsTitle, "2, 8, 1, 1");

        lblThumbnailDimensions = buildLabel("");
        panelRight.add(lblThumbnailDimensions, "2, 10, 1, 1");

        // FileSize (row 12, row 14)
        lblThumbnailFileSizeTitle = buildBoldLabel(getString("File_Size"));
        panelRight.add(lblThumbnailFileSizeTitle, "2, 12, 1, 1");

        lblThumbnailFileSize = buildLabel("");
        panelRight.add(lblThumbnailFileSize, "2, 14, 1, 1");

        /****************************************************************************************************/
        panel.add(pnlPicturePanel, BorderLayout.CENTER);
        panel.add(panelRight, BorderLayout.EAST);

        return panel;
    }
    /**
     * Does nothing while no thumbnail is set. The viewer is sized to the parent window's current
     * width and height.
     */
    private void viewThumnailImage() {
        // show the image in a full sized dialog
        if (StringUtils.isNotBlank(mThumbnailFilename)) {
            Dimension dim = new Dimension(getParent().getWidth(), getParent().getHeight());
            ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), mApp, mThumbnailFilename, 
                getSettings(), dim);
            dlg.setVisible(true);
        }
    }
    /**
     * Reads the MP4 at mVideoFilename through one file channel, which both the frame grabber and
     * the demuxer use. The total frame count from the video track's metadata goes to the selection
     * dialog, together with the current frame number (-1 for a new video) as the preselection. The
     * channel is closed in the finally block whatever happens.
     */
    private void selectFrameFromVideo() {
        boolean isFrameSelectable = false;
        if (FileUtils.fileExists(mVideoFilename)) {
            FileChannelWrapper ch = null;
            try {
                ch = NIOUtils.readableFileChannel(mVideoFilename);
                VideoFrameGrab grab = VideoFrameGrab.createFrameGrab(ch);
                MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
                DemuxerTrack videoTrack = demuxer.getVideoTrack();
                int totalFrames = videoTrack.getMeta().getTotalFrames();
                
                // select a frame from the list of thumbnail images
                VideoFrameSelectionDialog dlg = new VideoFrameSelectionDialog(
                    this.getRootWindow(), mApp, getSettings(), grab, 
                    totalFrames, mThumbnailFrameNumber);
                // Returns false when no thumbnails could be produced from the video. The dialog is
                // only shown when this returns true.
                isFrameSelectable = dlg.grabThumbnailFromVideo();
                if (isFrameSelectable) {
                    dlg.setVisible(true);
                    // On OK the chosen frame image is copied into the temporary folder and its
                    // frame number is kept for saveVideo. Cancelling the selection changes nothing
                    // and shows no warning, because isFrameSelectable is already true.
                    if (dlg.isSuccessful()) {
                        String thumbnailFilename = dlg.getImageFilename();
                        mThumbnailFrameNumber = dlg.getSelectedFrameNumber();
                        changeThumbnailFilename(thumbnailFilename);
                        updateThumbnailImage();
                    }
                }
            } catch (IOException | JCodecException e) {
                e.printStackTrace();
            }
            finally {
                if (ch != null) {
                    NIOUtils.closeQuietly(ch);
                }
            }
        }
        // Reached when the file is missing, when reading or demuxing throws, or when no frames
        // could be grabbed. All three cases end in the same warning.
        if (!isFrameSelectable) {
            // alert the user that no frame can be selected
            String msg = getString("Video_Unable_To_Select_Frame");
            JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), 
                JOptionPane.WARNING_MESSAGE);
        }
    }
    /**
     * Same flow as selectVideoFile, but it uses the "images" folder setting and accepts jpg, jpeg
     * and png. The chosen image is copied into the temporary folder rather than referenced in
     * place.
     */
    private void selectThumbnailFile() {
        String startDir = getSettings().getDefaultFolder("images");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = "";
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new java.io.File(startDir));
        String title = getString("Video_Select_Thumbnail_Image");
        fileChooser.setDialogTitle(title);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);

        // add the file extension filter
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.jpg, *.png)",
            "jpg", "jpeg", "png");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
            File file = fileChooser.getSelectedFile();
            if (file != null) {
                String srcFilename = file.getPath();
                changeThumbnailFilename(srcFilename);
                updateThumbnailImage();
            }
        }
    }
    /**
     * The source image is left untouched. A copy named by getNewThumbnailFilename plus the
     * source's extension goes into the temporary video folder, so a ".png" source stays ".png".
     * The data folder only receives the image when saveVideo runs.
     */
    private void changeThumbnailFilename(String imgFilename) {
        // copy the image into the temp video folder under a new unique name
        String thumbnailFilename = getNewThumbnailFilename() + 
            "." + FileUtils.getFilenameExt(imgFilename);
        String destFolder = getTempVideoFolder();
        String destFilename = FileUtils.fileSep(getTempVideoFolder(), thumbnailFilename);
        FileUtils.makeDirectories(destFolder);
        FileUtils.copy(imgFilename, destFilename);
        mThumbnailFilename = destFilename;
    }
    /**
     * The temporary "video" subfolder of the app builder temp directory holds thumbnails that have
     * not been saved yet.
     */
    private String getTempVideoFolder() {
        String tempDir = FileManager.getTempAppBuilderDir();
        return FileUtils.fileSep(tempDir, "video");
    }
    /**
     * The name is "V" followed by the local time as year, month, day, hour, minute, second and
     * milliseconds, 17 digits in all. Two calls within the same millisecond therefore return the
     * same name.
     */
    public static String getNewThumbnailFilename() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        return "V" + sdf.format(date);
    }
    /**
     * Writes the URL into the edited video straight away, because the video decides whether it is
     * a YouTube link and builds the image URLs. Cancel undoes this through the snapshot, or by
     * removing a new entry. URLs that are not YouTube links are silently ignored.
     */
    private void grabOnlineImage() {
        String onlineUrl = txtOnlineVideoUrl.getText().trim();
        mVideo.setOnlineVideoUrl(onlineUrl);
        if (mVideo.isYouTubeVideo()) {
            int result = JOptionPane.showConfirmDialog(this, 
                getString("Video_Grab_Online_Image_YouTube_Confirm"), 
                getSettings().getProgramName(), JOptionPane.YES_NO_OPTION);
            switch (result)
            {
                case JOptionPane.YES_OPTION: {
                    String imageUrl = mVideo.getYouTubeVideoImageUrl();
                    Cursor savedCursor = getCursor();
                    Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
                    setCursor(hourglassCursor);
                    try {
                        // The first attempt is silent, so a missing high-resolution image only
                        // causes a fallback to the standard-definition image. Only the second
                        // attempt reports a failure to the user.
                        boolean success = grabYouTubeThumbnailImage(imageUrl, false);
                        if (!success) {
                            // try standard definition
                            grabYouTubeThumbnailImage(mVideo.getYouTubeVideoSdImageUrl(), true);
                        }
                    }
                    finally {
                        // Restored in finally, so the wait cursor is cleared even when a download
                        // throws.
                        setCursor(savedCursor);
                    }
                    break;
                }
            }
        }
    }
    /**
     * Streams the image at the URL into a new ".jpg" in the temporary folder, replacing any file
     * of the same name. It then records the image's pixel width and height on the video and
     * refreshes the preview, and returns true only when all of that completed.
     */
    private boolean grabYouTubeThumbnailImage(String url, boolean showMessage) {
        boolean success = false;
        String warningMessage = null;
        try (InputStream in = new URL(url).openStream()) {

            // generate a unique output name
            String thumbnailFilename = getNewThumbnailFilename() + ".jpg";

            // create the thumbnails temp directory if necessary and copy the file
            String destFolder = getTempVideoFolder();
            FileUtils.makeDirectories(destFolder);
            String destFilename = FileUtils.fileSep(destFolder, thumbnailFilename);
            Files.copy(in, Paths.get(destFilename), StandardCopyOption.REPLACE_EXISTING);
            mThumbnailFilename = destFilename;
            Dimension dim = ImageUtils.getImageDimension(destFilename);
            mVideo.setWidth(dim.width);
            mVideo.setHeight(dim.height);

            success = true;
            updateThumbnailImage();
        }
        catch (UnknownHostException e) {
            warningMessage = getString("Video_YouTube_Unable_To_Connect");
        }
        catch (FileNotFoundException e) {
            warningMessage = getString("Video_YouTube_Image_Not_Found");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtils.isNotBlank(warningMessage) && showMessage) {
            JOptionPane.showMessageDialog(this, warningMessage, getSettings().getProgramName(), 
                JOptionPane.WARNING_MESSAGE);
        }    
        return success;
    }
    /**
     * When the thumbnail file exists, its dimensions and size fill the labels, and each title is
     * shown only when its value is non-blank. A size of 0 gives an empty string and so hides the
     * File Size title.
     */
    private void updateThumbnailImage() {
        String imgFilename = mThumbnailFilename;
        if (FileUtils.fileExists(imgFilename)) {
            // update the dimensions
            String dims = ImageUtils.getImageDimensionsAsString(imgFilename);
            lblThumbnailDimensions.setText(dims);
            lblThumbnailDimensionsTitle.setVisible(StringUtils.isNotBlank(dims));

            // update the file size
            int fileSize = (int)FileUtils.getFileSize(imgFilename); 
            String sizeStr = (fileSize > 0? StringUtils.getFileSizeAsString(fileSize) : "");
            lblThumbnailFileSize.setText(sizeStr);
            lblThumbnailFileSizeTitle.setVisible(StringUtils.isNotBlank(sizeStr));
        }
        else {
            lblThumbnailDimensionsTitle.setVisible(false);
            lblThumbnailFileSizeTitle.setVisible(false);
        }

        // The image limits are taken from the panel's current size minus a 20-pixel margin. Before
        // the panel is laid out its size is 0, which is why the tab-change listener calls this
        // again.
        pnlPicturePanel.setMaxHeight(pnlPicturePanel.getHeight() - 20);
        pnlPicturePanel.setDefaultImageWidth(pnlPicturePanel.getWidth() - 20);
        pnlPicturePanel.setDefaultImageHeight(pnlPicturePanel.getHeight() - 20);
        pnlPicturePanel.updateImage(imgFilename, mApp);
    }
    /**
     * Each button is enabled only when its source field has non-blank text. The field's content is
     * not checked beyond that.
     */
    private void enableDisableControls() {
        btnGrabOnline.setEnabled(StringUtils.isNotBlank(txtOnlineVideoUrl.getText().trim()));
        btnExtractFrame.setEnabled(StringUtils.isNotBlank(txtVideoFilename.getText().trim()));
    }

    /**
     * Static, because it is evaluated in the super() call before the instance exists.
     */
    private static String getDialogTitle() {
        return StringManager.INSTANCE.getString("Video_Dialog_Title_Edit");
    }
    /**
     * Fills the controls with listeners paused. The filename field shows only the name part of
     * mVideoFilename, while the full path stays in the field behind it.
     */
    protected void initialiseDialog(Video video) {
        if (video != null) {
            mPauseListeners = true;
            txtId.setText(video.getId());
            txtTitle.setText(video.getTitle());
            txtVideoFilename.setText(StringUtils.filenameWithoutPath(mVideoFilename));
            cbxFileSource.setSelectedFileSource(video.getSourceId());
            txtOnlineVideoUrl.setText(video.getOnlineVideoUrl());

            updateThumbnailImage();
            
            mPauseListeners = false;
        }
    }
    private String getId() {
        return txtId.getText().trim();
    }

    /**
     * The user has selected the OK button which has passed
     * the validation.  We now want to save any fields back
     * to the object.
     */
    @Override
    protected void confirm() {
        // A blank ID and a duplicate ID each leave mSuccess false and keep the dialog open with a
        // warning. Only a valid ID saves the video and hides the dialog.
        String id = getId();
        if (StringUtils.isBlank(id)) {
            mSuccess = false;
            String msg = getString("Video_Message_Enter_Video_Id");
            JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), 
                JOptionPane.WARNING_MESSAGE);
        }
        else if (isDuplicateId()) {
            // verify that this won't duplicate another ID
            mSuccess = false;
            String msg = getString("Video_Message_Duplicate_Video_Id");
            JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), 
                JOptionPane.WARNING_MESSAGE);
        }
        else {
            mSuccess = true;

            saveVideo(mVideo);
            
            setVisible(false);
        }
    }
    /**
     * Skips the edited entry by reference rather than by value, so keeping its own ID is allowed.
     * The comparison is exact and case-sensitive, so "V1" and "v1" are treated as different IDs.
     */
    private boolean isDuplicateId() {
        boolean result = false;
        
        String id = getId();
        
        for (Video video : mApp.getVideos()) {
            if (video != mVideo && (id.equals(video.getId()))) {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Copies the field values onto the video, ensuring first that the data video folder exists.
     * The video and thumbnail files are only touched when they changed.
     */
    protected void saveVideo(Video video) {
        String videoDir = FileManager.getDataVideoDir(mApp);
        FileUtils.makeDirectories(videoDir);
        
        String id = getId();
        video.setId(id);
        
        String title = txtTitle.getText().trim();
        video.setTitle(title);
        
        String sourceId = cbxFileSource.getSelectedFileSourceId();
        video.setSourceId(sourceId);
        // Looks up the selected source to decide later whether a missing local file is acceptable.
        // The result may be null when no source matches the ID.
        AudioSource fileSource = 
            getAppDefinition().getAppConfig().getAudioSources().getFromId(sourceId);
        
        String onlineUrl = txtOnlineVideoUrl.getText().trim();
        video.setOnlineVideoUrl(onlineUrl);
        
        // if the video filename has been changed then replace it with the new video file
        if (isVideoFileChanged()) {
            // delete any existing file with this video's id
            String savedVideoFilename = FileManager.getFullVideoFilename(video, mApp.getDataDir());
            FileManager.markFileForDeletion(savedVideoFilename);

            // An existing local file is copied into the data folder under its own name, and only
            // that name is stored. When the file is absent, a DOWNLOAD source still keeps the bare
            // name, so it can be fetched later. Any other source clears the filename.
            if (FileUtils.fileExists(mVideoFilename)) {
                String videoFilename = FileUtils.filenameWithoutPath(mVideoFilename);
                String destFilename = FileUtils.fileSep(videoDir, videoFilename);
                FileUtils.copy(mVideoFilename, destFilename);
                video.setVideoFilename(videoFilename);
            }
            else {
                // check if this is a download source and, if so, keep just the filename
                if (fileSource != null && fileSource.getType() == AudioSourceType.DOWNLOAD) {
                    String videoFilename = FileUtils.filenameWithoutPath(mVideoFilename);
                    video.setVideoFilename(videoFilename);
                }
                else {
                    video.setVideoFilename("");
                }
            }
        }
        
        // if the thumbnail filename has been changed then replace it with the new image
        if (isThumbnailChanged()) {
            // delete any existing file with this video's id
            String savedImgFilename = FileManager.getFullVideoThumbnailFilename(video, mApp.getDataDir());
            FileManager.markFileForDeletion(savedImgFilename);

            if (FileUtils.fileExists(mThumbnailFilename)) {
                String imgFilename = FileUtils.filenameWithoutPath(mThumbnailFilename);
                String destFilename = FileUtils.fileSep(videoDir, imgFilename);
                FileUtils.copy(mThumbnailFilename, destFilename);
                video.setThumbnailFilename(imgFilename);
            }
            else {
                video.setThumbnailFilename("");
            }
            // The frame number is stored only together with a changed thumbnail. After picking a
            // frame, the frame number and the image always move together.
            video.setThumbnailFrameNumber(mThumbnailFrameNumber);
        }
        
        mApp.setModified(true);
    }
    /**
     * Compares names without their paths. For example, a stored "clip.mp4" against
     * "/home/videos/clip.mp4" counts as unchanged, so a different file with the same name is not
     * copied. A blank current name is a change only when a saved name exists, and a new video (no
     * snapshot) counts as changed whenever a name is set.
     */
    private boolean isVideoFileChanged() {
        boolean result;
        boolean hasSavedFilename = (mSavedVideo != null && mSavedVideo.hasVideoFilename());
        if (StringUtils.isNotBlank(mVideoFilename)) {
            if (!hasSavedFilename) {
                result = true;
            }
            else {
                // compare just the filenames
                String savedFilename = FileUtils.filenameWithoutPath(mSavedVideo.getVideoFilename());
                String thisFilename = FileUtils.filenameWithoutPath(mVideoFilename);
                result = !(savedFilename.equals(thisFilename));            
            }
        }
        else {
            result = hasSavedFilename;
        }
        return result;
    }
    /**
     * Same rules as isVideoFileChanged applied to the thumbnail. New thumbnails get unique
     * timestamp names, so any picked image compares as changed.
     */
    private boolean isThumbnailChanged() {
        boolean result;
        boolean hasSavedFilename = (mSavedVideo != null && mSavedVideo.hasThumbnailFilename());
        if (StringUtils.isNotBlank(mThumbnailFilename)) {
            if (!hasSavedFilename) {
                result = true;
            }
            else {
                // compare just the filenames
                String savedFilename = FileUtils.filenameWithoutPath(mSavedVideo.getThumbnailFilename());
                String thisFilename = FileUtils.filenameWithoutPath(mThumbnailFilename);
                result = !(savedFilename.equals(thisFilename));            
            }
        }
        else {
            result = hasSavedFilename;
        }
        return result;
    }
    /**
     * A new entry is removed from the app's list. An existing one is reset from the snapshot,
     * which undoes any URL, width or height written during editing. Copies already made in the
     * temporary folder are not removed here.
     */
    @Override
    protected void cancel() {
        if (mNewVideo) {
            mApp.getVideos().remove(mVideo);
        }
        else {
            mVideo.copyFrom(mSavedVideo);
        }
        
        super.cancel();
    }

    private final AppDefinition mApp;
    /**
     * Always non-null after construction, and always an entry of mApp's video list until a cancel
     * of a new video removes it.
     */
    private Video mVideo;
    /**
     * Null for a new video. The change checks rely on that to treat any set file as changed.
     */
    private Video mSavedVideo;
    private JTextField txtId;
    private JTextField txtTitle;
    private JTextField txtVideoFilename;
    private JTextField txtOnlineVideoUrl;
    private ImagePanel pnlPicturePanel;
    private JLabel lblThumbnailDimensions;
    private JLabel lblThumbnailFileSize;
    private JLabel lblThumbnailDimensionsTitle;
    private JLabel lblThumbnailFileSizeTitle;
    private boolean mNewVideo = false;
    private JButton btnExtractFrame;
    private JButton btnGrabOnline;
    private FileSourceComboBox cbxFileSource;
    /**
     * Full path of the chosen video file, or whatever text was typed into the filename field.
     */
    private String mVideoFilename;
    /**
     * Either the full path of the saved thumbnail in the data folder, or a timestamp-named copy in
     * the temporary video folder.
     */
    private String mThumbnailFilename;
    /**
     * Frame the thumbnail was taken from. It is -1 for a new video and is only updated by
     * selectFrameFromVideo.
     */
    private int mThumbnailFrameNumber;

    // used to pause the listener handling when we are setting
    // lots of controls from the video object.
    private boolean mPauseListeners = false;
}
