package org.renvaren.app.builder.common.reader.dialog.images;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.ImageDialog;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.dialog.PlacementDialog;
import org.renvaren.app.builder.common.reader.table.PlacementTablePane;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageResizingType;
import org.renvaren.app.lib.common.config.ImageZoomType;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Dialog for editing one Image: its placements, zoom type and resizing type, with OK keeping the
 * edits and Cancel putting the placements back.
 */
@SuppressWarnings("serial")
public class ImagePlacementDialog extends ImageDialog {
	private final AppDefinition mApp;
	private final Image mImage;
	private final Image mSavedImage;
	private final String mImageFilename;
	private final JTabbedPane mTabs;

	// tab: Image
	private ImagePanel mPicturePanel;
	private JLabel mPictureLabelFilename;
	private JLabel mPictureLabelDimensions;
	private JLabel mPictureLabelFileSize;
	
	// tab : Placement
	private PlacementTablePane mPlacementsTablePane;

	// tab : Zoom
	private JRadioButton radZoomDefault;
	private JRadioButton radZoomAllow;
	private JRadioButton radZoomPrevent;

	// tab : Resizing
	private JRadioButton radResizingDefault;
	private JRadioButton radResizingPrevent;
	private JRadioButton radResizingCustom;
	private JSpinner spnResizingMaxWidth;

	/**
	 * Constructor for the "Image Placement" dialog box.
	 * 
	 * @param window         The parent of this dialog.
	 * @param app            The AppDefinition.
	 * @param settings       The Settings object which provides access to string
	 *                       translations etc.
	 * @param image          The Image object being edited.
	 * @param imageFilename  The full filename of the image
	 */
	public ImagePlacementDialog(Window window, AppDefinition app, Settings settings, Image image,
			String imageFilename) {
		super(window, getDialogTitle());
		setSettings(settings);

		mApp = app;
		mImage = image;
		// Snapshot copy taken before any edits; confirm() compares against it to decide whether to
		// flag the app as modified, and cancel() restores placements from it.
		mSavedImage = new Image(mImage);
		mImageFilename = imageFilename;

		// create a new overall panel to contain all of the controls
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Size is given in dialog units so the dialog scales with the font; 450 x 340 dlu becomes
		// pixels for this component.
		int height = unitConverter.dialogUnitYAsPixel(340, this);
		int width = unitConverter.dialogUnitXAsPixel(450, this);
		setSize(width, height);
		setLocationRelativeTo(window);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		setContentPane(mainPanel);

		// create a new tabbed pane
		mTabs = new JTabbedPane();
		// Tab order here fixes the indexes that setTabIndex() selects: 0 Image, 1 Placement, 2
		// Zoom, 3 Image_Resizing.
		addTabs(mTabs);

		mainPanel.add(mTabs, BorderLayout.CENTER);

		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

		// update the dialog to show current values
		initialiseDialog();
	}

	/**
	 * Get the app definition object
	 * 
	 * @return The app definition object
	 */
	protected AppDefinition getAppDefinition() {
		return mApp;
	}

	/**
	 * Add the various tabs to the dialog box.
	 * 
	 * @param tabs The tabbed pane object to which to add the tabs in the order
	 *             they should appear.
	 */
	protected void addTabs(JTabbedPane tabs) {
		JPanel tabImage = buildImageTab();
		tabs.addTab(getString("Image"), tabImage);

		JPanel tabPlacement = buildPlacementTab();
		tabs.addTab(getString("Placement"), tabPlacement);

		JPanel tabZoom = buildZoomTab();
		tabs.addTab(getString("Zoom"), tabZoom);

		JPanel tabResizing = buildResizingTab();
		tabs.addTab(getString("Image_Resizing"), tabResizing);
	}

