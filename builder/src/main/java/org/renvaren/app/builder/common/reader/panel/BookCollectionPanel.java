package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AppNeedsLoadingListener;
import org.renvaren.app.builder.common.components.ImagePanel;
import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.panel.ChangesPanel;
import org.renvaren.app.builder.common.panel.LanguagePanel;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.components.GoToPageListener;
import org.renvaren.app.builder.common.reader.dialog.ChangeBookCollectionIdDialog;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksWizard;
import org.renvaren.app.builder.common.reader.dialog.books.StoryImageDownloadDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.common.reader.table.BookTablePane;
import org.renvaren.app.builder.common.table.CharacterInventoryTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.StyleLevel;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Books;
import org.renvaren.app.lib.scripture.phrases.SyncTasks;

/**
 * Implements SyncListener so that the audio synchronization tab, which is given this panel, can
 * report sync start and completion back here.
 */
public class BookCollectionPanel extends BaseCommonReaderPanel implements SyncListener {
	// Book Collection maintenance panels
	private final JTabbedPane mTabs;
	/**
	 * Not final because it is assigned inside buildBooksPanel(), which the constructor calls,
	 * rather than directly in the constructor.
	 */
	private BookTablePane mBooksTablePane;
	private final AudioFilesPanel mTabAudioFiles;
	private final AudioSynchronizationPanel mTabAudioSync;
	private final BookCopyrightPanel mTabCopyright;
	private final LanguagePanel mTabLanguage;
	private final JPanel mTabCollection;
	private final BookFooterPanel mTabFooter;
	private final ChangesPanel mTabChanges;
	private final JPanel mTabChars;
	private final JPanel mTabLayout;
	private final JPanel mTabDetails;
	private final JPanel mTabSharing;
	private final BookStylesPanel mTabStyles;
	private final BookFontsPanel mTabFonts;

	// Book Collection name and ID fields
	private JTextField txtId;
	private JTextField txtName;
	// Book Collection Details fields
	private JTextField txtDetailsName;
	private JTextField txtDetailsDescription;
	private JTextField txtDetailsShortName;
	// Layout fields
	private JRadioButton radSinglePaneAllow;
	private JRadioButton radSinglePaneDisallow;
	// Sharing fields
	private JCheckBox chkAllowCopyText;
	private JCheckBox chkAllowLongPressSelect;
	private JCheckBox chkAllowShareText;
	private JCheckBox chkAllowShareAudio;
	private JCheckBox chkAllowShareVideo;
	private JCheckBox chkAllowTextOnImage;
	private JCheckBox chkAllowTextOnImageEditText;
	private JCheckBox chkAllowVerseOfTheDay;
	// Layout fields
	private JCheckBox chkLayoutAllowSinglePane;
	private JCheckBox chkLayoutSinglePane;
	private JCheckBox chkLayoutAllowTwoPane;
	private JCheckBox chkLayoutTwoPane1;
	private JCheckBox chkLayoutTwoPane2;
	private JCheckBox chkLayoutAllowVerseByVerse;
	private JCheckBox chkLayoutVerseByVerse1;
	private JCheckBox chkLayoutVerseByVerse2;
	private JCheckBox chkLayoutRestricted;

	/**
	 * Null until setBookCollection() is called; while null, update() only toggles the pause flag,
	 * and the tab checks treat the collection as having no books.
	 */
	private BookCollection mBookCollection;
	/**
	 * True while update() or saveLayoutTab() changes controls from code. Setting text fires the
	 * document listeners, and save() and saveLayoutTab() do nothing while this is set, so
	 * reloading values never writes them back as edits.
	 */
	private boolean mPauseListeners;
	private AppNeedsLoadingListener mAppNeedsLoadingListener;
	private BookChangeListener mBookChangeListener;
	private CharacterInventoryTablePane mCharsTablePane;
	// Details tab picture fields
	private ImagePanel pnlPicturePanel;
	private JLabel lblThumbnailDimensionsTitle;
	private JLabel lblThumbnailDimensions;
	private JLabel lblThumbnailFileSizeTitle;
	private JLabel lblThumbnailFileSize;

	/**
	 * Set while updateTabs() empties and refills the tab pane; the selection changes this causes
	 * must not trigger a Characters refresh.
	 */
	private boolean mBuildingTabs = false;
	/**
	 * Starts true and is read by buildBooksPanel() during construction. Field initializers run
	 * before the constructor body, so the books table starts in simple view.
	 */
	private boolean mSimpleView = true;
	private GoToPageListener mGoToPageListener;

	/**
	 * Every tab panel is built once here and reused; updateTabs() only adds or removes them from
	 * the tab pane. Because no collection is set yet, the first updateTabs() shows only the base
	 * tabs.
	 */
	public BookCollectionPanel(CommonReaderSettings settings) {
		super(settings);

		// panel setup
		setLayout(new BorderLayout());

		// 1st Tab: Collection (Basic)
		mTabCollection = new JPanel();
		mTabCollection.setLayout(new BorderLayout());
		// Only the SAB layout gets the ID and name row; elsewhere txtId and txtName stay null, and
		// save() checks for that.
		if (settings.isSab()) {
			// build the info panel at the top & left-justified (only shown for SAB)
			JPanel infoPanelTab = buildInfoPanel();
			mTabCollection.add(infoPanelTab, BorderLayout.NORTH);
		} else {
			// add a bit of top padding
			mTabCollection.setBorder(new EmptyBorder(12, 0, 0, 0));
		}
		// build the Books panel to take up the rest of the space
		JPanel bookPanelTab = buildBooksPanel();
		mTabCollection.add(bookPanelTab, BorderLayout.CENTER);

		// 2nd Tab: Details
		mTabDetails = buildDetailsPanel();

		// Copyright & Licensing tab
		mTabCopyright = new BookCopyrightPanel(settings);

		// Fonts tab
		mTabFonts = new BookFontsPanel(settings, StyleLevel.BOOK_COLLECTION_LEVEL);

		// Layouts tab
		mTabLayout = buildLayoutPanel();

		// Sharing tab
		mTabSharing = buildSharingPanel();

		// Styles tab
		mTabStyles = new BookStylesPanel(settings, StyleLevel.BOOK_COLLECTION_LEVEL);

		// Footer tab
		mTabFooter = new BookFooterPanel(settings);

		// Audio Files and Audio Sync tabs
		mTabAudioFiles = new AudioFilesPanel(settings);
		// Passes this panel, a SyncListener, so sync progress can switch tabs and reach the
		// BookChangeListener through onSyncStarted().
		mTabAudioSync = new AudioSynchronizationPanel(settings, this);

		// Characters tab
		mTabChars = buildCharsPanel();

		// Language tab; info text depends on whether it is SAB or RAB
		String infoId = (isSab() ? "Language_Info_Book_Collection" : "Language_Info_New_App");
		mTabLanguage = new LanguagePanel(settings, null, false, infoId);

		// Changes tab
		String moreInfo = getString("Changes_Book_Collection_Info");
		mTabChanges = new ChangesPanel(settings, false, moreInfo);

		// tab panel settings
		mTabs = new JTabbedPane();
		mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		updateTabs();

		// The character inventory needs every book loaded, so it is built lazily when the user
		// opens the Characters tab; update() refreshes it only when that tab is already showing.
		mTabs.addChangeListener(e -> {
			// tab changed; check to see if we need to update certain tabs
			if (!mBuildingTabs && isTabSelected(mTabs, "Characters")) {
				// update the Characters list when the Characters tab is clicked
				updateChars();
			}
		});

		// add the tabs panel
		add(mTabs, BorderLayout.CENTER);
	}

