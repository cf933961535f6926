/*
 * Supplies the reader-specific dialogs and menu-items table pane in place of the base
 * ObjectBuilder ones, and edits the library's contents menu. It adds items for documents, books
 * and feeds to a chosen screen, lists the screens by id and title, and removes items that link to
 * a deleted document. Every contents method casts the AppDefinition to AppLibrary, so it must be
 * given an app of that type. Each overload without a screen id looks up the first screen and
 * passes its id on to the overload that takes one.
 */
package org.renvaren.app.builder.common.reader.settings;

import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.dialog.ImageDialog;
import org.renvaren.app.builder.common.dialog.SettingsDialog;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemEditDialog;
import org.renvaren.app.builder.common.dialog.menuitem.MenuItemWizardDialog;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.dialog.CommonReaderSettingsDialog;
import org.renvaren.app.builder.common.reader.dialog.TextOnImageImageDialog;
import org.renvaren.app.builder.common.reader.dialog.menuitem.CommonReaderMenuItemEditDialog;
import org.renvaren.app.builder.common.reader.dialog.menuitem.CommonReaderMenuItemWizardDialog;
import org.renvaren.app.builder.common.reader.dialog.menuitem.CommonReaderMenuItemsTablePane;
import org.renvaren.app.builder.common.reader.documents.PdfDocumentImageCreator;
import org.renvaren.app.builder.common.settings.ObjectBuilder;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.MenuItemsTablePane;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItemType;
import org.renvaren.app.lib.scripture.contents.ContentsItems;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.ContentsTitleType;
import org.renvaren.app.lib.scripture.contents.LinkLocation;
import org.renvaren.app.lib.scripture.contents.LinkType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookSourceType;

public class CommonReaderObjectBuilder extends ObjectBuilder {
	@Override
	public MenuItemWizardDialog buildMenuItemWizardDialog(Window window,
			AppDefinition app, Settings settings, boolean drawer) {
		return new CommonReaderMenuItemWizardDialog(window, settings, app, drawer);
	}

	@Override
	public MenuItemEditDialog buildMenuItemEditDialog(Window window, AppDefinition app,
			Settings settings, NavigationMenuItem menuItem, boolean drawer) {
		return new CommonReaderMenuItemEditDialog(window, app, settings, menuItem, drawer);
	}

	@Override
	public MenuItemsTablePane buildMenuItemsTablePane(Settings settings, boolean drawer) {
		return new CommonReaderMenuItemsTablePane(settings, drawer);
	}

	@Override
	public SettingsDialog buildSettingsDialog(Window window, Settings settings) {
		return new CommonReaderSettingsDialog(window, (CommonReaderSettings)settings);
	}

	@Override
	public ImageDialog buildImageDialog(Window window, AppDefinition app, Settings settings, Image image, String imageFilename, String imageType) {
		ImageDialog dlg = null;
		// Only the "background" image type gets the text-on-image dialog; calling equals on the
		// literal means a null imageType simply falls through to the base dialog.
		if ("background".equals(imageType)) {
			dlg = new TextOnImageImageDialog(window, app, settings, image, imageFilename);
		}
		else {
			dlg = super.buildImageDialog(window, app, settings, image, imageFilename, imageType);
		}
		return dlg;
	}

	@Override
	public void addToContentsMenu(AppDefinition app, Document document) {
		AppLibrary library = (AppLibrary)app;
		// The home-screen call comes before getFirstScreen so that a first screen can be looked up
		// even when the contents have no screens yet.
		library.getContents().addHomeScreenIfNotAlready();
		ContentsScreen screen = library.getContents().getFirstScreen();
		addToContentsMenu(app, document, screen.getId());
	}

	@Override
	public void addToContentsMenu(AppDefinition app, Document document, String screenId) {
		AppLibrary library = (AppLibrary)app;
		Contents contents = library.getContents();
		contents.addHomeScreenIfNotAlready();
		ContentsScreen screen = null;
		// A null, empty or unknown screen id falls back to the first screen, so the item is always
		// placed on some screen; getContentsScreen repeats the same rule.
		if ((screenId != null) && !screenId.isEmpty())
			screen = contents.getScreens().getFromId(screenId);
		if (screen == null)
			screen = contents.getFirstScreen();
		ContentsItem menuItem = screen.getItems().add();
		// The LINK_TO_OTHER plus DOCUMENT pair, with the filename as target, is exactly what
		// isDocumentContentsItem matches, so these items can be found and removed when the
		// document is deleted.
		menuItem.setLinkType(LinkType.LINK_TO_OTHER);
		menuItem.setLinkLocation(LinkLocation.DOCUMENT);
		menuItem.getTitle().addOrModifyDefault(document.getTitle());
		menuItem.setLinkTarget(document.getFilename());
		final String imageFilename = new PdfDocumentImageCreator().createContentsImage(library, document);
		// The image is set only when the creator returns a non-empty file name; otherwise the item
		// keeps no image.
		if ((imageFilename != null) && !imageFilename.isEmpty())
			menuItem.setImageFilename(imageFilename);
	}

