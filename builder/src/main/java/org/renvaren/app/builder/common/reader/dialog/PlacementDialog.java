/*
 * Edits or creates a video placement, which is a position plus a scripture reference and an
 * optional caption. The constructor builds a form of cascading combos (book collection, book,
 * chapter, verse), and then initialiseDialog fills the form from an existing placement. Changing a
 * combo runs updateCombos, which refills only the combos below the one that changed. It uses the
 * mCurrent fields as the last-seen selection, and mUpdatingCombos to ignore events fired by its
 * own refilling. confirm turns the selections into a USFM reference string, then either adds a new
 * placement to the shared Placements or updates the one passed in.
 */
package org.renvaren.app.builder.common.reader.dialog;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.PlacementPositionComboBox;
import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.reader.components.BookCollectionComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.common.video.Placements;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

public class PlacementDialog extends BaseDialog {
	private final AppLibrary mLibrary;
	private final Placements mPlacements;
	/**
	 * Null when adding; confirm replaces it with the newly added placement.
	 */
	private Placement mPlacement;
	
	/**
	 * True while code refills or selects combo items, so the shared action listener ignores those
	 * programmatic events instead of re-entering updateCombos.
	 */
	private boolean mUpdatingCombos = false;
	/**
	 * Last-seen selections; updateCombos compares the combos against these to decide which lower
	 * combos need refilling, and an empty string means nothing has been seen yet.
	 */
	private BookCollection mCurrentBookCollection;
	private String mCurrentBookId;
	private String mCurrentChapterNum;

	// UI elements
	private PlacementPositionComboBox cbxPosition;
	private JComboBox<String> cbxBook;
	private JComboBox<String> cbxChapter;
	private JComboBox<String> cbxVerse;
	private JTextField txtCaption;
	private BookCollectionComboBox cbxBc;
	
	public PlacementDialog(Window parent, Settings settings, AppLibrary library, Placements placements, Placement placement) {
		super(parent, getDialogTitle(placement));
		setSettings(settings);
		
		mLibrary = library;
		mPlacement = placement;
		mPlacements = placements;
		
		// Use the default unit converter
		DefaultUnitConverter converter = DefaultUnitConverter.getInstance();

		// Set the size of the dialog
		int height = converter.dialogUnitYAsPixel(270, this);
		// 300 by 270 dialog units, converted using this dialog's font metrics so the pixel size
		// follows the font.
		int width = converter.dialogUnitXAsPixel(300, this);
		this.setSize(width, height);

		this.setLocationRelativeTo(parent);
		
		// Define a new main panel on top of the dialog with BorderLayout
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		// Add a border that gives some margin to all sides of the dialog
		mainPanel.setBorder(new EmptyBorder(6, 3, 6, 3));
		// Make the main panel the content pane of the dialog
		this.setContentPane(mainPanel);
		
		JPanel panel = buildPanel();
		mainPanel.add(panel, BorderLayout.CENTER);
		
		JPanel buttonPanel = buildOkCancelButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		// Must run after buildPanel, because it fills the combos and the text field created there.
		initialiseDialog();
	}
	
