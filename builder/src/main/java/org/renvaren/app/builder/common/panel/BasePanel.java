package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.ViewerWidthIcon;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.CharacterInfo;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This base panel is a JPanel but includes additional functionality,
 * especially related to the applicaion ({@link AppDefinition}) it is
 * working on.
 */
public class BasePanel extends JPanel {

	/**
	 * Shared by every panel, and safe to use from several threads. It records which temp font
	 * files JavaFX has already been given, so each one is loaded only once per process.
	 */
	private static final Set<String> JAVAFX_LOADED_FONTS = ConcurrentHashMap.newKeySet();

	// *************************
	// Local variables
	// *************************

	private AppDefinition mApp = null;
	private final Settings mSettings;
	private boolean mRtl = false;
	private DefaultUnitConverter mUnitConverter;
	private AppChangeListener mAppChangeListener;

	/**
	 * Constructor which initialzes common objects.
	 * 
	 * @param settings The application settings.
	 */
	public BasePanel(Settings settings) {
		mSettings = settings;
	}

	// *************************
	// Public functions
	// *************************

	/**
	 * Get the application associated with this panel.
	 * 
	 * @return The associated application.
	 */
	public AppDefinition getAppDefinition() {
		return mApp;
	}

	/**
	 * Get whether or not this panel has an application.
	 * 
	 * @return True if there is an application or false if there is
	 *         none.
	 */
	public boolean hasAppDefinition() {
		return (mApp != null);
	}

	/**
	 * Set the application associated with this panel.
	 * 
	 * @param app The associated application.
	 */
	public void setAppDefinition(AppDefinition app) {
		mApp = app;
	}

	/**
	 * Get the application configuration for the associated application.
	 * 
	 * @return The application configuration for the associated application.
	 */
	public AppConfig getAppConfig() {
		// Requires an application to be set.
		return getAppDefinition().getAppConfig();
	}

	/**
	 * Get the application settings.
	 * 
	 * @return The application settings.
	 */
	public Settings getSettings() {
		return mSettings;
	}

	// *************************
	// Protected functions
	// *************************

	/**
	 * Get the specified string.
	 * 
	 * @param stringId The string ID.
	 * @return The string resource.
	 */
	protected String getString(String stringId) {
		return StringManager.INSTANCE.getString(stringId);
	}

	/**
	 * This returns true if the string manager has the specified
	 * key (stringId). If it returns false, then there is no entry with the
	 * given key.
	 * 
	 * @param stringId Search key for string look-up
	 * @return True if stringId key found.
	 */
	protected boolean hasString(String stringId) {
		return StringManager.INSTANCE.hasString(stringId);
	}

	protected String getStringFormat(String stringId, Object... args) {
		return StringManager.INSTANCE.getStringFormat(stringId, args);
	}

	protected void addPreviewTab(JTabbedPane tabs, Component panel) {
		addPreviewTab(tabs, getString("Tab_Preview"), panel);
	}

	protected void addPreviewTab(JTabbedPane tabs, String title, Component panel) {
		tabs.addTab(title, new ViewerWidthIcon(true), panel, getString("Tab_Preview_Tooltip"));
	}

	protected String getProgramSpecificString(String stringId) {
		// With program abbreviation "AB", "Menu_Help" is looked up as "Menu_Help_AB".
		return getString(stringId + "_" + getSettings().getProgramAbbrev());
	}

	protected boolean isRtl() {
		return mRtl;
	}

	protected void setRtl(boolean rtl) {
		mRtl = rtl;
	}

	protected boolean isSab() {
		return mSettings.isSab();
	}

	protected boolean isRab() {
		return mSettings.isRab();
	}

	/**
	 * Update the panel after a change in the data.
	 */
	public void update() {
	}

	/**
	 * Update the panel with new data.
	 * 
	 * @param app The new data.
	 */
	public void update(AppDefinition app) {
		setAppDefinition(app);
		// The new application is stored before update() runs, so overrides see it.
		update();
	}

	/**
	 * Set whether the panel should display a simple of full view.
	 * 
	 * @param simpleView Whether or not to display a simple view.
	 */
	public void setSimpleView(boolean simpleView) {
	}

