/*
 * Callbacks a wizard page uses to report changes or request the next page.
 */
package org.renvaren.app.builder.common.dialog;

public interface WizardPageChangeListener
{
	void onPageContentsChanged();
	void onMoveToNextPage();
}
