/*
 * Shows one frame of a video in an image panel, with a slider over all frame numbers for choosing
 * a frame. When the slider settles, the chosen frame is decoded through the supplied
 * VideoFrameGrab, written as a JPEG to a fixed file in the temp folder, and displayed. Resizing or
 * showing the panel re-fits the image. After OK, callers can read the selected frame number and
 * the path of the written file.
 */
package org.renvaren.app.builder.common.dialog.video;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.VideoFrameGrab;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;

public class VideoFrameSelectionDialog extends BaseDialog implements ComponentListener {
	private AppDefinition mApp;
	private ImagePanel mPicturePanel;
	private JSlider mSlider;
	private VideoFrameGrab mGrab;
	private String mImageFilename;


	public VideoFrameSelectionDialog(Window window, AppDefinition app, Settings settings, VideoFrameGrab grab, int totalFrames, int frameNumber) {
		super(window, getDialogTitle());
		this.setSettings(settings);
		mApp = app;
		mGrab = grab;
		// Minimum size depends on the platform, 600 by 400 on Windows and 700 by 400 elsewhere; a
		// larger dialog-unit size wins.
		Dimension min = (OsUtils.isWindows() ? new Dimension(600, 450) : new Dimension(700, 400));
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		int height = Math.max(min.height, unitConverter.dialogUnitYAsPixel(340, this));
		int width = Math.max(min.width, unitConverter.dialogUnitXAsPixel(450, this));
		this.setSize(width, height);
		this.setLocationRelativeTo(window);
		
        JPanel mainPanel = new JPanel();
        this.setContentPane(mainPanel);
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(18, 18, 6, 18));
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
		mPicturePanel = new ImagePanel(getSettings());
		// The same temp file is rewritten for every grabbed frame, so a cached image could show an
		// earlier frame.
		mPicturePanel.setUsingCache(false);
		mPicturePanel.setAllowEnlargeImage(false);
		mPicturePanel.setFixedBorders(true);
		mPicturePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mPicturePanel.setBorder(new EmptyBorder(0, 6, 6, 6));
		topPanel.add(mPicturePanel, BorderLayout.CENTER);
		mPicturePanel.addComponentListener(this);
		// A negative frameNumber means none chosen yet, so the slider starts a fifth of the way
		// in, for example at 100 for 500 frames.
		int initialValue = (frameNumber >= 0) ? frameNumber : totalFrames / 5;
		// The range is 0 to totalFrames - 1, so totalFrames must be at least 1 and the start value
		// within range, or the slider model rejects it.
		mSlider = new JSlider(JSlider.HORIZONTAL, 0, totalFrames - 1, initialValue);
		mSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
		        // Only update when the adjusting has finished.
		        if (!mSlider.getValueIsAdjusting())
		        	grabThumbnailFromVideo();
			}});
		topPanel.add(mSlider, BorderLayout.PAGE_END);
		mainPanel.add(topPanel, BorderLayout.CENTER);

        JPanel buttonPanel = buildOkCancelButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        // No frame has been grabbed yet, so the image filename is still null at this point.
        updateThumbnailImage();
	}
	
	/**
	 * Returns true only when a frame was decoded, written and shown. It returns false when the
	 * grabber yields no picture, and also when any step throws, in which case the exception is
	 * printed and the previous image stays.
	 */
	public boolean grabThumbnailFromVideo() {
		boolean result = false;
		
		try {
			int frameNumber = getSelectedFrameNumber();
            Picture picture = mGrab.seekToFramePrecise(frameNumber).getNativeFrame();
            if (picture != null) {
            	BufferedImage bufferedImage = AWTUtil.toBufferedImage(picture);
        		// Uses the same file name on every grab, so each new frame overwrites the last
        		// one.
        		mImageFilename = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "frame.jpg");
        		ImageIO.write(bufferedImage, "jpg", new File(mImageFilename));
        		updateThumbnailImage();
        		result = true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private void updateThumbnailImage() {
		// Sizes come from the panel's current size. For a 600 by 400 panel, the maximum and
		// default heights are 380 and the default width is 594.
		mPicturePanel.setMaxHeight(mPicturePanel.getHeight() - 20);
		mPicturePanel.setDefaultImageWidth(mPicturePanel.getWidth() - 6);
		mPicturePanel.setDefaultImageHeight(mPicturePanel.getHeight() - 20);
		mPicturePanel.updateImage(getImageFilename(), mApp);
	}

	public int getSelectedFrameNumber() {
		return mSlider.getValue();
	}
	
	public String getImageFilename() {
		return mImageFilename;
	}
	
	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Video_Select_Frame");
	}
	
	@Override
	protected void confirm() {
		// Marks the dialog successful before hiding it; the frame number and file path remain
		// readable afterwards.
		mSuccess = true;
		setVisible(false);
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// Re-fits the image to the panel's new size.
		updateThumbnailImage();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
		updateThumbnailImage();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}
}