	private JPanel buildPanel() {
		JPanel panel = new JPanel();
		
		mCurrentBookId = "";
		mCurrentChapterNum = "";
		mCurrentBookCollection = getLibrary().getFirstBookCollection();
		// Set before any listener is attached, so the first fill of the book combo below cannot
		// trigger updateCombos; it is cleared at the end of this method.
		mUpdatingCombos = true;
		
		// In the constraint strings below, the numbers are column, row, column span and row span,
		// and gap rows and columns are counted too; for example, "4, 4, 3, 1" puts the position
		// combo across columns 4 to 6 of row 4.
		FormLayout layout = new FormLayout(
				"12dlu, 12dlu, 60dlu, 40dlu, 120dlu, 10dlu:grow, 30dlu",
				"12dlu, pref, 8dlu, 15dlu, 12dlu, 12dlu, 6dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu, 12dlu, 12dlu, 3dlu, 15dlu");
		
		panel.setLayout(layout);
		
		ActionListener actionListener = e -> {
			if (!mUpdatingCombos)
				updateCombos();
		};
		
		JLabel lbl = buildMultiLineLabel(getString("Placement_Info"));
		panel.add(lbl, "2, 2, 5, 1");
		
		lbl = buildLabel(getString("Placement_Position"));
		panel.add(lbl, "3, 4, 1, 1");
		cbxPosition = new PlacementPositionComboBox();
		panel.add(cbxPosition, "4, 4, 3, 1");
		
		lbl = buildLabel(getString("Placement_Reference"));
		panel.add(lbl, "2, 6, 5, 1");
		
		lbl = buildLabel(getString("Book_Collection"));
		panel.add(lbl, "3, 8, 1, 1");
		cbxBc = new BookCollectionComboBox();
		cbxBc.setLibrary(getLibrary());
		cbxBc.setSelectedBookCollection(mCurrentBookCollection.getId());
		panel.add(cbxBc, "4, 8, 3, 1");
		cbxBc.addActionListener(actionListener);

		lbl = buildLabel(getString("Book"));
		panel.add(lbl, "3, 10, 1, 1");
		cbxBook = new JComboBox<String>();
		panel.add(cbxBook, "4, 10, 3, 1");
		// Only the book combo is filled here; chapter and verse stay empty until a book is chosen
		// or initialiseDialog loads a reference.
		updateBookCombo(mCurrentBookCollection.getId());
		cbxBook.addActionListener(actionListener);
		
		lbl = buildLabel(getString("Chapter"));
		panel.add(lbl, "3, 12, 1, 1");
		cbxChapter = new JComboBox<String>();
		panel.add(cbxChapter, "4, 12, 1, 1");
		cbxChapter.addActionListener(actionListener);
		
		lbl = buildLabel(getString("Verse"));
		panel.add(lbl, "3, 14, 1, 1");
		cbxVerse = new JComboBox<String>();
		panel.add(cbxVerse, "4, 14, 1, 1");
		
		lbl = buildLabel(getString("Placement_Caption"));
		panel.add(lbl, "2, 16, 3, 1");
		txtCaption = new JTextField();
		panel.add(txtCaption, "3, 18, 4, 1");
		
		mUpdatingCombos = false;
		
		return panel;
	}

	protected void confirm() {
		mSuccess = true;
		
		PlacementPosition position = cbxPosition.getSelectedPosition();
		String bookId = getSelectedBookId();
		String chapterNum = getSelectedChapterNumber();
		// An unselected chapter or verse combo gives an empty string, so the reference may hold
		// only a collection and a book.
		Reference ref = new Reference(mCurrentBookCollection.getId(), bookId, chapterNum, getSelectedVerseNumber());
		// Whether a placement was passed in decides add versus edit; afterwards mPlacement refers
		// to the stored placement in both cases.
		if (mPlacement == null)
			mPlacement = mPlacements.add(position, ref.getUsfmReferenceString());
		else {
			mPlacement.setPosition(position);
			mPlacement.setReference(ref.getUsfmReferenceString());
		}
		// Trimmed, so input made only of spaces becomes an empty caption.
		mPlacement.setCaption(txtCaption.getText().trim());
		
		setVisible(false);
	}

	private static String getDialogTitle(Placement placement) {
		return StringManager.INSTANCE.getString(placement != null ? "Placement_Dialog_Title_Edit" : "Placement_Dialog_Title_Add");
	}
	
	/**
	 * Refreshes the combos from the top down: a new collection refills the books, a new book
	 * clears the verses and refills the chapters, and a new chapter refills the verses. Each level
	 * reads its combo after the level above has been refilled, so one call carries a change all
	 * the way down.
	 */
	private void updateCombos() {
		mUpdatingCombos = true;
		BookCollection bc = getSelectedBookCollection();
		// Compares object references, so only a different BookCollection instance counts as a
		// change.
		if (bc != mCurrentBookCollection) {
			updateBookCombo(bc.getId());
			mCurrentBookCollection = bc;
		}
		String bookId = getSelectedBookId();
		if (!bookId.equals(mCurrentBookId)) {
			cbxVerse.removeAllItems();
			// Resetting the remembered chapter makes the chapter check below refill the verses for
			// the new book, even when the new book's selected chapter has the same number as
			// before.
			mCurrentChapterNum = "";
			updateChapterCombo(bookId);
			mCurrentBookId = bookId;
		}
		String chapterNum = getSelectedChapterNumber();
		if (!chapterNum.equals(mCurrentChapterNum)) {
			updateVerseCombo(bookId, chapterNum);
			mCurrentChapterNum = chapterNum;
		}
		mUpdatingCombos = false;
	}

