/*
 * Edits the pages of a story book: a one-row table of page thumbnails sits on top and six tabs
 * below show and edit the selected page's picture, image motion, narration audio, background
 * music, display duration and a book-wide image-height setting. The caller sets the book and
 * collection, then calls update(), which builds the table, fills it and selects the first page.
 * Every change of selected column calls updatePageInfoTabs, which reloads the tabs with the
 * inherited mPauseListeners flag raised so that setting controls does not write back. User edits
 * reach the save methods through radio, slider and spinner listeners; those methods change the
 * chapter's AudioInfo or ImageMotion, or the book's features, and most then mark the app
 * definition and the book as modified.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultFormatter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.AudioSourceChooserDialog;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.components.BookStoryImagePanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.AudioTablePane;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.common.table.AudioSourceTablePane;
import org.renvaren.app.builder.common.utils.AudioFileProperties;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.config.ImageMotionType;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.BackgroundAudioMode;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

/**
 * Most page data is read and written through getSelectedChapterPage, so the selected table column
 * decides which chapter each tab shows and changes.
 */
public class BookStoryPanel extends BaseCommonReaderPanel {

	/**
	 * Must be set through setBook before update() is called; update() does nothing while this is
	 * null.
	 */
	private Book mBook;
	private BookCollection mBookCollection;
	/**
	 * Rebuilt by each update() that finds at least one chapter and stays null before then. It
	 * always has one row, and column i shows chapter i.
	 */
	private JTable mTable;
	private final JScrollPane mPages;
	/**
	 * Tab positions follow the order in addTabs. Its change listener refreshes the picture or
	 * motion tab when that tab becomes visible.
	 */
	private final JTabbedPane mTabs;
	/**
	 * Kept so that updatePictureOrMotionTabIfSelected can find the picture and motion tabs by
	 * identity rather than by index.
	 */
	private JPanel mTabMotion;
	private JPanel mTabPicture;
	private BookStoryImagePanel mPictureImagePanel;
	private BookStoryImagePanel mLeftImagePanel;
	private BookStoryImagePanel mRightImagePanel;
	private JRadioButton radNone;
	private JRadioButton radCustom;
	private JPanel mImgsPanel;
	private JPanel mPictureTabPanel;
	private JLabel mPictureLabelInfo;
	private JLabel mPictureLabelFilename;
	private JLabel mPictureLabelDimensionsTitle;
	private JLabel mPictureLabelDimensions;
	private JButton mPictureAddImageButton;
	private JButton mPictureViewImageButton;
	private JRadioButton radNoAudio;
	private JRadioButton radContinue;
	private JRadioButton radPlayFile;
	private JLabel mBackgroundMusicInfoLabel;
	private JLabel mBackgroundMusicDurationLabel;
	private JLabel mBackgroundMusicFilenameLabel;
	private JLabel mBackgroundMusicTitleLabel;
	private JLabel mBackgroundMusicSourceLabel;
	private JButton btnBackgroundAudioSource;
	private JButton btnBackgroundAudioBrowse;
	private String mPrevBackgroundAudio = "";		// used to preserve the page's filename whenever the user selects "None"
	private JLabel mBackgroundMusicVolumeLabel;
	private JSlider mBackgroundVolumeSlider;
	private JLabel mNarrationFileInfoLabel;
	private JLabel mNarrationFilenameLabel;
	private JLabel mNarrationDurationLabel;
	private JLabel mNarrationTitleLabel;
	private JRadioButton radDurationAuto;
	private JRadioButton radDurationManual;
	private JSpinner spnDuration;
	private JLabel mDurationSecondsLabel;
	/**
	 * Optional; when it is null, a request from the audio source dialog to open the file source
	 * page is dropped.
	 */
	private BookChangeListener mBookChangeListener = null;
	private JSpinner spnMaxImageHeight;
	private AudioTablePane mNarrationAudioFilesPane;
	private JPanel mNarrationFileInfoPanel;
	/**
	 * Padding on each side of a thumbnail column; with 5, each column is 10 pixels wider than the
	 * width passed to updateTableColumnWidth.
	 */
	private final static int IMAGE_BORDER = 5;

