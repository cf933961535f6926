/*
 * Wizard page that sets what a contents item links to: a scripture reference (with an optional
 * target layout when there are several book collections), another contents screen, or another app
 * location such as a document, feed, illustration, radio station, website or menu destination. The
 * constructor builds one FormLayout grid of radio buttons and combos. Radio clicks only re-run
 * enableDisableControls. Layout, book and chapter selections cascade through updateCombos, which
 * refills the dependent combos and caches what it last loaded. save() writes the controls back
 * into the shared ContentsItem, and onNextButtonClick then derives the title and image for
 * reference links.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.DocumentComboBox;
import org.renvaren.app.builder.common.components.FeedComboBox;
import org.renvaren.app.builder.common.components.IllustrationComboBox;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.documents.PdfDocumentImageCreator;
import org.renvaren.app.builder.common.reader.panel.BaseCommonReaderPanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemType;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.ContentsScreens;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.contents.LinkType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class ContentsItemTargetWizardPage extends BaseWizardPage {

	/**
	 * The item being edited. save() and updateTitleAndImageFromReference write into it directly,
	 * so changes take effect when the page is left with Next.
	 */
	private final ContentsItem mContentsItem;
	private final JRadioButton radReference;
	private final JRadioButton radScreen;
	private final JRadioButton radOtherLink;
	private final IllustrationComboBox cbxOtherImageTarget;
	
	/**
	 * Layout selector. Only created when the library has more than one book collection; otherwise
	 * it and btnLayout stay null, and every use checks for that.
	 */
	private javax.swing.JComboBox<String> cbxLayout;
	private JButton btnLayout;
	private final javax.swing.JComboBox<String> cbxBook;
	private final javax.swing.JComboBox<String> cbxChapter;
	/**
	 * Only created when settings.isSab() is true, so verse handling must allow null.
	 */
	private javax.swing.JComboBox<String> cbxVerse = null;
	private final javax.swing.JComboBox<String> cbxScreen;
	private final javax.swing.JComboBox<String> cbxOtherLink;
	private final javax.swing.JComboBox<String> cbxOtherLinkTarget;
	private final FeedComboBox cbxOtherFeedTarget;
	private final DocumentComboBox cbxOtherDocumentTarget;
	private final JTextField txtOtherLinkTarget;
	
	/**
	 * Set while updateCombos refills combos, so that the action events those refills fire do not
	 * re-enter updateCombos.
	 */
	private boolean mUpdatingCombos = false;
	/**
	 * The collection, book and chapter last loaded into the dependent combos. A combo is refilled
	 * only when the selection differs from these, so re-selecting the same value keeps the lower
	 * combos as they are.
	 */
	private BookCollection mCurrentBookCollection = null;
	private String mCurrentBookId = "";
	private String mCurrentChapterNum = "";
	private final JLabel mChapterLabel;
	private JLabel mVerseLabel;
	/**
	 * Layout choices behind cbxLayout. Combo index i (from 1) maps to entry i-1, because combo
	 * index 0 is the fixed "current layout" entry.
	 */
	private List<LayoutConfig> mLayoutConfigs;

	public ContentsItemTargetWizardPage(AppLibrary library, Settings settings, ContentsItem item) {
		super(settings);
		
		setAppDefinition(library);
		mContentsItem = item;

		// setAppDefinition must run first, because getLibrary() and initLayoutConfigList read the
		// library through it.
		boolean hasMultipleBookCollections = (library.getBookCollections().size() > 1);
		initLayoutConfigList();
		
		// Twelve columns. The three row groups join into 22 rows, so the shared target cell "5,
		// 22, 6, 1" lies on the last row.
		String columns = "12dlu, 12dlu, 35dlu, 60dlu, 50dlu, 70dlu, 6dlu, 50dlu, 6dlu, 60dlu, 10dlu:grow, 16dlu";
		String[] rowsWithCollections = { "12dlu, pref, 4dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu",
				"10dlu, 15dlu, 2dlu, 15dlu",
				"10dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu" };
		// Same rows, but the layout row and its gap are 0dlu, collapsing the space that the absent
		// layout combo and button would use.
		String[] rowsWithoutCollections = { "12dlu, pref, 4dlu, 15dlu, 2dlu, 0dlu, 0dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu",
				"10dlu, 15dlu, 2dlu, 15dlu",
				"10dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu" };
		String[] rowsToUse = (hasMultipleBookCollections ? rowsWithCollections : rowsWithoutCollections);
		String rows = String.join(", ", rowsToUse);
		
		setLayout(new FormLayout(
				columns, rows));
		
		JLabel lbl = buildMultiLineLabel(getString("Contents_Item_Link_Info"));
		add(lbl, "2, 2, 5, 1");

		// Shared by the layout, book and chapter combos. It ignores the events that updateCombos
		// itself causes by filling them.
		ActionListener actionListener = ((java.awt.event.ActionEvent e) -> {
			if (!mUpdatingCombos) {
				updateCombos();
			}
		});
		
		ActionListener radActionListener = ((java.awt.event.ActionEvent e) -> {
			enableDisableControls();
		});

		ButtonGroup labelGroup = new ButtonGroup();

		radReference = new JRadioButton(getString("Contents_Item_Link_Reference"), true);
		radReference.addActionListener(radActionListener);
		labelGroup.add(radReference);
		add(radReference, "3, 4, 4, 1");

		// With several collections, the book list depends on the chosen layout, so cbxBook is left
		// empty here and filled by updateCombos.
		if (hasMultipleBookCollections) {
			lbl = buildLabel(getString("Contents_Item_Target_Layout"));
			add(lbl, "4, 6, 1, 1");
			
			cbxLayout = new javax.swing.JComboBox<>();
			add(cbxLayout, "5, 6, 4, 1");
			// The combo is filled before its listener is attached, so filling it cannot call
			// updateCombos while cbxBook does not yet exist.
			updateTargetLayoutComboBox();
			cbxLayout.addActionListener(actionListener);
			
			btnLayout = new JButton();
			btnLayout.setText(getString("Contents_Item_Target_Layout_Button"));
			btnLayout.addActionListener(e -> {
				defineOtherTargetLayout();
			});
			add(btnLayout, "10, 6, 1, 1");
		}

		lbl = buildLabel(getString("Book"));
		add(lbl, "4, 8, 1, 1");

		cbxBook = new javax.swing.JComboBox<>();
		add(cbxBook, "5, 8, 4, 1");
		// With a single collection there is no layout choice, so the book list is loaded once from
		// the first collection.
		if (!hasMultipleBookCollections) {
			BaseCommonReaderPanel.updateBookIdsInCombo(library.getFirstBookCollection(), cbxBook, true);
		}
		cbxBook.addActionListener(actionListener);

		mChapterLabel = buildLabel(getString("Chapter"));
		add(mChapterLabel, "4, 10, 1, 1");

		cbxChapter = new javax.swing.JComboBox<>();
		add(cbxChapter, "5, 10, 1, 1");
		cbxChapter.addActionListener(actionListener);

		if (settings.isSab()) {
			mVerseLabel = buildLabel(getString("Verse"));
			add(mVerseLabel, "4, 12, 1, 1");

			cbxVerse = new javax.swing.JComboBox<>();
			add(cbxVerse, "5, 12, 1, 1");
		}

		radScreen = new JRadioButton(getString("Contents_Item_Link_Screen"));
		radScreen.addActionListener(radActionListener);
		labelGroup.add(radScreen);
		add(radScreen, "3, 14, 4, 1");

		lbl = buildLabel(getString("Contents_Item_Screen"));
		add(lbl, "4, 16, 1, 1");

		cbxScreen = new javax.swing.JComboBox<>();
		add(cbxScreen, "5, 16, 4, 1");
		
		// Screens are added in list order, so a cbxScreen index equals the screen's position in
		// getScreens(). save() and updatePage rely on this.
		for (ContentsScreen screen : getLibrary().getContents().getScreens()) {
			cbxScreen.addItem(screen.getTitle().getFirstText());
		}
		// Fills the book, chapter and verse combos for the initial selection. It touches only
		// those combos, so it can run before the "other" controls exist.
		updateCombos();
		
		radOtherLink = new JRadioButton(getString("Contents_Item_Link_Other"));
		radOtherLink.addActionListener(radActionListener);
		labelGroup.add(radOtherLink);
		add(radOtherLink, "3, 18, 4, 1");
		
		lbl = buildLabel(getString("Contents_Item_Location"));
		add(lbl, "4, 20, 1, 1");
		
		cbxOtherLink = new javax.swing.JComboBox<>();
		add(cbxOtherLink, "5, 20, 6, 1");
		// Filled before its listener is attached, so adding items does not trigger
		// onOtherLinkChanged.
		initOtherLinkCombo();
		cbxOtherLink.addActionListener((ActionEvent e) -> {
			onOtherLinkChanged();
		});
		
		// Five target widgets share one grid cell. enableDisableControls keeps at most one of them
		// visible, according to the chosen location.
		cbxOtherLinkTarget = new javax.swing.JComboBox<>();
		add(cbxOtherLinkTarget, "5, 22, 6, 1");
		
		txtOtherLinkTarget = new JTextField();
		add(txtOtherLinkTarget, "5, 22, 6, 1");

		cbxOtherFeedTarget = new FeedComboBox();
		add(cbxOtherFeedTarget, "5, 22, 6, 1");
		
		cbxOtherDocumentTarget = new DocumentComboBox();
		add(cbxOtherDocumentTarget, "5, 22, 6, 1");
		
		cbxOtherImageTarget = new IllustrationComboBox();
		add(cbxOtherImageTarget, "5, 22, 6, 1");
		
		// A non-null item restores its saved target, and that restore sets the radio buttons.
		if (item != null) {
			updatePage(item);
		} else {
			radReference.setSelected(true);
		}
		enableDisableControls();
	}

	/**
	 * Loads the target list for the newly chosen location only when it is chosen, then shows the
	 * matching target widget.
	 */
	private void onOtherLinkChanged() {
		AppLibrary library = getLibrary();
		LinkLocation linkLocation = getOtherLinkLocation();
		switch (linkLocation) {
		case DOCUMENT:
			cbxOtherDocumentTarget.setAppDefinition(library);
			break;
		case FEED:
			cbxOtherFeedTarget.setAppDefinition(library);
			break;
		case IMAGE:
			cbxOtherImageTarget.setAppDefinition(library);
			break;
		case RADIO:
			initOtherLinkTargetComboWithRadioStations();
			break;
		default:
			break;
		}
		enableDisableControls();
	}

	/**
	 * Entries take the form "id - name". save() and updateOtherLinkTarget parse them back by that
	 * format.
	 */
	private void initOtherLinkTargetComboWithRadioStations() {
		cbxOtherLinkTarget.removeAllItems();
		for (RadioStation radioStation : getLibrary().getRadioStations()) {
			cbxOtherLinkTarget.addItem(radioStation.getId() + " - " + radioStation.getName());
		}
	}

	/**
	 * About, Settings, Illustration and Website are always offered. Layout, Plans, Chat, Document,
	 * Feed and Radio appear only when the library has the matching content or feature.
	 */
	private void initOtherLinkCombo() {
		AppLibrary library = getLibrary();
		cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.ABOUT));
		if (library.getBookCollections().size() > 1) {
			cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.LAYOUT));
		}
		cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.SETTINGS));
		if (library.hasPlan()) {
			cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.PLANS));
		}
		if (library.getAssistant().isEnabled()) {
			cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.CHAT));
		}
		if (library.hasDocument()) {
			cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.DOCUMENT));
		}
		if (library.hasFeed()) {
			cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.FEED));
		}
		cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.IMAGE));
		if (library.hasRadioStation()) {
			cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.RADIO));
		}
		cbxOtherLink.addItem(getOtherLinkItemTitle(LinkLocation.WEBSITE));
	}

	/**
	 * Locations without a case, such as NONE, get an empty title. getOtherLinkLocation uses these
	 * titles as lookup keys.
	 */
	private String getOtherLinkItemTitle(LinkLocation location) {
		String result = "";
		switch (location) {
		case DOCUMENT:
			result = getString("Document");
			break;
		case FEED:
			result = getString("Feed");
			break;
		case IMAGE:
			result = getString("Illustration");
			break;
		case RADIO:
			result = getString("Radio_Station");
			break;
		case ABOUT:
			result = getString("Menu_About");
			break;
		case CHAT:
			result = getString("Assistant_Chat");
			break;
		case LAYOUT:
			result = getString("Menu_Layout");
			break;
		case PLANS:
			result = getString("Menu_Plans");
			break;
		case SETTINGS:
			result = getString("Menu_Settings");
			break;
		case WEBSITE:
			result = getString("Website");
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Restores a saved "other" link. It loads the target list for the saved location before
	 * selecting the saved target within it.
	 */
	private void updateOtherLinkTarget() {
		AppLibrary library = getLibrary();
		LinkLocation location = mContentsItem.getLinkLocation();
		String target = mContentsItem.getLinkTarget();
		String itemTitle = getOtherLinkItemTitle(location);
		cbxOtherLink.setSelectedItem(itemTitle);
		switch (location) {
		case DOCUMENT:
			cbxOtherDocumentTarget.setAppDefinition(library);
			cbxOtherDocumentTarget.setSelectedDocumentFilename(target);
			break;
		case FEED:
			cbxOtherFeedTarget.setAppDefinition(library);
			cbxOtherFeedTarget.setSelectedFeed(target);
			break;
		case IMAGE:
			cbxOtherImageTarget.setAppDefinition(library);
			cbxOtherImageTarget.setSelectedImageFilename(target);
			break;
		case RADIO:
			initOtherLinkTargetComboWithRadioStations();
			// Selects the first entry starting with the station id. For example, saved id "r1"
			// matches "r1 - Name".
			RadioStation radioStation = library.getRadioStations().getFromId(target);
			if (radioStation != null) {
				for (int i=0; i<cbxOtherLinkTarget.getItemCount(); i++) {
					String itemName = cbxOtherLinkTarget.getItemAt(i);
					if (itemName.startsWith(radioStation.getId())) {
						cbxOtherLinkTarget.setSelectedIndex(i);
						break;
					}
				}
			}
			break;
		case WEBSITE:
			txtOtherLinkTarget.setText(target);
			break;
		default:
			break;
		}
	}

	/**
	 * Reverse lookup from the selected display title to its LinkLocation. Returns NONE when
	 * nothing is selected or no title matches.
	 */
	private LinkLocation getOtherLinkLocation() {
		LinkLocation result = LinkLocation.NONE;
		String other = (String)cbxOtherLink.getSelectedItem();
		if (other != null) {
			for (LinkLocation loc : LinkLocation.values()) {
				String locTitle = getOtherLinkItemTitle(loc);
				if (other.equals(locTitle)) {
					result = loc;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Opens the layout dialog preset with the current choice (null means current layout). On
	 * success it adds the layout if new, rebuilds the combo and selects the layout.
	 */
	private void defineOtherTargetLayout() {
		LayoutConfig lc = getSelectedTargetLayout();
		ContentsTargetLayoutDialog dlg = new ContentsTargetLayoutDialog(
				getRootWindow(), getLibrary(), lc, getSettings());
		dlg.setVisible(true);
		if (dlg.isSuccessful()) {
			lc = dlg.getTargetLayout();
			addToLayoutConfigsIfNotAlready(lc);
			updateTargetLayoutComboBox();
			updateLayoutComboFromLayoutConfig(lc);
		}
	}

	private AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}
	
	/**
	 * Offers one single-pane layout per book collection, in collection order, plus the item's
	 * saved layout if it is not already among them.
	 */
	private void initLayoutConfigList() {
		mLayoutConfigs = new ArrayList<LayoutConfig>();
		for (BookCollection bc : getLibrary().getBookCollections()) {
			LayoutConfig lc = new LayoutConfig(LayoutMode.SINGLE_PANE);
			lc.getItems().add(bc.getId());
			mLayoutConfigs.add(lc);
		}
		if (mContentsItem.hasTargetLayout()) {
			addToLayoutConfigsIfNotAlready(mContentsItem.getTargetLayout());
		}
	}
	
	/**
	 * Matches by equals() and only ever appends, so existing combo indices keep pointing at the
	 * same layouts.
	 */
	private void addToLayoutConfigsIfNotAlready(LayoutConfig layoutConfig) {
		boolean found = false;
		for (LayoutConfig lc : mLayoutConfigs) {
			if (lc.equals(layoutConfig)) {
				found = true;
				break;
			}
		}
		if (!found) {
			mLayoutConfigs.add(layoutConfig);
		}
	}
	
	/**
	 * Each entry reads "<mode text>: abbrev, abbrev". For example, a two-pane layout over
	 * collections abbreviated A and B gives "<two pane text>: A, B". Collections the library no
	 * longer has are left out.
	 */
	private void updateTargetLayoutComboBox() {
		cbxLayout.removeAllItems();
		cbxLayout.addItem(getString("Contents_Item_Current_Layout"));
		for (LayoutConfig lc : mLayoutConfigs) {
			String mode = "";
			switch (lc.getLayoutMode()) {
			case SINGLE_PANE:
				mode = getString("Book_Collections_Layouts_Single_Pane");
				break;
			case TWO_PANE:
				mode = getString("Book_Collections_Layouts_Two_Pane");
				break;
			case VERSE_BY_VERSE:
				mode = getString("Book_Collections_Layouts_Verse_By_Verse");
				break;
			default:
				break;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(mode).append(": ");
			boolean isFirst = true;
			for (LayoutItem li : lc.getItems()) {
				BookCollection bc = getLibrary().getBookCollection(li.getBookCollectionId());
				if (bc != null) {
					if (!isFirst) {
						sb.append(", ");
					}
					sb.append(bc.getFirstAbbrevOrName());
					isFirst = false;
				}
			}
			cbxLayout.addItem(sb.toString());
		}
	}
	
	/**
	 * Sets the radio buttons from the item's link type, then restores the matching target.
	 */
	private void updatePage(ContentsItem item) {
		radReference.setSelected(item.isLinkToReference());
		radScreen.setSelected(item.isLinkToScreen());
		radOtherLink.setSelected(item.getLinkType() == LinkType.LINK_TO_OTHER);
		if (radReference.isSelected()) {
			Reference ref = item.getReference();
			if (cbxLayout != null) {
				updateLayoutComboFromLayoutConfig(item.getTargetLayout());
			}
			
			// Order matters here. The layout is selected before the book because it sets the book
			// list. Selecting the book fires updateCombos, which loads its chapters, and choosing
			// the chapter in turn loads its verses.
			for (int i=0; i<cbxBook.getItemCount(); i++) {
				String itemStr = cbxBook.getItemAt(i);
				if (itemStr.startsWith(ref.getBookId() + " - ")) {
					cbxBook.setSelectedIndex(i);
					break;
				}
			}
			
			// A chapter number of 0 or below means none was stored, so the default chapter
			// selection stays.
			if (ref.getChapterNumber() > 0) {
				cbxChapter.setSelectedItem(ref.getChapterNumberAsString());
			}
			
			if (ref.hasVerse() && cbxVerse != null) {
				cbxVerse.setSelectedItem(ref.getVerseRange());
			}
		} else if (radScreen.isSelected()) {
			ContentsScreens screens = getLibrary().getContents().getScreens();
			ContentsScreen screen = screens.getFromId(item.getLinkTarget());
			if (screen != null) {
				int pos = screens.indexOf(screen);
				if (pos >= 0) {
					cbxScreen.setSelectedIndex(pos);
				}
			}
		} else if (radOtherLink.isSelected()) {
			updateOtherLinkTarget();
		}
	}
	
	/**
	 * A null layout selects index 0, the current layout. A layout not found in mLayoutConfigs
	 * leaves the selection as it is.
	 */
	private void updateLayoutComboFromLayoutConfig(LayoutConfig itemLayout) {
		if (itemLayout != null) {
			// Starts at 1 to skip the "current layout" entry at index 0.
			int itemIndex = 1;
			for (LayoutConfig lc : mLayoutConfigs) {
				if (lc.equals(itemLayout)) {
					cbxLayout.setSelectedIndex(itemIndex);
					return;
				}
				itemIndex++;
			}
		} else {
			cbxLayout.setSelectedIndex(0);
		}
	}
	
	/**
	 * Enables only the controls of the selected link kind. The five target widgets are shown one
	 * at a time rather than enabled.
	 */
	private void enableDisableControls() {
		if (cbxLayout != null) {
			cbxLayout.setEnabled(radReference.isSelected());
		}
		if (btnLayout != null) {
			btnLayout.setEnabled(radReference.isSelected());
		}
		cbxBook.setEnabled(radReference.isSelected());
		cbxChapter.setEnabled(radReference.isSelected());
		if (cbxVerse != null) {
			cbxVerse.setEnabled(radReference.isSelected());
		}

		cbxScreen.setEnabled(radScreen.isSelected());

		cbxOtherLink.setEnabled(radOtherLink.isSelected());
		// If getOtherLinkLocation returns a location with no target widget, such as About or
		// Settings, every target widget is hidden.
		if (radOtherLink.isSelected()) {
			LinkLocation linkLocation = getOtherLinkLocation();
			cbxOtherDocumentTarget.setVisible(linkLocation == LinkLocation.DOCUMENT);
			cbxOtherFeedTarget.setVisible(linkLocation == LinkLocation.FEED);
			cbxOtherImageTarget.setVisible(linkLocation == LinkLocation.IMAGE);
			cbxOtherLinkTarget.setVisible(linkLocation == LinkLocation.RADIO);
			txtOtherLinkTarget.setVisible(linkLocation == LinkLocation.WEBSITE);
		} else {
			cbxOtherLinkTarget.setVisible(false);
			txtOtherLinkTarget.setVisible(false);
			cbxOtherFeedTarget.setVisible(false);
			cbxOtherDocumentTarget.setVisible(false);
			cbxOtherImageTarget.setVisible(false);
		}
	}
	
	/**
	 * Cascade in three steps: the layout chooses the collection whose books fill cbxBook; the book
	 * fills cbxChapter; the chapter fills cbxVerse. Each step runs only when its value changed
	 * since the last call.
	 */
	private void updateCombos() {
		mUpdatingCombos = true;

		// Without a layout combo, cbxBook was filled once in the constructor and
		// mCurrentBookCollection stays null.
		if (cbxLayout != null) {
			BookCollection bc = getSelectedBookCollection();
			if (bc != mCurrentBookCollection) {
				BaseCommonReaderPanel.updateBookIdsInCombo(bc, cbxBook, true);
				mCurrentBookCollection = bc;
			}
		}
		
		// A new book clears mCurrentChapterNum, so the chapter check below always reloads verses
		// for the refreshed chapter list.
		String bookId = getSelectedBookId();
		if (bookId != null) {
			if (!bookId.equals(mCurrentBookId)) {
				BookCollection bc = (mCurrentBookCollection != null ?
						mCurrentBookCollection : getLibrary().getFirstBookCollection());
				
				BaseCommonReaderPanel.updateChapterNumbersInCombo(getLibrary(), bc,
						cbxChapter, bookId, true);
				mCurrentBookId = bookId;
				mCurrentChapterNum = "";
				
				Book book = bc.getBook(bookId);
				if (book != null) {
					// Quiz, Bloom and HTML5 books have no chapter or page to pick. Story books
					// have pages but no verses.
					boolean canSelectPage = (!book.isQuizBook() && !book.isBloomBook() && !book.isHtml5Module());
					boolean canSelectVerse = (!book.isStoryBook() && !book.isQuizBook() && !book.isBloomBook() && !book.isHtml5Module());
					
					mChapterLabel.setVisible(canSelectPage);
					cbxChapter.setVisible(canSelectPage);
					if (canSelectPage) {
						// The label reads "Chapter" only for non-story books when isSab() is true;
						// in every other case it reads "Page".
						if (!book.isStoryBook() && isSab()) {
							mChapterLabel.setText(getString("Chapter"));
						} else {
							mChapterLabel.setText(getString("Page"));
						}
					}
					
					if (cbxVerse != null) {
						cbxVerse.setVisible(canSelectVerse);
					}
					
					if (mVerseLabel != null) {
						mVerseLabel.setVisible(canSelectVerse);
					}
				}
			}
		}
		
		// Re-read after any book change, so it sees the first chapter of the newly loaded list.
		String chapterNum = (String)cbxChapter.getSelectedItem();
		if (chapterNum != null) {
			if (!chapterNum.equals(mCurrentChapterNum)) {
				BaseCommonReaderPanel.updateVerseNumbersInCombo(getLibrary(),
						mCurrentBookCollection, cbxVerse, bookId, chapterNum);
				mCurrentChapterNum = chapterNum;
			}
		}

		mUpdatingCombos = false;
	}
	
	/**
	 * Uses the collection of the first item in the selected layout; for a two-pane layout over A
	 * then B this gives A. Falls back to the first collection when the layout is the current one
	 * or its collection is missing.
	 */
	private BookCollection getSelectedBookCollection() {
		BookCollection bc = null;
		LayoutConfig lc = getSelectedTargetLayout();
		if (lc != null && lc.hasItem()) {
			String bcId = lc.getItems().get(0).getBookCollectionId();
			bc = getLibrary().getBookCollection(bcId);
		}
		if (bc == null) {
			bc = getLibrary().getFirstBookCollection();
		}
		return bc;
	}
	
	/**
	 * Book entries read "id - name"; the text before the first hyphen, trimmed, is the id.
	 */
	private String getSelectedBookId() {
		String bookId = null;
		
		String selectedBook = (String)cbxBook.getSelectedItem();
		if (StringUtils.isNotBlank(selectedBook)) {
			int pos = selectedBook.indexOf("-");
			bookId = selectedBook.substring(0, pos).trim();
		}
		
		return bookId;
	}
	
	/**
	 * Saves first so that the item's link type reflects the page. For reference links, the title
	 * and image are then derived from the chosen book.
	 */
	@Override
	protected boolean onNextButtonClick() {
		save();
		if (mContentsItem.isLinkToReference()) {
			updateTitleAndImageFromReference();
		}
		return true;
	}
	
	/**
	 * The title is written without checking for an existing title, unlike the other link kinds in
	 * save(). The image is only replaced when a non-blank filename is found.
	 */
	private void updateTitleAndImageFromReference() {
		Reference ref = getReference();

		BookManager bm = new BookManager(getLibrary(), getSettings());

		BookCollection bc = getSelectedBookCollection();
		Book book = bc.getBook(ref.getBookId());
		if (book != null) {
			String title = bm.getTitleFromReference(bc, ref);
			if (StringUtils.isNotBlank(title)) {
				mContentsItem.getTitle().addOrModifyDefault(title);
			}
			
			String imgFilename = (book.isUsingBloomPlayer() ?
					BookManager.copyBloomBookContentsImage(getLibrary(), bc, book) :
					book.getDefaultContentsImage());
			if (StringUtils.isNotBlank(imgFilename)) {
				mContentsItem.setImageFilename(imgFilename);
			}
		}
	}
	
	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Target_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Target_Page_Subtitle");
	}

	/**
	 * The radio buttons decide the link type, with reference as the fallback. Only the branch for
	 * that type writes a link target.
	 */
	@Override
	public void save() {
		LinkType linkType;
		if (radOtherLink.isSelected()) {
			linkType = LinkType.LINK_TO_OTHER;
		} else if (radScreen.isSelected()) {
			linkType = LinkType.LINK_TO_SCREEN;
		} else {
			linkType = LinkType.LINK_TO_REFERENCE;
		}
		
		mContentsItem.setLinkType(linkType);
		
		// For reference links the target is stored as a USFM reference string. A null layout
		// stores "current layout".
		switch (linkType) {
		case LINK_TO_REFERENCE:
			Reference ref = getReference();
			String refLink = ref.getUsfmReferenceString();
			mContentsItem.setLinkTarget(refLink);
			LayoutConfig lc = getSelectedTargetLayout();
			mContentsItem.setTargetLayout(lc);
			break;
		case LINK_TO_SCREEN:
			// The screen is found by index, using the matching order described at the cbxScreen
			// fill loop. A title is only added when the item has none.
			int pos = cbxScreen.getSelectedIndex();
			if (pos >= 0) {
				ContentsScreen screen = getLibrary().getContents().getScreens().get(pos);
				mContentsItem.setLinkTarget(screen.getId());
				if (mContentsItem.getTitle().isEmpty()) {
					mContentsItem.getTitle().addOrModifyDefault(screen.getTitle().getFirstText());
				}
			}
			break;
		case LINK_TO_OTHER:
			LinkLocation location = getOtherLinkLocation();
			mContentsItem.setLinkLocation(location);
			switch (location) {
			case DOCUMENT:
				String documentFilename = cbxOtherDocumentTarget.getSelectedDocumentFilename();
				if (StringUtils.isNotBlank(documentFilename)) {
					mContentsItem.setLinkTarget(documentFilename);
					Document document = getLibrary().getDocuments().getFromFilename(documentFilename);
					if (mContentsItem.getTitle().isEmpty() && (document != null)) {
						mContentsItem.getTitle().addOrModifyDefault(document.getTitle());
					}
					// The contents image is regenerated only when the item has no image or its
					// image is one this creator generated, so an image the user picked is kept.
					PdfDocumentImageCreator imageCreator = new PdfDocumentImageCreator();
					if ((document != null) && (!mContentsItem.hasImage() ||
							imageCreator.isGeneratedContentsImage(mContentsItem.getImageFilename()))) {
						String imageFilename = imageCreator.createContentsImage(getLibrary(), document);
						if (StringUtils.isNotBlank(imageFilename)) {
							mContentsItem.setImageFilename(imageFilename);
						}
					}
				}
				break;
			case FEED:
				String feedId = cbxOtherFeedTarget.getSelectedFeedId();
				if (StringUtils.isNotBlank(feedId)) {
					mContentsItem.setLinkTarget(feedId);
					if (mContentsItem.getTitle().isEmpty()) {
						Feed feed = getLibrary().getFeeds().getFromId(feedId);
						if (feed != null) {
							mContentsItem.getTitle().addOrModifyDefault(feed.getTitle());
						}
					}
				}
				break;
			case IMAGE:
				String imageFilename = cbxOtherImageTarget.getSelectedImageFilename();
				if (StringUtils.isNotBlank(imageFilename)) {
					mContentsItem.setLinkTarget(imageFilename);
					if (mContentsItem.getTitle().isEmpty()) {
						String title = FileUtils.filenameWithoutPathAndExt(imageFilename);
						mContentsItem.getTitle().addOrModifyDefault(title);
					}
				}
				break;
			// Parses "id - name". For "r1 - Name", hyphenPos is 3 and substring(0, 2) gives "r1",
			// dropping the space before the hyphen.
			case RADIO:
				String selectedItem = (String)cbxOtherLinkTarget.getSelectedItem();
				if (selectedItem != null) {
					int hyphenPos = selectedItem.indexOf('-');
					if (hyphenPos > 0) {
						String stationId = selectedItem.substring(0, hyphenPos - 1);
						mContentsItem.setLinkTarget(stationId);
						if (mContentsItem.getTitle().isEmpty()) {
							RadioStation radioStation = getLibrary().getRadioStations().getFromId(stationId);
							if (radioStation != null) {
								mContentsItem.getTitle().addOrModifyDefault(radioStation.getName());
							}
						}
					}
				}
				break;
			case WEBSITE:
				mContentsItem.setLinkTarget(txtOtherLinkTarget.getText().trim());
				break;
			// Menu destinations such as About, Settings, Layout, Plans and Chat need no target.
			// Only a missing title is filled, using the location's display title.
			default:
				if (mContentsItem.getTitle().isEmpty()) {
					mContentsItem.getTitle().addOrModifyDefault(getOtherLinkItemTitle(location));
				}
				break;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null for index 0 or when there is no layout combo, meaning the current layout.
	 * Otherwise it builds a new LayoutConfig from entry index-1.
	 */
	private LayoutConfig getSelectedTargetLayout() {
		int layoutIndex = (cbxLayout != null) ? cbxLayout.getSelectedIndex() : 0;
		LayoutConfig result;
		if (layoutIndex > 0) {
			LayoutConfig selectedLayout = mLayoutConfigs.get(layoutIndex - 1);
			result = new LayoutConfig(selectedLayout);
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * The verse is "" when no verse combo exists.
	 */
	private Reference getReference() {
		String book = getSelectedBookId();
		String chapter = (String)cbxChapter.getSelectedItem();
		String verse = (cbxVerse != null ? (String)cbxVerse.getSelectedItem() : "");
		return new Reference(book, chapter, verse);
	}
	
	/**
	 * Only items of the DEFAULT type get this page.
	 */
	@Override
	public boolean isPageShown() {
		return (mContentsItem.getItemType() == ContentsItemType.DEFAULT);
	}
}
