package org.renvaren.app.builder.dictionary.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A small, reusable search text field with an integrated clear ("X") button. The button
 * only appears while there is text, Escape or the X button clears the field, and a
 * placeholder hint is shown when empty.
 *
 * <p>The X button is drawn inside the text field (via {@link ClearButtonLayout}) rather
 * than beside it, so it hugs the field's own right edge and stays aligned with the field
 * no matter how wide that field is made.</p>
 *
 * <p>Implemented as a plain {@code JPanel} wrapping the field rather than a subclass of
 * {@code javax.swing.JTextField}; the field is exposed via {@link #getTextField()}.</p>
 */
public class SearchField extends JPanel
{
	/**
	 * A client property read by look-and-feels that support placeholder hints; others ignore it.
	 */
	private static final String PLACEHOLDER_TEXT = "JTextField.placeholderText";
	private static final String SYMBOL_CLEAR = "\u2715";

	private static final String ACTION_CLEAR = "clearSearch";

	private final JTextField mTextField;
	private final JButton mBtnClear;

	/**
	 * Creates a search field.
	 *
	 * @param placeholder hint text shown while empty
	 * @param clearToolTip tooltip for the clear button
	 */
	public SearchField(String placeholder, String clearToolTip)
	{
		super(new BorderLayout());
		setOpaque(false);

		mTextField = new JTextField();
		mTextField.putClientProperty(PLACEHOLDER_TEXT, placeholder);

		mBtnClear = new JButton(SYMBOL_CLEAR);
		mBtnClear.setToolTipText(clearToolTip);
		// Not focusable, so clicking the X leaves keyboard focus in the text field.
		mBtnClear.setFocusable(false);
		mBtnClear.setBorderPainted(false);
		mBtnClear.setContentAreaFilled(false);
		mBtnClear.setMargin(new Insets(0, 2, 0, 2));
		mBtnClear.setBorder(new EmptyBorder(0, 2, 0, 2));
		mBtnClear.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		mBtnClear.addActionListener(e -> clear());

		// Bind Escape to a "clear" action so it is handled whenever the field is focused.
		mTextField.getInputMap(JComponent.WHEN_FOCUSED).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_CLEAR);
		mTextField.getActionMap().put(ACTION_CLEAR, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				clear();
			}
		});

		mTextField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				updateClearButton();
			}

			public void removeUpdate(DocumentEvent e)
			{
				updateClearButton();
			}

			public void changedUpdate(DocumentEvent e)
			{
				updateClearButton();
			}
		});

		// Keep typed text out from under the overlaid X: reserve space for the button's
		// width on the right of the text area.
		Insets margin = mTextField.getMargin();
		// Measured before the button is added to the field and before it is hidden, using its
		// preferred width.
		int buttonWidth = mBtnClear.getPreferredSize().width;
		mTextField.setMargin(new Insets(margin.top, margin.left, margin.bottom,
			margin.right + buttonWidth));
		// Pin the X to the field's right edge, dropping it straight into the text field. It
		// hugs the field's own edge and stays aligned however wide the field is made. The
		// reserved right margin above keeps typed text clear of it.
		mTextField.setLayout(new ClearButtonLayout());
		mTextField.add(mBtnClear);

		add(mTextField, BorderLayout.CENTER);

		// Hides the button at the start, since the field begins empty.
		updateClearButton();
	}

	/**
	 * Gets the underlying text field (e.g. to add focus listeners).
	 */
	public JTextField getTextField()
	{
		return mTextField;
	}

	/**
	 * Gets the current text.
	 */
	public String getText()
	{
		return mTextField.getText();
	}

	/**
	 * Sets the text.
	 */
	public void setText(String text)
	{
		mTextField.setText(text);
	}

	/**
	 * Clears the text and refocuses the field.
	 */
	private void clear()
	{
		mTextField.setText("");
		// Focus returns to the field so typing can continue right after clearing with the mouse.
		mTextField.requestFocusInWindow();
	}

	/**
	 * Shows or hides the clear button depending on whether there is text.
	 */
	private void updateClearButton()
	{
		mBtnClear.setVisible(!mTextField.getText().isEmpty());
	}

	/**
	 * Positions the clear button in the reserved space at the text field's right edge, so
	 * it stays aligned with the field however wide it is made.
	 */
	private class ClearButtonLayout implements LayoutManager
	{
		@Override
		public void addLayoutComponent(String name, Component comp)
		{
		}

		@Override
		public void removeLayoutComponent(Component comp)
		{
		}

		@Override
		public Dimension preferredLayoutSize(Container parent)
		{
			// Reports no size so the button inside never changes the text field's own preferred or
			// minimum size.
			return new Dimension(0, 0);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent)
		{
			return new Dimension(0, 0);
		}

		@Override
		public void layoutContainer(Container parent)
		{
			Insets insets = parent.getInsets();
			int width = mBtnClear.getPreferredSize().width;
			// The button starts at the inner edge of the right inset, which includes the extra
			// margin reserved for it, so it sits in that space rather than over the text.
			mBtnClear.setBounds(parent.getWidth() - insets.right, insets.top, width,
				parent.getHeight() - insets.top - insets.bottom);
		}
	}
}
