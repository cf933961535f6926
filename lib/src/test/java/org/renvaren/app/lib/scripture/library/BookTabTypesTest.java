package org.renvaren.app.lib.scripture.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.scripture.config.TabTypes;

/**
 * The tab row of a book with book tabs: one tab for the main text and one for each book tab,
 * also when a book tab's tab type has since been deleted.
 */
public class BookTabTypesTest {

	@Test
	public void bookTabWithDeletedTabTypeKeepsItsTab() {
		AppLibrary library = new AppLibrary(AppBuilderProgram.SAB);
		library.getConfig().getTabTypes().add("1");
		library.getConfig().getTabTypes().add("2");
		BookCollection bc = new BookCollection("C01", AppBuilderProgram.SAB);
		Book book = bc.addBook("JHN");
		book.setTabTypeId("1");
		bc.getOrAddBookTabs("JHN").add("3");
		bc.getOrAddBookTabs("JHN").add("2");

		TabTypes tabs = library.getTabTypesToDisplay(bc, book);
		assertEquals(3, tabs.size());
		assertEquals("2", tabs.get(2).getId());
	}
}
