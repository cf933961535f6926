/*
 * A wizard page whose hooks all give permissive defaults: empty titles, standard captions, every
 * button enabled, the page shown, and each button click accepted. The owning wizard dialog sets
 * mListener when it shows the page, so notifyPageContentsChanged and moveToNextPage do nothing
 * until then.
 */
package org.renvaren.app.builder.common.dialog;

import java.awt.Component;
import java.awt.Container;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;

public class BaseWizardPage extends BasePanel {
	private WizardPageChangeListener mListener = null;
	
	public BaseWizardPage(Settings settings) {
		super(settings);
	}
	
	public String getPageTitle() { return ""; }
	public String getPageSubtitle() { return ""; }
	public String getCancelCaption() { return this.getString("Button_Cancel"); }
	public String getNextCaption() { return this.getString("Button_Next_With_Arrow"); }
	public boolean canCancel() { return true; }
	public boolean canBack() { return true; }
	public boolean canNext() { return true; }
	public boolean isPageShown() { return true;  }

	public void initialise() {}
	public void save() {}
	
	public void notifyPageContentsChanged() {
		if (mListener != null) {
			mListener.onPageContentsChanged();
		}
	}

	public WizardPageChangeListener getListener() { return mListener; }
	public void setListener(WizardPageChangeListener value) { mListener = value; }
	
	protected String getSelectedButtonText(ButtonGroup buttonGroup) {
		// Returns the text of the first selected button in group order, or null when none is
		// selected.
		Enumeration<AbstractButton> buttons = buttonGroup.getElements();
		while (buttons.hasMoreElements()) {
			AbstractButton button = buttons.nextElement();
			if (button.isSelected()) {
				return button.getText();
			}
		}
		return null;
	}
	
	protected void clickNextButton() {
		// Goes through the real Next button, so the dialog's onNextButtonClick check still runs,
		// unlike moveToNextPage; a disabled or missing button means nothing happens.
		Component root = SwingUtilities.getRoot(this);
		JButton nextButton = findButtonByName(root, "nextButton");
		if (nextButton != null && nextButton.isEnabled()) {
			nextButton.doClick();
		}
	}
	
	protected JButton findButtonByName(Component comp, String name) {
		// Depth-first search in component order; the first match wins, and a JButton's own
		// children are not searched.
		JButton result = null;
		if (comp instanceof JButton) {
			JButton button = (JButton)comp;
			if (name.equals(button.getName())) {
				result = button;
			}
		} else if (comp instanceof Container) {
			for (Component child : ((Container)comp).getComponents()) {
				result = findButtonByName(child, name);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returning false keeps the wizard on this page, or keeps the dialog open for Cancel.
	 */
	protected boolean onBackButtonClick() { return true; }
	protected boolean onCancelButtonClick() { return true; }
	protected boolean onNextButtonClick() { return true; }

	public boolean isNextButtonDefault() { return false; }
	
	public void moveToNextPage()
	{
		if (mListener != null) {
			mListener.onMoveToNextPage();
		}
	}
}
