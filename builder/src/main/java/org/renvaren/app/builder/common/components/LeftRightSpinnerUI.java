package org.renvaren.app.builder.common.components;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicSpinnerUI;

/**
 * A spinner look with the previous button on the left of the value and the next button on its
 * right, both pointing sideways.
 */
public class LeftRightSpinnerUI extends BasicSpinnerUI {

	@Override
	protected Component createNextButton() {
		Component button = new BasicArrowButton(SwingConstants.EAST);
		button.setName("Spinner.nextButton");
		installNextButtonListeners(button);
		return button;
	}

	@Override
	protected Component createPreviousButton() {
		Component button = new BasicArrowButton(SwingConstants.WEST);
		button.setName("Spinner.previousButton");
		installPreviousButtonListeners(button);
		return button;
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		c.removeAll();
		c.setLayout(new BorderLayout());
		c.add(createPreviousButton(), BorderLayout.WEST);
		c.add(createEditor(), BorderLayout.CENTER);
		c.add(createNextButton(), BorderLayout.EAST);
	}

	@Override
	protected void replaceEditor(JComponent oldEditor, JComponent newEditor) {
		spinner.remove(oldEditor);
		spinner.add(newEditor, BorderLayout.CENTER);
	}
}
