/*
 * Wraps one book collection as a tree node, keeping the collection and the settings given at
 * construction. Its label depends on the settings: when isSab is true it is built from the
 * collection's name and abbreviation, with a numbered default if both are blank; otherwise it is
 * the localized books string.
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

	public BookCollectionNode(AppDefinition rAppDef, BookCollection rBookCollection, Settings rSettings) {
		super(rAppDef);
		mBookCollection = rBookCollection;
		mSettings = rSettings;
	}

	@Override
	public String getPageId() {
		return "Book_Collection";
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	public BookCollection getBookCollection() {
		return mBookCollection;
	}

	@Override
	public String toString() {
		String s;
		if (mSettings.isSab()) {
			s = mBookCollection.getName().getFirstText();
			String a = mBookCollection.getAbbrev().getFirstText();
			// The abbreviation is added in parentheses only when it is non-blank and differs from
			// the name, so name "Old" with abbreviation "OT" gives "Old (OT)" and an empty name
			// gives "(OT)".
			if (StringUtils.isNotBlank(a) && !a.equals(s)) {
				if (StringUtils.isNotBlank(s))
					s += " ";
				s += "(" + a + ")";
			}
			if (StringUtils.isBlank(s)) {
				// The number is the collection's position in the library's list plus one, so the
				// first collection gets 1.
				int nSeq = getLibrary().getBookCollections().indexOf(mBookCollection);
				s = String.format(getString("Book_Collection_Default_Name_With_Number"), nSeq + 1);
			}
		}
		else {
			s = getString("Books");
		}
		return s;
	}

	@Override
	public String getIconName() {
		return "bc";
	}
}
