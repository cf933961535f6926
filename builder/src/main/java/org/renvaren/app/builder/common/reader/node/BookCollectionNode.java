/*
 * Tree node for one book collection that returns a fixed page id and icon name. In the isSab mode
 * it builds its label from the collection's name and abbreviation; otherwise it shows a generic
 * string.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class BookCollectionNode extends BaseNode {

    private final BookCollection mBookCollection;
    private final Settings mSettings;

    public BookCollectionNode(AppDefinition app, BookCollection bc, Settings settings) {
        super(app);
        mBookCollection = bc;
        mSettings = settings;
    }

    @Override
    public String getPageId() {
        return "Book_Collection";
    }

    
    /**
     * Casts the node's app definition, so it throws ClassCastException unless the node was built
     * with an AppLibrary.
     */
    public AppLibrary getLibrary() {
        return (AppLibrary)getAppDefinition();
    }
    
    public BookCollection getBookCollection() {
        return mBookCollection;
    }

    @Override
    public String toString() {
        // Traces of the isSab branch: name "Gospels" with abbrev "GO" gives "Gospels (GO)"; a
        // blank name with "GO" gives "(GO)"; an abbrev equal to the name is dropped; if both are
        // blank, the third collection gets the default text formatted with 3.
        String displayName;
        if (mSettings.isSab()) {
            displayName = mBookCollection.getName().getFirstText();
            String abbrev = mBookCollection.getAbbrev().getFirstText();
            if (StringUtils.isNotBlank(abbrev) && !abbrev.equals(displayName)) {
                if (StringUtils.isNotBlank(displayName))
                    displayName += " ";
                displayName += "(" + abbrev + ")";
            }
            if (StringUtils.isBlank(displayName)) {
                // indexOf is zero-based, hence the +1; a collection missing from the library list
                // gives -1 and so the number 0.
                int index = getLibrary().getBookCollections().indexOf(mBookCollection);
                displayName = StringUtils.format(getString("Book_Collection_Default_Name_With_Number"),
                                    index + 1);
            }
        } else {
            displayName = getString("Books");
        }
        return displayName;
    }

    @Override
    public String getIconName() {
        return "bc";
    }
}
