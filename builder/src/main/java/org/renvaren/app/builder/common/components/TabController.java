package org.renvaren.app.builder.common.components;

/**
 * Interface for updating the tabs.
 */
public interface TabController
{
	/**
	 * Update the tabs.
	 */
	void updateTabs();

}
