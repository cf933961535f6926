/*
 * Supplies the shared plumbing for the builder's modal dialogs: localized strings, labels and text
 * areas built through shared helpers, ready-made button rows, tab lookup by caption, and
 * conversion of dialog units to pixels. Cancel and Close buttons and the Escape key all run
 * through cancel(), which clears mSuccess and hides the dialog, so a subclass that overrides
 * cancel() changes all of them at once. The OK button runs confirm(), which does nothing here.
 * isSuccessful() reports the flag once the dialog is hidden. Settings must be set before
 * getBuildEnv() is used, and setting them also adjusts window decoration.
 */
package org.renvaren.app.builder.common.dialog;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.ConstantSize;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Size;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Base class for all simple dialogs.
 * 
 * Note that most dimensions are in Dialog Units.
 */
public abstract class BaseDialog extends JDialog {
	/**
	 * Converts dialog units to pixels against this dialog; used only by the two
	 * dialogUnit*ToPixels methods.
	 */
	private final DefaultUnitConverter mUnitConverter;
	/**
	 * Starts false; cancel() clears it, and only setSuccessful() or a subclass sets it true.
	 */
	protected boolean mSuccess = false;
	private Settings mSettings;
	/**
	 * Set only by buildOkCancelButtonPanel and null until then, so getOkButton() and
	 * setOkButtonAsDefault() depend on that panel being built first.
	 */
	private JButton btnOK;
	/**
	 * Set by both buildOkCancelButtonPanel and buildCancelButtonPanel, so it holds the button from
	 * whichever of them ran last.
	 */
	private JButton btnCancel;
	
	public BaseDialog(Window window, String title) {
		// Document-modal: while shown, the dialog blocks input to the other windows in its owner's
		// document tree. Escape is wired here so every subclass gets it without extra calls.
		super(window, title, Dialog.ModalityType.DOCUMENT_MODAL);
		initEscapeKeyAction();
		this.setResizable(false);
		mUnitConverter = DefaultUnitConverter.getInstance();
	}
	
