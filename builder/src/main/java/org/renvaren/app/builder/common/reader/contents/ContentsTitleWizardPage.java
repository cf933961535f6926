/*
 * Builds a wizard page that edits a contents item's title, subtitle, image and image width.
 * updatePage copies the item into the widgets and collects candidate images from the item's book.
 * save writes the widgets back into the item. Every image route (browse, drag-and-drop, prev/next
 * cycling, clear) sets mImageFilename and then calls updateImage, which resolves the name and
 * redraws the preview. The translation buttons open a dialog on the item's own Translations object
 * and either keep or roll back its edits.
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
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.dialog.TranslationsDialog;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.components.ImageWidthComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

/**
 * Page to allow title field to be specified (edited).
 *
 */
public class ContentsTitleWizardPage extends BaseWizardPage {
	private final AppLibrary mLibrary;
	private final ContentsItem mContentsItem;
	private JTextField mTxtTitle;
	private JTextField mTxtSubtitle;
	private ImageWidthComboBox cbxImageWidth;
	/**
	 * The current image choice: a name from the book list, a full path from browse or drop, or an
	 * empty string after Clear. getFullImageFilename resolves it before display.
	 */
	private String mImageFilename = null;
	private ImagePanel mPicturePanel;
	private JPanel mPrevNextPanel;
	private JPanel mLeftPanel;
	/**
	 * Images found in the item's book. It stays null until updatePage runs, which is why
	 * enableDisableControls checks for null.
	 */
	private List<String> mImageFilenames;
	/**
	 * Position in mImageFilenames used by prev/next cycling.
	 */
	private int mImageIndex = 0;

	/**
	 * Constructor.
	 * 
	 * @param library Library
	 * @param settings Application settings
	 * @param item Contents Item
	 */
	public ContentsTitleWizardPage(AppLibrary library, Settings settings, ContentsItem item) {
		super(settings);
		mLibrary = library;
		super.setAppDefinition(library);
		mContentsItem = item;
		
		buildPage();
		
		// With a null item the widgets stay empty until initialise calls updatePage.
		if (item != null) {
			updatePage();
		}
	}

	private void buildPage() {
		setLayout(new BorderLayout());
		
		// ----------------------------------------
		// North Panel: Title and Subtitle
		// ----------------------------------------
		JPanel pnlForm = new JPanel();
		// The text fields span columns 4–8, so they widen with the growing column 8. The
		// translation buttons sit in the fixed 70dlu column 10.
		FormLayout layout = new FormLayout("12dlu, 12dlu, 35dlu, 40dlu, 50dlu, 6dlu, 30dlu, 10dlu:grow, 6dlu, 70dlu, 16dlu", "12dlu, 12dlu, 6dlu, 15dlu, 3dlu, 15dlu, 12dlu, 12dlu");
		pnlForm.setLayout(layout);
		JLabel lbl = buildLabel(getString("Contents_Item_Title_Info"));
		pnlForm.add(lbl, "2, 2, 8, 1");
		JLabel lbl1 = buildLabel(getString("Contents_Item_Title"));
		pnlForm.add(lbl1, "3, 4, 1, 1");
		mTxtTitle = new JTextField();
		pnlForm.add(mTxtTitle, "4, 4, 5, 1");
		JButton btnTitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnTitleTranslations, "10, 4, 1, 1");
		btnTitleTranslations.addActionListener((ActionEvent ae) -> {
			showTitleTranslations();
		});
		JLabel lbl2 = buildLabel(getString("Contents_Item_Subtitle"));
		pnlForm.add(lbl2, "3, 6, 1, 1");
		mTxtSubtitle = new JTextField();
		pnlForm.add(mTxtSubtitle, "4, 6, 5, 1");
		JButton btnSubtitleTranslations = new JButton(getString("Button_Translations"));
		pnlForm.add(btnSubtitleTranslations, "10, 6, 1, 1");
		btnSubtitleTranslations.addActionListener((ActionEvent ae) -> {
			showSubtitleTranslations();
		});
		JLabel lbl3 = buildMultiLineLabel(getString("Contents_Item_Image_Info") + " " + getString("Contents_Item_Drag_Info"));
		pnlForm.add(lbl3, "2, 8, 8, 1");
		
