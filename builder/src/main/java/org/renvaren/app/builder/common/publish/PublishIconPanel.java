/*
 * Lets the user pick, replace or clear the store-listing icon and shows a preview of it. The
 * browse button and a file dropped anywhere on the panel both end in changeImageFilename, which
 * accepts only a 512 by 512 image, refreshes the preview and writes the path to the store listing
 * through save. update() reads the path back from the store listing and redraws the preview while
 * mPauseListeners is set, so save() does not write it back during the refresh. Double-clicking the
 * preview opens the current file in a viewer.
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

@SuppressWarnings("serial")
public class PublishIconPanel extends PublishBasePanel
{
	/**
	 * Size passed to getScaledIconImage for both the chosen icon and the blank placeholder
	 * preview.
	 */
	private static final int IMG_SIZE = 128;
	/**
	 * True only inside update(); while set, save() leaves the store listing untouched.
	 */
	private boolean mPauseListeners = false;		
	private final JLabel mImage;
	/**
	 * Path of the current icon; clearIcon sets it to an empty string rather than null.
	 */
	private String mImageFilename;

	public PublishIconPanel(Settings settings)
	{
		super(settings);
    	FormLayout layout = new FormLayout(
    			"6dlu, 12dlu, 128dlu, 12dlu, 100dlu, 40dlu, 10dlu:grow, 12dlu",
    			"12dlu, pref, 3dlu, pref, 16dlu, 15dlu, 6dlu, 15dlu, 12dlu, 12dlu, 68dlu, 6dlu, 12dlu");
		setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("Publish_High_Res_Icon_Info_1"));
		add(lbl, "2, 2, 6, 1");
		
		lbl = buildMultiLineLabel(getString("Publish_High_Res_Icon_Info_2"));
		add(lbl, "2, 4, 6, 1");
		
		mImage = new JLabel("");
		add(mImage, "3, 6, 1, 6");
		mImage.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		// Only a left-button double click opens the viewer, and it passes whatever path is
		// current, including an empty one after a clear.
		mImage.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					viewImageInViewer(mImageFilename);
				}
			}});
		
		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Publish_Select_Icon"));
		btnBrowse.addActionListener(e -> selectIcon());
		add(btnBrowse, "5, 6, 1, 1");
		
		JButton btnClear = new JButton();
		btnClear.setText(getString("Button_Clear"));
		btnClear.addActionListener(e -> clearIcon());
		add(btnClear, "5, 8, 1, 1");
		
		JLabel lblDrag = buildMultiLineLabel(getString("Publish_Item_Drag_Info"));
		add(lblDrag, "5, 10, 3, 1");

		ImagesDragDropListener dragDropListener = new ImagesDragDropListener();
		// The whole panel is the drop target, so a file dropped anywhere on it, not only on the
		// preview, is handled by the listener's drop method.
		new DropTarget(this, dragDropListener);
	}
	
	private void selectIcon() {
		JFileChooser fileChooser = new JFileChooser();
		String startDir = getSettings().getDefaultFolder("images");
		// If the remembered images folder no longer exists, the chooser is given an empty path
		// instead of the stale folder.
		if (!FileUtils.directoryExists(startDir))
			startDir = "";
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setDialogTitle(getString("Contents_Item_Select_Image"));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.png)", "png");
        fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
        // The accept-all filter stays selectable next to the PNG filter, so the size check in
        // changeImageFilename is the only check on this path.
        fileChooser.setAcceptAllFileFilterUsed(true);
        DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
			// The folder is remembered only when the user approves a file, not on cancel.
			getSettings().setDefaultFolder("images", fileChooser.getCurrentDirectory().getPath());
			String filename = fileChooser.getSelectedFile().getPath();
			changeImageFilename(filename);
        }
	}

	private void clearIcon() {
		// An existing file is marked for deletion and the app flagged as modified; if the file is
		// missing, only the field is cleared and saved.
		if (FileUtils.fileExists(mImageFilename)) {
			FileManager.markFileForDeletion(mImageFilename);
			getAppDefinition().setModified();
		}
		mImageFilename = "";
		updateImage();
		save();
	}

	private void changeImageFilename(String imgFilename) {
		Dimension dimension = ImageUtils.getImageDimension(imgFilename);
		// Only exactly 512 by 512 passes; a 512 by 256 image shows the warning and leaves the
		// previous icon and store listing unchanged.
		if (dimension.width == 512 && dimension.height == 512) {
			mImageFilename = imgFilename;
			// The field is set before updateImage and save because both read mImageFilename.
			getAppDefinition().setModified();
			updateImage();
			save();
		} else {
			String msg = getString("Publish_Icon_Size_Warning");
			JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void updateImage() {
		// Stays true when the path is blank, the file is missing or reading throws, which makes
		// the placeholder resource load instead; if that resource is absent the previous icon
		// stays.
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
		        URL url = getClass().getResource("/res/images/white-60x40.png");
		        if (url != null) {
			        BufferedImage pic = ImageIO.read(url);
		            ImageIcon icon = ImageUtils.getScaledIconImage(pic, IMG_SIZE, this);
		            mImage.setIcon(icon);
		        }
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
	}

	public void save()
	{
		StoreListing sl = getStoreListing();
		// No write happens when there is no store listing or while update() is refreshing the
		// panel.
		if (sl != null && !mPauseListeners) {
			sl.setIconFilename(mImageFilename);
		}
	}

	@Override
	public void update()
	{
		StoreListing sl = getStoreListing();
		if (sl != null) {
			mPauseListeners = true; // so the store listing isn't saved while the UI is being updated
			mImageFilename = sl.getIconFilename();
			updateImage();
			mPauseListeners = false;
		}
	}
	
    /**
     * Inner, non-static class so drop can call changeImageFilename on the enclosing panel.
     */
    class ImagesDragDropListener implements DropTargetListener
    {
		@Override
		public void drop(DropTargetDropEvent event)
		{
			// Accept copy drops
			event.acceptDrop(DnDConstants.ACTION_COPY);
 
			// Get the transfer which can provide the dropped item data
			Transferable transferable = event.getTransferable();
 
			// Get the data formats of the dropped item
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
 
			// Loop through the flavors
			for (DataFlavor flavor : flavors) {
 
				// An exception for one flavor is printed and the loop goes on with the remaining
				// flavors.
				try {
 
					// If the drop items are files
					if (flavor.isFlavorJavaFileListType()) {
 
						// Get all of the dropped files
						Object obj = transferable.getTransferData(flavor);
						// Data that is not a List becomes null and is skipped by the check below.
						List<File> files = (obj instanceof List<?>) ? (List<File>)obj : null;
 
						// Use the first dropped file
						if (files != null && !files.isEmpty()) {
							// Only the first dropped file is used; any others are ignored.
							File imgFile = files.get(0);
							String imgFilename = imgFile.getName();
							String ext = FileUtils.getFilenameExt(imgFilename);

							// The extension test ignores case, so ICON.PNG is accepted; a non-PNG
							// file is dropped silently with no warning, unlike a wrong size.
							if (ext.equalsIgnoreCase("png")) {
								changeImageFilename(imgFile.getAbsolutePath());
							}
						}
 
					}
 
				} catch (Exception e) {
 
					// Print out the error stack
					e.printStackTrace();
 
				}
			}
 
			// Inform that the drop is complete
			event.dropComplete(true);
 
		}

		/**
		 * The drag callbacks do nothing; every drop is accepted as a copy and handled in drop.
		 */
		@Override
		public void dragEnter(DropTargetDragEvent dtde) {	}

		@Override
		public void dragExit(DropTargetEvent dte) { }

		@Override
		public void dragOver(DropTargetDragEvent dtde) { }

		@Override
		public void dropActionChanged(DropTargetDragEvent dtde) { }
    }

}
