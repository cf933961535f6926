/*
 * Settings page for the verse-by-verse layout, which is marked with LayoutMode.VERSE_BY_VERSE.
 */
package org.renvaren.app.android.scripture.layout;

import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutVerseByVerseConfigFragment extends LayoutConfigFragment {
    public static LayoutVerseByVerseConfigFragment newInstance() {
        return (new LayoutVerseByVerseConfigFragment());
    }

    @Override
    public LayoutMode getLayoutMode() {
        return (LayoutMode.VERSE_BY_VERSE);
    }

    @Override
    protected String getHtml(LayoutDisplayWriter writer) {
        // The first three selected-collection fields go to the writer, so the page shows the
        // current choice for each of the three slots.
        return (writer.getHtmlForVerseByVerseLayoutPage(mSelectedBookCollection1,
                                        mSelectedBookCollection2, mSelectedBookCollection3));
    }
}