	protected JTabbedPane getTabs() {
		return mTabs;
	}

	protected boolean isSimpleView() {
		return mSimpleView;
	}

	/**
	 * Works out which optional tabs the current collection needs, then rebuilds the whole tab set
	 * if any shown tab differs. For example, in simple view under SAB, with one collection of
	 * non-Bloom, not all audio-only books, this shows Audio Files, Audio Sync, Characters, Footer,
	 * Styles and Sharing, and hides Changes, Layouts and Fonts.
	 */
	private void updateTabs() {
		boolean isSab = getSettings().isSab();
		boolean hasNonBloom = hasNonBloomPlayerBooks();
		boolean hasAudioOnly = hasAllAudioOnlyBooks();
		// The Layouts tab is only offered when the library holds more than one book collection.
		boolean hasMultiple = (hasLibrary() && getLibrary().getBookCollections().size() > 1);

		boolean needsAudioTabs = hasNonBloom;
		boolean needsAudioSyncTab = hasNonBloom && !hasAudioOnly;
		boolean needsCharsTab = hasNonBloom && !hasAudioOnly;
		boolean needsChangesTab = !mSimpleView && hasNonBloom && isSab && !hasAudioOnly;
		boolean needsFooterTab = hasNonBloom && !hasAudioOnly;
		boolean needsLayoutsTab = !mSimpleView && hasMultiple && hasNonBloom && isSab && !hasAudioOnly;
		boolean needsStylesTab = hasNonBloom;
		boolean needsFontsTab = !mSimpleView && hasNonBloom && !hasAudioOnly;
		boolean needsSharingTab = hasNonBloom && isSab && !hasAudioOnly;

		// determine if any tabs need to be rebuilt after checking to see if any of them
		// are not matching the corresponding needed setting; if any are different,
		// rebuild all of the tabs
		boolean rebuildTabs = (mTabs.getTabCount() == 0)
				|| isTabRebuildNeeded(needsAudioTabs, mTabs, "Book_Collection_Tab_Audio_Files")
				|| isTabRebuildNeeded(needsAudioSyncTab, mTabs, "Book_Collection_Tab_Audio_Sync")
				|| isTabRebuildNeeded(needsChangesTab, mTabs, "Changes")
				|| isTabRebuildNeeded(needsCharsTab, mTabs, "Characters")
				|| isTabRebuildNeeded(needsFontsTab, mTabs, "Fonts")
				|| isTabRebuildNeeded(needsFooterTab, mTabs, "Book_Collection_Tab_Footer")
				|| isTabRebuildNeeded(needsLayoutsTab, mTabs, "Book_Collections_Layouts")
				|| isTabRebuildNeeded(needsSharingTab, mTabs, "Book_Collection_Sharing")
				|| isTabRebuildNeeded(needsStylesTab, mTabs, "Styles")
				|| isTabRebuildNeededInProgramSpecificTabs();

		if (rebuildTabs) {
			// rebuild the tabs
			mBuildingTabs = true;
			// After removeAll() the first tab added becomes the selected one, so a rebuild returns
			// the user to the first tab. mBuildingTabs keeps the change listener from reacting
			// meanwhile.
			mTabs.removeAll();
			String firstTabName = (isSab ? getString("Book_Collection") : getString("Books"));
			mTabs.addTab(firstTabName, mTabCollection);
			if (isSab) {
				mTabs.addTab(getString("Book_Collection_Details"), mTabDetails);
			}
			mTabs.addTab(getString("Language"), mTabLanguage);
			if (isSab) {
				mTabs.addTab(getString("Book_Collection_Copyright_Licensing"), mTabCopyright);
			}
			if (needsLayoutsTab) {
				mTabs.addTab(getString("Book_Collections_Layouts"), mTabLayout);
			}
			if (needsSharingTab) {
				mTabs.addTab(getString("Book_Collection_Sharing"), mTabSharing);
			}
			if (needsStylesTab) {
				mTabs.addTab(getString("Styles"), mTabStyles);
			}
			if (needsFontsTab) {
				mTabs.addTab(getString("Fonts"), mTabFonts);
			}
			if (needsFooterTab) {
				mTabs.addTab(getString("Book_Collection_Tab_Footer"), mTabFooter);
			}
			// Subclass tabs are slotted in after Footer and before the audio tabs, so their
			// position among the built-in tabs is fixed by this order.
			addProgramSpecificTabs();
			if (needsAudioTabs) {
				mTabs.addTab(getString("Book_Collection_Tab_Audio_Files"), mTabAudioFiles);
			}
			if (needsAudioSyncTab) {
				mTabs.addTab(getString("Book_Collection_Tab_Audio_Sync"), mTabAudioSync);
			}
			if (needsChangesTab) {
				mTabs.addTab(getString("Changes"), mTabChanges);
			}
			if (needsCharsTab) {
				mTabs.addTab(getString("Characters"), mTabChars);
			}

			mBuildingTabs = false;
		}
	}

	/**
	 * Null-safe: with no collection this is false, and every tab that depends on it is left out.
	 */
	protected boolean hasNonBloomPlayerBooks() {
		return (mBookCollection != null && mBookCollection.hasNonBloomPlayerBooks());
	}

	protected boolean hasAllAudioOnlyBooks()
	{
		return (mBookCollection != null && mBookCollection.hasAllAudioOnlyBooks());
	}

	/**
	 * Hook for subclasses to add their own tabs during a rebuild; it runs while mBuildingTabs is
	 * true.
	 */
	protected void addProgramSpecificTabs() {
		// do nothing by default
	}

	/**
	 * Subclasses that add tabs should return true when their tabs no longer match, so the whole
	 * set is rebuilt.
	 */
	protected boolean isTabRebuildNeededInProgramSpecificTabs() {
		// no rebuild needed by default
		return false;
	}


	/**
	 * FormLayout cell constraints read "column, row, column span, row span". The ID field is
	 * read-only, so an ID can only change through the change-ID dialog, while the name field saves
	 * on each edit.
	 */
	private JPanel buildInfoPanel() {
		JPanel infoPanelTab = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, " +
						"80dlu, " +
						"60dlu, 6dlu, 60dlu, 10dlu:grow, " +
						"6dlu, 100dlu, 3dlu",

						"0dlu, " +
								"0dlu, 12dlu, 15dlu, 2dlu, 15dlu, " +
								"4dlu");
		infoPanelTab.setLayout(layout);
		// Called on every insert or remove in the name field, so save() runs once per keystroke
		// unless update() has paused listeners.
		SimpleDocumentListener listener = e -> save();

		// Name and options for changing Id
		JLabel lbl = buildLabel(getString("Book_Collection_Id"));
		infoPanelTab.add(lbl, "2, 4, 1, 1");

		txtId = new JTextField();
		infoPanelTab.add(txtId, "3, 4, 1, 1");
		txtId.setEditable(false);

		JButton btnChangeId = new JButton();
		btnChangeId.setText(getString("Book_Collection_Change_Id"));
		btnChangeId.addActionListener(e -> changeBookCollectionId());
		infoPanelTab.add(btnChangeId, "8, 4, 1, 1");