	public BookStoryPanel(CommonReaderSettings settings) {
		super(settings);
		setLayout(new BorderLayout());

		mPages = new JScrollPane();
		mPages.setBorder(new EmptyBorder(12, 6, 6, 6));
		// The height comes from getImageTableHeight (200); the width follows the panel's size at
		// construction time.
		mPages.setPreferredSize(new Dimension((int) getSize().getWidth(), getImageTableHeight()));
		add(mPages, BorderLayout.PAGE_START);

		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 4, 0, 0));
		addTabs();
		add(mTabs, BorderLayout.CENTER);

		// The picture and motion tabs are only refreshed while visible, so this listener loads the
		// selected page's data when the user switches to one of them.
		mTabs.addChangeListener(e -> updatePictureOrMotionTabIfSelected());
	}

	/**
	 * The picture and motion panels are kept in fields because the tab change listener compares
	 * against them; the other tabs are reached only through their control fields.
	 */
	private void addTabs() {
		mTabPicture = buildPicturePanel();
		mTabs.addTab(getString("Book_Story_Pages_Picture"), mTabPicture);
		mTabMotion = buildMotionPanel();
		mTabs.addTab(getString("Book_Story_Pages_Motion"), mTabMotion);
		JPanel tabNarration = buildAudioNarrationPanel();
		mTabs.addTab(getString("Book_Story_Pages_Audio_Narration"), tabNarration);
		JPanel tabBackground = buildBackgroundMusicPanel();
		mTabs.addTab(getString("Book_Story_Pages_Background_Music"), tabBackground);
		JPanel tabDuration = buildDurationPanel();
		mTabs.addTab(getString("Book_Story_Pages_Duration"), tabDuration);
		JPanel tabMisc = buildMiscPanel();
		mTabs.addTab(getString("Book_Story_Pages_Misc"), tabMisc);
	}

	/**
	 * The left side holds an image preview that opens a viewer on double-click; the right side
	 * holds a form with the filename, the dimensions and the view and add buttons, all filled by
	 * updatePictureTab.
	 */
	private JPanel buildPicturePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(18, 6, 6, 6));

		mPictureLabelInfo = buildLabel("");
		mPictureLabelInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(mPictureLabelInfo, BorderLayout.PAGE_START);

		mPictureTabPanel = new JPanel();
		mPictureTabPanel.setLayout(new BoxLayout(mPictureTabPanel, BoxLayout.X_AXIS));
		mPictureTabPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
		panel.add(mPictureTabPanel, BorderLayout.CENTER);

		// Each resize of the tab recomputes the preview's maximum height through
		// resizeImageOnPictureTab and redraws the tab.
		ComponentListener resizeListener = new ComponentListener() {
            public void componentHidden(ComponentEvent e) {}
            public void componentMoved(ComponentEvent e) {}
            public void componentShown(ComponentEvent e) {}
            public void componentResized(ComponentEvent e) {
            	resizeImageOnPictureTab();
            }
		};
		panel.addComponentListener(resizeListener);

		Box leftPanel = Box.createVerticalBox();
		leftPanel.setBorder(new EmptyBorder(0, 6, 3, 6));
		mPictureImagePanel = new BookStoryImagePanel(getSettings());
		mPictureImagePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		leftPanel.add(mPictureImagePanel);
		mPictureImagePanel.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) {
        		// Only a double-click with the left button opens the full image; single clicks do
        		// nothing.
        		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
        			viewCurrentPageImage();
	        	}
        	}
		});

		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		JPanel formPanel = new JPanel();
		formPanel.setBorder(new EmptyBorder(0, 3, 6, 6));
		// Controls sit in the even rows and odd rows are spacing; constraints such as "2, 4, 2, 1"
		// mean column 2, row 4, spanning two columns and one row.
		FormLayout layout = new FormLayout(
				"6dlu, 90dlu, 30dlu:grow, 6dlu",
				"4dlu, 12dlu, 0dlu, 12dlu, 6dlu, 12dlu, 0dlu, 12dlu, 16dlu, 15dlu, 6dlu, 15dlu");
		formPanel.setLayout(layout);
		JLabel lbl = buildBoldLabel(getString("Book_Story_Pages_Filename"));
		formPanel.add(lbl, "2, 2, 2, 1");

		mPictureLabelFilename = buildLabel("");
		formPanel.add(mPictureLabelFilename, "2, 4, 2, 1");

		mPictureLabelDimensionsTitle = buildBoldLabel(getString("Book_Story_Pages_Dimensions"));
		formPanel.add(mPictureLabelDimensionsTitle, "2, 6, 2, 1");

		mPictureLabelDimensions = buildLabel("");
		formPanel.add(mPictureLabelDimensions, "2, 8, 2, 1");

		mPictureViewImageButton = new JButton();
		mPictureViewImageButton.setText(getString("Button_View_Image"));
		mPictureViewImageButton.addActionListener(e -> viewCurrentPageImage());
		formPanel.add(mPictureViewImageButton, "2, 10, 1, 1");

		mPictureAddImageButton = new JButton();
		mPictureAddImageButton.setText(getString("Button_Add_Image"));
		mPictureAddImageButton.addActionListener(e -> addImageToCurrentPage());
		formPanel.add(mPictureAddImageButton, "2, 12, 1, 1");

		rightPanel.add(formPanel, BorderLayout.PAGE_START);

		mPictureTabPanel.add(leftPanel);
		mPictureTabPanel.add(rightPanel);
		return panel;
	}

	/**
	 * Keeps the preview 18 pixels shorter than the tab content; for example, a 300-pixel panel
	 * gives a 282-pixel limit, and the tab is then redrawn at that size.
	 */
	private void resizeImageOnPictureTab()
	{
		int maxHeight = mPictureTabPanel.getHeight() - 18;
		mPictureImagePanel.setMaxHeight(maxHeight);
		updatePictureTab();
	}

	/**
	 * Lets the user pick one JPG or PNG file, adds it to the library's illustrations through
	 * ImageManager and, if that succeeds, points the selected page at it. It then saves the book,
	 * refreshes the table cell and redraws the picture tab.
	 */
	private void addImageToCurrentPage()
	{
		String startDir = getSettings().getDefaultFolder("images");
		if (!FileUtils.directoryExists(startDir)) {
			// An empty start folder is used when the remembered images folder no longer exists.
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle(getString("Images_Select_Image"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.jpg, *.png)", "jpg", "png");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// Stores the folder of the chosen file so that the next image dialog opens there.
			getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));
			ImageManager imgManager = new ImageManager(getAppDefinition());
			String imgFilename = fileChooser.getSelectedFile().getPath();
			Images illustrations = getLibrary().getConfig().getIllustrations();
			boolean success = imgManager.addImage(illustrations, imgFilename);
			if (success) {
				// Old thumbnails for this filename are removed so that the table and previews are
				// rebuilt from the new file rather than from a cached thumbnail of an older image
				// with the same name.
				deleteStoryImageThumbnails(imgFilename);
				Chapter chapter = getSelectedChapterPage();
				// With no page selected, the image is still added to the illustrations but no page
				// refers to it.
				if (chapter != null) {
					// Only the bare filename is stored on the chapter; getFullImageFilename later
					// resolves it against the collection, book and data folder.
					String imageFilename = FileUtils.filenameWithoutPath(imgFilename);
					chapter.setImageFilename(imageFilename);
					saveStoryBookImageReferences();
				}
				updateSelectedTableImage();
				updatePictureTab();
			}
			// A failed add shows a warning only when ImageManager provides a message; otherwise it
			// fails silently.
			if (!success && imgManager.hasErrorMessage()) {
				JOptionPane.showMessageDialog(this, imgManager.getErrorMessage(),
						getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Thumbnails are removed for this file using a prefix made of the book id and a dash.
	 */
	private void deleteStoryImageThumbnails(String imgFilename)
	{
		String thumbnailPrefix = getBook().getBookId() + "-";	// need to make sure to delete existing thumbnails
		FileManager.deleteThumbnailImagesForFilename(imgFilename,
				getAppDefinition().getPackageName(), thumbnailPrefix);
	}

	/**
	 * Page image filenames are part of the book text, so the whole book is written back as SFM to
	 * its file in the library data folder and the library is flagged as modified.
	 */
	private void saveStoryBookImageReferences()
	{
		String filename = CommonReaderFileManager.getFullBookFilename(
				getBookCollection(), getBook(), getLibrary().getDataDir());
		getBookManager().saveStoryBookAsSfm(getBook(), filename);
		getLibrary().setModified();
	}

	/**
	 * Opens the selected page's image in a viewer dialog; it does nothing when no page is selected
	 * or the image file does not exist.
	 */
	private void viewCurrentPageImage()
	{
		Chapter chapter = getSelectedChapterPage();
		if (chapter != null) {
			String imgFilename = getFullImageFilename(chapter.getImageFilename());
			if (FileUtils.fileExists(imgFilename)) {
	            ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), imgFilename, getSettings());
	            dlg.setVisible(true);
			}
		}
	}

	private JPanel buildMotionPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// One listener serves both radio buttons; updateImageMotionOnRadChange reads which one is
		// selected.
		ActionListener actionListener = e -> updateImageMotionOnRadChange();

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 6dlu, 10dlu:grow, 20dlu",
				"12dlu, pref, 4dlu, 15dlu, 1dlu, 15dlu");
		formPanel.setLayout(layout);
		JLabel lbl = buildLabel(getString("Book_Story_Pages_Motion_Info"));
		formPanel.add(lbl, "2, 2, 2, 1");

		radNone = new JRadioButton(getString("Book_Story_Pages_Motion_None"), true);
		formPanel.add(radNone, "3, 4, 1, 1");
		radNone.addActionListener(actionListener);
		radCustom = new JRadioButton(getString("Book_Story_Pages_Motion_Custom"), false);
		formPanel.add(radCustom, "3, 6, 1, 1");
		radCustom.addActionListener(actionListener);

		ButtonGroup radGroup = new ButtonGroup();
		radGroup.add(radNone);
		radGroup.add(radCustom);

		panel.add(formPanel, BorderLayout.PAGE_START);

		// Holds the start and end previews side by side; updateMotionTab shows it only for custom
		// motion.
		mImgsPanel = new JPanel();
		mImgsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		mImgsPanel.setBorder(new EmptyBorder(2, 32, 0, 0));

		// Resizing the image area resizes both previews through resizeImagesOnMotionTab.
		ComponentListener resizeListener = new ComponentListener() {
            public void componentHidden(ComponentEvent e) {}
            public void componentMoved(ComponentEvent e) {}
            public void componentShown(ComponentEvent e) {}
            public void componentResized(ComponentEvent e) {
            	resizeImagesOnMotionTab();
            }
		};
		mImgsPanel.addComponentListener(resizeListener);

		panel.add(mImgsPanel, BorderLayout.CENTER);

        Box leftPanel = Box.createVerticalBox();
        Box rightPanel = Box.createVerticalBox();
		leftPanel.setBorder(new EmptyBorder(0, 6, 6, 6));
		rightPanel.setBorder(new EmptyBorder(0, 6, 6, 6));

		lbl = buildLabel(getString("Book_Story_Pages_Motion_Start_Position"));
		lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
		leftPanel.add(lbl);
        leftPanel.add(Box.createVerticalStrut(3));

		mLeftImagePanel = new BookStoryImagePanel(getSettings());
		mLeftImagePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		leftPanel.add(mLeftImagePanel);

		lbl = buildLabel(getString("Book_Story_Pages_Motion_End_Position"));
		lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
		rightPanel.add(lbl);
        rightPanel.add(Box.createVerticalStrut(3));

		mRightImagePanel = new BookStoryImagePanel(getSettings());
		mRightImagePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		rightPanel.add(mRightImagePanel);

        mImgsPanel.add(leftPanel);
        mImgsPanel.add(rightPanel);
		return panel;
	}

	/**
	 * Each preview is at most 320 pixels wide, or half the area less 60: an 800-pixel area gives
	 * min(320, 340) = 320, and a 500-pixel area gives 190. The height limit is the area height
	 * less the left preview's top offset, less 15 pixels.
	 */
	private void resizeImagesOnMotionTab()
	{
		int imgWidth = Math.min(320, (mImgsPanel.getWidth() / 2) - 60);
		int maxHeight = mImgsPanel.getHeight() - mLeftImagePanel.getY() - 15;
		mLeftImagePanel.setDefaultImageWidth(imgWidth);
		mLeftImagePanel.setMaxHeight(maxHeight);
		mRightImagePanel.setDefaultImageWidth(imgWidth);
		mRightImagePanel.setMaxHeight(maxHeight);
		updateMotionTab();
	}

	/**
	 * Builds two alternative views below the info text: a grid for a single narration file and an
	 * AudioTablePane for several files. updateAudioNarrationTab decides which one is visible.
	 */
	private JPanel buildAudioNarrationPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(6, 0, 6, 6));

		JPanel formPanel = new JPanel();
		formPanel.setLayout(new BorderLayout());

		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 6dlu, 10dlu, 50dlu, 10dlu:grow, 20dlu",
				"8dlu, pref, 12dlu, 12dlu");
		infoPanel.setLayout(layout);
		JLabel lbl = buildLabel(getString("Book_Story_Pages_Audio_Narration_Info"));
		infoPanel.add(lbl, "2, 2, 4, 1");

		mNarrationFileInfoLabel = buildLabel("");
		infoPanel.add(mNarrationFileInfoLabel, "2, 4, 4, 1");

		formPanel.add(infoPanel, BorderLayout.PAGE_START);

		mNarrationFileInfoPanel = new JPanel();
		FormLayout fileInfoLayout = new FormLayout(
				"6dlu, 6dlu, 10dlu, 50dlu, 10dlu:grow, 20dlu",
				"6dlu, 12dlu, 4dlu, 12dlu, 4dlu, 12dlu");
		mNarrationFileInfoPanel.setLayout(fileInfoLayout);
		// The filename, title and duration captions reuse the background music tab's text keys.
		JLabel lblNarrationFilename = buildLabel(getString("Book_Story_Pages_Background_Music_Filename"));
		mNarrationFileInfoPanel.add(lblNarrationFilename, "4, 2, 1, 1");
		mNarrationFilenameLabel = buildLabel("");
		mNarrationFileInfoPanel.add(mNarrationFilenameLabel, "5, 2, 1, 1");
		JLabel lblNarrationTitle = buildLabel(getString("Book_Story_Pages_Background_Music_Title"));
		mNarrationFileInfoPanel.add(lblNarrationTitle, "4, 4, 1, 1");
		mNarrationTitleLabel = buildLabel("");
		mNarrationFileInfoPanel.add(mNarrationTitleLabel, "5, 4, 1, 1");
		JLabel lblNarrationDuration = buildLabel(getString("Book_Story_Pages_Background_Music_Duration"));
		mNarrationFileInfoPanel.add(lblNarrationDuration, "4, 6, 1, 1");
		mNarrationDurationLabel = buildLabel("");
		mNarrationFileInfoPanel.add(mNarrationDurationLabel, "5, 6, 1, 1");

		formPanel.add(mNarrationFileInfoPanel, BorderLayout.CENTER);

		panel.add(formPanel, BorderLayout.PAGE_START);

		// The table pane receives its library, collection, book and page number only in
		// updateAudioNarrationTab, just before it is refreshed.
		mNarrationAudioFilesPane = new AudioTablePane((CommonReaderSettings)getSettings(), null);
		mNarrationAudioFilesPane.setBorder(SwingUtils.createLineBorderWithPadding(6, 6, 0, 6, Color.LIGHT_GRAY));
		panel.add(mNarrationAudioFilesPane, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Its three radio buttons match the NONE, CONTINUE_FROM_PREVIOUS and PLAY_FILE background
	 * modes. The file, source and volume controls are shown or hidden by
	 * updateBackgroundMusicControls.
	 */
	private JPanel buildBackgroundMusicPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(6, 0, 6, 6));
		// One listener serves all three radio buttons; updateBackgroundMusicPageOnRadChange reads
		// the one that is selected.
		ActionListener actionListener = e -> updateBackgroundMusicPageOnRadChange();

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 6dlu, 20dlu, 50dlu, 10dlu:grow, 6dlu, 80dlu, 20dlu",
				"8dlu, pref, 6dlu, 15dlu, 1dlu, 15dlu, 1dlu, 15dlu, 4dlu, 15dlu, "
				+ "3dlu, 12dlu, 4dlu, 15dlu, 4dlu, 12dlu, 4dlu, 12dlu, 2dlu, 28dlu");
		formPanel.setLayout(layout);

		String info = getString("Book_Story_Pages_Background_Music_Info");
		mBackgroundMusicInfoLabel = buildLabel(info);
		formPanel.add(mBackgroundMusicInfoLabel, "2, 2, 6, 1");

		radNoAudio = new JRadioButton(getString("Book_Story_Pages_Background_Music_None"), true);
		formPanel.add(radNoAudio, "3, 4, 5, 1");
		radNoAudio.addActionListener(actionListener);
		radContinue = new JRadioButton(getString("Book_Story_Pages_Background_Music_Continue_From_Previous"), false);
		formPanel.add(radContinue, "3, 6, 5, 1");
		radContinue.addActionListener(actionListener);
		radPlayFile = new JRadioButton(getString("Book_Story_Pages_Background_Music_Play_File"), false);
		formPanel.add(radPlayFile, "3, 8, 5, 1");
		radPlayFile.addActionListener(actionListener);

		ButtonGroup radGroup = new ButtonGroup();
		radGroup.add(radNoAudio);
		radGroup.add(radContinue);
		radGroup.add(radPlayFile);

		JLabel lbl = buildLabel(getString("Book_Story_Pages_Background_Music_Filename"));
		formPanel.add(lbl, "4, 10, 1, 1");

		mBackgroundMusicFilenameLabel = buildLabel("");
		formPanel.add(mBackgroundMusicFilenameLabel, "5, 10, 2, 1");

		btnBackgroundAudioBrowse = new JButton();
		btnBackgroundAudioBrowse.setText(getString("Button_Select_File"));
		btnBackgroundAudioBrowse.addActionListener(e -> selectBackgroundAudioFile());
		formPanel.add(btnBackgroundAudioBrowse, "7, 10, 1, 1");

		lbl = buildLabel(getString("Book_Story_Pages_Background_Music_Title"));
		formPanel.add(lbl, "4, 12, 1, 1");

		mBackgroundMusicTitleLabel = buildLabel("");
		formPanel.add(mBackgroundMusicTitleLabel, "5, 12, 1, 1");

		lbl = buildLabel(getString("Book_Story_Pages_Background_Music_Source"));
		formPanel.add(lbl, "4, 14, 1, 1");

		mBackgroundMusicSourceLabel = buildLabel("");
		formPanel.add(mBackgroundMusicSourceLabel, "5, 14, 1, 1");

		btnBackgroundAudioSource = new JButton();
		btnBackgroundAudioSource.setText(getString("Book_Story_Pages_Background_Music_Change_Source"));
		btnBackgroundAudioSource.addActionListener(e -> changeBackgroundAudioSource());
		formPanel.add(btnBackgroundAudioSource, "7, 14, 1, 1");

		lbl = buildLabel(getString("Book_Story_Pages_Background_Music_Duration"));
		formPanel.add(lbl, "4, 16, 1, 1");

		mBackgroundMusicDurationLabel = buildLabel("");
		formPanel.add(mBackgroundMusicDurationLabel, "5, 16, 1, 1");

		mBackgroundMusicVolumeLabel = buildLabel(getString("Book_Story_Pages_Background_Music_Volume"));
		formPanel.add(mBackgroundMusicVolumeLabel, "4, 18, 1, 1");

		// Every slider change saves at once. Saving is skipped while mPauseListeners is set, and
		// the reload inside saveBackgroundMusic sets the value the slider already has, which fires
		// no further change event.
		ChangeListener sliderListener = e -> saveBackgroundMusic();
		// The volume runs from 0 to 100 and starts at 50 until a page with a play-file background
		// loads its own value.
		mBackgroundVolumeSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
		mBackgroundVolumeSlider.setMinorTickSpacing(2);
		mBackgroundVolumeSlider.setMajorTickSpacing(10);
		mBackgroundVolumeSlider.setPaintTicks(true);
		mBackgroundVolumeSlider.setPaintLabels(true);
		mBackgroundVolumeSlider.setLabelTable(mBackgroundVolumeSlider.createStandardLabels(10));
		mBackgroundVolumeSlider.addChangeListener(sliderListener);
		formPanel.add(mBackgroundVolumeSlider, "4, 20, 2, 1");

		panel.add(formPanel, BorderLayout.PAGE_START);

		return panel;
	}

	/**
	 * A page's display time is either automatic or a manual number of seconds; the spinner and its
	 * label are only enabled in manual mode.
	 */
	private JPanel buildDurationPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(6, 0, 6, 6));
		ActionListener actionListener = e -> updateDurationPageOnRadChange();

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 6dlu, 30dlu, 40dlu, 6dlu, 50dlu, 10dlu:grow, 20dlu",
				"8dlu, pref, 6dlu, 15dlu, 1dlu, 15dlu, 2dlu, 15dlu");
		formPanel.setLayout(layout);
		JLabel lbl = buildLabel(getString("Book_Story_Pages_Duration_Info"));
		formPanel.add(lbl, "2, 2, 6, 1");

		radDurationAuto = new JRadioButton(getString("Book_Story_Pages_Duration_Auto"), true);
		formPanel.add(radDurationAuto, "3, 4, 5, 1");
		radDurationAuto.addActionListener(actionListener);
		radDurationManual = new JRadioButton(getString("Book_Story_Pages_Duration_Manual"), false);
		formPanel.add(radDurationManual, "3, 6, 5, 1");
		radDurationManual.addActionListener(actionListener);

		// The default is 5.0 seconds, the range is 0.1 to 600 and the step is 0.5. The values are
		// Doubles, which is why saveDuration casts the value to Double.
		SpinnerNumberModel modelCode = new SpinnerNumberModel(5.0, 0.1, 600.0, 0.5);
        spnDuration = new JSpinner(modelCode);
        JComponent comp = spnDuration.getEditor();
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter)field.getFormatter();
        // Each valid keystroke commits the value and fires a change, so a typed duration is saved
        // without leaving the field.
        formatter.setCommitsOnValidEdit(true);
		spnDuration.addChangeListener(e -> saveDuration());
		formPanel.add(spnDuration, "4, 8, 1, 1");
		mDurationSecondsLabel = buildLabel(getString("Book_Story_Pages_Duration_Seconds"));
		formPanel.add(mDurationSecondsLabel, "6, 8, 1, 1");

		ButtonGroup radGroup = new ButtonGroup();
		radGroup.add(radDurationAuto);
		radGroup.add(radDurationManual);
		panel.add(formPanel, BorderLayout.PAGE_START);
		return panel;
	}

	/**
	 * The enabled state is updated before saving, so the controls match the mode being written.
	 */
	private void updateDurationPageOnRadChange()
	{
		updateDurationControls();
		saveDuration();
	}

	private void updateDurationControls()
	{
		spnDuration.setEnabled(radDurationManual.isSelected());
		mDurationSecondsLabel.setEnabled(radDurationManual.isSelected());
	}

	/**
	 * Edits one setting for the whole book rather than for the page: a maximum image height in
	 * percent.
	 */
	private JPanel buildMiscPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(6, 0, 6, 6));

		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 6dlu, 30dlu, 30dlu, 6dlu, 50dlu, 10dlu:grow, 20dlu",
				"8dlu, pref, 6dlu, 15dlu, 1dlu, 15dlu, 2dlu, 15dlu");
		formPanel.setLayout(layout);
		ChangeListener changeListener = e -> saveMiscPanel();
		JLabel lbl = buildLabel(getString("Book_Story_Pages_Image_Max_Height_Info"));
		formPanel.add(lbl, "2, 2, 6, 1");
		// The default is 45 percent, the range is 20 to 100 and the step is 1; the value is kept
		// in the book feature "story-image-max-height".
		SpinnerModel modelCode = new SpinnerNumberModel(45, 20, 100, 1);
        spnMaxImageHeight = new JSpinner(modelCode);
		formPanel.add(spnMaxImageHeight, "4, 4, 1, 1");
        JComponent comp = spnMaxImageHeight.getEditor();
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter)field.getFormatter();
        formatter.setCommitsOnValidEdit(true);
        spnMaxImageHeight.addChangeListener(changeListener);
		lbl = buildLabel(getString("Book_Story_Pages_Image_Max_Height_Percent"));
		formPanel.add(lbl, "6, 4, 2, 1");
		panel.add(formPanel, BorderLayout.PAGE_START);
		return panel;
	}

	/**
	 * Writes the spinner value straight into the book's features; it does not check
	 * mPauseListeners or mark anything as modified.
	 */
	private void saveMiscPanel()
	{
		int value = (Integer)spnMaxImageHeight.getValue();
		mBook.getFeatures().setIntegerValue("story-image-max-height", value);
	}

	private void updateMiscPanel()
	{
		// A stored value of zero is treated as unset and shows the default of 45, the same as the
		// spinner's starting value.
		int value = mBook.getFeatures().getIntegerValue("story-image-max-height");
		if (value == 0) {
			value = 45;
		}
		spnMaxImageHeight.setValue(value);
	}

	/**
	 * Lets the user pick a background audio file (MP3 filter, with all files also allowed) and
	 * puts its path into the filename label. It then sets the following pages to continue this
	 * music and saves the page through saveBackgroundMusic.
	 */
	private void selectBackgroundAudioFile()
	{
		JFileChooser fileChooser = new JFileChooser();
		String startDir = getSettings().getDefaultFolder("audio");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		fileChooser.setCurrentDirectory(new File(startDir));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Audio Files (*.mp3)", "mp3");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setDialogTitle(getString("Audio_Select_Audio_File"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// The dialog's current folder is remembered so that the next audio dialog opens there.
			getSettings().setDefaultFolder("audio", fileChooser.getCurrentDirectory().getPath());
			mBackgroundMusicFilenameLabel.setText(fileChooser.getSelectedFile().getPath());
			// Makes sure at least one audio source exists, so that saveBackgroundMusic has a
			// default source id to assign.
			getLibrary().getConfig().getAudioSources().ensureAtLeastOneAudioSource();
			// now update all following chapters to continue from previous, until next play file
			Chapter chapter = getSelectedChapterPage();
			// For example, with pages 1 to 5, page 2 selected and page 4 already on PLAY_FILE,
			// page 3 becomes CONTINUE_FROM_PREVIOUS and the loop stops at page 4, leaving page 5
			// unchanged. Pages without audio info get one through addAudio. If no page is
			// selected, the selected page is never found and nothing changes.
			boolean found = false;
			for (Chapter ch : getBook().getChapters()) {
				if (!found && ch == chapter) {
					found = true;
				}
				if (found && ch != chapter) {
					AudioInfo audioInfo = ch.getAudioInfo();
					if (audioInfo == null) {
						audioInfo = getBook().addAudio(ch.getChapterNumber());
					}
					if (audioInfo.getBackgroundAudioMode() == BackgroundAudioMode.PLAY_FILE) {
						break;
					}
					audioInfo.setBackgroundAudioMode(BackgroundAudioMode.CONTINUE_FROM_PREVIOUS);
				}
			}
			// The browse button is only visible in play-file mode, so this save takes the
			// PLAY_FILE branch and stores the path just placed in the label.
			saveBackgroundMusic();
		}
	}

	/**
	 * Only works on a selected page that has audio info. The dialog opens with the page's current
	 * background source preselected.
	 */
	private void changeBackgroundAudioSource()
	{
		Chapter chapter = getSelectedChapterPage();
		if (chapter != null) {
			AudioInfo audioInfo = chapter.getAudioInfo();
			if (audioInfo != null) {
				String firstAudioSourceId = audioInfo.getBackgroundAudioFile().getAudioSourceId();
				AudioSourceChooserDialog dlg = new AudioSourceChooserDialog(
						getRootWindow(), getSettings(), getAppDefinition(), firstAudioSourceId, null);
				dlg.setVisible(true);
				// On success the source id is replaced only when a source was actually chosen, but
				// the tab is redrawn either way.
				if (dlg.isSuccessful()) {
					AudioSource as = dlg.getSelectedAudioSource();
					if (as != null) {
						audioInfo.getBackgroundAudioFile().setAudioSourceId(as.getId());
						getLibrary().setModified(true);
					}
					updateBackgroundMusicTab();
				}
				else if (dlg.isGotoFileSourcePage() && mBookChangeListener != null) {
			   		mBookChangeListener.onGotoFileSourcePage(getLibrary());
		       	}
			}
		}
	}

	/**
	 * Raising mPauseListeners stops the setSelected and setValue calls below from saving back into
	 * the model. Clearing mPrevBackgroundAudio keeps the previous page's file from carrying over;
	 * updateBackgroundMusicTab sets it again if this page has a file.
	 */
	private void updatePageInfoTabs()
	{
		mPauseListeners = true;
		mPrevBackgroundAudio = "";
	    updatePictureOrMotionTabIfSelected();
		updateAudioNarrationTab();
		updateBackgroundMusicTab();
		updateDurationTab();
		updateMiscPanel();
		mPauseListeners = false;
	}

	/**
	 * Only the visible one of the picture and motion tabs is refreshed; the tab change listener
	 * refreshes the other when it is shown.
	 */
	private void updatePictureOrMotionTabIfSelected()
	{
		int tabIndex = mTabs.getSelectedIndex();
		Component tab = mTabs.getComponentAt(tabIndex);
		if (tab == mTabPicture) {
			updatePictureTab();
		}
		else if (tab == mTabMotion) {
			updateMotionTab();
		}
	}

	/**
	 * Fills the picture tab for the selected page, with "%page%" replaced by its number. The
	 * button reads "Change" only when the stored file exists on disk, the dimensions caption is
	 * hidden when no dimensions were read, and the preview receives an empty filename when the
	 * page has no image.
	 */
	private void updatePictureTab()
	{
		Chapter chapter = getSelectedChapterPage();
		if (chapter != null) {
			String info = getString("Book_Story_Pages_Picture_Info");
			info = info.replace("%page%", chapter.getChapterNumberAsString());
			mPictureLabelInfo.setText(info);
			String btnCaption = getString("Button_Add_Image");
			String fullFilename;
			String filename = chapter.getImageFilename();
			if (StringUtils.isNotBlank(filename)) {
				mPictureLabelFilename.setText(filename);
				String dims = "";
				fullFilename = getFullImageFilename(filename);
				if (FileUtils.fileExists(fullFilename)) {
					dims = ImageUtils.getImageDimensionsAsString(fullFilename);
					btnCaption = getString("Button_Change_Image");
				}
				mPictureLabelDimensionsTitle.setVisible(StringUtils.isNotBlank(dims));
				mPictureLabelDimensions.setText(dims);
				mPictureViewImageButton.setVisible(true);
			}
			else {
				mPictureLabelFilename.setText("");
				mPictureLabelDimensionsTitle.setVisible(false);
				mPictureLabelDimensions.setText("");
				fullFilename = "";
				mPictureViewImageButton.setVisible(false);
			}
			mPictureAddImageButton.setText(btnCaption);
			mPictureImagePanel.updateImage(fullFilename, null, getBook(), getAppDefinition());
		}
	}
	/**
	 * A page without an ImageMotion is treated as NONE. CUSTOM selects the custom button and shows
	 * the image in both previews with its start and end rectangles; any other type selects None
	 * and hides the previews.
	 */
	private void updateMotionTab()
	{
		Chapter chapter = getSelectedChapterPage();
		if (chapter != null) {
			ImageMotionType motionType = (chapter.hasImageMotion() ? chapter.getImageMotion().getMotionType() : ImageMotionType.NONE);
			switch (motionType)
			{
			case CUSTOM:
			{
				radCustom.setSelected(true);
				ImageRect srcRect = chapter.getImageMotion().getStartRect();
				ImageRect dstRect = chapter.getImageMotion().getEndRect();
				mImgsPanel.setVisible(true);
				String imgFilename = getFullImageFilename(chapter.getImageFilename());
				mLeftImagePanel.updateImage(imgFilename, srcRect, getBook(), getAppDefinition());
				mRightImagePanel.updateImage(imgFilename, dstRect, getBook(), getAppDefinition());
				break;
			}
			default:
				radNone.setSelected(true);
				mImgsPanel.setVisible(false);
				break;
			}
		}
	}

	/**
	 * Chooses the info text from the book's narration mode (single file, one file per page or one
	 * file per phrase). It then shows the multi-file table, the single-file details or neither,
	 * depending on whether the audio info has several files, one filename or none.
	 */
	private void updateAudioNarrationTab() {
		Chapter chapter = getSelectedChapterPage();
		if (chapter != null) {
			// The audio info is looked up through the book for this chapter rather than read from
			// the chapter.
			AudioInfo audioInfo = getBook().getAudioInfoForAudioFileAndTimings(chapter);
			boolean hasAudioFile = ((audioInfo != null) && audioInfo.hasAudioFilename());
			String info = "";
			if (hasAudioFile) {
				switch(getBook().getStoryBookAudioMode()) {
					case SINGLE_FILE:
						info = getString("Book_Story_Pages_Audio_Narration_Single_File");
					break;
					case FILE_PER_PAGE:
						info = getString("Book_Story_Pages_Audio_Narration_File_Per_Page");
						info = info.replace("%page%", chapter.getChapterNumberAsString());
					break;
					case FILE_PER_PHRASE:
						info = getString("Book_Story_Pages_Audio_Narration_File_Per_Phrase");
						info = info.replace("%page%", chapter.getChapterNumberAsString());
					break;
					default:
					break;
				}
			}
			else {
				info = getString("Book_Story_Pages_Audio_Narration_No_File");
			}
			mNarrationFileInfoLabel.setText(info);
			String duration = "";
			String title = "";
			if (hasAudioFile) {
				if (audioInfo.hasAudioFiles()) {
					mNarrationFileInfoPanel.setVisible(false);
					mNarrationAudioFilesPane.setVisible(true);
					mNarrationAudioFilesPane.setLibrary(getLibrary());
					mNarrationAudioFilesPane.setBookCollection(getLibrary().getBookCollectionFromBook(getBook()));
					mNarrationAudioFilesPane.setBook(getBook());
					mNarrationAudioFilesPane.setPageNumber(audioInfo.getPageNumber());
					mNarrationAudioFilesPane.updateTable();
				}
				else {
					AudioFileInfo afi;
					if (audioInfo.hasAudioFiles()) {
						afi = audioInfo.getAudioFiles().get(0);
					}
					else {
						afi = audioInfo.getAudioFile();
					}
					String filename = afi.getFilename();
					String fullAudioFilename = CommonReaderFileManager.getFullAudioFilename(afi, getLibrary().getDataDir());
					AudioFileProperties audioProperties = AudioUtils.getAudioFileProperties(fullAudioFilename);
					if (audioProperties != null) {
						// A duration of zero or less leaves the label blank; a file without a
						// title shows "---". If the properties cannot be read, both stay blank.
						duration = ((audioProperties.getDurationMs() > 0) ? StringUtils.formatMillisecondsAsMinutesSeconds(audioProperties.getDurationMs()) : "");
						title = (audioProperties.hasTitle() ? audioProperties.getTitle() : "---");
					}
					mNarrationFileInfoPanel.setVisible(true);
					mNarrationAudioFilesPane.setVisible(false);
					mNarrationFilenameLabel.setText(filename);
					mNarrationTitleLabel.setText(title);
					mNarrationDurationLabel.setText(duration);
				}
			}
			else {
				mNarrationFileInfoPanel.setVisible(false);
				mNarrationAudioFilesPane.setVisible(false);
			}
		}
	}

	/**
	 * Selects the radio button that matches the page's background mode and loads the volume only
	 * in PLAY_FILE mode. Any filename is remembered in mPrevBackgroundAudio. Duration and title
	 * are read from the background file info whatever the mode, and updateBackgroundMusicControls
	 * sets what is visible.
	 */
	private void updateBackgroundMusicTab()
	{
		Chapter chapter = getSelectedChapterPage();
		if (chapter != null) {
			String info = getString("Book_Story_Pages_Background_Music_Info");
			info = info.replace("%page%", chapter.getChapterNumberAsString());
			mBackgroundMusicInfoLabel.setText(info);
			String filename = "";
			AudioInfo audioInfo = chapter.getAudioInfo();
			if (audioInfo != null) {
				BackgroundAudioMode backgroundAudioMode = audioInfo.getBackgroundAudioMode();
				switch (backgroundAudioMode) {
					case CONTINUE_FROM_PREVIOUS:
						radContinue.setSelected(true);
						break;
					case PLAY_FILE:
						radPlayFile.setSelected(true);
						mBackgroundVolumeSlider.setValue(audioInfo.getBackgroundAudioFile().getVolume());
						break;
					case NONE:
					default:
					radNoAudio.setSelected(true);
						break;
				}
				if (audioInfo.hasBackgroundAudioFilename()) {
					filename = audioInfo.getBackgroundAudioFile().getFilename();
					mPrevBackgroundAudio = filename;
				}
			}
			else {
				// A page without audio info is shown as having no background music.
				radNoAudio.setSelected(true);
			}
			mBackgroundMusicFilenameLabel.setText(filename);
			String duration = "";
			String title = "";
			String source = "";
			if (audioInfo != null) {
				String fullAudioFilename = CommonReaderFileManager.getFullAudioFilename(audioInfo.getBackgroundAudioFile(), getLibrary().getDataDir());
				AudioFileProperties audioProperties = AudioUtils.getAudioFileProperties(fullAudioFilename);
				if (audioProperties != null) {
					duration = ((audioProperties.getDurationMs() > 0) ? StringUtils.formatMillisecondsAsMinutesSeconds(audioProperties.getDurationMs()) : "");
					title = (audioProperties.hasTitle() ? audioProperties.getTitle() : "---");
				}
				// The source label, in the form "name  (description)", is filled only when there
				// is a filename and its source id matches a configured audio source.
				if (audioInfo.hasBackgroundAudioFilename()) {
					AudioSource audioSource = getLibrary().getConfig().getAudioSources().getFromId(audioInfo.getBackgroundAudioFile().getAudioSourceId());
					if (audioSource != null) {
						source = audioSource.getName() + "  (" + AudioSourceTablePane.getDescription(audioSource) + ")";
					}
				}
			}
			mBackgroundMusicSourceLabel.setText(source);
			mBackgroundMusicDurationLabel.setText(duration);
			mBackgroundMusicTitleLabel.setText(title);
			updateBackgroundMusicControls();
		}
	}

	/**
	 * In auto mode the spinner shows the 5-second default, and in manual mode it shows the stored
	 * seconds. With no audio info, auto is selected and the spinner keeps its old value. The
	 * enabled state is updated even when no page is selected.
	 */
	private void updateDurationTab() {
		Chapter chapter = getSelectedChapterPage();
		if (chapter != null) {
			AudioInfo audioInfo = chapter.getAudioInfo();
			if (audioInfo != null) {
				if (audioInfo.isDurationAuto()) {
					radDurationAuto.setSelected(true);
					spnDuration.setValue(getDefaultDurationSeconds());
				}
				else {
					radDurationManual.setSelected(true);
					spnDuration.setValue(audioInfo.getDurationSeconds());
				}
			}
			else {
				radDurationAuto.setSelected(true);
			}
		}
		updateDurationControls();
	}

	/**
	 * Fixed at 5 seconds, the same as the spinner model's starting value.
	 */
	private double getDefaultDurationSeconds() {
		return 5;
	}

	/**
	 * Switching back to Play File restores the page's last known filename. For example, if a page
	 * played a.mp3 and the user chose None, the file was removed, but mPrevBackgroundAudio still
	 * holds a.mp3; choosing Play File puts it back in the label and saving stores it again.
	 */
	private void updateBackgroundMusicPageOnRadChange()
	{
		if (!mPauseListeners)
		{
		    if (radPlayFile.isSelected()) {
		    	mBackgroundMusicFilenameLabel.setText(mPrevBackgroundAudio);
		    }
			saveBackgroundMusic();
		}
	}

	/**
	 * Writes the selected mode into the page's audio info. None changes existing info only;
	 * Continue creates info if needed and removes any file; Play File creates info if needed and
	 * stores the label's filename, a default source id when none is set, and the slider volume.
	 * The tab is then reloaded and both modified flags are set.
	 */
	private void saveBackgroundMusic() {
		if (!mPauseListeners) {
			Chapter chapter = getSelectedChapterPage();
			if (chapter != null) {
				AudioInfo audioInfo = chapter.getAudioInfo();
				if (radNoAudio.isSelected()) {
					if (audioInfo != null) {
						if (audioInfo.hasBackgroundAudioFile()) {
							audioInfo.removeBackgroundAudioFile();
						}
						audioInfo.setBackgroundAudioMode(BackgroundAudioMode.NONE);
					}
				}
				else if (radContinue.isSelected()) {
					if (audioInfo == null) {
						audioInfo = getBook().addAudio(chapter.getChapterNumber());
					}
					if (audioInfo.hasBackgroundAudioFile()) {
						audioInfo.removeBackgroundAudioFile();
					}
					audioInfo.setBackgroundAudioMode(BackgroundAudioMode.CONTINUE_FROM_PREVIOUS);
				}
				else if (radPlayFile.isSelected()) {
					if (audioInfo == null) {
						audioInfo = getBook().addAudio(chapter.getChapterNumber());
					}
					AudioFileInfo audioFileInfo = audioInfo.getBackgroundAudioFile();
					// The label text is the only source of the filename, which is why browsing and
					// restoring a file both write to the label first.
					audioFileInfo.setFilename(mBackgroundMusicFilenameLabel.getText());
					audioInfo.setBackgroundAudioMode(BackgroundAudioMode.PLAY_FILE);
					if (!audioFileInfo.hasAudioSourceId()) {
						audioFileInfo.setAudioSourceId(getLibrary().getConfig().getAudioSources().getDefaultId());
					}
					int volume = mBackgroundVolumeSlider.getValue();
					audioFileInfo.setVolume(volume);
				}

				updateBackgroundMusicTab();
				getAppDefinition().setModified(true);
				getBook().getRuntimeValues().putBoolean("content-modified", true);
			}
		}
	}

	/**
	 * Continue is disabled on the first page (column 0), which has no earlier page. The volume and
	 * source controls appear only in play-file mode with a non-blank filename.
	 */
	private void updateBackgroundMusicControls()
	{
		int pageIndex = mTable.getSelectedColumn();
		radContinue.setEnabled(pageIndex > 0);
		mBackgroundMusicFilenameLabel.setEnabled(radPlayFile.isSelected());
		btnBackgroundAudioBrowse.setVisible(radPlayFile.isSelected());
		boolean hasFilename = (radPlayFile.isSelected() && StringUtils.isNotBlank(mBackgroundMusicFilenameLabel.getText()));
		mBackgroundMusicVolumeLabel.setVisible(hasFilename);
		mBackgroundVolumeSlider.setVisible(hasFilename);
		btnBackgroundAudioSource.setVisible(hasFilename);
	}

	/**
	 * Choosing None only changes the motion type and keeps the rectangles, so choosing Custom
	 * again brings the earlier framing back. Choosing Custom creates an ImageMotion if needed and
	 * fills in default start and end rectangles only where they are missing.
	 */
	private void updateImageMotionOnRadChange()
	{
		if (!mPauseListeners)
		{
			Chapter chapter = getSelectedChapterPage();
			if (chapter != null) {
				if (radNone.isSelected())
				{
					if (chapter.hasImageMotion()) {
						chapter.getImageMotion().setMotionType(ImageMotionType.NONE);
					}
				}
				else if (radCustom.isSelected()) {
					ImageMotion imageMotion = chapter.getImageMotion();
					if (imageMotion == null) {
						imageMotion = new ImageMotion();
						chapter.setImageMotion(imageMotion);
					}
					imageMotion.setMotionType(ImageMotionType.CUSTOM);
					if (!imageMotion.hasStartRect()) {
						imageMotion.setStartRect("0.1 0.1 0.55 0.55");
					}
					if (!imageMotion.hasEndRect()) {
						imageMotion.setEndRect("0.2 0.2 0.7 0.7");
					}
				}

			    updateMotionTab();
				getAppDefinition().setModified(true);
				getBook().getRuntimeValues().putBoolean("content-modified", true);
			}
		}
	}

	/**
	 * Manual mode creates audio info if needed and stores the seconds. Auto mode only resets
	 * existing info, so a page without audio info gets none just for being auto.
	 */
	private void saveDuration() {
		if (!mPauseListeners) {
			Chapter chapter = getSelectedChapterPage();
			if (chapter != null) {
				AudioInfo audioInfo = chapter.getAudioInfo();
				if (radDurationManual.isSelected()) {
					double value = (Double)spnDuration.getValue();
					if (audioInfo == null) {
						audioInfo = getBook().addAudio(chapter.getChapterNumber());
					}
					audioInfo.setDurationSeconds(value);
				}
				else if (audioInfo != null) {
					audioInfo.setDurationAsAuto();
				}
				getAppDefinition().setModified(true);
				getBook().getRuntimeValues().putBoolean("content-modified", true);
			}
		}
	}

	/**
	 * Maps the selected column to a chapter. It returns null before the table is built, when
	 * nothing is selected (column -1) or when the index is beyond the chapter list.
	 */
	private Chapter getSelectedChapterPage()
	{
		Chapter chapter = null;
		if (mTable != null) {
			int pageIndex = mTable.getSelectedColumn();
			if (pageIndex >= 0 && pageIndex < getBook().getChapters().size()) {
				chapter = getBook().getChapters().get(pageIndex);
			}
		}
		return chapter;
	}

    /**
     * Builds and fills the page table for the current book, refreshes the tabs and shows the table
     * in the scroll pane. updateTable's selection of page 0 also triggers the column listener.
     */
    @Override
    public void update() {
		mPauseListeners = true;
		if (mBook != null) {
			buildTable();
			updateTable();
			updatePageInfoTabs();
			mPages.setViewportView(mTable);
		}
		mPauseListeners = false;
    }

	public Book getBook() {
		return mBook;
	}
	public void setBook(Book book) {
		mBook = book;
	}

	public BookCollection getBookCollection() {
		return mBookCollection;
	}
	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
	}

	/**
	 * Loads the book if needed and makes a non-editable table model with one column per chapter,
	 * named by its index. Cell selection is limited to one cell. Auto-resize is off so each column
	 * keeps the width set by updateTableColumnWidth, and the header is removed.
	 */
	private void buildTable() {
		getBookManager().loadBookIfNotAlready(getBookCollection(), getBook());
		int numPages = getBook().getChapters().size();
		if (numPages > 0) {
			String[] columnNames = new String[numPages];
			for (int i = 0; i < numPages; i++) {
				columnNames[i] = Integer.toString(i);
			}
			DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};

			mTable = new JTable(model);
			mTable.setFillsViewportHeight(true);
			mTable.setGridColor(Color.LIGHT_GRAY);
			StoryTableCellRenderer cellRenderer = new StoryTableCellRenderer();
			mTable.setDefaultRenderer(Object.class, cellRenderer);
			mTable.setSelectionBackground(getSettings().getSelectionBackgroundColor());
			mTable.setCellSelectionEnabled(true);
			mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Waits until the selection stops changing, so a drag across pages reloads the tabs
			// once.
			ListSelectionListener listener = e -> {
			    if (!e.getValueIsAdjusting()) {
			    	updatePageInfoTabs();
			    }
			};
			// The listener is placed on the column selection model because moving between pages
			// changes the column while the row stays 0.
			mTable.getColumnModel().getSelectionModel().addListSelectionListener(listener);
			mTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			mTable.setTableHeader(null);
		}
	}

	/**
	 * Replaces the table's single row with each chapter's image filename and sets the row height
	 * to 150 + 10 = 160. The default column width comes from the first page's image: an 800x600
	 * image gives (150 - 24) * 1.333 = 168, plus 10 = 178 passed in, so each column is 188 wide.
	 * Without usable dimensions the default is 200.
	 */
	public void updateTable() {
		if (mTable != null) {
			DefaultTableModel model = (DefaultTableModel)mTable.getModel();
			model.setNumRows(0);
			int numPages = getBook().getChapters().size();
			if (numPages > 0) {
				Object[] imgsObj = new Object[numPages];
				for (int i = 0; i < numPages; i++) {
					Chapter chapter = getBook().getChapters().get(i);
					imgsObj[i] = chapter.getImageFilename();
				}
				model.addRow(imgsObj);
				mTable.setRowHeight(0, getImageHeight() + 10);
				// set width of image to reasonable size (200 pixels + margin)
				Images illustrations = mBook.getImages();
				String filename = getBook().getFirstChapter().getImageFilename();
				Image image = illustrations.getImageFromFilename(filename);
				int defaultWidth = 200;
				if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
					double ratio = (double)image.getWidth() / (double)image.getHeight();
					defaultWidth = (int)((getImageHeight() - 24) * ratio) + (2 * IMAGE_BORDER);
				}
				for (int i = 0; i < numPages; i++) {
					updateTableColumnWidth(i, defaultWidth);
				}
				// Selecting page 0 fires the column listener, which loads the tabs for the first
				// page.
				selectPage(0);
			}
		}
	}

	/**
	 * Puts the selected page's new filename into its cell so that the renderer draws the new
	 * thumbnail.
	 */
	private void updateSelectedTableImage()
	{
		int colIndex = mTable.getSelectedColumn();
		Chapter chapter = getSelectedChapterPage();
		if (chapter != null && colIndex >= 0) {
			mTable.setValueAt(chapter.getImageFilename(), 0, colIndex);
		}
	}

	private void selectPage(int pageIndex)
	{
		// In single-selection mode this leaves only the given cell of row 0 selected.
		mTable.changeSelection(0, pageIndex, false, true);
	}

	/**
	 * Builds a path in the temporary thumbnails folder, under the collection id and then the book
	 * id, with the suffix placed before the extension: for example, "cover.png" with suffix "126"
	 * becomes "cover-126.png" in that folder.
	 */
	private String getThumbnailImageFilename(String imgFilename, String suffix)
	{
		String thumbnailDir = FileManager.getTempThumbnailsDir(getLibrary().getPackageName());
		String bookSpecficDir = FileUtils.fileSep(thumbnailDir, mBookCollection.getId(), mBook.getBookId());
		String ext = FileUtils.getFilenameExt(imgFilename);
		String name = FileUtils.filenameWithoutPathAndExt(imgFilename) + "-" + suffix + "." + ext;
		return FileUtils.fileSep(bookSpecficDir, name);
	}

	/**
	 * Draws each cell of row 0 as the page number above a thumbnail of the page image; any other
	 * row gets an empty icon.
	 */
	private class StoryTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (row == 0) {
				renderImage(table, value, isSelected, hasFocus, column);
			}
			else {
				showBlankCell();
			}
			return this;
		}

		private void showBlankCell()
		{
			ImageIcon icon = new ImageIcon();
			setIcon(icon);
		}

		/**
		 * Builds a new image for each paint: a 24-pixel band with the page number (column + 1)
		 * centred in it, the cached thumbnail below or a white 200x126 block when there is no
		 * file, and a light grey outline. The column is then resized to the thumbnail's width.
		 */
		private void renderImage(JTable table, Object value, boolean isSelected, boolean hasFocus, int column)
		{
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			else {
				setForeground(table.getForeground());
				setBackground(UIManager.getColor("Table.Background"));
			}

			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			}
			else {
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}

			setText(null);
			setHorizontalAlignment(JLabel.CENTER);
			String imageFilename = (String)value;
			String fullFilename = null;
			if (StringUtils.isNotBlank(imageFilename)) {
				fullFilename = getFullImageFilename(imageFilename);
			}
			try {
				final int topAreaHeight = 24;
				int imgWidth = 200;
				// 150 minus the 24-pixel band leaves a 126-pixel thumbnail height, which is also
				// used as the thumbnail filename suffix, so a different height gives a separate
				// cached file.
				int imgHeight = getImageHeight() - topAreaHeight;
				int thumbnailHeight = imgHeight;
				BufferedImage pic = null;
				int picType = BufferedImage.TYPE_INT_ARGB;
				if (FileUtils.fileExists(fullFilename)) {
					String thumbFilename = getThumbnailImageFilename(fullFilename, Integer.toString(thumbnailHeight));
					// get or create updated thumbnail
					if (!FileUtils.isThumbnailUpToDate(fullFilename, thumbFilename, true)) {
						generateThumbnail(fullFilename, thumbFilename, thumbnailHeight);
					}
					pic = ImageIO.read(new File(thumbFilename));
					imgWidth = pic.getWidth();
					imgHeight = pic.getHeight();
					picType = pic.getType();
				}
				BufferedImage pic2 = new BufferedImage(imgWidth, imgHeight + topAreaHeight, picType);
				Graphics2D g2d = pic2.createGraphics();
				Rectangle labelRect = new Rectangle(0, 0, imgWidth, topAreaHeight);
				g2d.setColor(getBackground());
				g2d.fill(labelRect);

				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Font defaultFont = UIManager.getFont("TextField.font");
				Font font = new Font(defaultFont.getFontName(), Font.BOLD, defaultFont.getSize());
				g2d.setFont(font);
				g2d.setColor(getForeground());
				String label = Integer.toString(column + 1);
				FontMetrics fm = g2d.getFontMetrics();
				int textWidth = fm.stringWidth(label);
				int textAscent = fm.getAscent();
				// The text is centred horizontally, and its baseline is the font ascent plus half
				// the space left over in the band, minus 1. For example, a width of 168 and text 8
				// wide gives x = 80; an ascent of 12 and a font height of 16 give y = 12 + 4 - 1 =
				// 15.
				g2d.drawString(label, ((imgWidth - textWidth) / 2), textAscent + ((topAreaHeight - fm.getHeight()) / 2) - 1);

				if (pic != null) {
					g2d.drawImage(pic, 0, topAreaHeight, this);
				}
				else {
					g2d.setColor(Color.WHITE);
					g2d.fillRect(0, topAreaHeight, imgWidth, imgHeight);
				}

				g2d.setColor(Color.LIGHT_GRAY);
				Rectangle borderRect = new Rectangle(0, topAreaHeight, imgWidth - 1, imgHeight - 1);
				g2d.draw(borderRect);

	            ImageIcon icon = new ImageIcon(pic2);
				setIcon(icon);
				// Each column follows the width of its own thumbnail, so pages with different
				// aspect ratios get columns of different widths after the default set in
				// updateTable.
				updateTableColumnWidth(column, imgWidth);
	            g2d.dispose();
			} catch (IOException e) {
				// A read failure is only printed; this call sets no new icon.
				e.printStackTrace();
			}
		}

	    /**
	     * Keeps the aspect ratio by deriving the width from the fixed height before resizing into
	     * the thumbnail file.
	     */
	    private void generateThumbnail(String imgFilename, String thumbFilename, int height)
	    {
			int width = ImageUtils.getScaledWidthFromFixedHeight(imgFilename, height);
			ImageUtils.resizeImageFile(imgFilename, thumbFilename, width, height);
	    }
	}

	/**
	 * The full image area of a cell, including the 24-pixel page-number band.
	 */
	private int getImageHeight() {
		return 150;
	}

	private int getImageTableHeight() {
		return 200;
	}

	/**
	 * Setting the minimum and maximum to the same value fixes the column width at the image width
	 * plus 2 * IMAGE_BORDER.
	 */
	private void updateTableColumnWidth(int columnIndex, int width)
	{
		TableColumn column = mTable.getColumnModel().getColumn(columnIndex);
		column.setMinWidth(width + (2 * IMAGE_BORDER));
		column.setMaxWidth(width + (2 * IMAGE_BORDER));
	}

	/**
	 * A blank name gives an empty string; otherwise the file is resolved through the book's
	 * collection, the book and the app definition's data folder.
	 */
	private String getFullImageFilename(String imgFilename) {
		return (StringUtils.isNotBlank(imgFilename) ?
				CommonReaderFileManager.getFullIllustrationFilename(imgFilename, mBookCollection, mBook, getAppDefinition().getDataDir()) :
				"");
	}

	/**
	 * The listener only receives requests from the audio source dialog to open the file source
	 * page.
	 */
	public void setBookChangeListener(BookChangeListener listener)
	{
		mBookChangeListener = listener;
	}
}
