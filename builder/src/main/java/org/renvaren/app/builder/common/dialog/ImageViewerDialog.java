package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The ImageViewerDialog shows a picture in a dialog box.  The dialog will show additional
 * information about the image as well as rescale the image as the dialog is resized.
 */
public class ImageViewerDialog extends ImageDialog {
    private ImagePanel mPicturePanel;
    private JLabel mPictureLabelFilename;
    private JLabel mPictureLabelDimensions;
    private JLabel mPictureLabelFileSize;
    private JLabel mPictureLabelAspectRatio;
    private String mImageFilename;
    /**
     * Single-shot timer that gathers bursts of resize events into one rescale.
     */
    private Timer mResizeTimer;
    private boolean mUseBackgroundColor = false;
    private JPanel mRootPanel;
    private JPanel mImageViewerPanel;
    private JPanel mImageDetailsPanel;
    private JTabbedPane mTabs;

    /**
     * Constructor for the ImageViewerDialog
     * @param window The parent window
     * @param imgFilename The file name of the image to view
     * @param settings The user settings
     */
    public ImageViewerDialog(Window window, AppDefinition app, String imgFilename, Settings settings) {
        // The size is computed before buildDialog because the dialog units depend on this dialog's
        // font.
        super(window, getString("Images_Viewer_Title"));

        // Create the dialog and set the other dependent properties
        DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
        int width = unitConverter.dialogUnitXAsPixel(430, this);
        int height = unitConverter.dialogUnitYAsPixel(300, this);
        buildDialog(window, app, imgFilename, settings, new Dimension(width, height));
    }

    /**
     * Constructor for the ImageViewerDialog
     * @param window The parent window
     * @param imgFilename The file name of the image to view
     * @param settings The user settings
     * @param dim Initial dialog dimensions
     */
    public ImageViewerDialog(Window window, AppDefinition app, String imgFilename, Settings settings, Dimension dim) {
        super(window, getString("Images_Viewer_Title"));

        // Create the dialog and set the other dependent properties
        buildDialog(window, app, imgFilename, settings, dim);
    }

