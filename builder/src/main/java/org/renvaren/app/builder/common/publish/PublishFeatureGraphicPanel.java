/*
 * Lets the user attach a feature graphic to a store listing, either chosen in a file chooser or
 * dropped onto the panel. A scaled preview is shown and opens in a viewer on double-click. Both
 * routes end in changeImageFilename(), which accepts only a 1024 by 500 image, stores its path,
 * redraws the preview and saves the path into the listing. Clearing marks an existing file for
 * deletion and saves an empty path. update() reads the path back from the listing and redraws the
 * preview.
 */
package org.renvaren.app.builder.common.publish;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.config.StoreListing;
import org.renvaren.app.lib.common.utils.StringUtils;

public class PublishFeatureGraphicPanel extends PublishBasePanel {
	/**
	 * This is the size passed to the scaler for a real image; the blank placeholder is scaled with
	 * twice this value, 200.
	 */
	private final static int IMG_SIZE = 100;
	private boolean mPauseListeners = false;
	private final JLabel mImage;
	/**
	 * This is the path as stored in the listing; clearImage() sets it to an empty string. It may
	 * be blank or point to a missing file, and updateImage() then shows the placeholder.
	 */
	private String mImageFilename;

	public PublishFeatureGraphicPanel(Settings settings) {
		super(settings);
		
		// The preview spans column 3, rows 6 to 11, and the buttons and drag hint sit beside it in
		// column 5.
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 200dlu, 12dlu, 100dlu, 40dlu, 10dlu:grow, 12dlu",
				"12dlu, pref, 3dlu, pref, 16dlu, 15dlu, 6dlu, 15dlu, 10dlu, 12dlu, 38dlu, 6dlu, 12dlu");
		setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Publish_Feature_Graphic_Info_1"));
		this.add(lbl, "2, 2, 6, 1");

		lbl = buildMultiLineLabel(getString("Publish_Feature_Graphic_Info_2"));
		this.add(lbl, "2, 4, 6, 1");