	/* StringManager */
	protected static String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}	
	protected static String getString(String id, String lang) {
		return StringManager.INSTANCE.getString(id, lang);
	}	
	protected String getStringFormat(String id, Object... args) {
		return StringManager.INSTANCE.getStringFormat(id, args);
	}
	
	/* Label */
	protected JLabel buildLabel(String caption) {
		return SwingUtils.buildLabel(caption);	
	}
	protected JLabel buildBoldLabel(String caption) {
		return SwingUtils.buildBoldLabel(caption);	
	}
	protected JLabel buildMultiLineLabel(String caption) {
		JLabel label = buildLabel("");
		// The label is created with an empty caption first so its resolved font is known; the HTML
		// then copies that font, letting long captions wrap inside the label.
		label.setText(buildHtmlLabelText(label, caption));
		return label;
	}
	
	/* TextArea */
	protected JTextArea buildTextArea(DocumentListener listener) {
		return SwingUtils.buildTextArea(listener);
	}
	protected JTextComponent buildTextAreaLabel(String caption) {
		return SwingUtils.buildTextAreaLabel(caption);
	}
	
	/**
	 * Strips one outer html wrapper and re-wraps the text in a body styled with the label's font.
	 * For example, caption "<HTML>One<br>Two</HTML>" with a 12 pt Dialog font gives start 6, the
	 * text "One<br>Two", and a body with font-family &quot;Dialog&quot; and font-size 12pt around
	 * it. A null caption gives an empty body.
	 */
	private String buildHtmlLabelText(JLabel label, String caption) {
		String text = StringUtils.nullToEmpty(caption).trim();
		String lowerText = text.toLowerCase();
		String family = label.getFont().getFamily().replace("\"", "&quot;");
		// The tag test uses the lower-cased copy so <HTML> matches too, while the substring is cut
		// from the original text to keep its case.
		if (lowerText.startsWith("<html>") && lowerText.endsWith("</html>")) {
			int start = text.indexOf('>') + 1;
			int end = lowerText.lastIndexOf("</html>");
			text = start > 0 && end >= start ? text.substring(start, end) : text;
		}
		// The label's own font family and point size are copied into the body style, so wrapped
		// text matches plain labels. The family is quoted with &quot; because names may contain
		// spaces.
		final String result = "<html><body style=\"font-family: &quot;"
				+ family
				+ "&quot;; font-size: "
				+ label.getFont().getSize()
				+ "pt;\">"
				+ text
				+ "</body></html>";
		
		return result;
	}
	
	/* Panels for the Buttons */
	protected JPanel buildOkCancelButtonPanel() {
		JPanel buttonsPanel = new JPanel();
		// Three dialog units of padding on each side, converted separately for Y and X because
		// horizontal and vertical dialog units convert with different factors.
		buttonsPanel.setBorder(new EmptyBorder(
				dialogUnitYToPixels(3),
				dialogUnitXToPixels(3),
				dialogUnitYToPixels(3),
				dialogUnitXToPixels(3)
				));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		btnOK = new JButton();
		btnOK.setText(getString("Button_OK"));
		// confirm() does not hide the dialog by itself; an override decides whether to close.
		btnOK.addActionListener(e -> confirm());
		buttonsPanel.add(btnOK);
		
		btnCancel = new JButton();
		btnCancel.setText(getString("Button_Cancel"));
		btnCancel.addActionListener(e -> cancel());
		buttonsPanel.add(btnCancel);
		
		// make sure both buttons are the same size
		btnOK.setPreferredSize(btnCancel.getPreferredSize());
		
		return buttonsPanel;
	}
	
	protected JPanel buildCloseButtonPanel() {
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(new EmptyBorder(
				dialogUnitYToPixels(3),
				dialogUnitXToPixels(3),
				dialogUnitYToPixels(3),
				dialogUnitXToPixels(3)
				));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		JButton btnClose = new JButton();
		btnClose.setText(getString("Button_Close"));
		// Close takes the cancel path, so mSuccess is false after closing this way.
		btnClose.addActionListener(e -> cancel());
		buttonsPanel.add(btnClose);
		
		return buttonsPanel;

	}
	
	protected JPanel buildCancelButtonPanel() {
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(new EmptyBorder(
				dialogUnitYToPixels(3),
				dialogUnitXToPixels(3),
				dialogUnitYToPixels(3),
				dialogUnitXToPixels(3)
				));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		// Replaces any Cancel button stored by an earlier buildOkCancelButtonPanel call.
		btnCancel = new JButton();
		btnCancel.setText(getString("Button_Cancel"));
		btnCancel.addActionListener(e -> cancel());
		buttonsPanel.add(btnCancel);
		
		return buttonsPanel;
	}
	
	/**
	 * Must follow buildOkCancelButtonPanel; before that btnOK is null and the root pane ends up
	 * with no default button.
	 */
	protected void setOkButtonAsDefault(boolean isDefault) {
		// The OK button is always made the default, whatever the argument.
		getRootPane().setDefaultButton(btnOK);
	}
	
	protected JButton getOkButton() { return btnOK; }
	protected JButton getCancelButton() { return btnCancel; }
	
	protected JPanel buildOkButtonPanel() {
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(new EmptyBorder(
				dialogUnitYToPixels(3),
				dialogUnitXToPixels(3),
				dialogUnitYToPixels(3),
				dialogUnitXToPixels(3)
				));
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		// This local button is separate from the btnOK field, so getOkButton() and
		// setOkButtonAsDefault() do not see it.
		JButton btnOK = new JButton();
		btnOK.setText(getString("Button_OK"));
		btnOK.addActionListener(e -> cancel());
		buttonsPanel.add(btnOK);
		
		return buttonsPanel;
	}
	
	/**
	 * Clears the result flag before hiding, so a modal setVisible(true) returns with
	 * isSuccessful() false.
	 */
	protected void cancel() {
		mSuccess = false;
		this.setVisible(false);
	}
	/**
	 * Empty here: pressing OK neither sets mSuccess nor hides the dialog unless a subclass
	 * overrides this.
	 */
	protected void confirm() {
	}

	public boolean isSuccessful() { return mSuccess; }
	public void setSuccessful(boolean success) { mSuccess = success; }
	
	private void initEscapeKeyAction()
	{
		final JRootPane rootPane = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW makes Escape fire whichever component in the dialog has focus.
		// The action calls cancel() on the instance, so a subclass override such as the wizard's
		// runs instead.
		final InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		final ActionMap actionMap = rootPane.getActionMap();

		final Action cancelAction = new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				BaseDialog.this.cancel();
			}
		};
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		actionMap.put("cancel", cancelAction);
	}
	
	public Settings getSettings() { return mSettings; }
	/**
	 * Also applies the theme, so this must run before the dialog becomes displayable; AWT rejects
	 * setUndecorated after that with IllegalComponentStateException.
	 */
	public void setSettings(Settings settings) {
		mSettings = settings;
		this.updateTheme();
	}
	
	/**
	 * Selects the tab whose title equals the caption or its localized string; a blank caption or
	 * no match leaves the selection unchanged.
	 */
	public void moveToTabWithTitle(JTabbedPane tabs, String mMethodCaption) {
		if (!StringUtils.isNotBlank(mMethodCaption)) { return; }
		int tabIndex = getTabIndexWithTitle(tabs, mMethodCaption);
		if (tabIndex >= 0 && tabIndex < tabs.getTabCount()) {
			tabs.setSelectedIndex(tabIndex);
		}
	}
	
	public void moveToTabWithTitle(String mMethodCaption) {
		if (!StringUtils.isNotBlank(mMethodCaption)) { return; }
		// Looks only at direct children of the content pane, which is cast to JPanel, and stops at
		// the first JTabbedPane even when it has no matching tab.
		JPanel panel = (JPanel)this.getContentPane();
		for (int i = 0; i < panel.getComponentCount(); i++) {
			Component component = panel.getComponent(i);
			if (component instanceof JTabbedPane) {
				JTabbedPane tabs = (JTabbedPane)component;
				moveToTabWithTitle(tabs, mMethodCaption);
				break;
			}
		}
	}
	
	protected int getTabIndexWithTitle(JTabbedPane tabs, String mMethodCaption) {
		// Matches either the localized caption or the string id itself.
		int result = -1;
		// Returns the first matching index, or -1 when tabs is null, the caption is blank or no
		// title matches; null titles are skipped.
		if (tabs == null || !StringUtils.isNotBlank(mMethodCaption)) { return result; }
		for (int i = 0; i < tabs.getTabCount(); i++) {
			String title = tabs.getTitleAt(i);
			if (title == null) { continue; }
				
			if (title.equals(getString(mMethodCaption)) || title.equals(mMethodCaption)) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	protected boolean isTabRebuildNeeded(boolean mIsSetToBeDisplayed, JTabbedPane tabs, String mMethodCaption) {
		int tabIndex = this.getTabIndexWithTitle(tabs, mMethodCaption);
		// True when the tab's presence disagrees with the wanted state. For example, wanting it
		// shown while the lookup gives -1 returns true; wanting it shown while it sits at index 2
		// returns false.
		return (mIsSetToBeDisplayed && tabIndex < 0 || !mIsSetToBeDisplayed && tabIndex >= 0);
	}
	
	protected boolean isTabPresent(JTabbedPane tabs, Component c) {
		// Compares components by identity, not by title; a null component is never present.
		if (c != null) {
			for (int i = 0; i < tabs.getTabCount(); i++) {
				if (tabs.getComponentAt(i) == c) {
					return true;
				}
			}
		}
		return false;
	}

	private void updateTheme() {
		// On Windows, any theme other than "OS" (ignoring case) drops the native frame and lets
		// the look and feel paint the title bar. Reads mSettings, so it must be set.
		if (OsUtils.isWindows() && !mSettings.getTheme().equalsIgnoreCase("OS")) {
			this.setUndecorated(true);
			this.getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
		}
	}
	
	public BuildEnvironment getBuildEnv() {
		return mSettings.getBuildEnv();
	}
	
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

	/* TextArea */
	public String getTextFromTextArea(JTextArea comp) {
		return SwingUtils.getTextFromTextArea(comp);
	}
	
	public void setTextInTextArea(JTextArea comp, String text) {
		SwingUtils.setTextInTextArea(comp, text);
	}	
	
	/* Layout */
	protected int dialogUnitXToPixels(int dluX) {
		// Converts against this dialog, so the result follows its font.
		return mUnitConverter.dialogUnitXAsPixel(dluX, this);
	}
	
	protected int dialogUnitYToPixels(int dluY) {
		return mUnitConverter.dialogUnitYAsPixel(dluY, this);
	}
	
	/**
	 * Adds up a FormLayout's column sizes; its indices start at 1. A constant size adds its raw
	 * number in its own unit, not converted to pixels; a size whose text is "p" adds 15; any other
	 * kind adds nothing. For example, columns 50dlu, p and 3dlu give 50 + 15 + 3 = 68.
	 */
	public int sumColumnWidths(FormLayout layout) {
		int sum = 0;
		
		int columnCount = layout.getColumnCount();
		for (int i = 1; i <= columnCount; i++) {
			ColumnSpec spec = layout.getColumnSpec(i);
			Size size = spec.getSize();
			if (size instanceof ConstantSize) {
				ConstantSize constant = (ConstantSize)size;
				sum += (int)constant.getValue();
			} else {
				String sizeString = size.toString().trim().toLowerCase();
				if (sizeString.equals("p")) {
					// Note: Because this cannot directly calculate the "p" (preferred) size, it's only
					// a rough estimate.
					sum += 15; // rough estimate
				}
			}
		}
		return sum;
	}
	
	/**
	 * Same rule as sumColumnWidths, applied to rows; for example rows p, 4dlu and p give 15 + 4 +
	 * 15 = 34.
	 */
	public int sumRowHeights(FormLayout layout) {
		int sum = 0;

		int rowCount = layout.getRowCount();
		for (int i = 1; i <= rowCount; i++) {
			RowSpec spec = layout.getRowSpec(i);
			Size size = spec.getSize();
			if (size instanceof ConstantSize) {
				ConstantSize constant = (ConstantSize)size;
				sum += (int)constant.getValue();
			} else {
				String sizeString = size.toString().trim().toLowerCase();
				if (sizeString.equals("p")) {
					// Note: Because this cannot directly calculate the "p" (preferred) size, it's only
					// a rough estimate.
					sum += 15; // rough estimate
				}
			}
		}
		return sum;
	}

	
	protected Window getRootWindow() {
		return SwingUtils.getRootWindow(this);
	}
	
	protected void launchWebsite(String webaddress) {
		FileUtils.viewWebsite(webaddress);
	}
}