    private void buildDialog(Window window, AppDefinition app, String imgFilename, Settings settings, Dimension dim) {
        this.setResizable(true);

        // Store the file name of the image for viewing
        mImageFilename = imgFilename;

        this.setSettings(settings);

        mRootPanel = new JPanel(new BorderLayout());
        mImageViewerPanel = new JPanel();
        mImageViewerPanel.setLayout(new BorderLayout());
        mImageViewerPanel.setBorder(new EmptyBorder(18, 18, 6, 6));
        this.setContentPane(mRootPanel);

        // Create the ImagePanel
        mPicturePanel = new ImagePanel(settings);
        // Caching is off so each refresh reloads the file and the details shown match the current
        // image.
        mPicturePanel.setUsingCache(false);
        mPicturePanel.setAllowEnlargeImage(false);
        mPicturePanel.setFixedBorders(true);
        mPicturePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mPicturePanel.setBorder(new EmptyBorder(0, 6, 6, 6));

        mImageDetailsPanel = new JPanel();
        mImageDetailsPanel.setBorder(new EmptyBorder(0, 3, 6, 6));
        FormLayout layout = new FormLayout(
            "6dlu, 150dlu, 6dlu",
            "8dlu, 12dlu, 0dlu, 12dlu, 10dlu, 12dlu, 0dlu, 12dlu, 10dlu, 12dlu, 0dlu, 12dlu, 10dlu, 12dlu, 0dlu, 12dlu");
        mImageDetailsPanel.setLayout(layout);
        JLabel lbl = buildBoldLabel(getString("Filename"));
        mImageDetailsPanel.add(lbl, "2, 2, 1, 1");
        mPictureLabelFilename = buildLabel("");
        mImageDetailsPanel.add(mPictureLabelFilename, "2, 4, 1, 1");

        lbl = buildBoldLabel(getString("Dimensions"));
        mImageDetailsPanel.add(lbl, "2, 6, 1, 1");
        mPictureLabelDimensions = buildLabel("");
        mImageDetailsPanel.add(mPictureLabelDimensions, "2, 8, 1, 1");

        lbl = buildBoldLabel(getString("File_Size"));
        mImageDetailsPanel.add(lbl, "2, 10, 1, 1");
        mPictureLabelFileSize = buildLabel("");
        mImageDetailsPanel.add(mPictureLabelFileSize, "2, 12, 1, 1");

        lbl = buildBoldLabel(getString("Aspect_Ratio"));
        mImageDetailsPanel.add(lbl, "2, 14, 1, 1");
        mPictureLabelAspectRatio = buildLabel("");
        mImageDetailsPanel.add(mPictureLabelAspectRatio, "2, 16, 1, 1");

        mImageViewerPanel.add(mPicturePanel, BorderLayout.CENTER);
        mImageViewerPanel.add(mImageDetailsPanel, BorderLayout.EAST);
        mRootPanel.add(mImageViewerPanel, BorderLayout.CENTER);

        // Load the image
        mPicturePanel.updateImage(mImageFilename, app);

        // Show the image details and draw the image
        this.update();

        // Setup the timer to rescale the view and handle resize events (avoids too many scaling steps)
        ActionListener taskPerformer = evt -> { this.update(); };
        // Restarting on each resize event means the rescale runs only after 20 ms without further
        // resizing.
        mResizeTimer = new Timer(20, taskPerformer);
        mResizeTimer.setRepeats(false);

        // Add a resize event to the dialog to scale the image and size the window when the dialog
        // window is resized by the user.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Start resizing using the timer (or reset it if it is running)
                if(mResizeTimer.isRunning())
                    mResizeTimer.restart();
                else
                    mResizeTimer.start();
            }
        });

        // Size the dialog box and center it on the parent window
        this.setSize(dim.width, dim.height);
        this.setLocationRelativeTo(window);
    }

    private void update() {
        // Display the filename of the image
        String filename = FileUtils.filenameWithoutPath(mImageFilename);
        mPictureLabelFilename.setText(filename);
        mPictureLabelFilename.setToolTipText(filename);

        // Display the image dimensions
        String dims = ImageUtils.getImageDimensionsAsString(mImageFilename);
        mPictureLabelDimensions.setText(dims);

        Dimension dimension = ImageUtils.getImageDimension(mImageFilename);
        if(dimension != null) {
            String aspect = ImageUtils.getAspectRatio(dimension.width, dimension.height);
            mPictureLabelAspectRatio.setText(aspect);
        } else {
            mPictureLabelAspectRatio.setText("-");
        }

        // The file size is narrowed to int, so sizes above Integer.MAX_VALUE bytes wrap to wrong
        // or negative values.
        int fileSize = (int)FileUtils.getFileSize(mImageFilename);
        String sizeStr = StringUtils.getFileSizeAsString(fileSize);
        mPictureLabelFileSize.setText(sizeStr);

        Dimension imagePanelSize = getImageViewerImagePanelSize();
        mPicturePanel.setUseBackgroundColor(isUseBackgroundColor());
        mPicturePanel.setMaxHeight(imagePanelSize.height);
        mPicturePanel.setDefaultImageWidth(imagePanelSize.width);
        mPicturePanel.setDefaultImageHeight(imagePanelSize.height);
        mPicturePanel.refreshImage();
    }

    protected Dimension getImageViewerImagePanelSize() {
        int width = mPicturePanel.getWidth();
        int height = mPicturePanel.getHeight();
        // Leaves a 20-pixel margin and never goes below zero; for example, a 15-pixel-wide panel
        // gives 0.
        width = Math.max(0, width - 20);
        height = Math.max(0, height - 20);
        return new Dimension(width, height);
    }

    protected void setImageViewerImageLeftMargin(int leftMargin) {
        mImageViewerPanel.setBorder(new EmptyBorder(18, leftMargin, 6, 6));
        // The image's own left padding is dropped so the given margin alone sets the distance from
        // the edge.
        mPicturePanel.setBorder(new EmptyBorder(0, 0, 6, 6));
    }

    protected void setImageViewerImageDetailsGap(int gap) {
        mImageDetailsPanel.setBorder(new EmptyBorder(0, gap, 6, 6));
    }

    private boolean isUseBackgroundColor() {
        return mUseBackgroundColor;
    }

    /**
     * Set whether the image panel should use a background color when drawing the image
     * @param value True if a background color should be used
     */
    public void setUseBackgroundColor(boolean value) {
        mUseBackgroundColor = value;
    }

    public void addTab(String title, Component component) {
        // On the first added tab the viewer panel is moved into an "Image" tab, so it always stays
        // the first tab.
        if(mTabs == null) {
            mTabs = new JTabbedPane();
            mRootPanel.remove(mImageViewerPanel);
            mTabs.addTab(getString("Image"), mImageViewerPanel);
            mRootPanel.add(mTabs, BorderLayout.CENTER);
        }

        mTabs.addTab(title, component);

        // Revalidation is needed because components are swapped after the dialog may already be
        // showing.
        mRootPanel.revalidate();
        mRootPanel.repaint();
    }

}
