package org.renvaren.app.builder.common.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Small helpers for building and reading Swing components.
 */
public class SwingUtils {

	private static final String DELETE_ACTION_KEY = "delete";

	public static JLabel buildLabel(String caption) {
		return new JLabel(caption);
	}

	public static JLabel buildBoldLabel(String caption) {
		JLabel label = new JLabel(caption);
		// deriveFont keeps the family and size and changes only the style.
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

	/**
	 * A text area that wraps at word boundaries; the listener (if any) hears every change.
	 */
	public static JTextArea buildTextArea(DocumentListener listener) {
		JTextArea textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		if (listener != null) {
			textArea.getDocument().addDocumentListener(listener);
		}
		return textArea;
	}

	/**
	 * A read-only, wrapping text area that looks like a label, for longer texts.
	 */
	public static JTextComponent buildTextAreaLabel(String caption) {
		JTextArea textArea = new JTextArea(caption);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// Transparent, with no border and no highlighter, so it shows the parent's background and
		// no selection is painted.
		textArea.setOpaque(false);
		textArea.setBorder(null);
		textArea.setHighlighter(null);
		// Label.font makes the text match ordinary labels; when the look and feel has none, the
		// area's own font stays.
		Font font = UIManager.getFont("Label.font");
		if (font != null) {
			textArea.setFont(font);
		}
		return textArea;
	}

	/**
	 * A text label placed under a check box, indented to line up with the check box's text.
	 */
	public static JTextComponent buildCheckBoxInfoLabel(JCheckBox chk, String caption) {
		JTextComponent label = buildTextAreaLabel(caption);
		label.setBorder(BorderFactory.createEmptyBorder(0, getCheckBoxTextIndent(chk), 0, 0));
		return label;
	}

	/**
	 * The distance from the left of a check box to the start of its text.
	 */
	public static int getCheckBoxTextIndent(JCheckBox chk) {
		Icon icon = UIManager.getIcon("CheckBox.icon");
		// 16 is used when the look and feel gives no check box icon.
		int iconWidth = (icon != null) ? icon.getIconWidth() : 16;
		Insets insets = chk.getInsets();
		// E.g. a left inset of 2, an icon 16 wide and a gap of 4 give an indent of 22.
		return insets.left + iconWidth + chk.getIconTextGap();
	}

	public static JSpinner buildSpinner(SpinnerNumberModel model, DocumentListener listener) {
		JSpinner spinner = new JSpinner(model);
		// The listener goes on the editor's text field, so it hears typed text before it is
		// committed. A spinner whose editor is not a DefaultEditor gets no listener.
		if (listener != null && spinner.getEditor() instanceof JSpinner.DefaultEditor) {
			((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().getDocument().addDocumentListener(listener);
		}
		return spinner;
	}

	public static int getSpinnerValue(JSpinner spinner) {
		try {
			// Commits text that was typed but not yet confirmed, so the value read matches what is
			// shown.
			spinner.commitEdit();
		} catch (java.text.ParseException e) {
			// keep the last valid value
		}
		// The model must hold Numbers; intValue truncates, so 2.7 gives 2.
		return ((Number) spinner.getValue()).intValue();
	}

	public static CompoundBorder createLineBorderWithPadding(int top, int left, int bottom, int right, Color color) {
		return BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color),
				BorderFactory.createEmptyBorder(top, left, bottom, right));
	}

	/**
	 * All the text of the text area, as it is.
	 */
	public static String getTextFromTextArea(JTextArea textArea) {
		return getTextFromTextArea(textArea, false);
	}

	/**
	 * The text of the text area with its line breaks as "\n", trimmed when asked.
	 */
	public static String getTextFromTextArea(JTextArea textArea, boolean trim) {
		String text = textArea.getText();
		// Windows line breaks become "\n"; a null text gives "".
		text = (text != null) ? text.replace("\r\n", "\n") : "";
		return trim ? text.trim() : text;
	}

	public static void setTextInTextArea(JTextArea textArea, String text) {
		textArea.setText(text != null ? text : "");
		// Moves the caret to the start so the view shows the beginning of the text.
		textArea.setCaretPosition(0);
	}

	/**
	 * One string per line; with trimEmptyLines, empty lines at the start and end are left out.
	 */
	public static List<String> getTextLinesFromTextArea(JTextArea textArea, boolean trimEmptyLines) {
		// The limit -1 keeps trailing empty strings: "a\n" gives ["a", ""], and an empty area
		// gives [""].
		List<String> lines = new ArrayList<>(Arrays.asList(getTextFromTextArea(textArea).split("\n", -1)));
		if (trimEmptyLines) {
			// Lines holding only whitespace count as empty. Empty lines between others stay, and
			// an area of only empty lines gives an empty list.
			while (!lines.isEmpty() && lines.get(0).trim().isEmpty()) {
				lines.remove(0);
			}
			while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().isEmpty()) {
				lines.remove(lines.size() - 1);
			}
		}
		return lines;
	}

	public static void setTextLinesInTextArea(JTextArea textArea, List<String> lines) {
		// A null list clears the area.
		setTextInTextArea(textArea, (lines != null) ? String.join("\n", lines) : "");
	}

	public static Window getRootWindow(Component component) {
		// Null when the component is in no window.
		return (component instanceof Window) ? (Window) component : SwingUtilities.getWindowAncestor(component);
	}

	public static void showPopupMenu(JPopupMenu menu, MouseEvent e) {
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Binds the Delete and Backspace keys to one action key in the input map, and gives that key
	 * for the action map.
	 */
	public static Object addDeleteKeyStrokes(InputMap inputMap) {
		// Both keys are bound without modifiers, so Shift+Delete and the like are not bound.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), DELETE_ACTION_KEY);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), DELETE_ACTION_KEY);
		// The caller must put the action into the matching action map under this key.
		return DELETE_ACTION_KEY;
	}

	/**
	 * Under the GTK look and feel the click that closes a popup menu also reaches the component
	 * under it; the popup is made to consume that click.
	 */
	public static void installGtkPopupBugWorkaround() {
		// Reads the current look and feel, so it takes effect only when called after GTK has been
		// set.
		if (UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getID().equals("GTK")) {
			UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);
		}
	}
}
