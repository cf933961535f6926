/*
 * Lets the user set the image of one onboarding screen by browsing, dropping a file or clearing
 * it, view that image in a larger dialog, and choose between automatic and custom maximum image
 * height. The constructor builds the Swing controls once and then fills them from the screen, and
 * initialise() refills them through the same updatePage. Image changes from browse, drop or clear
 * are written to the shared screen object at once and redrawn through updateImage. The height
 * choice is written back only in save, which the Next button calls.
 */
package org.renvaren.app.builder.common.dialog.onboarding;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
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
import java.io.File;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;

/** 
 * Wizard page to display image information for a screen in onboarding contents
 */
public class OnboardingScreenImageWizardPage extends BaseWizardPage {
	
	/**
	 * Screen edited in place and shared with the wizard; it may be null at construction, but
	 * initialise, save and every button, click and drop handler dereference it without checks, so
	 * it must be set before any of them run.
	 */
	private final OnboardingScreen mScreen;
	private ImagePanel mPicturePanel;
	private JPanel mLeftPanel;
	private JRadioButton radImageHeightAuto;
	private JRadioButton radImageHeightCustom;
	/**
	 * Holds a custom height from 20 to 90 in steps of 1, starting at 45; it is enabled only while
	 * the custom radio button is selected.
	 */
	private JSpinner spnImageMaxHeight;

	public OnboardingScreenImageWizardPage(AppDefinition app, Settings settings, OnboardingScreen screen) {
		super(settings);
		setAppDefinition(app);
		mScreen = screen;
		buildPage();
		// With a null screen the controls keep their built-in defaults (auto height selected,
		// spinner at 45) until initialise runs.
		if (screen != null)
			updatePage();
	}
	
	private void buildPage() {
		setLayout(new BorderLayout());
		
		JPanel pnlForm = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 35dlu, 40dlu, 50dlu, 6dlu, 30dlu, 10dlu:grow, 6dlu, 70dlu, 16dlu", //$NON-NLS-1$
				"12dlu, 12dlu"); //$NON-NLS-1$
		pnlForm.setLayout(layout);

        JLabel lbl3 = buildMultiLineLabel(getString("Onboarding_Screen_Image_Info") + " " + getString("Onboarding_Screen_Drag_Info")); //$NON-NLS-1$ //$NON-NLS-2$
        pnlForm.add(lbl3, "2, 2, 8, 1"); //$NON-NLS-1$

		add(pnlForm, BorderLayout.PAGE_START);
		