		lbl = buildLabel(getString("Book_Collection_Id_Info"));
		infoPanelTab.add(lbl, "5, 4, 2, 1");

		lbl = buildLabel(getString("Book_Collection_Name"));
		infoPanelTab.add(lbl, "2, 6, 1, 1");

		// book collection name
		txtName = new JTextField();
		infoPanelTab.add(txtName, "3, 6, 3, 1");
		txtName.getDocument().addDocumentListener(listener);

		return infoPanelTab;
	}

	/**
	 * Reads the dialog's result right after setVisible() returns. On success update() reloads the
	 * new ID into txtId before listeners hear of the change.
	 */
	private void changeBookCollectionId() {
		ChangeBookCollectionIdDialog dlg = new ChangeBookCollectionIdDialog(getRootWindow(), getLibrary(), mBookCollection, getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			// book collection id changed
			update();
			mBookChangeListener.onBookCollectionIdChanged(getLibrary(), mBookCollection);
		}
	}

	private JPanel buildBooksPanel() {
		JPanel bookPanelTab = new JPanel();
		bookPanelTab.setLayout(new BorderLayout());

		// build top panel
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.setBorder(new EmptyBorder(0, 0, 3, 0));

		// build the info panel on the left part of top panel
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, " +
						"110dlu:grow, " +
						"6dlu",

						"4dlu, pref, 2dlu, pref, 6dlu");
		infoPanel.setLayout(layout);
		JLabel lbl = buildMultiLineLabel(getString("Book_Collection_Add_Books_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		lbl = buildMultiLineLabel(getString("Book_Collection_Add_Books_Reorder_Info"));
		infoPanel.add(lbl, "2, 4, 1, 1");

		// build the button panel on the right to Add Books
		JPanel btnPanel = new JPanel();
		FormLayout layout2 = new FormLayout(
				"0dlu, " +
						"100dlu, 3dlu",

						"6dlu, 15dlu, 3dlu, 15dlu");
		btnPanel.setLayout(layout2);
		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Book_Collection_Add_Books"));
		btnAdd.addActionListener(e -> {
			boolean isSab = getSettings().isSab();
			if (isSab) {
				// get the list of books before they're added
				Books booksAlready = new Books();
				// A separate Books object holds the pre-add books, so the later comparison in
				// downloadPendingIllustrations() can tell which books are new.
				booksAlready.addAll(mBookCollection.getBooks());

				// add the book(s)
				mBooksTablePane.addBooks();
				// notify that the book collection's books have changed
				mBookChangeListener.onBookCollectionBooksChanged(getLibrary(), mBookCollection);
				// now need to update the displayed tables with changes
				mBooksTablePane.updateTable();

				// see if there are a bunch of pending remote story images for books in this
				// book collection and, if so, download them
				downloadPendingIllustrations(booksAlready);

				// update the tabs
				updateTabs();
			} else if (getSettings().isRab()) {
				// RAB book picker
				addBooksUsingWizard();
			}

			// update remaining tabs for all programs
			updateCopyrightTab();
			updateStylesTab();
			updateAdditionalTabs();
		});
		btnPanel.add(btnAdd, "2, 2, 1, 1");
		// In SAB the wizard gets its own button, while in RAB the main Add button already opens
		// the wizard.
		if (getSettings().isSab()) {
			// SAB has a separate button for the Add Books wizard
			JButton btnAddWizard = new JButton(getString("Book_Collection_Add_Books_Wizard"));
			btnAddWizard.addActionListener(e -> addBooksUsingWizard());
			btnPanel.add(btnAddWizard, "2, 4, 1, 1");
		}

		// put everything together in the top panel and stick it at the top
		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.EAST);
		bookPanelTab.add(topPanel, BorderLayout.NORTH);

		// table pane
		mBooksTablePane = new BookTablePane(null, null, getSettings());
		mBooksTablePane.setSimpleView(mSimpleView);
		bookPanelTab.add(mBooksTablePane, BorderLayout.CENTER);

		return bookPanelTab;
	}

	/**
	 * The wizard's outcome is not checked, so listeners are always told the books may have
	 * changed, and the table and tabs are always refreshed.
	 */
	private void addBooksUsingWizard() {
		// show the Add Books wizard
		AddBooksWizard dlg = new AddBooksWizard(getRootWindow(), getLibrary(), mBookCollection, getSabSettings());
		dlg.setVisible(true);
		// notify that the book collection's books might have changed
		mBookChangeListener.onBookCollectionBooksChanged(getLibrary(), mBookCollection);
		// now need to update the Books table with changes
		mBooksTablePane.updateTable();
		// update the tabs
		updateTabs();
	}

	/**
	 * Finds books added since the snapshot by membership. For example, before [A, B] and after [A,
	 * B, C] gives [C]. If any new book has pending remote image downloads, a download dialog
	 * handles them. Otherwise, if any have remote image URLs, each new book's remote images are
	 * localised one book at a time. With no new books nothing happens.
	 */
	private void downloadPendingIllustrations(Books booksAlready) {
		// get a list of books that were just added
		Books newBooks = new Books();
		for (Book book : mBookCollection.getBooks()) {
			if (!booksAlready.contains(book)) {
				newBooks.add(book);
			}
		}

		if (newBooks.isEmpty()) {
			return;
		}

		// see if any of the books have pending remote story image downloads
		BookManager bookManager = new BookManager(getLibrary(), getSettings());
		if (bookManager.hasPendingRemoteStoryImageDownloads(mBookCollection, newBooks)) {
			// download pending remote story illustrations to the local images folder
			StoryImageDownloadDialog dlg = new StoryImageDownloadDialog(getRootWindow(), getLibrary(), mBookCollection, newBooks, getSettings());
			dlg.setVisible(true);
		} else if (bookManager.hasRemoteStoryImageUrls(mBookCollection, newBooks)) {
			for (Book book : newBooks) {
				bookManager.localiseRemoteStoryImagesForBook(mBookCollection, book);
			}
		}
	}

	/**
	 * The name field here is a read-only copy of txtName that save() keeps in step. The
	 * description and short name save on each edit. The picture spans nine rows of column 3, with
	 * the browse, clear and size labels to its right.
	 */
	public JPanel buildDetailsPanel() {
		JPanel panel = new JPanel();
		ActionListener actionListener = e -> saveDetailsTab();
		SimpleDocumentListener listener = e -> saveDetailsTab();
		FormLayout layout = new FormLayout(
				"6dlu, 6dlu, " +
						"72dlu, 8dlu, " +
						"60dlu, 60dlu, 10dlu:grow, " +
						"12dlu",

						"12dlu, 12dlu, " +
								"0dlu, pref, " +
								"3dlu, 15dlu, 2dlu, 15dlu, " +
								"10dlu, pref, " +
								"3dlu, 15dlu, 6dlu, " +
								"12dlu, " +
								"0dlu, pref, " +
								"6dlu, 15dlu, 3dlu, 15dlu, 6dlu, " +
								"12dlu, " +
								"0dlu, " +
								"12dlu, " +
								"6dlu, 4dlu"
		);
		panel.setLayout(layout);

		// Name and Description section
		JLabel lbl = buildBoldLabel(getString("Book_Collection_Details_Name_And_Description"));
		panel.add(lbl, "2, 2, 6, 1");
		JTextComponent lblInfo = buildTextAreaLabel(getString("Book_Collection_Details_Name_And_Description_Info"));
		panel.add(lblInfo, "2, 4, 6, 1");

		// book collection name
		lbl = buildLabel(getString("Book_Collection_Name"));
		panel.add(lbl, "3, 6, 2, 1");
		txtDetailsName = new JTextField();
		txtDetailsName.setEditable(false);
		panel.add(txtDetailsName, "5, 6, 2, 1");

		// book collection description
		lbl = buildLabel(getString("Description"));
		panel.add(lbl, "3, 8, 2, 1");
		txtDetailsDescription = new JTextField();
		panel.add(txtDetailsDescription, "5, 8, 3, 1");
		txtDetailsDescription.getDocument().addDocumentListener(listener);

		// Short Name section
		lblInfo = buildTextAreaLabel(getString("Book_Collection_Details_Short_Name_Info"));
		panel.add(lblInfo, "2, 10, 6, 1");

		// book collection short name
		lbl = buildLabel(getString("Book_Collection_Short_Name"));
		panel.add(lbl, "3, 12, 2, 1");
		txtDetailsShortName = new JTextField();
		panel.add(txtDetailsShortName, "5, 12, 1, 1");
		txtDetailsShortName.getDocument().addDocumentListener(listener);

		// Image section
		lbl = buildBoldLabel(getString("Image"));
		panel.add(lbl, "2, 14, 6, 1");
		lblInfo = buildTextAreaLabel(getString("Book_Collection_Details_Image_Info"));
		panel.add(lblInfo, "2, 16, 6, 1");
		pnlPicturePanel = new ImagePanel(getSettings());
		pnlPicturePanel.setUsingCache(false);
		pnlPicturePanel.setAllowEnlargeImage(false);
		pnlPicturePanel.setFixedBorders(true);
		pnlPicturePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Column 3 is 72 dialog units wide, so the default image width is that width minus the
		// border on both sides, keeping the picture inside its column.
		pnlPicturePanel.setDefaultImageWidth(dialogUnitXToPixels(72) - 2*pnlPicturePanel.getBorderWidth());
		pnlPicturePanel.setDefaultImageHeight(dialogUnitYToPixels(71));
		pnlPicturePanel.setMaxHeight(dialogUnitYToPixels(72));
		pnlPicturePanel.setBorder(new EmptyBorder(0, dialogUnitXToPixels(6), dialogUnitYToPixels(3), dialogUnitXToPixels(6)));
		panel.add(pnlPicturePanel, "3, 18, 1, 9");
		pnlPicturePanel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a left-button double-click opens the full-size viewer.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
				{
					viewBookCollectionImage();
				}
			}
		});
		// List of buttons to the right of the picture.
		// Select image file button
		JButton btnSelectFile = new JButton();
		btnSelectFile.setText(getString("Button_Browse"));
		btnSelectFile.addActionListener(e -> selectBookCollectionImageFile());
		panel.add(btnSelectFile, "5, 18, 2, 1");

		// Clear Image button
		JButton btnClearImage = new JButton(getString("Button_Clear_Image"));
		btnClearImage.addActionListener(e -> clearBookCollectionImage());
		panel.add(btnClearImage, "5, 20, 2, 1");

		// Thumbnail dimensions & size
		lblThumbnailDimensionsTitle = buildBoldLabel(getString("Dimensions"));
		panel.add(lblThumbnailDimensionsTitle, "5, 22, 1, 1");
		lblThumbnailDimensions = buildLabel("");
		panel.add(lblThumbnailDimensions, "5, 24, 1, 1");
		lblThumbnailFileSizeTitle = buildBoldLabel(getString("File_Size"));
		panel.add(lblThumbnailFileSizeTitle, "6, 22, 1, 1");
		lblThumbnailFileSize = buildLabel("");
		panel.add(lblThumbnailFileSize, "6, 24, 1, 1");

		return panel;
	}

	/**
	 * Opens a single-file chooser limited to JPEG and PNG, starting in the remembered images
	 * folder when that folder still exists. On approval the chosen file's folder is remembered,
	 * and the file is copied into the collection's image folder.
	 */
	private void selectBookCollectionImageFile() {
		String startDir = getSettings().getDefaultFolder("images");
		if (!FileUtils.directoryExists(startDir)) {
			startDir = "";
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(startDir));
		String title = getString("Select_Image");
		fileChooser.setDialogTitle(title);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Images (*.jpg, *.png)", "jpg", "jpeg", "png");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setFileFilter(filter);
		fileChooser.setAcceptAllFileFilterUsed(false);

		int result = fileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// update the settings with new default folder
			getSettings().setDefaultFolder("images", FileUtils.filePath(fileChooser.getSelectedFile().getPath()));

			File file = fileChooser.getSelectedFile();
			if (file != null) {
				// copy file to the local images folder and update library image
				String srcFilename = file.getPath();
				changeImageFilename(srcFilename);
			}
		}
	}

	/**
	 * When the collection's image file exists, shows its dimensions and size, hiding each label
	 * pair whose text is blank. Once the panel has a real size it resizes the picture to fit with
	 * 20 pixels spare. Before the first layout the width and height are 0, and the dialog-unit
	 * defaults from buildDetailsPanel() stay in force. A missing file blanks the picture and hides
	 * all four labels.
	 */
	private void updateBookCollectionImage() {
		String imgFilename = getBookCollection().getImage().getFilename();
		String fullFilename = getFullImageFilename(imgFilename);
		if (FileUtils.fileExists(fullFilename)) {
			// update image dimensions
			String dims = ImageUtils.getImageDimensionsAsString(fullFilename);
			lblThumbnailDimensions.setVisible(StringUtils.isNotBlank(dims));
			lblThumbnailDimensions.setText(dims);
			lblThumbnailDimensionsTitle.setVisible(StringUtils.isNotBlank(dims));

			// update file size
			int fileSize = (int) FileUtils.getFileSize(fullFilename);
			String sizeStr = (fileSize > 0 ? StringUtils.getFileSizeAsString(fileSize) : "");
			lblThumbnailFileSize.setVisible(StringUtils.isNotBlank(sizeStr));
			lblThumbnailFileSize.setText(sizeStr);
			lblThumbnailFileSizeTitle.setVisible(StringUtils.isNotBlank(sizeStr));

			// update the image panel
			int width = pnlPicturePanel.getWidth();
			int height = pnlPicturePanel.getHeight();
			if (width > 0 && height > 0) {
				pnlPicturePanel.setMaxHeight(height - 20);
				pnlPicturePanel.setDefaultImageWidth(width - 20);
				pnlPicturePanel.setDefaultImageHeight(height - 20);
			}

			pnlPicturePanel.updateImage(fullFilename, getLibrary());
		} else {
			// nothing to display; clear image data
			pnlPicturePanel.blankImage();
			lblThumbnailDimensionsTitle.setVisible(false);
			lblThumbnailDimensions.setVisible(false);
			lblThumbnailFileSizeTitle.setVisible(false);
			lblThumbnailFileSize.setVisible(false);
		}
	}
	private String getFullImageFilename(String imgFilename) {
		return FileUtils.fileSep(getImageDataFolder(), imgFilename);
	}

	/**
	 * The old image is only marked for deletion rather than deleted at once. A non-blank source is
	 * copied into the collection's image folder under its bare file name: for example, a chosen
	 * file "pics/cover.png" becomes image filename "cover.png" there. A null or blank source
	 * clears the image instead. The preview is refreshed either way.
	 */
	private void changeImageFilename(String srcFilename) {
		BookCollection bc = getBookCollection();

		// first, delete the old image, if it exists
		if (bc.hasImage()) {
			String imgFilename = getFullImageFilename(bc.getImage().getFilename());
			CommonReaderFileManager.markFileForDeletion(imgFilename);
		}

		// copy the new file if provided
		if (StringUtils.isNotBlank(srcFilename)) {
			String imgFilename = FileUtils.filenameWithoutPath(srcFilename);
			String destFilename = FileUtils.fileSep(getImageDataFolder(), imgFilename);
			bc.getImage().setFilename(imgFilename);
			FileUtils.copy(srcFilename, destFilename);
		} else {
			bc.getImage().clear();
		}

		updateBookCollectionImage();
	}

	/**
	 * Passes null, which changeImageFilename() treats as "no new image" and clears the
	 * collection's image.
	 */
	private void clearBookCollectionImage() {
		changeImageFilename(null);
	}

	/**
	 * The collection's book folder under the library's data directory; image filenames stored on
	 * the collection are relative to it.
	 */
	private String getImageDataFolder() {
		return CommonReaderFileManager.getAppBookDir(getBookCollection(), getLibrary().getDataDir(), null);
	}

	/**
	 * Does nothing unless the collection has an image and its file exists. The viewer is sized to
	 * this panel's parent.
	 */
	private void viewBookCollectionImage() {
		if (getBookCollection().hasImage()) {
			String fullFilename = getFullImageFilename(getBookCollection().getImage().getFilename());
			if (FileUtils.fileExists(fullFilename)) {
				// show image viewer dialog
				Dimension dim = new Dimension(getParent().getWidth(), getParent().getHeight());
				ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getLibrary(), fullFilename, getSettings(), dim);
				dlg.setVisible(true);
			}
		}
	}

	private void saveDetailsTab() {
		save();
	}

	/**
	 * Each control sits on an even row, followed by a spacer row, so row starts at 2 and steps by
	 * 2. The allow/selector boxes land on rows 6 to 20, and the restriction title, info and
	 * checkbox on rows 22, 24 and 26, matching the row spec. Every checkbox starts checked except
	 * Restricted.
	 */
	public JPanel buildLayoutPanel() {
		JPanel panel = new JPanel();

		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, 12dlu, 100dlu:grow, 6dlu",

				"12dlu, 12dlu, " +
						"0dlu, pref, 4dlu, " +
						"15dlu, 0dlu, " +       // allow single pane
						"15dlu, 6dlu, " +       // single pane
						"15dlu, 0dlu, " +       // allow two pane
						"15dlu, 0dlu, " +       // two pane #1
						"15dlu, 6dlu, " +       // two pane #2
						"15dlu, 0dlu, " +       // allow verse by verse
						"15dlu, 0dlu, " +       // verse by verse #1
						"15dlu, 8dlu, " +       // verse by verse #2
						"12dlu, " +
						"0dlu, pref, 2dlu, " +
						"15dlu"                 // restricted
		);
		panel.setLayout(layout);

		ActionListener actionListener = e -> saveLayoutTab();

		// Layout Allowance section
		int row = 2;
		JLabel lbl;
		lbl = buildBoldLabel(getString("Book_Collections_Layouts"));
		panel.add(lbl, "2, " + row + ", 3, 1");
		row += 2;
		lbl = buildMultiLineLabel(getString("Book_Collection_Layouts_Info"));
		panel.add(lbl, "2, " + row + ", 3, 1");
		row += 2;
		chkLayoutAllowSinglePane = new JCheckBox(getString("Book_Collection_Layouts_Allow_Single_Pane"), true);
		panel.add(chkLayoutAllowSinglePane, "3, "+ row + ", 2, 1");
		chkLayoutAllowSinglePane.addActionListener(actionListener);
		row += 2;
		chkLayoutSinglePane = new JCheckBox(getString("Book_Collection_Layouts_Single_Pane"), true);
		panel.add(chkLayoutSinglePane, "4, "+ row + ", 1, 1");
		chkLayoutSinglePane.addActionListener(actionListener);
		row += 2;
		chkLayoutAllowTwoPane = new JCheckBox(getString("Book_Collection_Layouts_Allow_Two_Pane"), true);
		panel.add(chkLayoutAllowTwoPane, "3, "+ row + ", 2, 1");
		chkLayoutAllowTwoPane.addActionListener(actionListener);
		row += 2;
		chkLayoutTwoPane1 = new JCheckBox(getString("Book_Collection_Layouts_Two_Pane_1"), true);
		panel.add(chkLayoutTwoPane1, "4, "+ row + ", 1, 1");
		chkLayoutTwoPane1.addActionListener(actionListener);
		row += 2;
		chkLayoutTwoPane2 = new JCheckBox(getString("Book_Collection_Layouts_Two_Pane_2"), true);
		panel.add(chkLayoutTwoPane2, "4, "+ row + ", 1, 1");
		chkLayoutTwoPane2.addActionListener(actionListener);
		row += 2;
		chkLayoutAllowVerseByVerse = new JCheckBox(getString("Book_Collection_Layouts_Allow_Verse_By_Verse"), true);
		panel.add(chkLayoutAllowVerseByVerse, "3, "+ row + ", 2, 1");
		chkLayoutAllowVerseByVerse.addActionListener(actionListener);
		row += 2;
		chkLayoutVerseByVerse1 = new JCheckBox(getString("Book_Collection_Layouts_Verse_By_Verse_1"), true);
		panel.add(chkLayoutVerseByVerse1, "4, "+ row + ", 1, 1");
		chkLayoutVerseByVerse1.addActionListener(actionListener);
		row += 2;
		chkLayoutVerseByVerse2 = new JCheckBox(getString("Book_Collection_Layouts_Verse_By_Verse_2"), true);
		panel.add(chkLayoutVerseByVerse2, "4, "+ row + ", 1, 1");
		chkLayoutVerseByVerse2.addActionListener(actionListener);
		row += 2;

		// Layout Restrictions section
		lbl = buildBoldLabel(getString("Book_Collection_Restrictions"));
		panel.add(lbl, "2, " + row + ", 3, 1");
		row += 2;
		lbl = buildMultiLineLabel(getString("Book_Collection_Layouts_Restricted_Info"));
		panel.add(lbl, "2, " + row + ", 3, 1");
		row += 2;
		chkLayoutRestricted = new JCheckBox(getString("Book_Collection_Layouts_Restricted"), false);
		panel.add(chkLayoutRestricted, "4, "+ row + ", 1, 1");
		chkLayoutRestricted.addActionListener(actionListener);

		return panel;
	}

	/**
	 * Finds which checkbox the user just toggled by comparing each one with the feature value
	 * still stored on the collection, before save() overwrites it. A changed "allow" box copies
	 * its state to its layout selectors. A changed Restricted box sets both single-pane boxes to
	 * the opposite state. For example, checking Restricted clears Allow Single Pane and Single
	 * Pane, then save() stores everything and enableOrDisableControls() greys them out.
	 */
	private void saveLayoutTab() {
		if (!mPauseListeners) {
			// keep the layout selectors in step with their 'allow' and 'restricted' settings
			boolean isAllowSinglePane = getBookCollection().getFeatures().hasFeature("bc-layout-allow-single-pane");
			boolean allowSinglePaneChanged = (chkLayoutAllowSinglePane.isSelected() != isAllowSinglePane);
			if (allowSinglePaneChanged) {
				mPauseListeners = true;
				chkLayoutSinglePane.setSelected(chkLayoutAllowSinglePane.isSelected());

				mPauseListeners = false;
			}

			boolean isAllowTwoPane = getBookCollection().getFeatures().hasFeature("bc-layout-allow-two-pane");
			boolean allowTwoPaneChanged = (chkLayoutAllowTwoPane.isSelected() != isAllowTwoPane);
			if (allowTwoPaneChanged) {
				mPauseListeners = true;
				chkLayoutTwoPane1.setSelected(chkLayoutAllowTwoPane.isSelected());
				chkLayoutTwoPane2.setSelected(chkLayoutAllowTwoPane.isSelected());

				mPauseListeners = false;
			}

			boolean isAllowVerseByVerse = getBookCollection().getFeatures().hasFeature("bc-layout-allow-verse-by-verse");
			boolean allowVerseByVerseChanged = (chkLayoutAllowVerseByVerse.isSelected() != isAllowVerseByVerse);
			if (allowVerseByVerseChanged) {
				mPauseListeners = true;
				chkLayoutVerseByVerse1.setSelected(chkLayoutAllowVerseByVerse.isSelected());
				chkLayoutVerseByVerse2.setSelected(chkLayoutAllowVerseByVerse.isSelected());

				mPauseListeners = false;
			}

			boolean isRestricted = getBookCollection().getFeatures().hasFeature("bc-layout-restricted");
			boolean restrictedChanged = (chkLayoutRestricted.isSelected() != isRestricted);
			if (restrictedChanged) {
				mPauseListeners = true;
				chkLayoutAllowSinglePane.setSelected(!chkLayoutRestricted.isSelected());
				chkLayoutSinglePane.setSelected(!chkLayoutRestricted.isSelected());

				mPauseListeners = false;
			}

			// save to library
			save();
		}
	}

	/**
	 * Uses the same scheme of two rows per control: title on row 2, info on 4, six text-sharing
	 * boxes on rows 6 to 16, media info on 18, and the audio and video boxes on 20 and 22. Every
	 * box starts checked and saves on each toggle.
	 */
	public JPanel buildSharingPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, 12dlu, " +
						"100dlu:grow, " +
						"6dlu",

						"12dlu, 12dlu, " +
								"0dlu, pref, 4dlu, " +
								"15dlu, 1dlu, " +
								"15dlu, 1dlu, " +
								"15dlu, 1dlu, " +
								"15dlu, 1dlu, " +
								"15dlu, 1dlu, " +
								"15dlu, 12dlu, " +
								"pref, 4dlu, " +
								"15dlu, 1dlu, " +
								"15dlu");
		panel.setLayout(layout);
		ActionListener actionListener = e -> save();
		// Sharing section
		int row = 2;
		JLabel lbl;
		lbl = buildBoldLabel(getString("Book_Collection_Sharing"));
		panel.add(lbl, "2, "+ row + ", 2, 1");
		row = row + 2;
		JTextComponent lblInfo;
		lblInfo = buildTextAreaLabel(getString("Book_Collection_Sharing_Info"));
		panel.add(lblInfo, "2, "+ row + ", 2, 1");
		row = row + 2;
		// Allow Copy Text checkbox
		chkAllowCopyText = new JCheckBox(getString("Book_Collection_Sharing_Allow_Copy_Text"), true);
		panel.add(chkAllowCopyText, "3, "+ row + ", 1, 1");
		chkAllowCopyText.addActionListener(actionListener);
		row = row + 2;
		// Allow Share Text checkbox
		chkAllowShareText = new JCheckBox(getString("Book_Collection_Sharing_Allow_Share_Text"), true);
		panel.add(chkAllowShareText, "3, "+ row + ", 1, 1");
		chkAllowShareText.addActionListener(actionListener);
		row = row + 2;
		// Allow Long Press Select checkbox
		chkAllowLongPressSelect = new JCheckBox(getString("Book_Collection_Sharing_Allow_Long_Press_Select"), true);
		panel.add(chkAllowLongPressSelect, "3, "+ row + ", 1, 1");
		chkAllowLongPressSelect.addActionListener(actionListener);
		row = row + 2;
		// Allow Verse of the Day checkbox
		chkAllowVerseOfTheDay = new JCheckBox(getString("Book_Collection_Sharing_Allow_Verse_Of_The_Day"), true);
		panel.add(chkAllowVerseOfTheDay, "3, "+ row + ", 1, 1");
		chkAllowVerseOfTheDay.addActionListener(actionListener);
		row = row + 2;
		// Allow Text on Image checkbox
		chkAllowTextOnImage = new JCheckBox(getString("Book_Collection_Sharing_Allow_Text_On_Image"), true);
		panel.add(chkAllowTextOnImage, "3, "+ row + ", 1, 1");
		chkAllowTextOnImage.addActionListener(actionListener);
		row = row + 2;
		// Allow Text on Image Edit text checkbox
		chkAllowTextOnImageEditText = new JCheckBox(getString("Book_Collection_Sharing_Allow_Text_On_Image_Edit_Text"), true);
		panel.add(chkAllowTextOnImageEditText, "3, "+ row + ", 1, 1");
		chkAllowTextOnImageEditText.addActionListener(actionListener);
		row = row + 2;
		// Media Sharing section
		lblInfo = buildTextAreaLabel(getString("Book_Collection_Sharing_Media_Info"));
		panel.add(lblInfo, "2, "+ row + ", 2, 1");
		row = row + 2;
		// Allow Share Audio checkbox
		chkAllowShareAudio = new JCheckBox(getString("Book_Collection_Sharing_Allow_Share_Audio"), true);
		panel.add(chkAllowShareAudio, "3, "+ row + ", 1, 1");
		chkAllowShareAudio.addActionListener(actionListener);
		row = row + 2;
		// Allow Share Video checkbox
		chkAllowShareVideo = new JCheckBox(getString("Book_Collection_Sharing_Allow_Share_Video"), true);
		panel.add(chkAllowShareVideo, "3, "+ row + ", 1, 1");
		chkAllowShareVideo.addActionListener(actionListener);

		return panel;
	}

	/**
	 * The table is empty until updateChars() fills it; the button checks the inventory against the
	 * collection's text font.
	 */
	public JPanel buildCharsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"6dlu, " +
						"100dlu:grow, " +
						"6dlu",

						"12dlu, pref, 6dlu");
		infoPanel.setLayout(layout);
		JLabel lbl = buildMultiLineLabel(getString("Characters_Info_Book_Collection") + " " + getString("Characters_Info_Validate"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout());
		btnPanel.setBorder(new EmptyBorder(0, 0, 6, 12));
		JButton btnValidateFont = new JButton(getString("Characters_Validate_Font_Button"));
		btnPanel.add(btnValidateFont, BorderLayout.SOUTH);
		btnValidateFont.addActionListener(e -> validateFont());
		topPanel.add(infoPanel, BorderLayout.CENTER);
		topPanel.add(btnPanel, BorderLayout.EAST);
		panel.add(topPanel, BorderLayout.NORTH);
		mCharsTablePane = new CharacterInventoryTablePane(getSabSettings());
		panel.add(mCharsTablePane, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Loads all of the collection's books so the character inventory covers their text. It picks
	 * the first configured font variant of the collection's text font family, or the default
	 * custom font when none matches. The Characters tab, and so this button, is only added when a
	 * collection is set.
	 */
	protected void validateFont() {
		// load the book collection contents
		BookManager bm = new BookManager(getLibrary());
		bm.loadAllBooksInCollection(mBookCollection);
		// load the character inventory
		CharacterInventory chars = mBookCollection.getCharacterInventory();
		// get font info for the book collection
		String fontFamily = mBookCollection.getStylesInfo().getTextFontFamily();
		Font font = getLibrary().getAppConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
		java.awt.Font javaFont = ((font != null) ? getCustomFont(font) : getCustomFont());

		// validate the characters for the font
		validateFontForCharacterInventory(chars, javaFont, true);
	}

	/**
	 * Null-checked because the tab change listener can call this at any time.
	 */
	private void updateChars() {
		// load the book collection contents
		BookManager bm = new BookManager(getLibrary());
		if (mBookCollection != null) {
			// only load the collection being edited
			bm.loadAllBooksInCollection(mBookCollection);
			// load the character inventory
			CharacterInventory chars = mBookCollection.getCharacterInventory();

			// update the table with data
			mCharsTablePane.updateTable(chars);
		}
	}

	/**
	 * Writes the editable fields into the collection unless update() is loading them. Name,
	 * description and short name are written together only if at least one trimmed value differs
	 * from the stored first text. For example, typing "Gospels " over a stored "Gospels" trims to
	 * the same value and writes nothing. In RAB txtName is null, so this name block is skipped
	 * there.
	 */
	protected void save() {
		if (!mPauseListeners) {
			if (txtName != null && txtDetailsShortName != null) {
				// retrieve new data from Details or Collection tab
				String bcName = txtName.getText().trim();
				String bcDescription = txtDetailsDescription.getText().trim();
				String bcAbbrev = txtDetailsShortName.getText().trim();
				if (!bcName.equals(mBookCollection.getName().getFirstText())
						|| !bcDescription.equals(mBookCollection.getDescription().getFirstText())
						|| !bcAbbrev.equals(mBookCollection.getAbbrev().getFirstText())) {
					// changes detected; update book collection in library
					mBookCollection.setName(bcName);
					mBookCollection.setDescription(bcDescription);
					mBookCollection.setAbbrev(bcAbbrev);
					mBookChangeListener.onBookCollectionNameEdited(mBookCollection);
					txtDetailsName.setText(bcName);
				}
			}
			// save the book collection's Layouts settings, if the controls exist
			Features features = mBookCollection.getFeatures();
			if (chkLayoutSinglePane != null) {
				features.addOrModify("bc-layout-allow-single-pane", chkLayoutAllowSinglePane.isSelected());
				features.addOrModify("bc-layout-allow-two-pane", chkLayoutAllowTwoPane.isSelected());
				features.addOrModify("bc-layout-allow-verse-by-verse", chkLayoutAllowVerseByVerse.isSelected());
				features.addOrModify("bc-layout-selector-single-pane", chkLayoutSinglePane.isSelected());
				features.addOrModify("bc-layout-selector-two-pane-1", chkLayoutTwoPane1.isSelected());
				features.addOrModify("bc-layout-selector-two-pane-2", chkLayoutTwoPane2.isSelected());
				features.addOrModify("bc-layout-selector-verse-by-verse-1", chkLayoutVerseByVerse1.isSelected());
				features.addOrModify("bc-layout-selector-verse-by-verse-2", chkLayoutVerseByVerse2.isSelected());
				features.addOrModify("bc-layout-restricted", chkLayoutRestricted.isSelected());
			}
			// save the book collection's Sharing settings, if the controls exist
			if (chkAllowCopyText != null) {
				features.addOrModify("bc-allow-copy-text", chkAllowCopyText.isSelected());
				features.addOrModify("bc-allow-long-press-select", chkAllowLongPressSelect.isSelected());
				features.addOrModify("bc-allow-share-text", chkAllowShareText.isSelected());
				features.addOrModify("bc-allow-verse-of-the-day", chkAllowVerseOfTheDay.isSelected());
				features.addOrModify("bc-allow-text-on-image", chkAllowTextOnImage.isSelected());
				features.addOrModify("bc-allow-text-on-image-edit-text", chkAllowTextOnImageEditText.isSelected());
				features.addOrModify("bc-allow-share-audio", chkAllowShareAudio.isSelected());
				features.addOrModify("bc-allow-share-video", chkAllowShareVideo.isSelected());
			}
			// Re-evaluated after every save so the enabled state of the layout boxes follows the
			// values just stored.
			enableOrDisableControls();
		}
	}

	/**
	 * Tabs are settled first so the right panels are present, then every control and sub-panel is
	 * loaded from the collection. The table pane and tab panels receive the library and collection
	 * before their own update(). The pause flag is cleared at the end even when no collection is
	 * set.
	 */
	@Override
	public void update() {
		mPauseListeners = true;
		if (mBookCollection != null) {
			updateTabs();
			mBooksTablePane.setLibrary(getLibrary());
			mBooksTablePane.setSettings(getSabSettings());
			mBooksTablePane.updateTable();
			if (getSettings().isSab()) {
				// These two fields only exist in SAB, because buildInfoPanel() is only called
				// there.
				txtId.setText(mBookCollection.getId());
				txtName.setText(mBookCollection.getName().getFirstText());
			}
			// The Details fields are built for every program but only shown under SAB, so they are
			// only loaded there.
			if (getSettings().isSab()) {
				txtDetailsName.setText(mBookCollection.getName().getFirstText());
				txtDetailsDescription.setText(mBookCollection.getDescription().getFirstText());
				txtDetailsShortName.setText(mBookCollection.getAbbrev().getFirstText());
				updateBookCollectionImage();
			}
			mTabLanguage.setAppDefinition(getLibrary());
			mTabLanguage.setWritingSystem(mBookCollection.getWritingSystem());
			mTabLanguage.update();
			updateCopyrightTab();
			updateStylesTab();
			updateFontsTab();
			mTabFooter.setAppDefinition(getLibrary());
			mTabFooter.setBookCollection(mBookCollection);
			mTabFooter.update();
			mTabAudioFiles.setBookCollection(mBookCollection);
			mTabAudioFiles.setAppNeedsLoadingListener(getAppNeedsLoadingListener());
			mTabAudioFiles.update(getLibrary());
			mTabAudioSync.setLibrary(getLibrary());
			mTabAudioSync.setBookCollection(mBookCollection);
			mTabAudioSync.update();
			Features features = mBookCollection.getFeatures();
			if (chkLayoutSinglePane != null) {
				chkLayoutAllowSinglePane.setSelected(features.hasFeature("bc-layout-allow-single-pane"));
				chkLayoutAllowTwoPane.setSelected(features.hasFeature("bc-layout-allow-two-pane"));
				chkLayoutAllowVerseByVerse.setSelected(features.hasFeature("bc-layout-allow-verse-by-verse"));
				chkLayoutSinglePane.setSelected(features.hasFeature("bc-layout-selector-single-pane"));
				chkLayoutTwoPane1.setSelected(features.hasFeature("bc-layout-selector-two-pane-1"));
				chkLayoutTwoPane2.setSelected(features.hasFeature("bc-layout-selector-two-pane-2"));
				chkLayoutVerseByVerse1.setSelected(features.hasFeature("bc-layout-selector-verse-by-verse-1"));
				chkLayoutVerseByVerse2.setSelected(features.hasFeature("bc-layout-selector-verse-by-verse-2"));
				chkLayoutRestricted.setSelected(features.hasFeature("bc-layout-restricted"));
			}
			if (chkAllowCopyText != null) {
				chkAllowCopyText.setSelected(features.hasFeature("bc-allow-copy-text"));
				chkAllowLongPressSelect.setSelected(features.hasFeature("bc-allow-long-press-select"));
				chkAllowShareText.setSelected(features.hasFeature("bc-allow-share-text"));
				chkAllowVerseOfTheDay.setSelected(features.hasFeature("bc-allow-verse-of-the-day"));
				chkAllowTextOnImage.setSelected(features.hasFeature("bc-allow-text-on-image"));
				chkAllowTextOnImageEditText.setSelected(features.hasFeature("bc-allow-text-on-image-edit-text"));
				chkAllowShareAudio.setSelected(features.hasFeature("bc-allow-share-audio"));
				chkAllowShareVideo.setSelected(features.hasFeature("bc-allow-share-video"));
			}
			if (getSettings().isSab()) {
				mTabChanges.setAppDefinition(getLibrary());
				mTabChanges.setAppChangeListener(getAppChangeListener());
				mTabChanges.update(mBookCollection.getChanges());
			}
			// If the Characters tab is not showing, its refresh waits for the tab change listener.
			if (isTabSelected(mTabs, "Characters")) {
				updateChars();
			}
			enableOrDisableControls();
		}
		mPauseListeners = false;
	}

	private void updateCopyrightTab() {
		// update Copyright & Licensing tab
		mTabCopyright.setAppDefinition(getLibrary());
		mTabCopyright.setBookCollection(mBookCollection);
		mTabCopyright.update();
	}

	private void updateFontsTab() {
		// update Fonts tab
		if (mTabFonts != null) {
			mTabFonts.update(getLibrary(), mBookCollection, null);
		}
	}

	private void updateStylesTab() {
		// update Styles tab
		mTabStyles.updateStyles(getLibrary(), mBookCollection, null);
	}

	protected void updateAdditionalTabs() {
		// do nothing by default
	}

	/**
	 * A checked Restricted box disables Allow Single Pane. Single Pane needs both "not restricted"
	 * and "single pane allowed", and each pair of two-pane and verse-by-verse selectors follows
	 * its own allow box. For example, Restricted unchecked with Allow Two Pane unchecked leaves
	 * both two-pane selectors disabled.
	 */
	protected void enableOrDisableControls() {
		if (chkLayoutRestricted != null) {
			chkLayoutAllowSinglePane.setEnabled(!chkLayoutRestricted.isSelected());
			chkLayoutSinglePane.setEnabled(!chkLayoutRestricted.isSelected() && chkLayoutAllowSinglePane.isSelected());
			chkLayoutTwoPane1.setEnabled(chkLayoutAllowTwoPane.isSelected());
			chkLayoutTwoPane2.setEnabled(chkLayoutAllowTwoPane.isSelected());
			chkLayoutVerseByVerse1.setEnabled(chkLayoutAllowVerseByVerse.isSelected());
			chkLayoutVerseByVerse2.setEnabled(chkLayoutAllowVerseByVerse.isSelected());
		}
	}

	public BookCollection getBookCollection() {
		return mBookCollection;
	}

	public boolean hasBookCollection() {
		return (mBookCollection != null);
	}

	/**
	 * Only acts on a real change; simple view hides the Changes, Layouts and Fonts tabs and is
	 * passed on to the books table.
	 */
	@Override
	public void setSimpleView(boolean simpleView) {
		if (mSimpleView != simpleView) {
			mSimpleView = simpleView;
			mBooksTablePane.setSimpleView(simpleView);
			updateTabs();
		}
	}

	/**
	 * Does not refresh any controls; the caller must call update() to load the new collection into
	 * the tabs.
	 */
	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
		mBooksTablePane.setBookCollection(bc);
	}

	protected BookChangeListener getBookChangeListener() {
		return mBookChangeListener;
	}

	/**
	 * The same listener is shared with the books table and the Audio Files tab, so all of them
	 * report to one receiver.
	 */
	public void setBookChangeListener(BookChangeListener listener) {
		mBookChangeListener = listener;
		mBooksTablePane.setBookChangeListener(mBookChangeListener);
		mTabAudioFiles.setBookChangeListener(listener);
	}

	public AppNeedsLoadingListener getAppNeedsLoadingListener() {
		return mAppNeedsLoadingListener;
	}

	public void setAppNeedsLoadingListener(AppNeedsLoadingListener listener) {
		mAppNeedsLoadingListener = listener;
	}

	/**
	 * The sync tab is given the library before the wizard starts, so it works against the caller's
	 * library.
	 */
	public void launchSyncAudioWizard(AppLibrary library, BookCollection bc, Book book, List<AudioInfo> audioList) {
		mTabAudioSync.setLibrary(library);
		mTabAudioSync.launchSyncAudioWizard(library, bc, book, audioList);
	}

	/**
	 * Switching to the Audio Files tab lets the user follow progress; the tab index is looked up
	 * by title each time because rebuilds can move it.
	 */
	@Override
	public void onSyncStarted(AppLibrary library, BookCollection bc, Book book, SyncTasks tasks) {
		// move to Audio Files tab when sync begins, so we can see progress
		mTabs.setSelectedIndex(getAudioFilesTabIndex());
		// tell main window about book being synchronized for audio files processing
		if (mBookChangeListener != null) {
			mBookChangeListener.onWatchForTimingFiles(library, bc, book, tasks);
		}
	}

	/**
	 * The collection is compared by identity, so only a sync of the collection on screen refreshes
	 * the visible Audio Files tab.
	 */
	@Override
	public void onSyncCompleted(AppLibrary library, BookCollection bc, Book book) {
		// refresh the audio files tab if it is showing this book collection
		if (mTabs.getSelectedIndex() == getAudioFilesTabIndex() && bc == mBookCollection) {
			mTabAudioFiles.update();
		}
	}

	/**
	 * Delegates to the Audio Files tab, which tracks the timing files produced for the given book.
	 */
	public void watchForTimingFiles(AppLibrary library, BookCollection bc, Book book, SyncTasks tasks) {
		mTabAudioFiles.watchForTimingFiles(library, bc, book, tasks);
	}

	@Override
	public void onMoveToAudioFilesPage() {
		mTabs.setSelectedIndex(getAudioFilesTabIndex());
	}

	/**
	 * Tabs are found by their title id rather than a cached index, since updateTabs() can add or
	 * remove tabs before this one.
	 */
	private int getAudioFilesTabIndex() {
		return getTabIndexWithTitle(mTabs, "Book_Collection_Tab_Audio_Files");
	}

	/**
	 * A blank id is ignored; otherwise the id is the same title key used when adding tabs, such as
	 * "Characters".
	 */
	public void moveToTab(String tabTitleId) {
		if (StringUtils.isNotBlank(tabTitleId)) {
			moveToTabWithTitle(mTabs, tabTitleId);
		}
	}

	/**
	 * Stored here and exposed to subclasses; nothing in this class reads it.
	 */
	protected GoToPageListener getGoToPageListener() {
		return mGoToPageListener;
	}

	public void setGoToPageListener(GoToPageListener listener) {
		mGoToPageListener = listener;
	}
}
