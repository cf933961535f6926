/*
 * Configures the verse-by-verse layout, whose page the writer builds from up to three selected
 * collection fields.
 */
package org.renvaren.app.android.scripture.layout;

import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutVerseByVerseConfigFragment extends LayoutConfigFragment {

    public static LayoutVerseByVerseConfigFragment newInstance() {
        return new LayoutVerseByVerseConfigFragment();
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.VERSE_BY_VERSE;
    }

    @Override
    protected String getHtml(LayoutDisplayWriter writer) {
        return writer.getHtmlForVerseByVerseLayoutPage(mSelectedBookCollection1, mSelectedBookCollection2, mSelectedBookCollection3);
    }

    @Override
    protected int getLayoutItemIndexForAddedBookCollection() {
        AppLibrary library = getLibrary();
        return ((library != null) && library.hasThirdVerseByVerseLayoutSelector() ? 2 : 1); // 0-based index
    }
}