	/**
	 * Move to the first tab with the component with the given class name.
	 * 
	 * @param tabs          The tab pane to move the selection on.
	 * @param panelClassName The full name of the class to find.
	 */
	public void moveToTabWithClassName(JTabbedPane tabs, String panelClassName) {
		for (int i = 0; i < tabs.getTabCount(); i++) {
			Component comp = tabs.getComponentAt(i);
			if (comp != null && containsComponentWithClassName(comp, panelClassName)) {
				// Only the top-level tab is selected, even when the match is nested deeper.
				tabs.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Return whether the given component is or contains the given class type.
	 * 
	 * @param component The component to be searched.
	 * @param className The full name of the class to find.
	 * @return True if component contains specified class name.
	 */
	private boolean containsComponentWithClassName(Component component, String className) {
		// Only exact class names match; subclasses of the named class do not. The whole component
		// tree is searched.
		boolean result = component.getClass().getName().equals(className);
		if (!result && component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				if (containsComponentWithClassName(child, className)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Move to the tab with the component having the given top-level and second
	 * level tab names.
	 * 
	 * @param tabTitleOrId The tab title or string resource id.
	 * @return True if tab found, false otherwise.
	 */
	public boolean moveToTabWithTitle(String tabTitleOrId) {
		// A '|' separates nested tab levels, for example "Tab_Outer|Tab_Inner". Each level is
		// searched starting from the container found for the level before it.
		List<String> tabTitles = StringUtils.split(tabTitleOrId, '|', true);
		Container container = this;
		for (String tabTitle : tabTitles) {
			// If a level is not found, container becomes null. Every later level then also yields
			// null, so the method returns false.
			container = moveToTabWithTitleInContainer(container, tabTitle);
		}
		return (container != null);
	}
	
	/**
	 * Move to the container in the tab set with the given title. Return the container
	 * found.
	 * 
	 * @param tabs          The set of tabs.
	 * @param tabTitleOrId The tab title or string resource id.
	 * @return The found container or null if container with given title is not found.
	 */
	public Container moveToTabWithTitle(JTabbedPane tabs, String tabTitleOrId) {
		Container result = null;
		int tabIndex = getTabIndexWithTitle(tabs, tabTitleOrId);
		if (tabIndex >= 0 && tabIndex < tabs.getTabCount()) {
			tabs.setSelectedIndex(tabIndex);
			Component tabPanel = tabs.getComponentAt(tabIndex);
			// Returns null when the tab's component is not a Container, even though the tab was
			// selected.
			if (tabPanel instanceof Container) {
				result = (Container) tabPanel;
			}
		}
		return result;
	}

	/**
	 * Move to and return the container with the given title.
	 * 
	 * @param container The container for finding the container.
	 * @param tabTitleOrId The tab title or string resource id.
	 * @return The found container or null if container with given title is not found.
	 */
	private Container moveToTabWithTitleInContainer(Container container, String tabTitleOrId) {
		Container current = container;
		Container result = null;
		// The search first covers this container's subtree, then repeats from each ancestor in
		// turn. This lets a title be found in a sibling tab set higher up.
		while (current != null && result == null) {
			// Look for the tab in this container, then in its parents.
			result = findTabInContainer(current, tabTitleOrId);
			current = current.getParent();
		}
		return result;
	}

	/**
	 * Find the container with the given title. Return the container
	 * found.
	 * 
	 * @param container The container for finding the container.
	 * @param tabTitleOrId The tab title or string resource id.
	 * @return The found container or null if container with given title is not found.
	 */
	private Container findTabInContainer(Container container, String tabTitleOrId) {
		Container result = null;
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component component = container.getComponent(i);
			// A tabbed pane is only checked by its tab titles; the search does not descend into
			// its tab panels. Tabs nested inside a tab are reached by a later path level.
			if (component instanceof JTabbedPane) {
				JTabbedPane tabs = (JTabbedPane) component;
				// A match selects the tab as a side effect.
				result = moveToTabWithTitle(tabs, tabTitleOrId);
			} else if (component instanceof Container) {
				result = findTabInContainer((Container) component, tabTitleOrId);
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Get the tab index with the given title.
	 *
	 * @param tabs          The tab pane to search.
	 * @param tabTitleOrId The tab title.
	 * @return The tab index or -1 if tab not found.
	 */
	protected int getTabIndexWithTitle(JTabbedPane tabs, String tabTitleOrId) {
		int result = -1;
		for (int i = 0; i < tabs.getTabCount(); i++) {
			String title = tabs.getTitleAt(i);
			// A tab matches either the localized string for the id or the literal text, and the
			// first match wins.
			if (title != null && (title.equals(getString(tabTitleOrId)) || title.equals(tabTitleOrId))) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Add a component to the panel at the given column and row and spanning the given amount
	 * of columns and rows.
	 *
	 * @param panel   The panel to add the component to.
	 * @param comp    The component to add.
	 * @param col     The column to add the component to.
	 * @param row     The row to add the component to.
	 * @param colSpan The number of columns to span.
	 * @param rowSpan The number of rows to span.
	 */
	protected void addToPanel(JPanel panel, JComponent comp, int col, int row, int colSpan, int rowSpan) {
		// Produces a string constraint such as "2, 3, 1, 1", which the panel's layout must accept.
		panel.add(comp, col + ", " + row + ", " + colSpan + ", " + rowSpan);
	}

	protected JLabel buildLabel(String caption) {
		return SwingUtils.buildLabel(caption);
	}

	protected JLabel buildBoldLabel(String caption) {
		return SwingUtils.buildBoldLabel(caption);
	}

	protected JButton buildIconButton(String iconPath, String tooltipText) {
		JButton button = new JButton();
		button.setToolTipText(tooltipText);
		URL imgResource = this.getClass().getResource(iconPath);
		if (imgResource != null) {
			ImageIcon icon = new ImageIcon(imgResource);
			Image image = icon.getImage();
			// Icons are scaled to 16x16. A missing resource leaves a button with only the tooltip.
			Image scaledImage = image.getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH);
			ImageIcon scaledIcon = new ImageIcon(scaledImage);
			button.setIcon(scaledIcon);
		}
		return button;
	}

	protected void copyToClipboard(String text) {
		// Blank text leaves the clipboard untouched.
		if (StringUtils.isNotBlank(text)) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Clipboard clipboard = toolkit.getSystemClipboard();
			StringSelection strSel = new StringSelection(text);
			clipboard.setContents(strSel, null);
		}
	}

	protected JLabel buildMultiLineLabel(String caption) {
		JLabel label = buildLabel("");
		label.setText(buildHtmlLabelText(label, caption));
		return label;
	}

	protected void updateMultiLineLabel(JLabel label, String caption) {
		label.setText(buildHtmlLabelText(label, caption));
	}

	private String buildHtmlLabelText(JLabel label, String caption) {
		String text = StringUtils.nullToEmpty(caption).trim();
		String lowerText = text.toLowerCase();
		// The family name sits inside a double-quoted style attribute, so its quotes are escaped.
		String family = label.getFont().getFamily().replace("\"", "&quot;");
		// An existing outer html wrapper is removed so that the caption is not nested inside a
		// second html element. Case is ignored, so "<HTML>Hi</html>" gives the body "Hi".
		if (lowerText.startsWith("<html>") && lowerText.endsWith("</html>")) {
			int start = text.indexOf('>') + 1;
			int end = lowerText.lastIndexOf("</html>");
			text = (start > 0 && end >= start) ? text.substring(start, end) : text;
		}
		// The body uses the label's own font family and point size, so HTML text matches plain
		// labels.
		String result = "<html><body style=\"" + "font-family: &quot;" + family + "&quot;; " + "font-size: "
				+ label.getFont().getSize() + "pt;" + "\">" + text + "</body></html>";
		return result;
	}

	protected JTextArea buildTextArea(DocumentListener docListener) {
		return SwingUtils.buildTextArea(docListener);
	}
	
	protected JTextComponent buildTextAreaLabel(String caption) {
		return SwingUtils.buildTextAreaLabel(caption);
	}

	protected JTextComponent buildCheckBoxInfoLabel(JCheckBox chk, String caption) {
		return SwingUtils.buildCheckBoxInfoLabel(chk, caption);
	}

	protected JLabel buildGeckoViewImage() {
		return buildImage("/res/images/geckoview.png");
	}

	private JLabel buildImage(String imagePath) {
		JLabel result = null;
		try {
			URL url = this.getClass().getResource(imagePath);
			if (url != null) {
				BufferedImage myPicture = ImageIO.read(url);
				// Scaled to 60x60. Returns null if the resource is missing or cannot be read, so
				// callers must handle null.
				Image scaledImage = myPicture.getScaledInstance(60, 60, java.awt.Image.SCALE_SMOOTH);
				result = new JLabel(new ImageIcon(scaledImage));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@NotNull
	protected JPanel buildButtonPanel() {
		// The gap is 3 horizontal dialog units. The border is 4 units on top, 3 on each side and 0
		// at the bottom.
		JPanel btnPanel = new ButtonPanel(dialogUnitXToPixels(3));
		btnPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(4), dialogUnitYToPixels(3), 0, dialogUnitYToPixels(3)));
		return btnPanel;
	}

	private static class ButtonPanel extends JPanel {
		private final int mButtonGap;
		private int mButtonCount;

		public ButtonPanel(int buttonGap) {
			mButtonGap = buttonGap;
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			// The glue is added through super.addImpl so that it is not counted as a button and
			// gets no strut. As the first child on the X axis, it pushes all buttons to the right.
			super.addImpl(Box.createHorizontalGlue(), null, -1);
		}

		@Override
		protected void addImpl(Component comp, Object constraints, int index) {
			// A strut goes between buttons, never before the first. Three buttons give: glue, b1,
			// strut, b2, strut, b3.
			if (mButtonCount > 0) {
				super.addImpl(Box.createHorizontalStrut(mButtonGap), null, -1);
			}
			// The requested index is ignored and every button is appended. This keeps the glue
			// first and each strut ahead of its button.
			super.addImpl(comp, constraints, -1);
			mButtonCount++;
		}
	}

	protected boolean isTabRebuildNeeded(boolean needsTab, int currentTabIndex) {
		// True only when the tab's presence differs from whether it is needed.
		return (needsTab && currentTabIndex < 0) || (!needsTab && currentTabIndex >= 0);
	}

	protected boolean isTabRebuildNeeded(boolean needsTab, JTabbedPane tabs, String stringId) {
		int tabIndex = getTabIndexWithTitle(tabs, stringId);
		return (needsTab && tabIndex < 0) || (!needsTab && tabIndex >= 0);
	}

	protected void updateOptionalTab(JTabbedPane tabs, boolean needsTab, String titleStringId, Component tabPanel, int insertIndex) {
		int existingIndex = getTabIndexWithTitle(tabs, titleStringId);
		if (needsTab && existingIndex < 0) {
			// insertIndex is clamped to the tab count. Nothing changes when the tab's presence
			// already matches needsTab.
			tabs.insertTab(getString(titleStringId), null, tabPanel, null, Math.min(insertIndex, tabs.getTabCount()));
		} else if (!needsTab && existingIndex >= 0) {
			tabs.remove(existingIndex);
		}
	}

	protected void updateOptionalTab(JTabbedPane tabs, boolean needsTab, String titleStringId, Component tabPanel) {
		// Without an index, the tab is appended at the end.
		updateOptionalTab(tabs, needsTab, titleStringId, tabPanel, tabs.getTabCount());
	}

	protected boolean isTabSelected(JTabbedPane tabs, String stringId) {
		int tabIndex = getTabIndexWithTitle(tabs, stringId);
		int selectedIndex = tabs.getSelectedIndex();
		return (tabIndex == selectedIndex);
	}

	/**
	 * Get all the text that is in the text area. Do not trim the text.
	 *
	 * @param comp The text area to get the value from.
	 * @return The text in the text area.
	 */
	public String getTextFromTextArea(JTextArea comp) {
		return SwingUtils.getTextFromTextArea(comp);
	}

	/**
	 * Get the text that is in the text area. Each separate line is put into
	 * its own string in the list that is returned.
	 *
	 * @param textArea The text area to get the text from.
	 * @param trimEmptyLines If true, trim lines from the beginning and end
	 * that are empty. If false, keep all lines.
	 * @return The lines of text that are in the text area.
	 */
	public List<String> getTextLinesFromTextArea(JTextArea textArea, boolean trimEmptyLines) {
		return SwingUtils.getTextLinesFromTextArea(textArea, trimEmptyLines);
	}

	/**
	 * Set the text that is in the text area.
	 *
	 * @param textArea The text area.
	 * @param text The text to set.
	 */
	public void setTextInTextArea(JTextArea textArea, String text) {
		SwingUtils.setTextInTextArea(textArea, text);
	}

	/**
	 * Set the lines of text in the text area.
	 *
	 * @param textArea The text area.
	 * @param textLines The lines of text to set.
	 */
	public void setTextLinesInTextArea(JTextArea textArea, List<String> textLines) {
		SwingUtils.setTextLinesInTextArea(textArea, textLines);
	}

	/**
	 * Display a yes no dialog box with the given title and the given message.
	 *
	 * @param title The title for the dialog box.
	 * @param message The message in the dialog box.
	 * @return The result of the dialog box.
	 */
	protected int showYesNoDialog(String title, String message) {
		return JOptionPane.showConfirmDialog(this.getRootPane(), message, title, JOptionPane.YES_NO_OPTION);
	}

	/**
	 * Display a yes no dialog box with the title of the program and the given message.
	 *
	 * @param message The message in the dialog box.
	 * @return The result of the dialog box.
	 */
	protected int showYesNoDialog(String message) {
		return JOptionPane.showConfirmDialog(this.getRootPane(), message, getSettings().getProgramName(), JOptionPane.YES_NO_OPTION);
	}

	/**
	 * Display a warning dialog box with the title of the program and the given message.
	 *
	 * @param message The message in the dialog box.
	 */
	protected void showWarningMessage(String message) {
		JOptionPane.showMessageDialog(this.getRootPane(), message, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Update the font of the text component to the font that is set for the
	 * application.
	 * @param comp The text component to update.
	 */
	protected void updateTextFont(JTextComponent comp) {
		// Requires an application to be set.
		Font firstFont = getAppDefinition().getAppConfig().getFonts().getFirst();
		updateTextFont(comp, firstFont);
	}

	/**
	 * Update the font of the text component to the specific font that is given.
	 * @param comp The text component to update.
	 * @param font The font to use.
	 */
	protected void updateTextFont(JTextComponent comp, Font font) {
		// The font must be resolved before isRtl() is read below, because resolving it sets the
		// RTL flag.
		java.awt.Font customFont = (font != null) ? getCustomFont(font) : getCustomFont();
		if (customFont != null) {
			comp.setFont(customFont);
			ComponentOrientation orient = isRtl() ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT;
			comp.setComponentOrientation(orient);
		} else {
			// When the font cannot be loaded, the look-and-feel text field font is used and the
			// orientation is left as it was.
			comp.setFont(UIManager.getFont("TextField.font"));
		}
	}

	/**
	 * Get the custom font that is set up in the application.
	 *
	 * @return The custom font or null if no custom font is set up.
	 */
	public java.awt.Font getCustomFont() {
		java.awt.Font customFont = null;
		AppDefinition app = getAppDefinition();
		if (app != null) {
			Font font = app.getAppConfig().getFonts().getFirst();
			customFont = getCustomFont(font);
		}
		return customFont;
	}

	/**
	 * Construct a font object based on the values from the Font object.
	 *
	 * @param font The Font object with the fields set to construct the font.
	 *
	 * @return The constructed font object.
	 */
	public java.awt.Font getCustomFont(Font font) {
		java.awt.Font customFont = null;
		AppDefinition app = getAppDefinition();
		if (font != null && app != null) {
			// This has a side effect: mRtl is set from the font, and reset to false when there is
			// no font or no application. Callers read isRtl() only after calling this.
			setRtl(font.isRtl());
			String fontFilename = FileManager.getFullFontFilename(font, app.getDataDir());
			customFont = FileManager.createFontFromFilename(fontFilename);
		} else {
			setRtl(false);
		}
		return customFont;
	}

	/**
	 * Get the default font for the given font family. If the family is not
	 * found or the family font is not set up, then null is returned.
	 *
	 * @param fontFamily The font family.
	 * @return The default font for the font family.
	 */
	protected java.awt.Font getCustomFont(String fontFamily) {
		java.awt.Font javaFont = null;
		Font font = getAppDefinition().getAppConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
		if (font != null) {
			javaFont = getCustomFont(font);
		}
		return javaFont;
	}

	/**
	 * Update the text area font to match the text in the text area. The default
	 * font object is used if possible.
	 *
	 * @param textArea The text area to update.
	 * @param defaultFont The default font to use if possible.
	 */
	protected void updateTextAreaFontToDisplayText(JTextArea textArea, java.awt.Font defaultFont) {
		if (textArea != null) {
			String text = textArea.getText();

			java.awt.Font fontToUse = defaultFont;
			// A null default font leaves the text area unchanged. A replacement is searched for
			// only when the default cannot display the current text, and if none is found the font
			// is kept.
			if (defaultFont != null && !FontUtils.canDisplay(defaultFont, text)) {
				fontToUse = getFontFileManager().getCustomFontForText(text, defaultFont.getSize());
			}
			if (fontToUse != null) {
				textArea.setFont(fontToUse);
			}
		}
	}

	/**
	 * Get all of the fonts needed by JavaFX to display panel. All application
	 * fonts are used plus italics fonts from font groups for all application
	 * fonts. The italics fonts from the group are retrieved from the font
	 * source directory.
	 *
	 * @return Pairs of fonts and the directories they are found in.
	 */
	protected List<Entry<Font, String>> getFontsForJavaFx() {
		List<Entry<Font, String>> result = new ArrayList<Entry<Font, String>>();
		AppDefinition app = getAppDefinition();
		if (app != null) {
			// App fonts come from the app's fonts folder; the added italic fonts come from the
			// font source directory.
			String fontsDir = FileUtils.fileSep(app.getDataDir(), "fonts");
			// Get all of the fonts defined for the application. Also, get italic fonts
			// from the font groups.
			for (Font font : app.getAppConfig().getFonts()) {
				result.add(new AbstractMap.SimpleEntry<Font, String>(font, fontsDir));
			}
			for (Font font : getMissingItalicsFontsFromFontGroups()) {
				result.add(new AbstractMap.SimpleEntry<Font, String>(font, getSettings().getFontSourceDir()));
			}
		}
		return result;
	}

	/**
	 * Copy the given font files to a temporary fonts directory so that JavaFx
	 * can use them.
	 * 
	 * @param fonts Pairs of fonts and fonts directories
	 */
	protected void loadFontsForJavaFx(List<Entry<Font, String>> fonts) {
		String tempDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "fonts");
		FileUtils.makeDirectories(tempDir);
		for (Entry<Font, String> font : fonts) {
			loadFontForJavaFx(font.getKey(), font.getValue(), tempDir);
		}
	}

	private void loadFontForJavaFx(Font font, String fontsDir, String tempDir) {
		// The font filename may already be a usable path. Otherwise it is resolved under the given
		// fonts directory.
		String fontFilename = font.getFilename();
		if (!FileUtils.fileExists(fontFilename)) {
			fontFilename = FileUtils.fileSep(fontsDir, font.getFilename());
		}
		// The temp copy is named by the bare filename only, so fonts with the same name from
		// different directories share one temp file.
		String tempFilename = FileUtils.fileSep(tempDir, FileUtils.filenameWithoutPath(font.getFilename()));
		// An existing temp copy is never overwritten. It is copied only when it is absent and the
		// source exists.
		if (!FileUtils.fileExists(tempFilename) && FileUtils.fileExists(fontFilename)) {
			FileUtils.copy(fontFilename, tempFilename);
		}
		if (FileUtils.fileExists(tempFilename)) {
			File tempFile = new File(tempFilename);
			// The key holds the file's size and modification time as well as its path, for example
			// "/tmp/fonts/Foo.ttf|123456|1700000000000". If the temp file changes, the key changes
			// and the file is loaded again.
			String loadedKey = tempFilename + "|" + tempFile.length() + "|" + tempFile.lastModified();
			// add() returns false when the key is already present, which skips a repeated loadFont
			// call.
			if (JAVAFX_LOADED_FONTS.add(loadedKey)) {
				if (javafx.scene.text.Font.loadFont(tempFile.toURI().toString(), 12) == null) {
					JAVAFX_LOADED_FONTS.remove(loadedKey);
				}
			}
		}
	}

	private void loadItalicsFontsForJavaFx(String tempDir, Font font) {
		FontGroup fontGroup = getSettings().getFontGroupFromFilename(font.getFilename());
		if (fontGroup != null) {
			for (Font groupFont : fontGroup.getFonts()) {
				if (groupFont.isItalic()) {
					loadFontForJavaFx(groupFont, getSettings().getFontSourceDir(), tempDir);
				}
			}
		}
	}

	@NotNull
	protected Fonts getMissingItalicsFontsFromFontGroups() {
		Fonts italicFonts = new Fonts();
		Fonts appFonts = getAppDefinition().getAppConfig().getFonts();
		for (Font font : appFonts) {
			FontGroup fontGroup = getSettings().getFontGroupFromFilename(font.getFilename());
			if (fontGroup != null) {
				for (Font groupFont : fontGroup.getFonts()) {
					String filename = groupFont.getFilename();
					String filenameWithoutPath = FileUtils.filenameWithoutPath(filename);
					if (groupFont.isItalic()
							&& !appFonts.hasFilename(filenameWithoutPath)
							&& !italicFonts.hasFilename(filenameWithoutPath)) {
						Font itFont = new Font(groupFont);
						itFont.setFilename(groupFont.getFilename());
						itFont.setFamily(font.getFamily());
						itFont.setFormat(font.getFormat());
						italicFonts.add(itFont);
					}
				}
			}
		}
		// Italic files found on disk are added after the group members, with the same
		// de-duplication.
		addMissingItalicFontsFromFontSourceDir(italicFonts, appFonts);
		return italicFonts;
	}

	private void addMissingItalicFontsFromFontSourceDir(Fonts italicFonts, Fonts appFonts) {
		for (Font font : appFonts) {
			String fontSourceDir = getSourceDirForFont(font);
			// Only directories that exist are scanned. Each app font may point to a different
			// directory.
			if (FileUtils.directoryExists(fontSourceDir)) {
				for (String filename : FileUtils.getFilenameList(fontSourceDir)) {
					String sourceFilename = FileUtils.fileSep(fontSourceDir, filename);
					if (isMissingItalicFontFile(sourceFilename, filename, italicFonts, appFonts)
							&& isMatchingItalicFontForAppFont(sourceFilename, font)) {
						italicFonts.add(createItalicFontFromSourceFile(sourceFilename, filename, font));
					}
				}
			}
		}
	}

	/**
	 * Lookup order: the filename used as a path, then the filename under the font source
	 * directory, then the font's group.
	 */
	private String getSourceDirForFont(Font font) {
		String result = "";
		String filename = font.getFilename();
		if (FileUtils.fileExists(filename)) {
			result = FileUtils.getParentDirOfFile(filename);
		} else if (StringUtils.isNotBlank(filename)) {
			String sourceFilename = FileUtils.fileSep(getSettings().getFontSourceDir(), filename);
			if (FileUtils.fileExists(sourceFilename)) {
				result = FileUtils.getParentDirOfFile(sourceFilename);
			}
		}
		if (StringUtils.isBlank(result)) {
			result = getSourceDirForFontFromGroup(font);
		}
		return result;
	}

	private String getSourceDirForFontFromGroup(Font font) {
		String result = "";
		String filenameWithoutPath = FileUtils.filenameWithoutPath(font.getFilename());
		FontGroup fontGroup = getSettings().getFontGroupFromFilename(font.getFilename());
		if (fontGroup != null) {
			for (Font groupFont : fontGroup.getFonts()) {
				// Names are compared ignoring case and path. The first match ends the search even
				// if its file is missing, leaving the result empty.
				if (FileUtils.filenameWithoutPath(groupFont.getFilename()).equalsIgnoreCase(filenameWithoutPath)) {
					String sourceFilename = FileUtils.fileSep(getSettings().getFontSourceDir(), groupFont.getFilename());
					if (FileUtils.fileExists(sourceFilename)) {
						result = FileUtils.getParentDirOfFile(sourceFilename);
					}
					break;
				}
			}
		}
		return result;
	}

	private boolean isMissingItalicFontFile(String sourceFilename, String filename, Fonts italicFonts, Fonts appFonts) {
		return isFontFile(filename)
				&& !appFonts.hasFilename(filename)
				&& !italicFonts.hasFilename(filename)
				&& isItalicFont(sourceFilename, filename);
	}

	private boolean isFontFile(String filename) {
		String ext = StringUtils.getFilenameExt(filename);
		return ext.equalsIgnoreCase("ttf") || ext.equalsIgnoreCase("otf");
	}

	/**
	 * A file counts as italic if the file reports it, or if the name contains "italic" or ends in
	 * "-i" or "-bi". A "-bi" name is therefore both italic and bold.
	 */
	private boolean isItalicFont(String sourceFilename, String filename) {
		String filenameWithoutExt = FileUtils.filenameWithoutExt(filename);
		String lowercaseFilename = filenameWithoutExt.toLowerCase();
		return FontUtils.isFontItalic(sourceFilename)
				|| lowercaseFilename.contains("italic")
				|| lowercaseFilename.endsWith("-i")
				|| lowercaseFilename.endsWith("-bi");
	}

	private boolean isBoldFont(String sourceFilename, String filename) {
		String filenameWithoutExt = FileUtils.filenameWithoutExt(filename);
		String lowercaseFilename = filenameWithoutExt.toLowerCase();
		return FontUtils.isFontBold(sourceFilename)
				|| lowercaseFilename.contains("bold")
				|| lowercaseFilename.endsWith("-b")
				|| lowercaseFilename.endsWith("-bi");
	}

	/**
	 * The file's internal display name is compared first. Filename stems are compared only when
	 * that fails or is blank.
	 */
	private boolean isMatchingItalicFontForAppFont(String sourceFilename, Font appFont) {
		boolean result = false;
		String sourceDisplayName = getComparableFontDisplayName(sourceFilename);
		if (StringUtils.isNotBlank(sourceDisplayName)) {
			result = sourceDisplayName.equalsIgnoreCase(appFont.getDisplayName());
		}
		if (!result) {
			result = getComparableFontVariantName(sourceFilename)
					.equalsIgnoreCase(getComparableFontVariantName(appFont.getFilename()));
		}
		return result;
	}

	/**
	 * Longer suffixes are removed before their parts, so "Foo-BoldItalic.ttf" becomes "Foo" rather
	 * than "Foo-Bold". Each suffix is removed at most once and in this order, so
	 * "FooRegularItalic" becomes "FooRegular".
	 */
	private String getComparableFontVariantName(String filename) {
		String result = FileUtils.filenameWithoutExt(FileUtils.filenameWithoutPath(filename));
		result = removeFontVariantSuffix(result, "BoldItalic");
		result = removeFontVariantSuffix(result, "Regular");
		result = removeFontVariantSuffix(result, "Italic");
		result = removeFontVariantSuffix(result, "Bold");
		result = removeFontVariantSuffix(result, "-BI");
		result = removeFontVariantSuffix(result, "-R");
		result = removeFontVariantSuffix(result, "-I");
		result = removeFontVariantSuffix(result, "-B");
		return result;
	}

	private String removeFontVariantSuffix(String value, String suffix) {
		String result = value;
		// The suffix is matched ignoring case, and the separators left behind are trimmed.
		if (result.toLowerCase().endsWith(suffix.toLowerCase())) {
			result = result.substring(0, result.length() - suffix.length());
			result = trimFontVariantSeparators(result);
		}
		return result;
	}

	private String trimFontVariantSeparators(String value) {
		String result = value;
		// Removes trailing '-', '_' and spaces, so "Foo_-" becomes "Foo".
		while (result.endsWith("-") || result.endsWith("_") || result.endsWith(" ")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	private String getComparableFontDisplayName(String filename) {
		String result = "";
		String fontName = FontUtils.getFontNameFromTtfFile(filename);
		if (StringUtils.isNotBlank(fontName)) {
			// A throwaway Font derives the display name in the same way as the app font, so the
			// two names compare like for like.
			Font font = new Font("");
			font.setName(fontName);
			result = font.getDisplayName();
		}
		return result;
	}

	private Font createItalicFontFromSourceFile(String sourceFilename, String filename, Font matchingFont) {
		Font font = new Font(matchingFont.getFamily());
		font.setFilename(sourceFilename);
		font.setName(FontUtils.getFontNameFromTtfFile(sourceFilename));
		font.setFormat(Font.getFormatFromFilename(filename));
		// The italic style is always set. The weight is bold only when the file looks bold.
		font.addOrModifyDeclaration("font-style", "italic");
		font.addOrModifyDeclaration("font-weight", isBoldFont(sourceFilename, filename) ? "bold" : "normal");
		return font;
	}

	protected void makeMenuItemBold(JMenuItem menuItem) {
		java.awt.Font font = menuItem.getFont();
		menuItem.setFont(font.deriveFont(java.awt.Font.BOLD));
	}

	protected int dialogUnitXToPixels(int dluX) {
		return getUnitConverter().dialogUnitXAsPixel(dluX, this);
	}

	protected int dialogUnitYToPixels(int dluY) {
		return getUnitConverter().dialogUnitYAsPixel(dluY, this);
	}

	protected void setShrinkableWidth(JComponent component, int preferredDlu, int minimumDlu) {
		Dimension preferredSize = component.getPreferredSize();
		// A preferredDlu of zero or less keeps the current preferred width. The minimum never
		// exceeds the preferred width, and the height is unchanged. For example, preferred 40 px
		// with a minimum of 60 px gives a minimum of 40 px.
		if (preferredDlu > 0) {
			preferredSize.width = dialogUnitXToPixels(preferredDlu);
		}
		component.setPreferredSize(preferredSize);
		component.setMinimumSize(
				new Dimension(Math.min(dialogUnitXToPixels(minimumDlu), preferredSize.width), preferredSize.height));
	}

	private DefaultUnitConverter getUnitConverter() {
		// The shared converter instance is fetched once and cached.
		if (mUnitConverter == null) {
			mUnitConverter = DefaultUnitConverter.getInstance();
		}
		return mUnitConverter;
	}

	protected void showPopupMenu(JPopupMenu popupMenu, MouseEvent e) {
		SwingUtils.showPopupMenu(popupMenu, e);
	}

	/**
	 * Launch a website using the default web browser.
	 *
	 * @param webAddress The web address of the site to view.
	 */
	protected void launchWebsite(String webAddress) {
		FileUtils.viewWebsite(webAddress);
	}

	protected int validateFontForCharacterInventory(CharacterInventory chars, java.awt.Font font,
			boolean showMessage) {
		final int MAX_CHAR_LINES = 12;
		List<String> missingChars = new ArrayList<String>();
		// With a null font or inventory nothing is checked, no dialog is shown, and 0 is returned.
		if (font != null && chars != null) {
			List<CharacterInfo> list = chars.getCharacterInfoList();
			for (CharacterInfo info : list) {
				boolean canDisplay = font.canDisplay(info.getCodePoint());
				if (!canDisplay) {
					missingChars.add("U+" + info.getCodePointAsHex() + " (" + info.getName() + ")");
				}
			}

			String msg;
			if (!missingChars.isEmpty()) {
				int chCount = 0;
				String chs = "";
				for (String missingChar : missingChars) {
					// At most 12 characters are listed. With 15 missing, 12 lines are shown
					// followed by "and 3 more."
					if (chCount >= MAX_CHAR_LINES) {
						int moreCount = missingChars.size() - MAX_CHAR_LINES;
						chs += "\n   and " + moreCount + " more.";
						break;
					}
					chs += "\n   " + missingChar;
					chCount++;
				}

				msg = StringUtils.format(getString("Characters_Validate_Font_Fail"), font.getFontName()) + chs;
			} else {
				msg = StringUtils.format(getString("Characters_Validate_Font_Success"), font.getFontName());
			}
			if (showMessage) {
				JOptionPane.showMessageDialog(this, msg, getString("Characters_Validate_Font"),
						JOptionPane.INFORMATION_MESSAGE);
			}
		}

		// The result is the number of characters the font cannot display, regardless of whether
		// the message was shown.
		return missingChars.size();
	}

	public AppChangeListener getAppChangeListener() {
		return mAppChangeListener;
	}

	public void setAppChangeListener(AppChangeListener listener) {
		mAppChangeListener = listener;
	}

	protected String fileSep(String dir, String filename) {
		return FileUtils.fileSep(dir, filename);
	}

	/**
	 * Get the root window that the panel is part of.
	 * 
	 * @return The root window the panel is part of.
	 */
	protected Window getRootWindow() {
		return SwingUtils.getRootWindow(this);
	}

	/**
	 * Get the items that should be included in the finder.
	 * 
	 * @param app The application.
	 * @param finderItems The finder items list to add items to.
	 * @param tabId The identifier for the tab.
	 * @param tabTitle The title of the tab.
	 */
	public void addFinderItems(AppDefinition app, FinderItems finderItems, String tabId, String tabTitle) {
	}

	protected FontFileManager getFontFileManager() {
		// A new manager is built on each call from the current application and settings.
		return new FontFileManager(getAppDefinition(), getSettings());
	}

	/** Snapshot every row's RowSpec so that the rows can be restored later. */
	protected static RowSpec[] snapshotRowHeights(FormLayout layout) {
		// FormLayout rows are numbered from 1, while the array is indexed from 0.
		int n = layout.getRowCount();
		RowSpec[] specs = new RowSpec[n];
		for (int i = 1; i <= n; i++) {
			specs[i - 1] = layout.getRowSpec(i);
		}
		return specs;
	}

	/** Restore previously-snapshotted row heights and force a re-layout. */
	protected static void restoreRowHeights(FormLayout layout, java.awt.Container container, RowSpec[] specs) {
		// The layout must have at least as many rows as the snapshot.
		for (int i = 1; i <= specs.length; i++) {
			layout.setRowSpec(i, specs[i - 1]);
		}
		container.revalidate();
		container.repaint();
	}

	/** Collapse a row to zero height. */
	protected void setRowToZeroHeight(int rowIndex) {
		// rowIndex is 1-based, and the panel must use a FormLayout.
		getFormLayout().setRowSpec(rowIndex, RowSpec.decode("0dlu"));
	}

	/** Current panel's FormLayout. Throws ClassCastException if the panel
	 *  does not use FormLayout. */
	protected FormLayout getFormLayout() {
		return (FormLayout) getLayout();
	}
}