		JPanel picPanel = new JPanel();
		picPanel.setLayout(new BorderLayout());
		// Insets are converted from dialog units so the spacing scales with the dialog font; the
		// content is indented 20 units from the left.
		picPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(6), dialogUnitXToPixels(20), 0, 0));
		add(picPanel, BorderLayout.CENTER);

        // Panel to hold the main picture panel.
        mLeftPanel = new JPanel();
        mLeftPanel.setLayout(new BorderLayout());
        mLeftPanel.setBorder(new EmptyBorder(0, 0, 0, dialogUnitXToPixels(8)));
        
        // Main picture panel shows the screen image; double-click opens it in a viewer.
		mPicturePanel = new ImagePanel(getSettings());
		mPicturePanel.setFixedBorders(true);
		// Width, height and maximum height all use the same vertical-unit conversion of 180, so
		// the default preview box is square in pixels.
		mPicturePanel.setDefaultImageWidth(dialogUnitYToPixels(180));
		mPicturePanel.setDefaultImageHeight(dialogUnitYToPixels(180));
		mPicturePanel.setMaxHeight(dialogUnitYToPixels(180));
		mPicturePanel.setAllowEnlargeImage(false);
        mLeftPanel.add(mPicturePanel, BorderLayout.PAGE_START);
        
		mPicturePanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double click opens the viewer; single clicks and other
				// buttons do nothing.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					viewImageInViewer();
				}
	        }
		});

		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		
		JPanel formPanel = new JPanel();
		formPanel.setBorder(new EmptyBorder(0, 3, 6, 6));
		FormLayout layout2 = new FormLayout(
				"6dlu, 20dlu, 40dlu, 6dlu, 24dlu, 30dlu:grow, 6dlu", //$NON-NLS-1$
				"0dlu, 15dlu, 3dlu, 15dlu, 24dlu, 15dlu, 6dlu, 15dlu, 3dlu, 15dlu"); //$NON-NLS-1$
		formPanel.setLayout(layout2);
		
        JButton btnBrowse = new JButton();
        btnBrowse.setText(getString("Button_Browse")); //$NON-NLS-1$
        btnBrowse.addActionListener(e -> {
        	selectImage();
        });
        formPanel.add(btnBrowse, "2, 2, 4, 1"); //$NON-NLS-1$
        
        JButton btnClear = new JButton();
        btnClear.setText(getString("Button_Clear")); //$NON-NLS-1$
        btnClear.addActionListener(e -> {
        	clearImage();
        });
        formPanel.add(btnClear, "2, 4, 4, 1"); //$NON-NLS-1$
        
        ButtonGroup buttonGroup = new ButtonGroup();
        // Auto starts selected; updatePage later overrides this from the screen's stored height.
        radImageHeightAuto = new JRadioButton(getString("Onboarding_Screen_Image_Height_Auto"), true);
        // Both radio buttons call enableDisableControls so the spinner toggles as soon as the
        // choice changes; the ButtonGroup keeps exactly one of them selected.
        radImageHeightAuto.addActionListener(e -> {
        	enableDisableControls();
        });        	
        formPanel.add(radImageHeightAuto, "2, 6, 5, 1"); //$NON-NLS-1$
        buttonGroup.add(radImageHeightAuto);
        
        radImageHeightCustom = new JRadioButton(getString("Onboarding_Screen_Image_Height_Specify"));
        radImageHeightCustom.addActionListener(e -> {
        	enableDisableControls();
        });        	
        formPanel.add(radImageHeightCustom, "2, 8, 5, 1"); //$NON-NLS-1$
        buttonGroup.add(radImageHeightCustom);
        
        // Image height
        SpinnerModel imageHeightModel =
            new SpinnerNumberModel(45, //initial value
                                   20, //min
                                   90, //max
                                   1);                //step
        spnImageMaxHeight = new JSpinner(imageHeightModel);
        formPanel.add(spnImageMaxHeight, "3, 10, 1, 1"); //$NON-NLS-1$
		JLabel lbl = buildLabel(getString("Onboarding_Screen_Image_Height_Percent")); //$NON-NLS-1$
		formPanel.add(lbl, "5, 10, 2, 1"); //$NON-NLS-1$

		rightPanel.add(formPanel, BorderLayout.PAGE_START);
		
		picPanel.add(mLeftPanel, BorderLayout.LINE_START);
		picPanel.add(rightPanel, BorderLayout.CENTER);
		
		// Allow dragging of an image file onto this page
		// to replace the screen image.
		ImagesDragDropListener dragDropListener = new ImagesDragDropListener();
		// The drop target is the whole page, so dropping a file anywhere on it, not only on the
		// picture, replaces the image.
		new DropTarget(this, dragDropListener);
	}
	
	/** Removes the image for the current item. */
	private void clearImage() {
		// Empties the screen's whole image list; getFullImageFilename then returns null, so the
		// picture panel is given null.
		mScreen.getImages().clear();
		updateImage();
	}

	/** Replaces the current item image with a different one. */
	private void replaceImage(String imageFilename) {
		// The path from the chooser or the drop is stored exactly as given, after thumbnail files
		// for that name are deleted.
		deleteThumbnailImagesForFilename(imageFilename);
		mScreen.setImageFilename(imageFilename);
		updateImage();
	}
	
	private void selectImage() {
		JFileChooser fileChooser = new JFileChooser();
		 
		String startDir = getSettings().getDefaultFolder("images"); //$NON-NLS-1$
		// If the remembered folder no longer exists, an empty path is used, which leaves
		// JFileChooser to start in its own default directory.
		if (!FileUtils.directoryExists(startDir))
			startDir = "";
		fileChooser.setCurrentDirectory(new File(startDir)); //$NON-NLS-1$
		fileChooser.setDialogTitle(getString("Onboarding_Select_Image")); //$NON-NLS-1$
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		FileNameExtensionFilter allImagesFilter = new FileNameExtensionFilter("Images (*.png, *.jpg, *.jpeg, *.gif)", "gif", "png", "jpg", "jpeg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		fileChooser.addChoosableFileFilter(allImagesFilter);
		FileNameExtensionFilter pngOnlyFilter = new FileNameExtensionFilter("PNG Images (*.png)", "png");
		fileChooser.addChoosableFileFilter(pngOnlyFilter);
		FileNameExtensionFilter jpgOnlyFilter = new FileNameExtensionFilter("JPEG Images (*.jpg, *.jpeg)", "jpg", "jpeg");
		fileChooser.addChoosableFileFilter(jpgOnlyFilter);
		FileNameExtensionFilter gifOnlyFilter = new FileNameExtensionFilter("GIF Images (*.gif)", "gif");
		fileChooser.addChoosableFileFilter(gifOnlyFilter);
		// The all-images filter is preselected, but the accept-all filter is also kept, so any
		// file can be chosen here, unlike the drop path, which checks the extension.
		fileChooser.setFileFilter(allImagesFilter);
		
		fileChooser.setAcceptAllFileFilterUsed(true);
		
		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());		
		
		int result = fileChooser.showOpenDialog(this); 
		if (result == JFileChooser.APPROVE_OPTION) {
		    String imageFilename = fileChooser.getSelectedFile().getPath();
		    // Stores the folder the user finished in under the same "images" key read above, so
		    // the next browse starts there.
		    getSettings().setDefaultFolder("images", fileChooser.getCurrentDirectory().getPath()); //$NON-NLS-1$
			replaceImage(imageFilename);
		}
	}

	/** Deletes the thumbnail image files for the given image file. */
	private void deleteThumbnailImagesForFilename(String imgFilename) {
		FileManager.deleteThumbnailImagesForFilename(imgFilename, getAppDefinition().getPackageName(), "");
	}

	private void updateImage() {
		String filename = getFullImageFilename();
		mPicturePanel.updateImage(filename, getAppDefinition());
		// Revalidate so the left panel lays out again, because the new image can change the
		// preview size.
		mLeftPanel.revalidate();
	}
	
	/** Returns the full filename for the currently selected item image. */
	private String getFullImageFilename() {
		String filename = null;
		// Returns null when the screen has no images; otherwise the screen's image is resolved
		// against the app's data directory.
		if (!mScreen.getImages().isEmpty()) {
			filename = FileManager.getFullOnboardingImageFilename(mScreen.getImage(),
					getAppDefinition().getDataDir());
		}
		return filename;
	}
	
	/** Views the currently selected item image in a separate dialog box. */
	private void viewImageInViewer() {
		String imgFilename = getFullImageFilename();
		// Nothing opens unless the resolved file exists on disk.
		if (FileUtils.fileExists(imgFilename)) {
			ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), imgFilename, getSettings());
			dlg.setVisible(true);
		}
	}
	
	private void enableDisableControls() {
		// The null check covers a call before buildPage has created the spinner.
		if (spnImageMaxHeight != null) {
			spnImageMaxHeight.setEnabled(!radImageHeightAuto.isSelected());
		}
	}
	
	@Override
	public void initialise() {
		updatePage();
	}
	
	private void updatePage() {
		// Auto is chosen exactly when the screen has no stored max height.
		boolean useAuto = !mScreen.hasImageMaxHeight();
		radImageHeightAuto.setSelected(useAuto);
		radImageHeightCustom.setSelected(!useAuto);
		// The spinner is loaded even in auto mode, so switching to custom starts from the screen's
		// value.
		spnImageMaxHeight.setValue(mScreen.getImageMaxHeight());
		enableDisableControls();

		updateImage();
	}

	/** When the user clicks on the next button */
	@Override
	protected boolean onNextButtonClick() {
		// Next is never blocked, because save has no validation to fail.
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Onboarding_Screen_Image_Page_Title"); //$NON-NLS-1$
	}
	
	@Override
	public String getPageSubtitle() {
		return getString("Onboarding_Screen_Image_Page_Subtitle"); //$NON-NLS-1$
	}

	/** Saves the image height settings to the onboarding screen. */
	@Override
	public void save() {
		// Auto clears any stored height. Otherwise the spinner value is unboxed from the Integer
		// the int-based model holds, so 45 in the spinner is stored as 45.
		if (radImageHeightAuto.isSelected()) {
			mScreen.clearImageMaxHeight();
		} else {
			int maxHeight = (int)spnImageMaxHeight.getValue();
			mScreen.setImageMaxHeight(maxHeight);
		}
	}

	/**
	 * Implement image drag and drop onto this page.
	 */
	private class ImagesDragDropListener implements DropTargetListener {
		/**
		 * acceptDrop is called before the data is read, as AWT drag and drop requires. Every
		 * offered flavor is checked, exceptions are printed and the loop goes on, and
		 * dropComplete(true) is reported even when no image was taken.
		 */
		@Override
		public void drop(DropTargetDropEvent event) {
			// Accept copy drops
			event.acceptDrop(DnDConstants.ACTION_COPY);
			
			// Get the transfer which can provide the dropped item data
			Transferable transferable = event.getTransferable();
			
			// Get the data formats of the dropped item
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			
			// Loop through the flavors
			for (DataFlavor flavor : flavors) {
				try {
					
					// If the drop items are files
					if (flavor.isFlavorJavaFileListType()) {
						// Get all of the dropped files
						Object obj = transferable.getTransferData(flavor);
						// Data that is not a List becomes null and is skipped; the elements are
						// cast to File without being checked.
						List<File> files = (obj instanceof List<?>) ? (List<File>)obj : null;

						if (files != null && !files.isEmpty()) {

							// Only accept one dropped image file
							File imgFile = files.get(0);
							String imgFilename = imgFile.getName();
							// The type is judged only from the file name's extension; only JPEG,
							// PNG and GIF replace the image, and other files are ignored.
							FileType fileType = FileType.getFromFileExt(imgFilename);
							if (fileType == FileType.IMAGE_JPEG || fileType == FileType.IMAGE_PNG || fileType == FileType.IMAGE_GIF) {
								// The absolute path is stored, matching what the browse path
								// passes to replaceImage.
								String imageFilename = imgFile.getAbsolutePath();
								replaceImage(imageFilename);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			// Inform that the drop is complete
			event.dropComplete(true);
		}

		/**
		 * The drag callbacks do nothing, so drags are neither rejected nor given visual feedback
		 * before the drop.
		 */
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
