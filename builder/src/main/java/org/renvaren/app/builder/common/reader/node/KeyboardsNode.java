/*
 * Tree node for the keyboards page, supplying only a fixed page id, a localized label and an image
 * type, with no state of its own.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;

public class KeyboardsNode extends BaseNode {
	public KeyboardsNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	@Override
	public String getPageId() {
		return "Keyboards";
	}

	@Override
	public String toString() {
		return BaseNode.getString("Keyboards");
	}

	@Override
	public String getImageType() {
		return "keyboard";
	}
}