		add(pnlForm, BorderLayout.PAGE_START);
		
		// ----------------------------------------
		// Center Panel: Picture
		// ----------------------------------------
		JPanel pnlPicParts = new JPanel();
		pnlPicParts.setLayout(new BorderLayout());
		pnlPicParts.setBorder(new EmptyBorder(dialogUnitYToPixels(6), dialogUnitXToPixels(20), 0, 0));
		add(pnlPicParts, BorderLayout.CENTER);		
		mLeftPanel = new JPanel();
		mLeftPanel.setLayout(new BorderLayout());
		mLeftPanel.setBorder(new EmptyBorder(0, 0, 0, dialogUnitXToPixels(12)));
		mPicturePanel = new ImagePanel(getSettings());
		mPicturePanel.setFixedBorders(true);
		mPicturePanel.setDefaultImageWidth(dialogUnitYToPixels(150));
		mPicturePanel.setDefaultImageHeight(dialogUnitYToPixels(100));
		mPicturePanel.setMaxHeight(dialogUnitYToPixels(100)); // to make room for the panel below it
		mPicturePanel.setAllowEnlargeImage(false);
		mLeftPanel.add(mPicturePanel, BorderLayout.PAGE_START);
		mPicturePanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int nClickCount = e.getClickCount();
				if (nClickCount==2 && e.getButton()==MouseEvent.BUTTON1) { // double click with left mouse button
					viewImageInViewer();
				}
			}
		});
		mPrevNextPanel = new JPanel();
		mPrevNextPanel.setLayout(new FlowLayout(FlowLayout.CENTER, dialogUnitXToPixels(4), 0));
		mPrevNextPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(5), 0, 0, 0));
		JButton btnPrevImage = new JButton();
		btnPrevImage.setText(" < ");
		btnPrevImage.addActionListener((ActionEvent ae) -> {
			choosePrevImage();
		});
		mPrevNextPanel.add(btnPrevImage);
		JButton btnNextImage = new JButton();
		btnNextImage.setText(" > ");
		btnNextImage.addActionListener((ActionEvent ae) -> {
			chooseNextImage();
		});
		mPrevNextPanel.add(btnNextImage);
		mLeftPanel.add(mPrevNextPanel, BorderLayout.CENTER);
		
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		JPanel formPanel = new JPanel();
		formPanel.setBorder(new EmptyBorder(0, 3, 6, 6));
		FormLayout layout2 = new FormLayout("6dlu, 90dlu, 30dlu:grow, 6dlu", "0dlu, 15dlu, 3dlu, 15dlu, 38dlu, 12dlu, 2dlu, 15dlu");
		formPanel.setLayout(layout2);
		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener((ActionEvent ae) -> {
			selectImage();
		});
		formPanel.add(btnBrowse, "2, 2, 1, 1");
		JButton btnClear = new JButton();
		btnClear.setText(getString("Button_Clear"));
		btnClear.addActionListener((ActionEvent ae) -> {
			clearImage();
		});
		formPanel.add(btnClear, "2, 4, 1, 1");
		lbl = buildLabel(getString("Contents_Settings_Image_Width"));
		formPanel.add(lbl, "2, 6, 2, 1");
		cbxImageWidth = new ImageWidthComboBox(true);
		formPanel.add(cbxImageWidth, "2, 8, 1, 1");
		rightPanel.add(formPanel, BorderLayout.PAGE_START);
		
		pnlPicParts.add(mLeftPanel, BorderLayout.LINE_START);
		pnlPicParts.add(rightPanel, BorderLayout.CENTER);

		ImagesDragDropListener dragDropListener = new ImagesDragDropListener();
		// Registering the drop target on the page itself lets an image file dropped anywhere on
		// the page be taken by ImagesDragDropListener.
		new DropTarget(this, dragDropListener);
	}

	private void clearImage() {
		// Stores an empty string rather than null, and save writes this value into the item
		// unchanged.
		mImageFilename = "";
		updateImage();
	}

	private void selectImage() {
		JFileChooser fileChooser = new JFileChooser();
		// If the remembered images folder no longer exists, an empty path is used instead.
		String startDir = getSettings().getDefaultFolder("images");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		fileChooser.setCurrentDirectory(new File(startDir));
		fileChooser.setDialogTitle(getString("Contents_Item_Select_Image"));
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.png, *.jpg)", "png", "jpg", "jpeg");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		// The PNG/JPG filter is preselected, but "All files" stays available, so any file can be
		// chosen.
		fileChooser.setAcceptAllFileFilterUsed(true);
		DialogUtils.addImagePreviewToFileChooser(fileChooser, getSettings());
		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			mImageFilename = fileChooser.getSelectedFile().getPath();
			getSettings().setDefaultFolder("images", fileChooser.getCurrentDirectory().getPath());
			// Cached thumbnails for the chosen name are deleted before redrawing, so an old
			// thumbnail for that name is not reused.
			deleteThumbnailImagesForFilename(mImageFilename);
			updateImage();
		}		
	}

	private void deleteThumbnailImagesForFilename(String imgFilename) {
		FileManager.deleteThumbnailImagesForFilename(imgFilename, getAppDefinition().getPackageName(), "");
	}

	private void showTitleTranslations() {
		showTranslations(mContentsItem.getTitle(), "Contents_Item_Title");
	}

	private void showSubtitleTranslations() {
		showTranslations(mContentsItem.getSubtitle(), "Contents_Item_Subtitle");
	}

	private void showTranslations(Translations translations, String stringIdPrefix) {
		// The prefix decides which text field is read and refreshed. Any prefix other than the
		// title one maps to the subtitle field.
		JTextField txtField = "Contents_Item_Title".equals(stringIdPrefix) ? mTxtTitle : mTxtSubtitle;
		// The snapshot is taken before the default text is written in. On cancel, copyFrom
		// therefore undoes both the seeded default and any edits made in the dialog.
		Translations saved = new Translations(translations);
		// Seeds the field's unsaved text as the default translation, so the dialog starts from
		// what the user typed.
		translations.addOrModify(Translations.DEFAULT, txtField.getText());

		TranslationsDialog dlg = new TranslationsDialog(getRootWindow(), translations, stringIdPrefix, getSettings());
		dlg.setVisible(true);

		if (dlg.isSuccessful()) {
			// On success only the matching text field is refreshed; other edits and the image
			// choice are kept.
			txtField.setText(translations.getFirstText());
		} else {
			translations.copyFrom(saved);
		}
	}

	/**
	 * Wraps forward. With 3 images at index 2, the index becomes 3, exceeds 2 and resets to 0.
	 * With an empty list it only redraws the current image.
	 */
	private void chooseNextImage() {
		if (!mImageFilenames.isEmpty()) {
			mImageIndex++;
			if (mImageIndex > mImageFilenames.size() - 1)
				mImageIndex = 0;
			mImageFilename = mImageFilenames.get(mImageIndex);
		}
		updateImage();
	}

	/**
	 * Wraps backward. With 3 images at index 0, the index becomes -1 and is set to 2.
	 */
	private void choosePrevImage() {
		if (!mImageFilenames.isEmpty()) {
			mImageIndex--;
			if (mImageIndex < 0)
				mImageIndex = mImageFilenames.size() - 1;
			mImageFilename = mImageFilenames.get(mImageIndex);
		}
		updateImage();
	}

	private BookCollection getBookCollection() {
		return mLibrary.getFirstBookCollection();
	}

	/**
	 * Looks up the referenced book id in the first collection only. A null result is handled by
	 * getImagesInBook and updateImage.
	 */
	private Book getBook() {
		return getBookCollection().getBook(mContentsItem.getReference().getBookId());
	}
	
	/**
	 * Collects images in this order: chapter images, book images, associated JPEG/PNG files, then
	 * Bloom folder images. Duplicates are kept, so indexOf in updatePage finds the first match.
	 * With no book the list is empty.
	 */
	private List<String> getImagesInBook() {
		List<String> images = new ArrayList<String>();
		Book book = getBook();
		if (book != null) {
			for (Chapter chapter : book.getChapters()) {
				if (chapter.hasImage()) {
					images.add(chapter.getImageFilename());
				}
			}
			if (book.hasImages()) {
				Images imgs = book.getImages();
				for (Image img : imgs) {
					images.add(img.getFilename());
				}
			}
			if (book.hasAssociatedHtmlFiles()) {
				for (FileInfo fileInfo : book.getAssociatedHtmlFiles()) {
					FileType type = fileInfo.getFileType();
					if (type == FileType.IMAGE_JPEG || type == FileType.IMAGE_PNG) {
						images.add(fileInfo.getFilename());
					}
				}
			}
			if (book.isBloomBook()) {
				// Bloom images are read from a "bloom" folder inside the book's folder under the
				// data directory. A null filename list adds nothing.
				String dataDir = FileManager.getDataDir(mLibrary);
				String bookDir = CommonReaderFileManager.getAppBookDir(getBookCollection(), book, dataDir);
				String bloomDir = FileUtils.fileSep(bookDir, "bloom");
				List<String> filenames = FileUtils.getFilenameList(bloomDir);
				if (filenames != null) {
					for (String fn : filenames) {
						// The type is judged from the file extension only.
						FileType type = FileType.getFromFileExt(fn);
						if (type == FileType.IMAGE_JPEG || type == FileType.IMAGE_PNG) {
							if (isImageFilenameAllowed(fn)) {
								images.add(fn);
							}
						}
					}
				}
			}
		}
		return images;
	}

	private boolean isImageFilenameAllowed(String filename) {
		// license.png is never offered as a selectable image
		return !filename.equalsIgnoreCase("license.png"); 
	}

	private void updateImage() {
		String filename = getFullImageFilename();
		// Builds the prefix from the ids. For example, collection "C01" and book "GEN" give
		// "C01-GEN-", a collection with no book gives "C01-", and neither gives "".
		String cachedImagePrefix = "";
		BookCollection bc = getBookCollection();
		Book book = getBook();
		if (bc != null) {
			cachedImagePrefix = bc.getId() + "-";
		}
		if (book != null) {
			cachedImagePrefix += book.getBookId() + "-";
		}
		mPicturePanel.setImagePrefix(cachedImagePrefix);
		mPicturePanel.updateImage(filename, mLibrary);
		// Revalidates so the left panel lays itself out again after the preview changes.
		mLeftPanel.revalidate();
	}

	private String getFullImageFilename() {
		return CommonReaderFileManager.getFullContentsImageFilename(mImageFilename, mLibrary, getBookCollection(), getBook());
	}

	private void viewImageInViewer() {
		String imgFilename = getFullImageFilename();
		// A double-click opens the viewer only if the resolved image file exists on disk.
		if (FileUtils.fileExists(imgFilename)) {
			ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), imgFilename, getSettings());
			dlg.setVisible(true);
		}
	}

	private void enableDisableControls() {
		// The prev/next buttons are hidden until a book image list exists and is non-empty.
		boolean showPrevNextButtons = (mImageFilenames != null) && !mImageFilenames.isEmpty();
		mPrevNextPanel.setVisible(showPrevNextButtons);
	}

	@Override
	public void initialise() {
		updatePage();
	}
	
	private void updatePage() {
		mTxtTitle.setText(mContentsItem.getTitle().getFirstText());
		mTxtSubtitle.setText(mContentsItem.getSubtitle().getFirstText());
		mImageFilename = mContentsItem.getImageFilename();
		if (mContentsItem.hasFeatures()) {
			// The width is read from the item's "image-width" feature only when the item has
			// features. Otherwise the combo box keeps its current selection.
			String imageWidth = mContentsItem.getFeatures().getValueOrDefault("image-width", null);
			cbxImageWidth.setSelectedImageWidth(imageWidth);
		}
		mImageFilenames = getImagesInBook();
		// If the stored image is in the book list, cycling starts from it. An item without an id
		// whose image is not in the list defaults to the first book image. An item with an id
		// keeps its stored name, and the index stays unchanged.
		int index = mImageFilenames.indexOf(mImageFilename);
		if (index >= 0) {
			mImageIndex = index;
		} else if (!mContentsItem.hasId() && !mImageFilenames.isEmpty()) {
			mImageIndex = 0;
			mImageFilename = mImageFilenames.get(0);
		}
		// Visibility is set from the fresh list before the preview is drawn.
		enableDisableControls();
		updateImage();
	}

	@Override
	protected boolean onNextButtonClick() {
		// save always runs and Next always proceeds; nothing is validated.
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Title_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Title_Page_Subtitle");
	}

	@Override
	public void save() {
		// Only the DEFAULT translation is overwritten; translations in other languages are kept.
		mContentsItem.getTitle().addOrModify(Translations.DEFAULT, mTxtTitle.getText());
		mContentsItem.getSubtitle().addOrModify(Translations.DEFAULT, mTxtSubtitle.getText());
		mContentsItem.setImageFilename(mImageFilename);
		String imageWidth = cbxImageWidth.getSelectedImageWidth();
		// A blank width removes the "image-width" feature instead of storing an empty value.
		if (StringUtils.isNotBlank(imageWidth)) {
			mContentsItem.getFeatures().setValue("image-width", imageWidth);
		} else {
			mContentsItem.getFeatures().removeFeature("image-width");
		}
	}

	/**
	 * Takes the first file of a dropped Java file list and only if its extension maps to JPEG or
	 * PNG. It stores that file's absolute path and redraws. Other data flavors are skipped, and an
	 * exception is printed while the loop moves on to the next flavor.
	 */
	private class ImagesDragDropListener implements DropTargetListener {
		@Override
		public void drop(DropTargetDropEvent event) {
			// Accept copy drops
			event.acceptDrop(DnDConstants.ACTION_COPY);
	
			Transferable transferable = event.getTransferable();
	
			// Get the data formats of the dropped item
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
	
			// Loop through the flavors
			for (DataFlavor flavor : flavors) {		
				try {
					if (flavor.isFlavorJavaFileListType()) {					
						Object obj = transferable.getTransferData(flavor);
						// Get the File list that is accepted
						@SuppressWarnings("unchecked")
						List<File> files = (obj instanceof List) ? (List<File>)obj : null;
						if ((files != null) && !files.isEmpty()) {
							File imgFile = files.get(0);
							String imgFilename = imgFile.getName();
							FileType fileType = FileType.getFromFileExt(imgFilename);
							if (fileType == FileType.IMAGE_JPEG || fileType == FileType.IMAGE_PNG) {
								mImageFilename = imgFile.getAbsolutePath();
								updateImage();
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

		// Unused
		@Override public void dragEnter(DropTargetDragEvent event) {}
		/**
		 * Drag feedback events need no handling; only the drop matters.
		 */
		@Override public void dragExit(DropTargetEvent event) {}
		@Override public void dragOver(DropTargetDragEvent event) {}
		@Override public void dropActionChanged(DropTargetDragEvent event) {}		
	}
}
