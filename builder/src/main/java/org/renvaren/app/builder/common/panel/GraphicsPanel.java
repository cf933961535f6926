/*
 * Builds and syncs a tabbed screen of image settings. It has splash screens for Android and, on
 * Mac hosts only, iOS, a navigation drawer image, and border images when isSab or isRab is true,
 * plus border layout options when isSab is true. Each tab pairs a few controls with an
 * ImageTablePane bound to one named image collection: splash, drawer, border or ios-splash.
 * Control edits flow into save(), which writes them to the app config's Features. update() flows
 * the other way: it rebuilds tabs if needed, then reloads tables and controls with listeners
 * paused. Gallery dialogs replace a whole collection with files picked from settings directories.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.ChooseImageFromGalleryDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ImageChangeListener;
import org.renvaren.app.builder.common.table.ImageTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Registers itself in updateTable as the image change listener of each table, but ignores those
 * callbacks.
 */
public class GraphicsPanel extends BasePanel implements ImageChangeListener {
	
	/**
	 * Tab order matters here: the iOS splash tab, when present, is always added last, and
	 * getVisibleAppPlatform finds it only by that position.
	 */
	private final JTabbedPane			mTabs;
	/**
	 * The tables and controls below are created inside the build methods and replaced on every tab
	 * rebuild. Each stays null until its tab has been built, which is why save() and update()
	 * null-check the optional ones.
	 */
	private ImageTablePane				mAndroidSplashTable;
	private ImageTablePane				mDrawerImageTable;
	private ImageTablePane             mIosSplashTable;
	private ImageTablePane             mBordersTable;
	private JCheckBox                  chkSplashAndroid;
	private JSpinner                   spnDurationAndroid;
	private JCheckBox                  chkSplashIos;
	private JSpinner                   spnDurationIos;
	private JCheckBox                  chkBorders;
	/**
	 * Set while update() pushes config values into the controls, so that listeners fired by those
	 * changes, such as the spinner's change listener on setValue, do not run save() mid-refresh.
	 */
	private boolean                    mPauseListeners = false;
	private JRadioButton               radBorderSingle;
	private JRadioButton               radBorderSeparate;
	
