/*
 * Tree node for the radio stations page, hidden in the simple view, with fixed ids for page, image
 * and card description and a localized label. Its card status is on only when the library exists
 * and has a radio station.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

@SuppressWarnings("javadoc")
public class RadioNode extends BaseNode {
	public RadioNode(AppDefinition rAppDef) {
		super(rAppDef);
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Radio";
	}

	@Override
	public boolean isVisibleInSimpleView() {
		return false;
	}

	@Override
	public String toString() {
		return BaseNode.getString("Radio_Stations_Node");
	}

	@Override
	public String getImageType() {
		return "radio";
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_Radio_Description";
	}

	@Override
	public boolean hasCardStatus() {
		return true;
	}

	@Override
	public boolean isCardStatusOn() {
		AppLibrary lib = getLibrary();
		return lib != null && lib.hasRadioStation();
	}
}
