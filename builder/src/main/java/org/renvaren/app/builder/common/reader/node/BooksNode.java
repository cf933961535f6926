/*
 * Tree node for the book collections page, with a fixed page id and a localized label; getLibrary
 * casts its app definition to an AppLibrary.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class BooksNode extends BaseNode {
	public BooksNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Book_Collections";
	}

	@Override
	public String toString() {
		return BaseNode.getString("Books");
	}
}
