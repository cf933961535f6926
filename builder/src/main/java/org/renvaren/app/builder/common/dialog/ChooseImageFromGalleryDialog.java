/*
 * Shows a table of images laid out in a given number of columns and exposes the chosen file or
 * files through getters after the dialog closes. The constructor sizes the window and derives a
 * row height from the first image's aspect ratio. It then hands the app definition and filenames
 * to an ImageChooserTablePane and builds the table. The multi-select and thumbnail setters forward
 * to the pane. confirm only marks success and hides the dialog, so the selection stays in the
 * pane.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ImageChooserTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * The dialog is the pane's ImageTableListener because it passes itself as the last constructor
 * argument.
 */
public class ChooseImageFromGalleryDialog extends BaseDialog implements ImageChooserTablePane.ImageTableListener {

	private final ImageChooserTablePane mImageChooserTable;
	
	public ChooseImageFromGalleryDialog(Window window, AppDefinition app, Settings settings,
			List<String> imgFilenames, int columnCount) {
		super(window, getDialogTitle());
		setSettings(settings);
		
		Dimension min = new Dimension(450, 300);
		DefaultUnitConverter unitConveter = DefaultUnitConverter.getInstance();
		int height = Math.max(min.height, unitConveter.dialogUnitYAsPixel(320, this));
		int width = Math.max(min.width, unitConveter.dialogUnitXAsPixel(400, this));
		setSize(width, height);
		setLocationRelativeTo(window);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		setContentPane(mainPanel);

		// Each image cell gets 90% of the dialog width divided by the column count, using integer
		// division. For example, a width of 600 and 4 columns gives 540 / 4 = 135 pixels.
		// columnCount must be positive, because dividing by zero throws.
		int imgWidth = (int) (width * 0.9) / columnCount;
		int rowHeight;
		// Only the first image is sampled for the aspect ratio. With a null or empty list there is
		// no filename, and rows fall back to square cells.
		String imgFilename = ((imgFilenames == null) || (imgFilenames.isEmpty())) ? null : imgFilenames.get(0);
		if (FileUtils.fileExists(imgFilename)) {
			Dimension dim = ImageUtils.getImageDimension(imgFilename);
			// Row height scales the cell width by the image's height-to-width ratio, plus 12
			// pixels. For example, a cell width of 135 and a 200x100 image give 135 * 100 / 200 =
			// 67, so the row is 79. Multiplying before dividing keeps integer precision.
			rowHeight = imgWidth * dim.height / dim.width + 12;
		} else {
			rowHeight = imgWidth;
		}
		mImageChooserTable = new ImageChooserTablePane(settings, "border", columnCount, rowHeight, this);
		mainPanel.add(mImageChooserTable, BorderLayout.CENTER);
		
		// The app and filenames are set before updateTable, so the table is built from them.
		mImageChooserTable.setAppDefinition(app);
		mImageChooserTable.setImageFilenames(imgFilenames);
		mImageChooserTable.updateTable();

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
	}
	
	public String getSelectedImageFilename() {
		return mImageChooserTable.getSelectedImageFilename();
	}
	
	public List<String> getSelectedImageFilenames() {
		return mImageChooserTable.getSelectedImageFilenames();
	}
	
	public void setAllowMultiSelect(boolean value) {
		mImageChooserTable.setAllowMultiSelect(value);
	}

	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Images_Choose_From_Gallery_Dialog_Title");
	}

	@Override
	protected void confirm() {
		mSuccess = true;
		setVisible(false);
	}

	/**
	 * Selection changes need no action here, because the getters read the selection straight from
	 * the pane.
	 */
	@Override
	public void onImageSelectionChanged(String imageFilename) {
	}

	public void setUseThumbnails(boolean value) {
		mImageChooserTable.setUseThumbnails(value);
	}

	public void setThumbnailReadFolders(List<String> thumbnailFolders) {
		mImageChooserTable.setThumbnailReadFolders(thumbnailFolders);
	}

	public void setThumbnailWriteFolder(String thumbnailFolder) {
		mImageChooserTable.setThumbnailWriteFolder(thumbnailFolder);
	}

	public void setThumbnailWidth(int width) {
		mImageChooserTable.setThumbnailWidth(width);
	}

}
