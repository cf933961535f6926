/*
 * Builds a Swing settings panel whose first tab holds a color-scheme table, checkboxes that enable
 * color themes with a swatch each, and a combo choosing the default theme; further color tabs come
 * from addColorTabs. update() refills every widget from the AppConfig of the current app
 * definition with mPauseListeners set, so the events raised while filling are ignored. User
 * actions write back to AppConfig, refresh the dependent widgets and tables, and mark the app
 * definition as modified. Subclasses supply updateAfterColorSchemeChanged and may override the
 * color-def and tab hooks.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ColorSchemesTablePane;
import org.renvaren.app.builder.common.table.ColorTablePane;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.color.ColorTheme;

public abstract class BaseColorsPanel extends BasePanel {
	private static final int SCHEME_TABLE_MIN_HEIGHT_DLU = 40;
	private static final int SCHEME_TABLE_MAX_HEIGHT_DLU = 160;
	/**
	 * Index of the 160dlu table row in the row spec below; the fifth row is replaced at runtime
	 * with a pixel height.
	 */
	private static final int SCHEME_TABLE_ROW = 5;
	/**
	 * Swatch size in pixels, not dialog units.
	 */
	private static final int THEME_SWATCH_WIDTH = 36;
	private static final int THEME_SWATCH_HEIGHT = 12;

	private final JPanel mPanelColorScheme;
	private final JPanel mPanelColorThemes;
	private final JComboBox<ColorThemeItem> cbxDefaultColorTheme;
	private ColorTablePane mColorsPane;
	/**
	 * Set while widgets are filled from code so that change handlers return early instead of
	 * writing back to the config.
	 */
	private boolean mPauseListeners = false;
	/**
	 * Last fitted table height in pixels; 0 means no fit has happened yet.
	 */
	private int mSchemeTableHeight = 0;

	private final ColorSchemesTablePane mTable;
	/**
	 * Create the panel.
	 */
	public BaseColorsPanel(Settings settings) {
		super(settings);
		
		setLayout(new BorderLayout());

		mPanelColorScheme = new JPanel();
		FormLayout formLayout = new FormLayout(
				"6dlu, 12dlu, 100dlu, 10dlu:grow, 12dlu", 
				"12dlu, 12dlu, pref, 8dlu, 160dlu, 18dlu, 12dlu, pref, 3dlu, 15dlu, 15dlu, 15dlu, 8dlu");
		mPanelColorScheme.setLayout(formLayout);
		JLabel lblScheme = buildBoldLabel(getString("Color_Scheme"));
		mPanelColorScheme.add(lblScheme, "2, 2, 4, 1");
		
		JTextComponent lblInfo1 = buildTextAreaLabel(getString("Color_Scheme_Info"));
		mPanelColorScheme.add(lblInfo1, "2, 3, 3, 1");
		
		mTable = new ColorSchemesTablePane(settings);
		mPanelColorScheme.add(mTable, "3, 5, 2, 1");
		// Each resize of the scheme tab recomputes the table row height so the rows below it stay
		// in view.
		mPanelColorScheme.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				fitColorSchemeTableHeight();
			}
		});
		ActionListener evt = e -> { 
			changeColorScheme();
		};
		mTable.addActionListener(evt);
		
		JLabel lblThemes = buildBoldLabel(getString("Color_Themes"));
		mPanelColorScheme.add(lblThemes, "2, 7, 3, 1");
		
		JTextComponent lblInfo2 = buildTextAreaLabel(getString("Color_Themes_Info"));
		mPanelColorScheme.add(lblInfo2, "2, 8, 3, 1");
		
		mPanelColorThemes = new JPanel();
		mPanelColorThemes.setOpaque(false);
		mPanelColorThemes.setLayout(
				new FormLayout("pref, 20dlu, pref, 30dlu, 110dlu", "15dlu, 15dlu, 15dlu"));
		mPanelColorScheme.add(mPanelColorThemes, "3, 10, 2, 3");
		cbxDefaultColorTheme = new JComboBox<ColorThemeItem>();
		// Registered once here; the items are replaced on every refresh, so the handler relies on
		// the pause flag.
		cbxDefaultColorTheme.addActionListener(e -> saveDefaultColorThemeChange());

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(new EmptyBorder(3,0,0,0));
		tabbedPane.addTab(getString("Color_Scheme"), mPanelColorScheme);
		// Called from the constructor, so an override runs before the subclass constructor body
		// and its field initializers.
		addColorTabs(tabbedPane);
		add(tabbedPane, BorderLayout.CENTER);
	}

	/**
	 * Gets the other rows' height by subtracting the table's current height from the layout's
	 * preferred height, then gives the table what is left, clamped to [min, max]. For example,
	 * with max 320 px, min 80 px, preferred 700 and current 320, the other rows take 380; a 600 px
	 * panel leaves 220, which becomes the new height.
	 */
	private void fitColorSchemeTableHeight() {
		FormLayout formLayout = (FormLayout)mPanelColorScheme.getLayout();
		DefaultUnitConverter uc = DefaultUnitConverter.getInstance();
		int maxH = uc.dialogUnitYAsPixel(SCHEME_TABLE_MAX_HEIGHT_DLU, mPanelColorScheme);
		int minH = uc.dialogUnitYAsPixel(SCHEME_TABLE_MIN_HEIGHT_DLU, mPanelColorScheme);
		// Before the first fit the row still has its 160dlu spec, which equals the max height.
		int currH = (mSchemeTableHeight > 0) ? mSchemeTableHeight : maxH; // using max for first value.
		Dimension dim0 = formLayout.preferredLayoutSize(mPanelColorScheme);
		int otherHeight = dim0.height - currH;
		int hAvail = mPanelColorScheme.getHeight() - otherHeight;
		int h = Math.max(minH, Math.min(maxH, hAvail));
		// Writing the row spec only on change avoids revalidating on every resize; the first call
		// always writes so the row switches to pixels.
		if (h != currH || mSchemeTableHeight <= 0) {
			mSchemeTableHeight = h;
			formLayout.setRowSpec(SCHEME_TABLE_ROW, RowSpec.decode(h + "px"));
			mPanelColorScheme.revalidate();
		}
	}

	protected void addColorTabs(JTabbedPane tabbedPane) {
		mColorsPane = new ColorTablePane(getSettings());
		JPanel panelColors = buildColorTab(mColorsPane);
		tabbedPane.addTab(getString("Color_Main_Colors"), panelColors);
	}

	/**
	 * Wraps a color table with a find field; every edit of the field filters that table with the
	 * trimmed text.
	 */
	protected JPanel buildColorTab(ColorTablePane colorTable) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());;
		JTextField txtFinder = new JTextField();
		
		JPanel formPanel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 40dlu, 60dlu, 40dlu:grow, 3dlu", "12dlu, 15dlu, 1dlu");
		formPanel.setLayout(layout);
		JLabel lbl = buildLabel(getString("Styles_Find"));
		formPanel.add(lbl, "2, 2, 1, 1");

		SimpleDocumentListener evt = e -> onFindChanged(colorTable, txtFinder);
		formPanel.add(txtFinder, "3, 2, 2, 1");

		txtFinder.getDocument().addDocumentListener(evt);
		panel.add(formPanel, BorderLayout.NORTH);
		panel.add(colorTable, BorderLayout.CENTER);
		return panel;
	}

	private void onFindChanged(ColorTablePane colorTable, JTextField txtFinder) {
		colorTable.filterTable(txtFinder.getText().trim());
	}

	/**
	 * Acts only on a user selection that differs from the configured scheme. The subclass hook
	 * runs after the color definitions are cleared and before the tables are refilled, so the
	 * tables show the cleared state.
	 */
	protected void changeColorScheme() {
		if (!mPauseListeners) {
			AppConfig config = getConfig();
			if (!mTable.getSelectedColorScheme().equals(config.getColorScheme())) {
				config.setColorScheme(mTable.getSelectedColorScheme());
				config.getColorDefs().clear(); // remove all values from color definitions
				updateAfterColorSchemeChanged();

				updateColorTables();
				getAppDefinition().setModified(true);
			}
		}
	}

	protected abstract void updateAfterColorSchemeChanged();

	@Override
	public void update() {
		mPauseListeners = true;
		mTable.setAppDefinition(getAppDefinition());
		mTable.updateTable();
		String colorScheme = getConfig().getColorScheme();
		mTable.setSelectedColorScheme(colorScheme);
		
		List<ColorTheme> colorThemes = getConfig().getColorThemes();
		mPanelColorThemes.removeAll();
		ActionListener actionListener = e -> saveColorThemeChanges();
		addColorThemeCheckboxes(colorThemes, actionListener);
		addDefaultColorThemeCombo();

		updateOtherColorDefs();
		updateColorTables();
		mPauseListeners = false;
	}

	/**
	 * Places six fixed theme names in two columns of three rows; a name with no matching theme in
	 * the config leaves its cell empty.
	 */
	private void addColorThemeCheckboxes(List<ColorTheme> colorThemes, ActionListener actionListener) {
		int col, row;

		col = 1;
		row = 1;
		String sColName = "Normal";
		addColorThemeCheckbox(colorThemes, actionListener, sColName, col, row);

		col = 1;
		row = 2;
		sColName = "Sepia";
		addColorThemeCheckbox(colorThemes, actionListener, sColName, col, row);

		col = 1;
		row = 3;
		sColName = "Dark";
		addColorThemeCheckbox(colorThemes, actionListener, sColName, col, row);

		col = 3;
		row = 1;
		sColName = "Sage";
		addColorThemeCheckbox(colorThemes, actionListener, sColName, col, row);

		col = 3;
		row = 2;
		sColName = "Rose";
		addColorThemeCheckbox(colorThemes, actionListener, sColName, col, row);

		col = 3;
		row = 3;
		sColName = "Charcoal";
		addColorThemeCheckbox(colorThemes, actionListener, sColName, col, row);
	}

	/**
	 * A new holder panel is built on each update, but the same combo is reused; adding it moves it
	 * out of the holder that removeAll dropped.
	 */
	private void addDefaultColorThemeCombo() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new FormLayout("pref:grow", "15dlu, 2dlu, 15dlu"));
		JLabel lblDefaultTheme = buildLabel(getString("Color_Default_Theme"));
		panel.add(lblDefaultTheme, "1, 1, left, center");
		refreshDefaultColorThemeCombo();
		panel.add(cbxDefaultColorTheme, "1, 3, 1, 1, fill, fill");
		mPanelColorThemes.add(panel, "5, 1, 1, 3");
	}

	/**
	 * Saves and restores the flag instead of clearing it, because this runs both inside update
	 * (already paused) and from saveColorThemeChanges (not paused). Removing, adding and selecting
	 * items fire action events that would otherwise overwrite the saved default.
	 */
	private void refreshDefaultColorThemeCombo() {
		boolean bWasPaused = mPauseListeners;
		mPauseListeners = true;
		cbxDefaultColorTheme.removeAllItems();
		List<ColorTheme> availableThemes = getConfig().getAvailableColorThemes();
		for (ColorTheme elem : availableThemes) {
			cbxDefaultColorTheme.addItem(new ColorThemeItem(elem, getThemeDisplayName(elem)));
		}
		selectDefaultColorThemeComboItem();
		mPauseListeners = bWasPaused;
	}


	/**
	 * Matches by theme name, ignoring case; with no default or no match, the selection stays as
	 * the combo set it while items were added.
	 */
	private void selectDefaultColorThemeComboItem() {
		ColorTheme defaultColorTheme = getConfig().getDefaultAvailableColorTheme(); // retrieve default theme
		if (defaultColorTheme != null) {
			for (int i = 0; i < cbxDefaultColorTheme.getItemCount(); i++) {
				ColorThemeItem item = cbxDefaultColorTheme.getItemAt(i);
				if (item.matches(defaultColorTheme.getName())) {
					cbxDefaultColorTheme.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	private void addColorThemeCheckbox(List<ColorTheme> colorThemes, ActionListener actionListener, String sColName,
			int col, int row) {
		ColorTheme colorTheme = getColorTheme(colorThemes, sColName);
		if (colorTheme != null) {
			mPanelColorThemes.add(buildColorThemeCheckbox(colorTheme, actionListener), col + ", " + row + ", 1, 1");
		}
	}

	/**
	 * The checkbox name holds the raw theme name so saveColorThemeChanges can map each box back to
	 * its theme.
	 */
	private JPanel buildColorThemeCheckbox(ColorTheme colorTheme, ActionListener actionListener) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		panel.setOpaque(false);
		panel.add(buildThemeSwatch(colorTheme.getName()));
		JCheckBox chk = new JCheckBox(getThemeDisplayName(colorTheme)); 
		chk.setName(colorTheme.getName());
		chk.setSelected(colorTheme.isEnabled());
		chk.addActionListener(actionListener);
		panel.add(chk);
		return panel;
	}

	private JLabel buildThemeSwatch(String sColName) {
		JLabel swatch = new JLabel();
		swatch.setOpaque(true);
		swatch.setBackground(getThemeSwatchColor(sColName));
		swatch.setPreferredSize(new Dimension(THEME_SWATCH_WIDTH, THEME_SWATCH_HEIGHT));
		swatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		return swatch;
	}

	/**
	 * Takes the theme's BackgroundColor definition, resolves its color variables to hex, and falls
	 * back to white when the result does not parse.
	 */
	private Color getThemeSwatchColor(String sColName) {
		String sColorDef = getConfig().getColorDefs().getColorStringFromName("BackgroundColor", sColName);
		sColorDef = getConfig().replaceColorVarsByHexCode(sColorDef, sColName);
		return ColorStringUtils.getColorFromString(sColorDef, Color.WHITE);
	}

	/**
	 * Returns the first theme whose name matches, ignoring case, or null when none does.
	 */
	private ColorTheme getColorTheme(List<ColorTheme> colorThemes, String sColName) {
		ColorTheme colorTheme = null;
		for (ColorTheme elem : colorThemes) {
			if (sColName.equalsIgnoreCase(elem.getName())) {
				colorTheme = elem;
				break;
			}
		}
		return colorTheme;
	}

	/**
	 * Builds the resource key from the theme name, e.g. "Sepia" gives "Color_Theme_Sepia".
	 */
	private String getThemeDisplayName(ColorTheme colorTheme) {
		return getString("Color_Theme_" + colorTheme.getName());
	}

	/**
	 * Hook for subclasses with more color definitions; does nothing here.
	 */
	protected void updateOtherColorDefs() {
	}

	/**
	 * Copies every checkbox state into the matching theme, then lets the config repair the default
	 * and current theme when they were disabled. The combo is rebuilt afterwards because the list
	 * of available themes may have changed.
	 */
	private void saveColorThemeChanges() {
		if (!mPauseListeners) {
			List<JCheckBox> checkBoxes = getColorThemeCheckboxes();
			for (JCheckBox elem : checkBoxes) {
				ColorTheme colorTheme = getConfig().getColorThemes().getFromName(elem.getName());
				if (colorTheme != null) {
					colorTheme.setEnabled(elem.isSelected());
				}
			}
			// These two calls must come after all enabled flags are set, since they check the
			// final set of available themes.
			getConfig().ensureDefaultColorThemeIsAvailable();
			getConfig().ensureCurrentColorThemeIsAvailable();
			refreshDefaultColorThemeCombo();
			updateOtherColorDefs();
			updateColorTables();
			getAppDefinition().setModified(true);
		}
	}

	/**
	 * The chosen theme becomes both the saved default and the theme in current use.
	 */
	private void saveDefaultColorThemeChange() {
		if (!mPauseListeners) {
			ColorThemeItem item = (ColorThemeItem)cbxDefaultColorTheme.getSelectedItem();
			if (item != null) {
				getConfig().setDefaultColorTheme(item.getThemeName()); // save in config
				getConfig().setCurrentColorTheme(item.getThemeName()); // for current use
				getAppDefinition().setModified(true);
			}
		}
	}

	private List<JCheckBox> getColorThemeCheckboxes() {
		List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
		collectColorThemeCheckboxes(mPanelColorThemes, checkBoxes);
		return checkBoxes;
	}

	/**
	 * Recurses because each checkbox sits in a flow panel next to its swatch, not directly in the
	 * themes panel.
	 */
	private void collectColorThemeCheckboxes(Component component, List<JCheckBox> checkBoxes) {
		if (component instanceof JCheckBox) {
			checkBoxes.add((JCheckBox)component);
		} else if (component instanceof Container) {
			for (Component childComponent : ((Container)component).getComponents()) {
				collectColorThemeCheckboxes(childComponent, checkBoxes);
			}
		}
	}

	/**
	 * Relies on mColorsPane having been created by the base addColorTabs.
	 */
	protected void updateColorTables() {
		mColorsPane.setAppDefinition(getAppDefinition());
		mColorsPane.updateTable(getConfig().getColorDefs());
	}

	private AppConfig getConfig() {
		return getAppDefinition().getAppConfig();
	}

	/**
	 * Combo entry that shows the localized name through toString while keeping the raw theme name
	 * for saving and matching.
	 */
	private static class ColorThemeItem {
		private final String mThemeName;
		private final String mDisplayName;

		ColorThemeItem(ColorTheme colorTheme, String displayName) {
			mThemeName = colorTheme.getName();
			mDisplayName = displayName;
		}

		String getThemeName() {
			return mThemeName;
		}

		boolean matches(String sThemeName) {
			return mThemeName.equalsIgnoreCase(sThemeName);
		}

		@Override
		public String toString() {
			return mDisplayName;
		}
	}
}
