/*
 * Supplies the reader-specific dialogs and menu table pane the builder asks for, and adds or
 * removes entries in the library's contents menu. Each add method casts the app definition to
 * AppLibrary, makes sure a home screen exists and picks the target screen by id, falling back to
 * the first screen when the id is empty or matches no screen. Documents and feeds are added as
 * items on the chosen screen. Books are added to the menu's top-level item list and then to the
 * screen, under an id that neither list uses yet. Deleting a document strips its links from the
 * top-level items, from every screen and from their nested sub-items.
 */
package org.renvaren.app.builder.common.reader.settings;

import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
	public MenuItemWizardDialog buildMenuItemWizardDialog(Window parent, AppDefinition appDef, Settings settings,
			boolean forDrawer) {
		return new CommonReaderMenuItemWizardDialog(parent, settings, appDef, forDrawer);
	}
	@Override
	public MenuItemEditDialog buildMenuItemEditDialog(Window parent, AppDefinition appDef, Settings settings,
			NavigationMenuItem menuItem, boolean forDrawer) {
		return new CommonReaderMenuItemEditDialog(parent, appDef, settings, menuItem, forDrawer);
	}
	
	@Override
	public MenuItemsTablePane buildMenuItemsTablePane(Settings settings, boolean forDrawerTable) {
		return new CommonReaderMenuItemsTablePane(settings, forDrawerTable);
	}

	@Override
	public SettingsDialog buildSettingsDialog(Window parent, Settings settings) {
		// The cast requires the settings to be CommonReaderSettings.
		return new CommonReaderSettingsDialog(parent, (CommonReaderSettings)settings);
	}

	@Override
	public ImageDialog buildImageDialog(Window parent, AppDefinition appDef, Settings settings, Image image,
			String title, String helpId) {
		// Only the help id "background" gets the text-on-image dialog; any other id, null
		// included, uses the base dialog.
		if ("background".equals(helpId))
		{
			return new TextOnImageImageDialog(parent, appDef, settings, image, title);
		}
		return super.buildImageDialog(parent, appDef, settings, image, title, helpId);
	}
	
	@Override
	public void addToContentsMenu(AppDefinition appDef, Document document) {
		AppLibrary appLib = (AppLibrary)appDef;
		// A home screen is ensured before the first screen's id is read, and that id is then
		// resolved again by the overload below.
		appLib.getContents().addHomeScreenIfNotAlready();
		ContentsScreen firstScreen = appLib.getContents().getFirstScreen();
		addToContentsMenu(appDef, document, firstScreen.getId());
	}

	@Override
	public void addToContentsMenu(AppDefinition appDef, Document document, String contentsScreenId) {
		AppLibrary appLib = (AppLibrary)appDef;
		Contents contentsMenu = appLib.getContents();
		contentsMenu.addHomeScreenIfNotAlready();
		ContentsScreen contentsScreen = null;
		// A null or empty id, or one that matches no screen, falls back to the first screen.
		if (contentsScreenId != null && !contentsScreenId.isEmpty())
		{
			contentsScreen = contentsMenu.getScreens().getFromId(contentsScreenId);
		}
		if (contentsScreen == null)
		{
			contentsScreen = contentsMenu.getFirstScreen();
		}
		// The item is created through the screen's own item list, so it lands on that screen and
		// not in the menu's top-level list.
		ContentsItem menuItem = contentsScreen.getItems().add();
		menuItem.setLinkType(LinkType.LINK_TO_OTHER);
		menuItem.setLinkLocation(LinkLocation.DOCUMENT);
		menuItem.getTitle().addOrModifyDefault(document.getTitle());
		menuItem.setLinkTarget(document.getFilename());
		// The contents image comes from the PDF document; no image is set when the creator returns
		// null or an empty name.
		String imageFilename = new PdfDocumentImageCreator().createContentsImage(appLib, document);
		if (imageFilename != null && !imageFilename.isEmpty())
		{
			menuItem.setImageFilename(imageFilename);
		}
	}
	
	public void addToContentsMenu(AppDefinition appDef, BookCollection bookCollection, Book book) {
		AppLibrary appLib = (AppLibrary)appDef;
		appLib.getContents().addHomeScreenIfNotAlready();
		ContentsScreen firstScreen = appLib.getContents().getFirstScreen();
		addToContentsMenu(appDef, bookCollection, book, firstScreen.getId());
	}

	public void addToContentsMenu(AppDefinition appDef, BookCollection bookCollection, Book book, String contentsScreenId) {
		AppLibrary appLib = (AppLibrary)appDef;
		Contents contentMenu = appLib.getContents();
		ContentsScreen contentsScreen = getContentsScreen(appLib, contentsScreenId);
		// The title type is set to the app name only while the top-level list is still empty, that
		// is, when the first item is added there.
		if (contentMenu.getItems().isEmpty())
		{
			contentMenu.setTitleType(ContentsTitleType.APP_NAME);
		}
		// The item goes into the menu-wide list now and onto the screen at the end, if it is not
		// already there, so its id must be unused in both.
		ContentsItem menuItem = new ContentsItem(getUniqueContentsItemId(contentMenu, contentsScreen));
		contentMenu.getItems().add(menuItem);
		menuItem.setLinkType(LinkType.LINK_TO_REFERENCE);
		menuItem.setLinkTarget(getBookLinkTarget(appLib, bookCollection, book));
		menuItem.getTitle().addOrModifyDefault(getBookTitle(book));
		// The show-reference value is stored as a boolean feature on the item.
		boolean showRef = isShowReferenceForBookItem(appLib, book);
		menuItem.getFeatures().setBooleanValue("show-reference", showRef);
		String imageFilename = getBookContentsImageFilename(appLib, bookCollection, book);
		if (StringUtils.isNotBlank(imageFilename)) {
			menuItem.setImageFilename(imageFilename);
		}
		contentsScreen.addItemIfNotAlready(menuItem);
	}
	
	/**
	 * Counts up from 1 and returns the first number used as an id in neither list. If the menu
	 * holds 1 and 2 and the screen holds 3, the result is 4.
	 */
	private String getUniqueContentsItemId(Contents contentMenu, ContentsScreen contentsScreen) {
		String id;
		int index = 1;
		id = Integer.toString(index);
		while (contentMenu.getItems().getFromId(id) != null || contentsScreen.getItems().getFromId(id) != null)
		{
			index++;
			id = Integer.toString(index);
		}
		return id;
	}
	
	/**
	 * A null collection or the first collection gives the book id alone; any other collection adds
	 * its id and a slash, so collection C2 and book MAT give C2/MAT. If the library has no first
	 * collection, every non-null collection gets the prefix.
	 */
	private String getBookLinkTarget( AppLibrary appLib, BookCollection bookCollection, Book book) {
		String target = book.getBookId();
		BookCollection bookCollectionFirst = appLib.getFirstBookCollection();
		if (bookCollection != null && (bookCollectionFirst == null || 
				!bookCollection.getId().equals(bookCollectionFirst.getId())))
		{
			target = bookCollection.getId() + "/" + target;
		}
		return target;
	}
	
	/**
	 * Uses the book id when the name is blank.
	 */
	private String getBookTitle(Book book) {
		String title = book.getName();
		if (StringUtils.isBlank(title))
		{
			title = book.getBookId();
		}
		return title;
	}
	
	/**
	 * True only when the config's isSab is true and the book is neither a Bloom book nor sourced
	 * from DOCX or HTML.
	 */
	private boolean isShowReferenceForBookItem(AppLibrary appLib, Book book) {
		boolean result = false;
		if (appLib.getConfig().isSab() && !book.isBloomBook() && 
				book.getBookSourceType() != BookSourceType.DOCX && 
				book.getBookSourceType() != BookSourceType.HTML)
		{
			result = true;
		}
		return result;
	}

	/**
	 * Books shown with the Bloom player have their contents image copied by BookManager; other
	 * books use their default contents image. A blank result leaves the item without an image.
	 */
	private String getBookContentsImageFilename(AppLibrary appLib, BookCollection bookCollection, Book book) {
		String imageFilename;
		if (book.isUsingBloomPlayer())
		{
			imageFilename = BookManager.copyBloomBookContentsImage(appLib, bookCollection, book);
		}
		else
		{
			imageFilename = book.getDefaultContentsImage();
		}
		return imageFilename;
	}
	
	@Override
	public void addToContentsMenu(AppDefinition appDef, Feed feed) {
		AppLibrary appLib = (AppLibrary)appDef;
		appLib.getContents().addHomeScreenIfNotAlready();
		ContentsScreen firstScreen = appLib.getContents().getFirstScreen();
		addToContentsMenu(appDef, feed, firstScreen.getId());
	}

	@Override
	public void addToContentsMenu(AppDefinition appDef, Feed feed, String contentsScreenId) {
		AppLibrary appLib = (AppLibrary)appDef;
		ContentsScreen contentsScreen = getContentsScreen(appLib, contentsScreenId);
		// Feed links are items of type LINK_TO_OTHER with location FEED, targeting the feed id.
		ContentsItem menuItem = contentsScreen.getItems().add();
		menuItem.setLinkType(LinkType.LINK_TO_OTHER);
		menuItem.setLinkLocation(LinkLocation.FEED);
		menuItem.getTitle().addOrModifyDefault(getFeedTitle(feed));
		menuItem.setLinkTarget(feed.getId());
	}

	@Override
	public void addFeedItemsToContentsMenu(AppDefinition appDef, Feed feed) {
		AppLibrary appLib = (AppLibrary)appDef;
		appLib.getContents().addHomeScreenIfNotAlready();
		ContentsScreen firstScreen = appLib.getContents().getFirstScreen();
		addFeedItemsToContentsMenu(appDef, feed, firstScreen.getId());
	}
	
	@Override
	public void addFeedItemsToContentsMenu(AppDefinition appDef, Feed feed, String contentsScreenId) {
		AppLibrary appLib = (AppLibrary)appDef;
		ContentsScreen contentsScreen = getContentsScreen(appLib, contentsScreenId);
		// This item carries the FEED item type instead of a link type and location.
		ContentsItem menuItem = contentsScreen.getItems().add();
		menuItem.setItemType(ContentsItemType.FEED);
		menuItem.setLinkTarget(feed.getId());
		menuItem.getTitle().addOrModifyDefault(getFeedTitle(feed));
	}

	/**
	 * Screen lookup shared by the book and feed paths: it ensures a home screen, then resolves the
	 * id with the first-screen fallback.
	 */
	private ContentsScreen getContentsScreen( AppLibrary appLib, String contentsScreenId) {
		Contents contentsMenu = appLib.getContents();
		contentsMenu.addHomeScreenIfNotAlready();
		ContentsScreen contentsScreen = null;
		if (contentsScreenId != null && !contentsScreenId.isEmpty())
		{
			contentsScreen = contentsMenu.getScreens().getFromId(contentsScreenId);
		}
		if (contentsScreen == null)
		{
			contentsScreen = contentsMenu.getFirstScreen();
		}
		return contentsScreen;
	}

	/**
	 * Uses the feed id when the title is blank.
	 */
	private String getFeedTitle(Feed feed) {
		String title = feed.getTitle();
		if (StringUtils.isBlank(title))
		{
			title = feed.getId();
		}
		return title;
	}
	
	@Override
	public Map<String,String> getContentsMenuScreens(AppDefinition appDef) {
		// LinkedHashMap keeps the screens in menu order and maps each id to its first title text,
		// or to the id itself when that text is null or empty.
		Map<String,String> result = new LinkedHashMap<String,String>();
		AppLibrary appLib = (AppLibrary)appDef;
		for (ContentsScreen screen : appLib.getContents().getScreens())
		{
			result.put(screen.getId(), getContentsScreenTitle(screen));
		}
		return result;
	}

	private String getContentsScreenTitle(ContentsScreen screen) {
		String title = screen.getTitle().getFirstText();
		return (title != null && !title.isEmpty()) ? title : screen.getId();
	}

	@Override
	public void deleteDocumentReferences(AppDefinition appDef, Document document) {
		// The base class removes its own references first; contents items are removed only when
		// both arguments are non-null.
		super.deleteDocumentReferences(appDef, document);
		if (appDef != null && document != null)
		{
			AppLibrary appLib = (AppLibrary)appDef;
			Contents contentsMenus = appLib.getContents();
			deleteDocumentReferences(contentsMenus.getItems(), document);
			for (ContentsScreen screen : contentsMenus.getScreens())
			{
				deleteDocumentReferences(screen.getItems(), document);
			}
		}
	}

	private void deleteDocumentReferences(ContentsItems items, Document document) {
		// Matches are collected and removed after the loop rather than while iterating. Sub-items
		// are searched only inside items that stay, since a removed item takes its sub-items with
		// it.
		List<ContentsItem> toRemove = new ArrayList<ContentsItem>();
		for (ContentsItem item : items)
		{
			if (isDocumentContentsItem(item, document))
			{
				toRemove.add(item);
			}
			else
			{
				if (item.hasSubItems())
				{
					deleteDocumentReferences(item.getSubItems(), document);
				}
			}
		}
		items.removeAll(toRemove);
	}

	private boolean isDocumentContentsItem(ContentsItem item, Document document) {
		boolean result = false;
		// A match needs a LINK_TO_OTHER item with location DOCUMENT whose target equals the
		// document's filename, ignoring case; a document with no filename matches no item.
		if (item.getLinkType() == LinkType.LINK_TO_OTHER && item.getLinkLocation() == LinkLocation.DOCUMENT)
		{
			if (document.getFilename() != null && document.getFilename().equalsIgnoreCase(item.getLinkTarget()))
			{
				result = true;
			}
		}
		return result;
	}
}