	/**
	 * Build the content of tab "Image" using the JGoodies FormLayout object to help
	 * with spacing of all the components within the panel. It returns a JPanel
	 * which can be added to the form along with a caption.
	 * 
	 * @return A panel containing all the controls on the the tab
	 */
	private JPanel buildImageTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(18, 18, 6, 6));
		
		mPicturePanel = new ImagePanel(getSettings());
		// Cache is switched off so the panel reads the image file itself rather than a stored
		// copy.
		mPicturePanel.setUsingCache(false);
		mPicturePanel.setAllowEnlargeImage(false);
		mPicturePanel.setFixedBorders(true);
		
		mPicturePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		mPicturePanel.setBorder(new EmptyBorder(0,6,6,6));
		
		mPicturePanel.addMouseListener(new MouseAdapter() {
		    @Override
		    public void mouseClicked(MouseEvent e) {
		        // Only a double click with the left button opens the full viewer; single clicks
		        // and other buttons are ignored.
		        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
		        	viewImageInViewer();
		        }
		    }
		});
		 
		JPanel rightPanel = new JPanel();
		rightPanel.setBorder(new EmptyBorder(0, 3, 6, 6));
		FormLayout layout = new FormLayout("6dlu, 150dlu, 6dlu",
								"8dlu, 12dlu, 0dlu, 12dlu, 10dlu, 12dlu, 0dlu, 12dlu, 10dlu, 12dlu, 0dlu, 12dlu");
		rightPanel.setLayout(layout);
		
		JLabel lbl = buildBoldLabel(getString("Filename"));
		rightPanel.add(lbl, "2, 2, 1, 1");
		mPictureLabelFilename = buildLabel("");
		rightPanel.add(mPictureLabelFilename, "2, 4, 1, 1");
		
		lbl = buildBoldLabel(getString("Dimensions"));
		rightPanel.add(lbl, "2, 6, 1, 1");
		mPictureLabelDimensions = buildLabel("");
		rightPanel.add(mPictureLabelDimensions, "2, 8, 1, 1");
		
		lbl = buildBoldLabel(getString("File_Size"));
		rightPanel.add(lbl, "2, 10, 1, 1");
		mPictureLabelFileSize = buildLabel("");
		rightPanel.add(mPictureLabelFileSize, "2, 12, 1, 1");
		
		panel.add(mPicturePanel, BorderLayout.CENTER);
		panel.add(rightPanel, BorderLayout.EAST);
		return panel;
	}

	/**
	 * Display the image in the image viewer if the image file exists.
	 */
	private void viewImageInViewer() {
		// When the file does not exist nothing is shown and no message is given.
		if (FileUtils.fileExists(mImageFilename)) {
			ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), mImageFilename,
					getSettings());
			dlg.setVisible(true);
		}
	}

	private JPanel buildPlacementTab() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.setBorder(new EmptyBorder(0, 0, 3, 0));
		
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 110dlu:grow, 6dlu", "12dlu, pref, 0dlu");
		infoPanel.setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("Image_Placement_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");

		JPanel btnPanel = new JPanel();
		btnPanel.setBorder(new EmptyBorder(6, 6, 0, 6));
		btnPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Image_Placement_Add_Placement"));
		btnAdd.addActionListener(e -> addPlacement());
		btnPanel.add(btnAdd);
		
		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.NORTH);
		
		// show the book collection column for SAB apps
		boolean hasBookCollectionColumn = getSettings().isSab();
		// The table is given the image's placements in initialiseDialog(), not here, so it starts
		// empty until that runs.
		mPlacementsTablePane = new PlacementTablePane(getAppDefinition(), getSettings(), true, hasBookCollectionColumn);
		
		panel.add(mPlacementsTablePane, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Add a new image placement to the list of placements.
	 */
	private void addPlacement() {
		// display a dialog which allows the user to enter the placement information
		PlacementDialog dlg = new PlacementDialog(getRootWindow(), getSettings(), (AppLibrary) getAppDefinition(),
				mImage.getPlacements(), null);
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			mPlacementsTablePane.updateTable();
			// The app is flagged as modified at once, even if the outer dialog is later cancelled.
			getAppDefinition().setModified();
		}
	}

	private JPanel buildZoomTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 6dlu, 110dlu:grow, 6dlu", "12dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu");
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Image_Zoom_Info"));
		panel.add(lbl, "2, 2, 2, 1");

		ButtonGroup buttonGroup = new ButtonGroup();
		
		radZoomDefault = new JRadioButton(getString("Image_Zoom_Default"), true);
		panel.add(radZoomDefault, "3, 4, 1, 1");
		buttonGroup.add(radZoomDefault);

		radZoomAllow = new JRadioButton(getString("Image_Zoom_Allow"));
		panel.add(radZoomAllow, "3, 6, 1, 1");
		buttonGroup.add(radZoomAllow);

		radZoomPrevent = new JRadioButton(getString("Image_Zoom_Prevent"));
		panel.add(radZoomPrevent, "3, 8, 1, 1");
		buttonGroup.add(radZoomPrevent);
		return panel;
	}

	private JPanel buildResizingTab() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 6dlu, 36dlu, 70dlu, 40dlu, 6dlu, 30dlu, 100dlu:grow, 12dlu",
				"12dlu, pref, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu");
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Image_Resizing_Info"));
		panel.add(lbl, "2, 2, 7, 1");

		ActionListener actionListener = e -> onResizingRadioButtonChange();

		ButtonGroup buttonGroup = new ButtonGroup();

		radResizingDefault = new JRadioButton(getString("Image_Resizing_Default"), true);
		panel.add(radResizingDefault, "3, 4, 6, 1");
		buttonGroup.add(radResizingDefault);
		radResizingDefault.addActionListener(actionListener);

		radResizingPrevent = new JRadioButton(getString("Image_Resizing_Prevent"));
		panel.add(radResizingPrevent, "3, 6, 6, 1");
		buttonGroup.add(radResizingPrevent);
		radResizingPrevent.addActionListener(actionListener);

		radResizingCustom = new JRadioButton(getString("Image_Resizing_Custom"));
		panel.add(radResizingCustom, "3, 8, 6, 1");
		buttonGroup.add(radResizingCustom);
		radResizingCustom.addActionListener(actionListener);

		JLabel lblMaxWidth = buildLabel(getString("Images_Illustrations_Max_Width"));
		panel.add(lblMaxWidth, "4, 10, 6, 1");

		// Starts at 480 pixels, limited to 50 through 1600 in steps of 10; overwritten by the
		// stored width when the image already uses custom resizing.
		SpinnerModel modelCode = new SpinnerNumberModel(480, 50, 1600, 10);
		spnResizingMaxWidth = new JSpinner(modelCode);
		panel.add(spnResizingMaxWidth, "5, 10, 1, 1");

		JLabel lblPixels = buildLabel(getString("Images_Illustrations_Max_Width_Pixels"));
		panel.add(lblPixels, "7, 10, 1, 1");
		return panel;
	}

	/**
	 * When one of the options for resizing the image is selected then update the
	 * screen to reflect which option is selected
	 */
	private void onResizingRadioButtonChange() {
		enableDisableControls();
	}

	/**
	 * Enable or disable controls depending on what options are selected
	 */
	private void enableDisableControls() {
		// The max width spinner is only enabled while the custom option is selected.
		boolean isCustom = radResizingCustom.isSelected();
		spnResizingMaxWidth.setEnabled(isCustom);
	}

	/**
	 * Get the title of the dialog box.
	 * 
	 * @return A String giving the text of the caption for the dialog box.
	 */
	private static String getDialogTitle() {
		return StringManager.INSTANCE.getString("Image_Placement_Dialog_Title");
	}

	/**
	 * Set all the controls on the dialog to show the current configuration. This is
	 * called shortly before showing the dialog to the user.
	 */
	protected void initialiseDialog() {
		initialiseImageTab();
		
		mPlacementsTablePane.setPlacements(mImage.getPlacements());
		mPlacementsTablePane.updateTable();
			
		// Zoom
		switch (mImage.getZoomType()) {
		case DEFAULT:
			radZoomDefault.setSelected(true);
			break;
		case ALLOW_ZOOM:
			radZoomAllow.setSelected(true);
			break;
		case PREVENT_ZOOM:
			radZoomPrevent.setSelected(true);
			break;
		default:
			break;
		}

		// Resizing
		switch (mImage.getResizingType()) {
		case DEFAULT:
			radResizingDefault.setSelected(true);
			break;
		case CUSTOM_RESIZING:
			radResizingCustom.setSelected(true);
			// The stored width is only loaded for custom resizing; for the other types the spinner
			// keeps 480.
			spnResizingMaxWidth.setValue(mImage.getResizingWidth());
			break;
		case PREVENT_RESIZING:
			radResizingPrevent.setSelected(true);
			break;
		default:
			break;
		}

		// enable or disable controls to match the selected options
		enableDisableControls();
	}

	/**
	 * Set all the controls on the "Image" tab to show the current configuration.
	 */
	private void initialiseImageTab() {
		String filename = FileUtils.filenameWithoutPath(mImageFilename);
		mPictureLabelFilename.setText(filename);
		String dims = ImageUtils.getImageDimensionsAsString(mImageFilename);
		mPictureLabelDimensions.setText(dims);
		// The size is cast to int, so files larger than Integer.MAX_VALUE bytes give a wrong
		// value.
		int fileSize = (int) FileUtils.getFileSize(mImageFilename);
		String sizeStr = StringUtils.getFileSizeAsString(fileSize);
		mPictureLabelFileSize.setText(sizeStr);
		updateImage();
	}

	private void updateImage() {
		DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		mPicturePanel.updateImage(mImageFilename, mApp);
		mPicturePanel.setUseBackgroundColor(false);
		// 240 dlu limits on height and default size keep the preview inside the Image tab.
		mPicturePanel.setMaxHeight(unitConverter.dialogUnitYAsPixel(240, this));
		mPicturePanel.setDefaultImageWidth(unitConverter.dialogUnitXAsPixel(240, this));
		mPicturePanel.setDefaultImageHeight(unitConverter.dialogUnitYAsPixel(240, this));
		mPicturePanel.refreshImage();
	}
	
	/**
	 * Store the zoom and resizing options which the user has selected in the image
	 * object and flag the app as modified if anything has changed.
	 */
	@Override
	protected void confirm() {
		mSuccess = true;
		if (radZoomAllow.isSelected()) {
			mImage.setZoomType(ImageZoomType.ALLOW_ZOOM);
		} else if (radZoomPrevent.isSelected()) {
			mImage.setZoomType(ImageZoomType.PREVENT_ZOOM);
		} else {
			mImage.setZoomType(ImageZoomType.DEFAULT);
		}
		if (radResizingCustom.isSelected()) {
			mImage.setResizingType(ImageResizingType.CUSTOM_RESIZING);
			// The width is only stored when custom resizing is chosen; with other options the
			// previously stored width is left unchanged.
			int maxWidth = (Integer) spnResizingMaxWidth.getValue();
			mImage.setResizingWidth(maxWidth);
		} else if (radResizingPrevent.isSelected()) {
			mImage.setResizingType(ImageResizingType.PREVENT_RESIZING);
		} else {
			mImage.setResizingType(ImageResizingType.DEFAULT);
		}

		// if we have altered one of the values in the image object then flag the
		// app as having been changed
		if (!mImage.getPlacements().equals(mSavedImage.getPlacements())
				|| mImage.getResizingType() != mSavedImage.getResizingType()
				|| mImage.getResizingWidth() != mSavedImage.getResizingWidth()
				|| mImage.getZoomType() != mSavedImage.getZoomType()) {
			mApp.setModified();
		}
		setVisible(false);
	}

	/**
	 * restore the configuration back to the previous settings e.g. if the user does
	 * not click OK on the dialog to confirm the changes
	 */
	@Override
	protected void cancel() {
		// Only the placements are restored; zoom and resizing are set just in confirm(), so they
		// need no undo.
		super.cancel();
		// restore the original placements
		mImage.getPlacements().copyFrom(mSavedImage.getPlacements());
	}
	
	/**
	 * Move the dialog box to the given tab.
	 * 
	 * @param tabIndex 0-based tab index of the tab to display
	 */
	@Override
	public void setTabIndex(int tabIndex) {
		super.setTabIndex(tabIndex);
		mTabs.setSelectedIndex(tabIndex);
	}
}