	public void addToContentsMenu(AppDefinition app, BookCollection bookCollection, Book book) {
		AppLibrary library = (AppLibrary)app;
		library.getContents().addHomeScreenIfNotAlready();
		ContentsScreen screen = library.getContents().getFirstScreen();
		addToContentsMenu(app, bookCollection, book, screen.getId());
	}
	
	public void addToContentsMenu(AppDefinition app, BookCollection bookCollection, Book book, String screenId) {
		AppLibrary library = (AppLibrary)app;
		Contents contents = library.getContents();
		ContentsScreen screen = getContentsScreen(library, screenId);
		// set title type
		if (contents.getItems().isEmpty()) {
			// hasn't been set
			contents.setTitleType(ContentsTitleType.APP_NAME);
		}
		// Unlike document and feed items, a book item is built with its own id, stored in the
		// contents-wide item list, and then attached to the screen through addItemIfNotAlready.
		ContentsItem menuItem = new ContentsItem(getUniqueContentsItemId(contents, screen));
		contents.getItems().add(menuItem);
		menuItem.setLinkType(LinkType.LINK_TO_REFERENCE);
		menuItem.setLinkTarget(getBookLinkTarget(library, bookCollection, book));
		menuItem.getTitle().addOrModifyDefault(getBookTitle(book));
		boolean showRef = isShowReferenceForBookItem(library, book);
		menuItem.getFeatures().setBooleanValue("show-reference", showRef);
		String imageFilename = getBookContentsImageFilename(library, bookCollection, book);
		if (StringUtils.isNotBlank(imageFilename))
			menuItem.setImageFilename(imageFilename);
		screen.addItemIfNotAlready(menuItem);
	}

	/**
	 * Counts up from 1 until the id is free in both the contents-wide items and the screen's
	 * items. For example, if "1" and "2" are used in the contents and "3" on the screen, the
	 * result is "4".
	 */
	private String getUniqueContentsItemId(Contents contents, ContentsScreen screen) {
		int index = 1;
		String id = Integer.toString(index);
		while ((contents.getItems().getFromId(id) != null) || (screen.getItems().getFromId(id) != null)) {
			index++;
			id = Integer.toString(index);
		}
		return id;
	}
	
	private String getBookLinkTarget(AppLibrary library, BookCollection bookCollection, Book book) {
		String target = book.getBookId();
		// link to first book collection is OK with just book id
		// BUT other book collections need to include that book collection id
		BookCollection firstBookCollection = library.getFirstBookCollection();
		// With book "GEN" in collection "C02" while the first collection is "C01", the target
		// becomes "C02/GEN"; in "C01" it stays "GEN". A null collection keeps the bare id, and
		// when there is no first collection any given collection adds its prefix.
		if ((bookCollection != null) && ((firstBookCollection == null) || !bookCollection.getId().equals(firstBookCollection.getId())))
			target = bookCollection.getId() + "/" + target;
		return target;
	}
	
	private String getBookTitle(Book book) {
		String title = book.getName();
		// A blank book name falls back to the book id, so the menu item never gets an empty title.
		if (StringUtils.isBlank(title))
			title = book.getBookId();
		return title;
	}

	private boolean isShowReferenceForBookItem(AppLibrary library, Book book) {
		boolean result = false;
		// The reference is shown only for a config where isSab holds and only for a book that is
		// not a Bloom book and whose source is neither DOCX nor HTML.
		if (library.getConfig().isSab() && !book.isBloomBook()
				&& (book.getBookSourceType() != BookSourceType.DOCX)
				&& (book.getBookSourceType() != BookSourceType.HTML)) {
			result = true;
		}
		return result;
	}
	
	private String getBookContentsImageFilename(AppLibrary library, BookCollection bookCollection, Book book) {
		String imageFilename;
		
		// Books played with the Bloom player take their image from the book's data under the data
		// directory, and only the bare file name is kept. Other books use their default contents
		// image as it stands.
		if (book.isUsingBloomPlayer()) {
			imageFilename = BookManager.getDefaultContentsImageFromBloomBook(bookCollection, book, getDataDir(library));
			if (StringUtils.isNotBlank(imageFilename))
				imageFilename = FileUtils.filenameWithoutPath(imageFilename);
		} else {
			imageFilename = book.getDefaultContentsImage();
		}
		
		return imageFilename;
	}
	
	private String getDataDir(AppDefinition app) {
		// An app without its own data directory uses the temporary new-app folder instead.
		return app.hasDataDir() ? app.getDataDir() : FileManager.getTempNewAppFolder();
	}
	