	/**
	 * Tabs are built right away, so the Android splash controls exist before any update() or
	 * save() call dereferences them.
	 */
	public GraphicsPanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());

		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		add(mTabs, BorderLayout.CENTER);
		
		updateTabs();
	}
	
	private void updateTabs() {
		// Skips the rebuild when tabs already exist and still fit, so the current table and
		// control instances are kept.
		if (isTabRebuildNeeded())
		{
			// Everything is discarded, so every build method below re-creates and reassigns its
			// fields.
			mTabs.removeAll();

			JPanel panelTabAndroidSplash = buildSplashPanel(AppPlatform.ANDROID);
			mTabs.addTab(getString("Images_Android_Splash_Screen"), panelTabAndroidSplash);

			JPanel panelTabDrawerImage = buildDrawerImagePanel();
			mTabs.addTab(getString("Images_Navigation_Drawer"), panelTabDrawerImage);
			
			if (hasBorderImageTab())
			{
				JPanel panelTabBorder = buildBorderImagePanel();
				mTabs.addTab(getString("Images_Border"), panelTabBorder);
			}
			
			if (hasBorderSettingsTab())
			{
				JPanel panelTabBorderSettings = buildBorderSettingsPanel();
				mTabs.addTab(getString("Images_Border_Settings"), panelTabBorderSettings);
			}
			
			// This tab must stay the last one added, since getVisibleAppPlatform identifies it by
			// position alone.
			if (OsUtils.isMac())
			{
				JPanel panelTabiOSSplash = buildSplashPanel(AppPlatform.IOS);
				mTabs.addTab(getString("Images_iOS_Splash_Screen"), panelTabiOSSplash);
			}
		}
	}
	
	private boolean isTabRebuildNeeded()
	{
		// True on the first build, when there are no tabs, or when the inherited check asks for a
		// rebuild. That check is given whether a border image tab is wanted now and that tab's
		// title key. The border settings tab and the Mac check are not consulted here.
		return (mTabs.getTabCount() == 0 || (isTabRebuildNeeded(hasBorderImageTab(), mTabs, "Images_Border")));
	}
	
	protected boolean hasBorderImageTab()
	{
		return getSettings().isSab() || getSettings().isRab();
	}
	
	protected boolean hasBorderSettingsTab()
	{
		return getSettings().isSab();
	}
	
	private ImageTablePane getVisibleSplashTable()
	{
		return (getVisibleAppPlatform() == AppPlatform.ANDROID ? mAndroidSplashTable : mIosSplashTable);
	}
	
	private AppPlatform getVisibleAppPlatform()
	{
		// Example: on a Mac with tabs 0 to 4, selecting index 4 gives IOS. On other hosts the
		// answer is always ANDROID, since no iOS tab exists there.
		return (mTabs.getSelectedIndex() == mTabs.getTabCount() - 1
				&& OsUtils.isMac() ? AppPlatform.IOS : AppPlatform.ANDROID);
	}
	
	private JPanel buildSplashPanel(AppPlatform platform) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel(new BorderLayout());
		
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 80dlu, 10dlu, 6dlu, 40dlu, 6dlu, 50dlu, 10dlu:grow, 12dlu", 
				"12dlu, pref, 3dlu, pref, 6dlu, 15dlu, 6dlu, 12dlu"); 
		infoPanel.setLayout(layout);
		// Both listeners persist every control on the panel through save(), not just the one that
		// fired.
		ActionListener actionListener = e -> { save(); } ;
		ChangeListener changeListener = e -> { save(); } ;

		JTextComponent lblArea = buildTextAreaLabel(getString("Images_Splash_Screen_Info"));
		infoPanel.add(lblArea, "2, 2, 8, 1");

		String strId = (platform == AppPlatform.ANDROID ? 
				"Images_Android_Splash_Screen_Info" : "Images_iOS_Splash_Screen_Info");
		lblArea = buildTextAreaLabel(getString(strId));
		infoPanel.add(lblArea, "2, 4, 8, 1");
		
		JCheckBox chkBox = new JCheckBox(getString("Images_Splash_Screen_Show"));
		chkBox.setName("showSplashScreenCheckBox");
		chkBox.addActionListener(actionListener);
		infoPanel.add(chkBox, "3, 6, 6, 1");
		
		JLabel lbl = buildLabel("  " + getString("Images_Splash_Screen_Show_For_Duration"));
		infoPanel.add(lbl, "3, 8, 2, 1");

		// Defaults to 800 ms and is limited to 100 to 10000 in steps of 100. update() later
		// overwrites the value from the config.
		SpinnerModel modelCode = new SpinnerNumberModel(800, 100, 10000, 100);
		JSpinner spnDuration = new JSpinner(modelCode);
		infoPanel.add(spnDuration, "6, 8, 1, 1");
		spnDuration.addChangeListener(changeListener);

		lbl = buildLabel(getString("Images_Splash_Screen_Show_For_Milliseconds"));
		infoPanel.add(lbl, "8, 8, 1, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);
		
		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAdd = new JButton();
		btnAdd.setName("addImageButton");
		btnAdd.setText(getString("Images_Add_Image"));
		// Both splash tabs install this lambda. It resolves the table from the selected tab at
		// click time rather than capturing this platform's table.
		btnAdd.addActionListener(e -> { getVisibleSplashTable().addImages(); } );
		buttonsPanel.add(btnAdd);
		
		// Only the Android tab offers a gallery, and only when the splash images directory is a
		// non-empty directory.
		if (platform == AppPlatform.ANDROID && hasSplashImagesForGallery())
		{
			JButton btnGallery = new JButton();
			btnGallery.setName("chooseImageFromGalleryButton");
			btnGallery.setText(getString("Images_Choose_From_Gallery"));
			btnGallery.addActionListener(e -> { showSplashImageGalleryDialog(); } );
			buttonsPanel.add(btnGallery);
		}
		
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.PAGE_START);

		// Hands the locally built controls to this platform's fields so save() and update() can
		// reach them. For any other platform value, nothing is stored.
		switch (platform)
		{
		case ANDROID:
			mAndroidSplashTable = new ImageTablePane(getSettings(), "splash");
			panel.add(mAndroidSplashTable, BorderLayout.CENTER);
			chkSplashAndroid = chkBox;
			spnDurationAndroid = spnDuration;
			break;
			
		case IOS:
			mIosSplashTable = new ImageTablePane(getSettings(), "ios-splash");
			panel.add(mIosSplashTable, BorderLayout.CENTER);
			chkSplashIos = chkBox;
			spnDurationIos = spnDuration;
			break;
			
		default: break;
		}

		return panel;
	}
	
	/**
	 * Replaces the whole splash collection with the picked gallery entry. Each current image file
	 * is marked for deletion and the collection is cleared. Then every file listed with the
	 * selection in the filelist is added, and the Android table is refreshed. Nothing changes
	 * unless the dialog reports success.
	 */
	private void showSplashImageGalleryDialog()
	{
		ChooseImageFromGalleryDialog dlg = new ChooseImageFromGalleryDialog(getRootWindow(),
				getAppDefinition(), getSettings(), getSplashImageGalleryFilenames(), 4);
		dlg.setUseThumbnails(true);
		dlg.setThumbnailWriteFolder(FileManager.getTempThumbnailsDir(""));
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			Images images = getAppConfig().getImageCollections().getImages("splash");
			for (Image img : images)
			{
				String imgFilename = FileManager.getFullImageFilename(img, getAppDefinition().getDataDir());
				FileManager.markFileForDeletion(imgFilename);
			}
			// Clearing only after the marking loop lets that loop walk the old entries; clearing
			// first would leave nothing to mark.
			images.clear();
			List<String> imgFilenames = getMatchingImageFilenames(dlg.getSelectedImageFilename(),
					getSettings().getSplashImagesDir());
			ImageManager imgManager = new ImageManager(getAppDefinition());
			for (String imgFilename : imgFilenames)
			{
				imgManager.addImage(images, imgFilename);
			}
			mAndroidSplashTable.updateTable();
		}
	}
	
	private boolean hasSplashImagesForGallery()
	{
		String dir = getSettings().getSplashImagesDir();
		return FileUtils.isNonEmptyDirectory(dir);
	}
	
	private List<String> getSplashImageGalleryFilenames()
	{
		String dir = getSettings().getSplashImagesDir();
		return getImageGalleryFilenames(dir);
	}
	
	/**
	 * Each line of the directory's !filelist.txt is a comma-separated group of file names, and
	 * only the first name of each group becomes a gallery entry. For example, the line "sun.png,
	 * sun-hd.png" yields dir/sun.png. Lines that split to nothing are skipped, and a null list
	 * yields an empty result.
	 */
	private List<String> getImageGalleryFilenames(String dir)
	{
		List<String> filenames = new ArrayList<String>();
		List<String> filelist = getFileList(dir);
		if (filelist != null)
		{
			for (String files : filelist)
			{
				List<String> fileSizes = StringUtils.split(files, ',');
				if (!fileSizes.isEmpty())
				{
					filenames.add(FileUtils.fileSep(dir, fileSizes.get(0).trim()));
				}
			}
		}
		return filenames;
	}
	
	private List<String> getFileList(String dir)
	{
		String filelistFilename = FileUtils.fileSep(dir, "!filelist.txt");
		return FileUtils.readFileToStringList(filelistFilename);
	}
	
	/**
	 * Finds the first filelist line whose text contains the selected file's bare name as a plain
	 * substring. It returns every name on that line joined to dir, so picking dir/sun.png from the
	 * example above returns dir/sun.png and dir/sun-hd.png. A name with no matching line gives an
	 * empty list.
	 */
	private List<String> getMatchingImageFilenames(String selectedFilename, String dir)
	{
		List<String> filenames = new ArrayList<String>();
		List<String> filelist = getFileList(dir);
		String selFilename = FileUtils.filenameWithoutPath(selectedFilename);
		filesearch:
		for (String files : filelist)
		{
			if (!files.contains(selFilename))
			{
				continue;
			}
			List<String> fileSizes = StringUtils.split(files, ',');
			for (String fileSize : fileSizes)
			{
				filenames.add(FileUtils.fileSep(dir, fileSize.trim()));
			}
			// Only one group is taken, even if later lines also contain the name.
			break filesearch;
		}
		return filenames;
	}
	
	private JPanel buildDrawerImagePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 80dlu, 10dlu, 6dlu, 40dlu, 6dlu, 50dlu, 10dlu:grow, 12dlu", 
				"12dlu, pref, 3dlu, pref, 6dlu"); 
		infoPanel.setLayout(layout);

		JTextComponent lbl = buildTextAreaLabel(getString("Images_Navigation_Drawer_Info_1"));
		infoPanel.add(lbl, "2, 2, 8, 1");
		
		lbl = buildTextAreaLabel(getString("Images_Navigation_Drawer_Info_2"));
		infoPanel.add(lbl, "2, 4, 8, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);
		
		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAdd = new JButton();
		btnAdd.setName("addImageButton");
		btnAdd.setText(getString("Images_Add_Image"));
		// Unlike the splash tab, adding here is followed by a full update(), which reloads every
		// table and control from the config.
		btnAdd.addActionListener(e -> { 
			mDrawerImageTable.addImages();
			update();
		});
		buttonsPanel.add(btnAdd);
		
		if (hasDrawerImagesForGallery())
		{
			JButton btnGallery = new JButton(getString("Images_Choose_From_Gallery"));
			btnGallery.setName("chooseImageFromGalleryButton");
			btnGallery.addActionListener(e -> { showDrawerImageGalleryDialog(); } );
			buttonsPanel.add(btnGallery);
		}
		
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.PAGE_START);

		mDrawerImageTable = new ImageTablePane(getSettings(), "drawer");
		panel.add(mDrawerImageTable, BorderLayout.CENTER);
		
		return panel;
	}
	
	private List<String> getDrawerImageGalleryFilenames()
	{
		String dir = getSettings().getDrawerImagesDir();
		return getImageGalleryFilenames(dir);
	}
	
	private boolean hasDrawerImagesForGallery()
	{
		String dir = getSettings().getDrawerImagesDir();
		return FileUtils.isNonEmptyDirectory(dir);
	}
	
	/**
	 * Follows the same replace-all flow as the splash gallery, applied to the drawer collection
	 * and the drawer images directory.
	 */
	private void showDrawerImageGalleryDialog()
	{
		ChooseImageFromGalleryDialog dlg = new ChooseImageFromGalleryDialog(getRootWindow(),
				getAppDefinition(), getSettings(), getDrawerImageGalleryFilenames(), 3);
		dlg.setUseThumbnails(true);
		dlg.setThumbnailWriteFolder(FileManager.getTempThumbnailsDir(""));
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			Images images = getAppConfig().getImageCollections().getImages("drawer");
			for (Image img : images)
			{
				String imgFilename = FileManager.getFullImageFilename(img, getAppDefinition().getDataDir());
				FileManager.markFileForDeletion(imgFilename);
			}
			images.clear();
			List<String> imgFilenames = getMatchingImageFilenames(dlg.getSelectedImageFilename(),
					getSettings().getDrawerImagesDir());
			ImageManager imgManager = new ImageManager(getAppDefinition());
			for (String imgFilename : imgFilenames)
			{
				imgManager.addImage(images, imgFilename);
			}
			mDrawerImageTable.updateTable();
		}
	}

	private JPanel buildBorderImagePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 100dlu:grow, 12dlu", 
				"12dlu, pref, 3dlu, pref, 6dlu, 15dlu"); 
		infoPanel.setLayout(layout);
		ActionListener actionListener = e -> { save(); } ;
		
		JTextComponent lblInfo = buildTextAreaLabel(getString("Images_Border_Info_1"));
		infoPanel.add(lblInfo, "2, 2, 2, 1");
		JTextComponent lblInfo2 = buildTextAreaLabel(getString("Images_Border_Info_2"));
		infoPanel.add(lblInfo2, "2, 4, 2, 1");
		// Kept in a field so save() can write show-border once this tab exists.
		chkBorders = new JCheckBox(getString("Images_Border_Show"));
		chkBorders.setName("showBorderCheckBox");
		chkBorders.addActionListener(actionListener);
		infoPanel.add(chkBorders, "3, 6, 1, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);
		
		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAdd = new JButton(getString("Images_Add_Image"));
		btnAdd.setName("addImageButton");
		btnAdd.addActionListener(e -> { 
			mBordersTable.addImages();
			update();
		});
		buttonsPanel.add(btnAdd);
		
		if (hasBorderImagesForGallery())
		{
			JButton btnGallery = new JButton(getString("Images_Choose_From_Gallery"));
			btnGallery.setName("chooseImageFromGalleryButton");
			btnGallery.addActionListener(e -> { showBorderImageGalleryDialog(); } );
			buttonsPanel.add(btnGallery);
		}
		
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		panel.add(topPanel, BorderLayout.PAGE_START);

		mBordersTable = new ImageTablePane(getSettings(), "border");
		panel.add(mBordersTable, BorderLayout.CENTER);

		return panel;
	}
	
	private JPanel buildBorderSettingsPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 100dlu:grow, 12dlu", 
				"12dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu"); 
		panel.setLayout(layout);
		ActionListener actionListener = e -> { save(); } ;
		
		JLabel lblInfo = buildMultiLineLabel(getString("Images_Border_Settings_Two_Pane_Info"));
		panel.add(lblInfo, "2, 2, 2, 1");
		
		// Separate starts selected, but update() then sets both buttons from
		// show-single-border-two-panes. save() stores only the Single state, because the group
		// makes the other button its inverse.
		radBorderSingle = new JRadioButton(getString("Images_Border_Settings_Two_Pane_Single"), false);
		radBorderSingle.addActionListener(actionListener);
		panel.add(radBorderSingle, "3, 4, 1, 1");
		radBorderSeparate = new JRadioButton(getString("Images_Border_Settings_Two_Pane_Separate"), true);
		radBorderSeparate.addActionListener(actionListener);
		panel.add(radBorderSeparate, "3, 6, 1, 1");
		
		ButtonGroup radGroup = new ButtonGroup();
		radGroup.add(radBorderSeparate);
		radGroup.add(radBorderSingle);
		
		return panel;
	}
	
	/**
	 * The border gallery shows sample images, so the chosen sample's name must be mapped back to a
	 * file in the borders directory. That file then becomes the single image of the border
	 * collection.
	 */
	private void showBorderImageGalleryDialog()
	{
		ChooseImageFromGalleryDialog dlg = new ChooseImageFromGalleryDialog(getRootWindow(),
				getAppDefinition(), getSettings(), getBorderImageFilenames(), 4);
		dlg.setVisible(true);
		if (dlg.isSuccessful())
		{
			Images images = getAppConfig().getImageCollections().getImages("border");
			for (Image img : images)
			{
				String imgFilename = FileManager.getFullImageFilename(img, getAppDefinition().getDataDir());
				FileManager.markFileForDeletion(imgFilename);
			}
			images.clear();
			ImageManager imgManager = new ImageManager(getAppDefinition());
			String sampleFilename = dlg.getSelectedImageFilename();
			String fullFilename = FileUtils.fileSep(getSettings().getBordersDir(), 
					FileUtils.filenameWithoutPath(sampleFilename));
			// A generated sample may carry a different extension than its border; for example,
			// frame.gif is sampled as frame.jpg. When the same name is missing, the borders
			// directory is searched by base name and the first match wins. Without a match, the
			// unmatched path is used as it is.
			if (!FileUtils.fileExists(fullFilename))
			{
				String sampleName = FileUtils.filenameWithoutPathAndExt(sampleFilename);
				for (String borderFilename : FileUtils.getFilenameList(getSettings().getBordersDir()))
				{
					if (FileUtils.filenameWithoutPathAndExt(borderFilename).equals(sampleName))
					{
						fullFilename = FileUtils.fileSep(getSettings().getBordersDir(), borderFilename);
						break;
					}
				}
			}
			imgManager.addImage(images, fullFilename);
			mBordersTable.updateTable();
		}
	}
	
	private boolean hasBorderImagesForGallery()
	{
		String dir = getSettings().getBordersDir();
		return (!FileUtils.getFilenameList(dir).isEmpty());
	}
	
	/**
	 * Produces one sample image per file in the borders directory, tried in order. First it looks
	 * for a prepared copy in samples, then for one generated earlier in the temp samples folder,
	 * and otherwise it crops a fresh one.
	 */
	private List<String> getBorderImageFilenames()
	{
		List<String> filenames = new ArrayList<String>();
		String bordersDir = getSettings().getBordersDir();
		String bordersSamplesDir = FileUtils.fileSep(bordersDir, "samples");
		String tempSamplesDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "borders", "samples");
		FileUtils.makeDirectories(tempSamplesDir);
		int colorWhite = new Color(255, 255, 255).getRGB();
		
		List<String> borderFilenames = FileUtils.getFilenameList(bordersDir);
		for (String borderFilename : borderFilenames)
		{
			boolean isSampleFound = false;
			String sampleFilename = FileUtils.fileSep(bordersSamplesDir, borderFilename);
			if (FileUtils.fileExists(sampleFilename))
			{
				filenames.add(sampleFilename);
				isSampleFound = true;
			}
			if (!isSampleFound)
			{
				// Generated samples keep png for png borders and use jpg for every other
				// extension, matching the name written in the crop branch below.
				sampleFilename = FileUtils.fileSep(tempSamplesDir, FileUtils.filenameWithoutPathAndExt(borderFilename))
						+ "." + (FileUtils.getFilenameExt(borderFilename).equalsIgnoreCase("png") ? "png" : "jpg");
				if (FileUtils.fileExists(sampleFilename))
				{
					filenames.add(sampleFilename);
					isSampleFound = true;
				}
			}
			if (!isSampleFound)
			{
				// Build a sample from the top-left corner of the border image
				String fullFilename = FileUtils.fileSep(bordersDir, borderFilename);
				String ext = FileUtils.getFilenameExt(borderFilename).equalsIgnoreCase("png") ? "png" : "jpg";
				try
				{
					// If reading or cropping throws an IOException, the trace is printed and that
					// border gets no gallery entry.
					BufferedImage borderImage = ImageIO.read(new File(fullFilename));
					Rectangle rect = ImageUtils.findClearAreaInsideBorderImage(borderImage);
					// The sample is a square corner of three times the inset of the clear inner
					// area. For example, a clear area starting at x=40, y=25 gives a 120 by 120
					// crop from (0,0). The crop is capped at the image's smaller side.
					int size = Math.min(Math.max(rect.x, rect.y) * 3,
							Math.min(borderImage.getWidth(), borderImage.getHeight()));
					BufferedImage img = borderImage.getSubimage(0, 0, size, size);
					BufferedImage img2 = ImageUtils.fillTransparentColorPixels(img, colorWhite);
					sampleFilename = FileUtils.fileSep(tempSamplesDir, FileUtils.filenameWithoutPathAndExt(fullFilename))
							+ "." + ext;
					ImageUtils.writeImageToFile(img2, sampleFilename);
					filenames.add(sampleFilename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return filenames;
	}

	/**
	 * Each optional section is written only when its control exists, so features of tabs never
	 * built are left untouched. The copy taken first lets equals() detect a real change, and only
	 * then is the app definition flagged as modified.
	 */
	protected void save() {
		if (getAppDefinition() != null && !mPauseListeners)
		{
			AppConfig config = getAppDefinition().getAppConfig();
			Features features = config.getFeatures();
			Features savedFeatures = new Features(features);
			features.setBooleanValue("splash-screen", chkSplashAndroid.isSelected());
			// The spinner's number model was created with int arguments and holds Integer values,
			// which this cast relies on.
			int duration = (Integer) spnDurationAndroid.getValue();
			features.setIntegerValue("splash-screen-duration", duration);
			
			if (chkSplashIos != null && spnDurationIos != null)
			{
				features.setBooleanValue("splash-screen-ios", chkSplashIos.isSelected());
				duration = (Integer) spnDurationIos.getValue();
				features.setIntegerValue("splash-screen-duration-ios", duration);
			}
			
			if (chkBorders != null)
			{
				features.setBooleanValue("show-border", chkBorders.isSelected());
			}
			
			if (radBorderSingle != null)
			{
				features.setBooleanValue("show-single-border-two-panes", radBorderSingle.isSelected());
			}
			
			if (!features.equals(savedFeatures))
			{
				getAppDefinition().setModified();
			}
			enableOrDisableControls();
		}
	}
	
	private void enableOrDisableControls() {
	}

	@Override
	public void update() {
		mPauseListeners = true;
		updateTabs();
		updateTable(mAndroidSplashTable, "splash");
		updateTable(mDrawerImageTable, "drawer");
		updateTable(mBordersTable, "border");
		updateTable(mIosSplashTable, "ios-splash");
		AppConfig config = getAppDefinition().getAppConfig();
		Features features = config.getFeatures();
		chkSplashAndroid.setSelected(features.hasFeature("splash-screen"));
		spnDurationAndroid.setValue(features.getIntegerValue("splash-screen-duration"));
		if (chkSplashIos != null && spnDurationIos != null)
		{
			chkSplashIos.setSelected(features.hasFeature("splash-screen-ios"));
			spnDurationIos.setValue(features.getIntegerValue("splash-screen-duration-ios"));
		}
		if (chkBorders != null)
		{
			chkBorders.setSelected(features.hasFeature("show-border"));
		}
		if (radBorderSingle != null)
		{
			radBorderSingle.setSelected(features.hasFeature("show-single-border-two-panes"));
			// Both buttons are set explicitly, because setSelected(false) on a grouped radio
			// button does not select its partner.
			radBorderSeparate.setSelected(!features.hasFeature("show-single-border-two-panes"));
		}
		mPauseListeners = false;
	}
	
	/**
	 * Skips null tables, such as iOS splash off a Mac or border tables never built. Otherwise it
	 * rebinds the table to the current collection of that type, the app definition and this panel
	 * as listener, then redraws it.
	 */
	protected void updateTable(ImageTablePane table, String type)
	{
		if (table != null)
		{
			ImageCollections imgCollections = getImageCollections();
			table.setImages(imgCollections.getImages(type));
			table.setAppDefinition(getAppDefinition());
			table.setImageChangeListener(this);
			table.updateTable();
		}
	}

	private ImageCollections getImageCollections() {
		return getAppDefinition().getAppConfig().getImageCollections();
	}

	@Override
	public void onImagesChanged(String imageType) {
		// nothing to do
	}
}
