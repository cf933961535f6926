/*
 * Lets the user pick an image and an image width for a contents item, and writes both back to the
 * item on save or Next. An image can come from a file chooser, from a file dropped onto the page,
 * or from the < and > buttons. Those buttons step through images gathered from the item's book.
 * mImageFilename holds the current choice, and each change goes through updateImage, which
 * resolves it to a full path and redraws the preview under a cache prefix built from the
 * collection and book ids. updatePage reads the item and rebuilds the list the buttons step
 * through, so it must run before they are used.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.components.ImageWidthComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

public class ContentsItemImageWizardPage extends BaseWizardPage {

	private final AppLibrary mLibrary;
	private final ContentsItem mContentsItem;

	private ImageWidthComboBox cbxImageWidth;

	/**
	 * Current image choice: a bare name from the book list, an absolute path from the chooser or a
	 * drop, or "" after Clear; getFullImageFilename resolves it before display.
	 */
	private String mImageFilename = null;

	private ImagePanel mPicturePanel;
	private JPanel mPrevNextPanel;
	private JPanel mLeftPanel;
	/**
	 * Set only by updatePage; the prev/next handlers read it, so updatePage must have run before
	 * they are clicked.
	 */
	private List<String> mImageFilenames;
	/**
	 * Position of the current image in mImageFilenames; left as it was when the current filename
	 * is not in the list.
	 */
	private int mImageIndex = 0;

	public ContentsItemImageWizardPage(AppLibrary library, Settings settings, ContentsItem contentsItem) {

		super(settings);
		mLibrary = library;
		setAppDefinition(library);
		mContentsItem = contentsItem;

		buildPage();

		// updatePage reads mContentsItem, so it is skipped when no item is given; initialise runs
		// it again later.
		if (contentsItem != null) {
			updatePage();
		}
	}

	private void buildPage() {

		setLayout(new BorderLayout());

		JPanel pnlForm = new JPanel();

		FormLayout pnlFormLayout = new FormLayout("12dlu, 12dlu, 35dlu, 40dlu, 50dlu, 6dlu, 30dlu, 10dlu:grow, 6dlu, 70dlu, 16dlu",
				"12dlu, 12dlu");
		pnlForm.setLayout(pnlFormLayout);

		String info = getString("Contents_Item_Image_Info") + " " + getString("Contents_Item_Drag_Info");
		JLabel lblInfo = buildMultiLineLabel(info);
		pnlForm.add(lblInfo, "2, 2, 8, 1");

		add(pnlForm, BorderLayout.PAGE_START);

		JPanel picPanel = new JPanel();
		picPanel.setLayout(new BorderLayout());
		// The left inset indents the preview and its buttons under the info text.
		picPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(6), dialogUnitXToPixels(20), 0, 0));
		add(picPanel, BorderLayout.CENTER);

		mLeftPanel = new JPanel();
		mLeftPanel.setLayout(new BorderLayout());
		mLeftPanel.setBorder(new EmptyBorder(0, 0, 0, dialogUnitXToPixels(8)));

		mPicturePanel = new ImagePanel(getSettings());
		mPicturePanel.setFixedBorders(true);
		mPicturePanel.setDefaultImageWidth(dialogUnitYToPixels(200));
		mPicturePanel.setDefaultImageHeight(dialogUnitYToPixels(100));
		mPicturePanel.setMaxHeight(dialogUnitYToPixels(100));
		mPicturePanel.setAllowEnlargeImage(false);
		mLeftPanel.add(mPicturePanel, BorderLayout.PAGE_START);

		mPicturePanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a left-button double click opens the full-size viewer; single clicks are
				// ignored.
				if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					viewImageInViewer();
				}
			}
		});
		
		mPrevNextPanel = new JPanel();
		mPrevNextPanel.setLayout(new FlowLayout(FlowLayout.CENTER, dialogUnitXToPixels(4), 0));
		mPrevNextPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(5), 0, 0, 0));

		JButton btnPrevImage = new JButton();
		btnPrevImage.setText(" < ");
		btnPrevImage.addActionListener(e -> choosePrevImage());
		mPrevNextPanel.add(btnPrevImage);

		JButton btnNextImage = new JButton();
		btnNextImage.setText(" > ");
		btnNextImage.addActionListener(e -> chooseNextImage());
		mPrevNextPanel.add(btnNextImage);
		
		mLeftPanel.add(mPrevNextPanel, BorderLayout.CENTER);

		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());

		JPanel formPanel = new JPanel();
		formPanel.setBorder(new EmptyBorder(0, 3, 6, 6));

		FormLayout formPanelLayout = new FormLayout("6dlu, 90dlu, 30dlu:grow, 6dlu",
				"0dlu, 15dlu, 3dlu, 15dlu, 38dlu, pref, 2dlu, 15dlu");
		formPanel.setLayout(formPanelLayout);

		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(e -> selectImage());
		formPanel.add(btnBrowse, "2, 2, 1, 1");

		JButton btnClear = new JButton();
		btnClear.setText(getString("Button_Clear"));
		btnClear.addActionListener(e -> clearImage());
		formPanel.add(btnClear, "2, 4, 1, 1");

		JLabel lblImageWidth = buildMultiLineLabel(getString("Contents_Settings_Image_Width"));
		formPanel.add(lblImageWidth, "2, 6, 2, 1");

		cbxImageWidth = new ImageWidthComboBox(true);
		formPanel.add(cbxImageWidth, "2, 8, 1, 1");

		rightPanel.add(formPanel, BorderLayout.PAGE_START);
		
		picPanel.add(mLeftPanel, BorderLayout.WEST);
		picPanel.add(rightPanel, BorderLayout.CENTER);

		// Allow the user to drag and drop an image file onto the page.
		ImagesDragDropListener dragDropListener = new ImagesDragDropListener();
		// The drop target covers the whole page, so a file dropped anywhere on it reaches
		// ImagesDragDropListener.drop.
		new DropTarget(ContentsItemImageWizardPage.this, dragDropListener);
	}
	
	private void clearImage() {
		// An empty string, rather than null, marks "no image", and save stores it on the item as
		// is.
		mImageFilename = "";
		updateImage();
	}

	private void selectImage() {

		JFileChooser fileChooser = new JFileChooser();
		String startDir = getSettings().getDefaultFolder("images");
		
		// If the remembered images folder no longer exists, an empty path is passed to the chooser
		// instead.
		if (!FileUtils.directoryExists(startDir))
			startDir = "";
		
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle(getString("Contents_Item_Select_Image"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		FileNameExtensionFilter allImagesFilter = new FileNameExtensionFilter("Images (*.png, *.jpg, *.jpeg, *.gif)", "gif", "png", "jpg", "jpeg");
		fileChooser.addChoosableFileFilter(allImagesFilter);

		FileNameExtensionFilter pngOnlyFilter = new FileNameExtensionFilter("PNG Images (*.png)", "png");
		fileChooser.addChoosableFileFilter(pngOnlyFilter);

		FileNameExtensionFilter jpgOnlyFilter = new FileNameExtensionFilter("JPEG Images (*.jpg, *.jpeg)", "jpg", "jpeg");
		fileChooser.addChoosableFileFilter(jpgOnlyFilter);

		FileNameExtensionFilter gifOnlyFilter = new FileNameExtensionFilter("GIF Images (*.gif)", "gif");
		fileChooser.addChoosableFileFilter(gifOnlyFilter);

		// The all-images filter is preselected, but the accept-all filter stays available, so any
		// file type can still be picked.
		fileChooser.setFileFilter(allImagesFilter);
		fileChooser.setAcceptAllFileFilterUsed(true);
		
		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());
		
		int result = fileChooser.showOpenDialog(this);
		
		if (result == JFileChooser.APPROVE_OPTION) {
			mImageFilename = fileChooser.getSelectedFile().getPath();
			// Remembers the folder so the next Browse opens there.
			getSettings().setDefaultFolder("images", fileChooser.getCurrentDirectory().getPath());
			deleteThumbnailImagesForFilename(mImageFilename);
			updateImage();
		}
	}

	private void deleteThumbnailImagesForFilename(String imgFilename) {
		FileManager.deleteThumbnailImagesForFilename(imgFilename, getAppDefinition().getPackageName(), "");
	}

	private void chooseNextImage() {
		if (!mImageFilenames.isEmpty()) {
			// Wraps around: with 3 images, Next from index 2 goes to 0 and Prev from 0 goes to 2.
			// On an empty list only the preview is refreshed.
			mImageIndex++;
			if(mImageIndex > mImageFilenames.size() - 1)
				mImageIndex = 0;
			mImageFilename = mImageFilenames.get(mImageIndex);
		}
		updateImage();
	}

	private void choosePrevImage() {
		if (!mImageFilenames.isEmpty()) {
			mImageIndex--;
			if(mImageIndex< 0)
				mImageIndex = mImageFilenames.size() - 1;
			mImageFilename = mImageFilenames.get(mImageIndex);
		}
		updateImage();
	}

	private BookCollection getBookCollection() {
		return mLibrary.getFirstBookCollection();
	}

	private Book getBook() {
		return getBookCollection().getBook(mContentsItem.getReference().getBookId());
	}

	/**
	 * Builds the list in this order: chapter images, book images, associated JPEG/PNG files, then
	 * JPEG/PNG files in the book's bloom folder. Duplicates are kept, so indexOf in updatePage
	 * finds the first one. Without a book, an empty list is returned.
	 */
	private List<String> getImagesInBook() {

		List<String> images = new ArrayList<String>();
		Book book = getBook();

		if (book != null) {
			for (Chapter chapter : book.getChapters()) {
				if(chapter.hasImage()) {
					images.add(chapter.getImageFilename());
				}
			}

			if (book.hasImages()) {
				Images imgs = book.getImages();
				for (Image img : imgs)
					images.add(img.getFilename());
			}

			if (book.hasAssociatedHtmlFiles()) {
				for (FileInfo fileInfo : book.getAssociatedHtmlFiles()) {
					FileType type = fileInfo.getFileType();
					if (type == FileType.IMAGE_JPEG || type == FileType.IMAGE_PNG) {
						images.add(fileInfo.getFilename());
					}
				}
			}

			// For books where isBloomBook is true, the bloom subfolder of the book's data
			// directory is scanned for image files.
			if(book.isBloomBook()) {
				String dataDir = FileManager.getDataDir(mLibrary);
				String bookDir = CommonReaderFileManager.getAppBookDir(getBookCollection(), book, dataDir);
				String bloomDir = FileUtils.fileSep(bookDir, "bloom");

				List<String> filenames = FileUtils.getFilenameList(bloomDir);
				// The folder listing may be null, and then no files are added.
				if (filenames != null) {
					for (String filename : filenames) {
						FileType type = FileType.getFromFileExt(filename);
						if (type == FileType.IMAGE_JPEG || type == FileType.IMAGE_PNG) {
							if (isImageFilenameAllowed(filename)) {
								images.add(filename);
							}
						}
					}
				}
			}
		}

		return images;
	}
	
	private boolean isImageFilenameAllowed(String filename) {
		// Case-insensitive, so "License.PNG" is excluded as well.
		return !filename.equalsIgnoreCase("license.png");
	}

	private void updateImage() {

		String filename = getFullImageFilename();
		String cachedImagePrefix = "";

		BookCollection bc = getBookCollection();
		Book book = getBook();

		// Cache prefix example: collection id "C01" and book id "MAT" give "C01-MAT-"; with no
		// book found it is just "C01-".
		if (bc != null)
			cachedImagePrefix = bc.getId() + "-";

		if (book != null)
			cachedImagePrefix += book.getBookId() + "-";

		mPicturePanel.setImagePrefix(cachedImagePrefix);
		mPicturePanel.updateImage(filename, mLibrary);

		// Revalidates the left panel so the layout adapts to the new preview size.
		mLeftPanel.revalidate();
	}
	
	private String getFullImageFilename() {
		return CommonReaderFileManager.getFullContentsImageFilename(mImageFilename, mLibrary, getBookCollection(), getBook());
	}

	private void viewImageInViewer() {
		String imgFilename = getFullImageFilename();
		// The viewer opens only when the resolved file exists, so double-clicking an empty preview
		// does nothing.
		if(FileUtils.fileExists(imgFilename)) {
			ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), imgFilename, getSettings());
			dlg.setVisible(true);
		}
	}

	private void enableDisableControls() {
		// The prev/next buttons are hidden when the book yields no images.
		boolean showPrevNextButtons = mImageFilenames != null && !mImageFilenames.isEmpty();
		mPrevNextPanel.setVisible(showPrevNextButtons);
	}

	@Override
	public void initialise() {
		updatePage();
	}

	private void updatePage() {

		mImageFilename = mContentsItem.getImageFilename();

		if(mContentsItem.hasFeatures()) {
			String imageWidth = mContentsItem.getFeatures().getValueOrDefault("image-width", null);
			cbxImageWidth.setSelectedImageWidth(imageWidth);
		}

		mImageFilenames = getImagesInBook();
		// Example: stored "b.png" with list [a.png, b.png] gives index 1. If the stored name is
		// not found and the item has no id, the first book image is preselected; otherwise the
		// stored name is kept.
		int index = mImageFilenames.indexOf(mImageFilename);
		if (index >= 0) {
			mImageIndex = index;
		}
		else if(!mContentsItem.hasId() && !mImageFilenames.isEmpty()) {
			mImageIndex = 0;
			mImageFilename = mImageFilenames.get(0);
		}

		enableDisableControls();
		updateImage();
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Image_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Image_Page_Subtitle");
	}

	@Override
	public boolean isPageShown() {
		// The page applies only to single-item-per-row types whose layout includes an image.
		return mContentsItem.getItemType().isSingleItemPerRow() && mContentsItem.getLayoutType().hasImage();
	}

	@Override
	public void save() {
		mContentsItem.setImageFilename(mImageFilename);
		String imageWidth = cbxImageWidth.getSelectedImageWidth();
		// A blank width removes the feature instead of storing an empty value.
		if(StringUtils.isNotBlank(imageWidth)) {
			mContentsItem.getFeatures().setValue("image-width", imageWidth);
		}
		else {
			mContentsItem.getFeatures().removeFeature("image-width");
		}
	}

	/**
	 * Only drop does any work; the drag callbacks are left empty.
	 */
	private class ImagesDragDropListener implements DropTargetListener {

		@Override
		public void drop(DropTargetDropEvent event) {

			// The drop is accepted as a copy before its contents are checked, and
			// dropComplete(true) is reported even if no image was taken.
			event.acceptDrop(DnDConstants.ACTION_COPY);
			Transferable transferable = event.getTransferable();
			DataFlavor[] flavors = transferable.getTransferDataFlavors();

			for (DataFlavor flavor : flavors) {

				try {
					// Only file-list data is used. Only the first dropped file counts, and only
					// when its extension maps to JPEG or PNG; other types, GIF included, are
					// ignored.
					if (flavor.isFlavorJavaFileListType()) {
						Object obj = transferable.getTransferData(flavor);
						@SuppressWarnings("unchecked")
						List<File> files = (obj instanceof List ? (List<File>)obj : null);

						if(files != null && !files.isEmpty()) {
							File imgFile = files.get(0);
							String imgFilename = imgFile.getName();
							FileType fileType = FileType.getFromFileExt(imgFilename);
							if(fileType == FileType.IMAGE_JPEG || fileType == FileType.IMAGE_PNG) {
								mImageFilename = imgFile.getAbsolutePath();
								updateImage();
							}
						}
					}
				}
				catch (Exception e) {
					// A failure on one flavour is printed and the loop moves on to the next
					// flavour.
					e.printStackTrace();
				}
			}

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
