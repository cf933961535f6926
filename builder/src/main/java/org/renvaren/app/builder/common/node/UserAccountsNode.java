/*
 * User-accounts tree node mapped to the "User_Accounts" page and hidden in simple view; it shows a
 * card status that is on exactly when the app's feature set contains user-accounts.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class UserAccountsNode extends BaseNode {

	public UserAccountsNode(AppDefinition app) {
		super(app);
	}

	@Override
	public String getPageId() {
		return "User_Accounts";
	}

	@Override
	public boolean isVisibleInSimpleView() {
		return false;
	}

	@Override
	public String toString() {
		return getString("Node_User_Accounts");
	}

	@Override
	public String getImageType() {
		return TopicImageTypes.TOPIC_USER;
	}

	@Override
	public String getCardDescriptionStringId() {
		return "Tree_Parent_Card_User_Accounts_Description";
	}

	@Override
	public boolean hasCardStatus() {
		return true;
	}
	
	@Override
	public boolean isCardStatusOn() {
		AppDefinition app = getAppDefinition();
		// The null test short-circuits, so with no app definition the status reads off instead of
		// throwing; getAppConfig and getFeatures are then dereferenced without checks.
		return (app != null) && app.getAppConfig().getFeatures().hasFeature("user-accounts");
	}
}
