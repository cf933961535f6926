/*
 * Chooses a radio station image, serving both as a wizard page and as an edit tab. Picking a file
 * through Browse writes its path into the shared RadioStationInfo at once and flags it as changed,
 * so save has nothing left to commit; the dialog that owns the info copies the file later.
 * updateImage then shows the picture fitted into the central panel along with its dimensions and
 * file size, or blanks the panel when the file does not exist. Double-clicking the picture with
 * the left button opens it in a larger viewer.
 */
package org.renvaren.app.builder.common.reader.radio;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class RadioStationImagePage extends BaseWizardPage {

	private final RadioStationInfo mRadioInfo;
	private final ImagePanel pnlPicturePanel;
	/**
	 * Each title label is shown only while its value label has text.
	 */
	private final JLabel lblThumbnailDimensionsTitle;
	private final JLabel lblThumbnailDimensions;
	private final JLabel lblThumbnailFileSizeTitle;
	private final JLabel lblThumbnailFileSize;

	/**
	 * Panel for the radio station image wizard page
	 * @param settings the Settings object
	 * @param radioInfo the RadioInfo object
	 */
	public RadioStationImagePage(Settings settings, RadioStationInfo radioInfo) {
		super(settings);
		mRadioInfo = radioInfo;
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(0, dialogUnitXToPixels(12), dialogUnitYToPixels(3), dialogUnitXToPixels(6)));
		
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"10dlu:grow, 12dlu",
				"12dlu, pref, 12dlu");
		infoPanel.setLayout(layout);
		JLabel lbl = buildMultiLineLabel(getString("Radio_Station_Image_Info"));
		infoPanel.add(lbl, "1, 2, 1, 1");
		add(infoPanel, BorderLayout.NORTH);

		pnlPicturePanel = new ImagePanel(getSettings());
    	// Caching is off, and images are never enlarged beyond their own size.
    	pnlPicturePanel.setUsingCache(false);
    	pnlPicturePanel.setAllowEnlargeImage(false);
    	pnlPicturePanel.setFixedBorders(true);    	
    	pnlPicturePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    	pnlPicturePanel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(6), dialogUnitYToPixels(3), dialogUnitXToPixels(6)));
    	pnlPicturePanel.addMouseListener(new MouseAdapter() {
    		@Override
    		public void mouseClicked(MouseEvent e) {
    			// Only a left-button double click opens the viewer; single clicks and other
    			// buttons do nothing.
    			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
    				viewImage();
    	        }
			}
		});
		
		JPanel rightPanel = new JPanel();
		rightPanel.setBorder(new EmptyBorder(0, 3, 6, 6));
		layout = new FormLayout("6dlu, 120dlu, 6dlu",
				"8dlu, 15dlu, 20dlu, 12dlu, 0dlu, 12dlu, 10dlu, 12dlu, 0dlu, 12dlu");
		rightPanel.setLayout(layout);
		
		JButton btnSelectFile = new JButton();
		btnSelectFile.setText(getString("Button_Browse"));
		btnSelectFile.addActionListener(e -> selectImageFile());
		rightPanel.add(btnSelectFile, "2, 2, 1, 1");
		
		lblThumbnailDimensionsTitle = buildBoldLabel(getString("Dimensions"));
		rightPanel.add(lblThumbnailDimensionsTitle, "2, 4, 1, 1");
		lblThumbnailDimensions = buildLabel("");
		rightPanel.add(lblThumbnailDimensions, "2, 6, 1, 1");
		
		lblThumbnailFileSizeTitle = buildBoldLabel(getString("File_Size"));
		rightPanel.add(lblThumbnailFileSizeTitle, "2, 8, 1, 1");
		lblThumbnailFileSize = buildLabel("");
		rightPanel.add(lblThumbnailFileSize, "2, 10, 1, 1");
		
		add(pnlPicturePanel, BorderLayout.CENTER);
		add(rightPanel, BorderLayout.LINE_END);
	}
	
	private void selectImageFile() {
		// show a file chooser open dialog
		String startDir = getSettings().getDefaultFolder("images");
		// The chooser starts in the folder remembered under the images key, or in the empty path
		// when that folder no longer exists.
		if (!FileUtils.directoryExists((startDir))) {
			startDir = "";
		}
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		String title = getString("Radio_Station_Select_Image");
		fileChooser.setDialogTitle(title);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		// add image filter
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.jpg, *.png)", "jpg", "jpeg", "png");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// With the accept-all filter disabled, only files ending in jpg, jpeg or png can be
		// picked.
		fileChooser.setAcceptAllFileFilterUsed(false);
		// add preview panel to the side
		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// The chosen file's folder is remembered as the starting folder for the next image
			// selection.
			getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
			File file = fileChooser.getSelectedFile();
			if (file != null) {
				mRadioInfo.setImageFilename(file.getPath());
				// The changed flag tells RadioStationEditDialog.confirm to copy this file into the
				// radio images data folder.
				mRadioInfo.setImageChanged(true);
				updateImage();
			}
		}
	}

	private void updateImage() {
		boolean isBlank = true;
		if (FileUtils.fileExists(mRadioInfo.getImageFilename())) {
			String dims = ImageUtils.getImageDimensionsAsString(mRadioInfo.getImageFilename());
			lblThumbnailDimensions.setText(dims);
			lblThumbnailDimensionsTitle.setVisible(StringUtils.isNotBlank(dims));
			// The size is cast to int; a zero size gives an empty string, which also hides the
			// File Size title.
			int fileSize = (int) FileUtils.getFileSize(mRadioInfo.getImageFilename());
			String sizeStr = (fileSize > 0 ? StringUtils.getFileSizeAsString(fileSize) : "");
			lblThumbnailFileSize.setText(sizeStr);
			lblThumbnailFileSizeTitle.setVisible(StringUtils.isNotBlank(sizeStr));
			int width = pnlPicturePanel.getWidth();
			int height = pnlPicturePanel.getHeight();
			// The panel has a size only after it has been laid out. Then the image is fitted 20
			// pixels inside it, so a 300 by 200 panel gets a default image of 280 by 180 and a
			// maximum height of 180. Before layout, the previous limits stay.
			if (width > 0 && height > 0) {
				pnlPicturePanel.setMaxHeight(height - 20);
				pnlPicturePanel.setDefaultImageWidth(width - 20);
				pnlPicturePanel.setDefaultImageHeight(height - 20);
			}
			pnlPicturePanel.updateImage(mRadioInfo.getImageFilename(), mRadioInfo.getLibrary());
			isBlank = false;
		}
		if (isBlank) {
			pnlPicturePanel.blankImage();
			lblThumbnailDimensionsTitle.setVisible(false);
			lblThumbnailFileSizeTitle.setVisible(false);
		}
	}

	private void viewImage() {
		// Double clicks are ignored until a name is set and that file exists on disk.
		if (StringUtils.isNotBlank(mRadioInfo.getImageFilename()) && FileUtils.fileExists(mRadioInfo.getImageFilename()))
		{
			// Show image viewing dialog with the parent's width and height
			Dimension dim = new Dimension(getParent().getWidth(), getParent().getHeight());
			ImageViewerDialog dlg = new ImageViewerDialog(
					getRootWindow(), mRadioInfo.getLibrary(), mRadioInfo.getImageFilename(), getSettings(), dim);
			dlg.setVisible(true);
		}
	}

	@Override
	public void initialise() {
		// Shows the image already held in RadioStationInfo, which for the edit dialog is the
		// station's stored image as a full path.
		updateImage();
	}

	/**
	 * Nothing to commit: selectImageFile writes to RadioStationInfo as soon as a file is chosen.
	 */
	@Override
	public void save() {
	}

	@Override
	public String getPageTitle() {
		return getString("Radio_Station_Wizard_Image_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Radio_Station_Wizard_Image_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		// save is empty, so this always returns true.
		save();
		return true;
	}

}