		mImage = new JLabel("");
		this.add(mImage, "3, 6, 1, 6");
		mImage.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		mImage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					// Double-click so open in viewer
					viewImageInViewer(mImageFilename);
				}
			}
		});

		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Publish_Select_Image"));
		btnBrowse.addActionListener((e) -> selectImage());
		this.add(btnBrowse, "5, 6, 1, 1");

		JButton btnClear = new JButton();
		btnClear.setText(getString("Button_Clear"));
		btnClear.addActionListener((e) -> clearImage());
		this.add(btnClear, "5, 8, 1, 1");

		final JLabel lblDrag = buildMultiLineLabel(getString("Publish_Item_Drag_Info"));
		this.add(lblDrag, "5, 10, 3, 1");

		ImagesDragDropListener dragDropListener = new ImagesDragDropListener();
		// The drop target is the whole panel, not only the preview, so a file dropped anywhere on
		// it reaches ImagesDragDropListener.
		new DropTarget(this, dragDropListener);
	}

	/**
	 * The old file is marked for deletion and the definition flagged modified only when a file
	 * exists at the current path. The path is cleared, the preview reset and the empty path saved
	 * in every case.
	 */
	private void clearImage() {
		if (FileUtils.fileExists(mImageFilename)) {
			FileManager.markFileForDeletion(mImageFilename);
			getAppDefinition().setModified();
		}
		mImageFilename = "";
		updateImage();
		save();
	}

	private void selectImage() {
		final JFileChooser fileChooser = new JFileChooser();
		String startDir = getSettings().getDefaultFolder("images");
		// A remembered folder that no longer exists falls back to an empty path.
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		fileChooser.setCurrentDirectory(new File(startDir));

		fileChooser.setDialogTitle(getString("Contents_Item_Select_Image"));

		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Images (*.png, *.jpg)",
				"png", "jpg", "jpeg");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);

		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());

		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// Remembers the folder the chooser ended in, so the next selection opens there.
			getSettings().setDefaultFolder("images", fileChooser.getCurrentDirectory().getPath());
			changeImageFilename(fileChooser.getSelectedFile().getPath());
		}
	}

	private void changeImageFilename(String imgFilename) {
		Dimension dimension = ImageUtils.getImageDimension(imgFilename);
		// The size must match exactly: 1024x500 is accepted, while 1023x500 or 2048x1000 shows the
		// warning and leaves the current graphic and listing unchanged.
		if (dimension.width == 1024 && dimension.height == 500) {
			mImageFilename = imgFilename;
			getAppDefinition().setModified();

			updateImage();
			save();
		} else {
			String msg = getString("Publish_Feature_Graphic_Size_Warning");
			JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void updateImage() {
		// Stays true when the path is blank, the file is missing or reading fails, so each case
		// falls through to the placeholder.
		boolean showBlank = true;
		if (StringUtils.isNotBlank(mImageFilename)) {
			String filename = mImageFilename;
			if (FileUtils.fileExists(filename)) {
				try {
					BufferedImage pic = ImageIO.read(new File(filename));
					ImageIcon icon = ImageUtils.getScaledIconImage(pic, IMG_SIZE, this);
					mImage.setIcon(icon);
					showBlank = false;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		if (showBlank) {
			try {
				// If the bundled placeholder cannot be found, the label keeps whatever icon it
				// had.
				URL url = this.getClass().getResource("/res/images/white-60x40.png");
				if (url != null) {
					BufferedImage pic = ImageIO.read(url);
					ImageIcon icon = ImageUtils.getScaledIconImage(pic, IMG_SIZE * 2, this);
					mImage.setIcon(icon);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void save() {
		StoreListing sl = getStoreListing();
		// Nothing is written without a listing or while update() runs.
		if (sl != null && (!mPauseListeners)) {
			sl.setFeatureGraphicFilename(mImageFilename);
		}
	}

	@Override
	public void update() {
		StoreListing sl = getStoreListing();
		if (sl != null) {
			mPauseListeners = true;

			// The stored path is taken as is, without the 1024 by 500 check that new selections go
			// through.
			mImageFilename = sl.getFeatureGraphicFilename();
			updateImage();

			mPauseListeners = false;
		}
	}

	/**
	 * Only the drop itself is handled; the four drag callbacks are empty, so no drag feedback is
	 * given.
	 */
	class ImagesDragDropListener implements DropTargetListener {

		@Override
		public void drop(DropTargetDropEvent event) {
			// Accept copy drops
			event.acceptDrop(DnDConstants.ACTION_COPY);

			// Get the transfer which can provide the dropped item data
			Transferable transferable = event.getTransferable();
			// Get the data formats of the dropped item
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			// Every flavor is tried; an exception on one is printed and the loop moves on.
			for (DataFlavor flavor : flavors) {
				try {
					// If the drop items are files
					if (flavor.isFlavorJavaFileListType()) {
						// Get all of the dropped files
						Object obj = transferable.getTransferData(flavor);
						List<File> files =
								(obj instanceof List<?>) ? (List<File>) obj : null;

						if (files != null && !files.isEmpty()) {
							// Only the first dropped file is used.
							File imgFile = files.get(0);
							String imgFilename = imgFile.getName();

							String ext = FileUtils.getFilenameExt(imgFilename);
							// The extension check ignores case, so PNG, Jpg and jpeg all pass.
							// Other files are skipped silently, and the size check follows in
							// changeImageFilename().
							if ((ext.equalsIgnoreCase("png")) || (ext.equalsIgnoreCase("jpg"))
									|| (ext.equalsIgnoreCase("jpeg"))) {
								changeImageFilename(imgFile.getAbsolutePath());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The drop is reported complete even when no file was accepted.
			event.dropComplete(true);
		}

		@Override
		public void dragEnter(DropTargetDragEvent event) {
		}

		@Override
		public void dragExit(DropTargetEvent event) {
		}

		@Override
		public void dragOver(DropTargetDragEvent event) {
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent event) {
		}

	}
}