	private void updateBookCombo(String bcId) {
		BookCollection bc = getLibrary().getBookCollectionFromId(bcId);
		BaseCommonReaderPanel.updateBookIdsInCombo(bc, cbxBook, true);
	}

	private void updateChapterCombo(String bookId) {
		cbxChapter.removeAllItems();
		// A blank book id, as when the book combo has no selection, leaves the chapter combo
		// empty.
		if (StringUtils.isNotBlank(bookId))
			BaseCommonReaderPanel.updateChapterNumbersInCombo(getLibrary(),
					mCurrentBookCollection, cbxChapter,
					bookId, false);
			
	}

	private void updateVerseCombo(String bookId, String chapterNum) {
		cbxVerse.removeAllItems();
		// With no chapter selected, the verse combo stays empty.
		if (StringUtils.isNotBlank(chapterNum))
			BaseCommonReaderPanel.updateVerseNumbersInCombo(getLibrary(),
					mCurrentBookCollection, cbxVerse,
					bookId, chapterNum);
	}
	
	private BookCollection getSelectedBookCollection() {
		return cbxBc.getSelectedBookCollection();
	}
	
	private String getSelectedBookId() {
		String bookId = "";
		// The book id is the text before the hyphen, trimmed, so "GEN - Genesis" gives "GEN"; a
		// null or blank selection returns an empty string.
		String selectedBook = (String) cbxBook.getSelectedItem();
		if (selectedBook != null && StringUtils.isNotBlank(selectedBook)) {
			int pos = selectedBook.indexOf("-");
			bookId = selectedBook.substring(0, pos).trim();
		}
		return bookId;
	}
	
	private String getSelectedChapterNumber() {
		// An index of -1 means no selection and is reported as an empty string, so callers can use
		// equals and isNotBlank without a null check.
		return cbxChapter.getSelectedIndex() >= 0 ? (String) cbxChapter.getSelectedItem()
				: "";
	}
	
	private String getSelectedVerseNumber() {
		return cbxVerse.getSelectedIndex() >= 0 ? (String) cbxVerse.getSelectedItem()
				: "";
	}
	
	private AppLibrary getLibrary() {
		return mLibrary;
	}
	
	/**
	 * Acts only in edit mode; for a new placement the form keeps the defaults set in buildPanel.
	 */
	private void initialiseDialog() {
		if (mPlacement != null) {
			cbxPosition.setSelectedPosition(mPlacement.getPosition());
			Reference ref = new Reference(mPlacement.getReference());
			// A reference with no collection id falls back to the library's first collection, the
			// same default buildPanel uses.
			String bcId = StringUtils.isNotBlank(ref.getBookCollectionId()) ? ref.getBookCollectionId() : 
				getLibrary().getFirstBookCollection().getId();
			mCurrentBookCollection = getLibrary().getBookCollectionFromId(bcId);
			cbxBc.setSelectedBookCollection(bcId);
			updateBookCombo(bcId);
			cbxChapter.removeAllItems();
			cbxVerse.removeAllItems();
			if (ref.hasBookId()) {
				// Items are matched on the id followed by " - ", so an id such as "JN" cannot
				// match an item that starts "JNA".
				for (int i = 0; i < cbxBook.getItemCount(); i++) {
					String itemStr = cbxBook.getItemAt(i);
					if (itemStr.startsWith(ref.getBookId() + " - ")) {
						cbxBook.setSelectedIndex(i);
						// Updated only when a matching item is found; otherwise the chapter combo
						// is filled for whatever mCurrentBookId already held.
						mCurrentBookId = ref.getBookId();
						break;
					}
				}
				updateChapterCombo(mCurrentBookId);
			}
			// A chapter number of zero or less means the reference has no chapter, so no verses
			// are loaded.
			if (ref.getChapterNumber() > 0) {
				cbxChapter.setSelectedItem(ref.getChapterNumberAsString());
				mCurrentChapterNum = ref.getChapterNumberAsString();
				updateVerseCombo(mCurrentBookId, mCurrentChapterNum);
			}
			if (ref.hasVerse()) {
				if (cbxVerse != null) {
					// Selection is by the reference's verse range string; a value that is not
					// among the combo items leaves the selection unchanged.
					cbxVerse.setSelectedItem(ref.getVerseRange());
				}
			}
			if (mPlacement.hasCaption())
				txtCaption.setText(mPlacement.getCaption());
		}
	}
}
