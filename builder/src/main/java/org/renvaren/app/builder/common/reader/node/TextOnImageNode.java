/*
 * Tree node for the text-on-image page, with fixed ids for page, image and card description and a
 * localized label, plus a card status.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("javadoc")
public class TextOnImageNode extends BaseNode {
	public TextOnImageNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Text_On_Image";
	}

	@Override
	public String toString() {
		return BaseNode.getString("Text_On_Image");
	}

	@Override
	public String getImageType() {
		return "text_image";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Text_On_Image_Description";
	}

	@Override
	public boolean hasCardStatus() {
		return true;
	}

	@Override
	public boolean isCardStatusOn() {
		AppLibrary lib = getLibrary();
		// The status follows the single text-on-image feature flag in the library's config; a null
		// library stops the expression at false before the config is read.
		return lib != null && lib.getConfig().getFeatures().hasFeature("text-on-image");
	}
}