	@Override
	public void addToContentsMenu(AppDefinition app, Feed feed) {
		AppLibrary library = (AppLibrary)app;
		library.getContents().addHomeScreenIfNotAlready();
		ContentsScreen screen = library.getContents().getFirstScreen();
		addToContentsMenu(app, feed, screen.getId());
	}

	@Override
	public void addToContentsMenu(AppDefinition app, Feed feed, String screenId) {
		AppLibrary library = (AppLibrary)app;
		ContentsScreen screen = getContentsScreen(library, screenId);
		ContentsItem menuItem = screen.getItems().add();
		// A feed link uses LINK_TO_OTHER with the FEED location and the feed id as target.
		// addFeedItemsToContentsMenu instead marks the item type as FEED.
		menuItem.setLinkType(LinkType.LINK_TO_OTHER);
		menuItem.setLinkLocation(LinkLocation.FEED);
		menuItem.getTitle().addOrModifyDefault(getFeedTitle(feed));
		menuItem.setLinkTarget(feed.getId());
	}
	

	@Override
	public void addFeedItemsToContentsMenu(AppDefinition app, Feed feed) {
		AppLibrary library = (AppLibrary)app;
		library.getContents().addHomeScreenIfNotAlready();
		ContentsScreen screen = library.getContents().getFirstScreen();
		addFeedItemsToContentsMenu(app, feed, screen.getId());
	}
	
	@Override
	public void addFeedItemsToContentsMenu(AppDefinition app, Feed feed, String screenId) {
		AppLibrary library = (AppLibrary)app;
		ContentsScreen screen = getContentsScreen(library, screenId);
		ContentsItem menuItem = screen.getItems().add();
		menuItem.setItemType(ContentsItemType.FEED);
		menuItem.setLinkTarget(feed.getId());
		menuItem.getTitle().addOrModifyDefault(getFeedTitle(feed));
	}

	private ContentsScreen getContentsScreen(AppLibrary library, String screenId) {
		Contents contents = library.getContents();
		contents.addHomeScreenIfNotAlready();
		ContentsScreen screen = null;
		if ((screenId != null) && !screenId.isEmpty())
			screen = contents.getScreens().getFromId(screenId);
		if (screen == null)
			screen = contents.getFirstScreen();
		return screen;
	}
	
	private String getFeedTitle(Feed feed) {
		String title = feed.getTitle();
		// A blank feed title falls back to the feed id.
		if (StringUtils.isBlank(title))
			title = feed.getId();
		return title;
	}
	
	@Override
	public Map<String, String> getContentsMenuScreens(AppDefinition app) {
		// A LinkedHashMap keeps the screens in their contents order for the caller; a repeated
		// screen id would overwrite the earlier entry.
		Map<String, String> result = new LinkedHashMap<String, String>();
		AppLibrary library = (AppLibrary)app;
		for (ContentsScreen screen : library.getContents().getScreens()) {
			result.put(screen.getId(), getContentsScreenTitle(screen));
		}
		return result;
	}
	
	private String getContentsScreenTitle(ContentsScreen screen) {
		String title = screen.getTitle().getFirstText();
		// A screen with no first title text is listed under its id.
		if ((title == null) || title.isEmpty())
			title = screen.getId();
		return title;
	}
	
	@Override
	public void deleteDocumentReferences(AppDefinition app, Document document) {
		super.deleteDocumentReferences(app, document);
		if ((app != null) && (document != null)) {
			AppLibrary library = (AppLibrary)app;
			deleteDocumentReferences(library.getContents().getItems(), document);
			// Matching items are removed both from the contents-wide item list and from every
			// screen's own list.
			for (ContentsScreen screen : library.getContents().getScreens()) {
				deleteDocumentReferences(screen.getItems(), document);
			}
		}
	}
	
	private void deleteDocumentReferences(ContentsItems items, Document document) {
		// Matches are collected first and removed after the loop, so the list is not changed while
		// it is being iterated. A matching item is dropped together with its sub-items, and only
		// non-matching items are searched recursively.
		List<ContentsItem> toRemove = new ArrayList<ContentsItem>();
		for (ContentsItem item: items) {
			if (isDocumentContentsItem(item, document))
				toRemove.add(item);
			else if (item.hasSubItems())
				deleteDocumentReferences(item.getSubItems(), document);
		}
		items.removeAll(toRemove);
	}

	private boolean isDocumentContentsItem(ContentsItem item, Document document) {
		boolean result = false;
		if ((item.getLinkType() == LinkType.LINK_TO_OTHER) && (item.getLinkLocation() == LinkLocation.DOCUMENT)) {
			// File names are compared ignoring case, and a document with a null file name never
			// matches.
			if ((document.getFilename() != null) && document.getFilename().equalsIgnoreCase(item.getLinkTarget()))
				result = true;
		}
		return result;
	}
}
