package org.renvaren.app.builder.keyboard.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;

/**
 * Screens node for the app tree
 *
 */
public class ScreensNode extends BaseNode { 
	/**
	 * Tree node under which the app's screens are listed.
	 */
	public ScreensNode(AppDefinition app) {
		super(app);
	}
	
	/**
	 * Gets the text to display for the project tree node.
	 */
	@Override
    public String toString() {
        // Label comes from the localized string table.
        return getString("Screens"); //$NON-NLS-1$
    }
}
