/*
 * Tree node for the book navigation page, returning fixed ids for its page, image and card
 * description and a localized label. getLibrary casts the node's app definition to an AppLibrary,
 * so the node must be built with a library.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class BookNavigationNode extends BaseNode {
	public BookNavigationNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Book_Navigation";
	}

	@Override
	public String toString() {
		return BaseNode.getString("Book_Navigation");
	}

	@Override
	public String getImageType() {
		return "book_navigation";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Book_Navigation_Description";
	}
}
