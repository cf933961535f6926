/*
 * Builds a tabbed color-settings panel: a scheme tab holding a scheme table, per-theme checkboxes
 * and a default-theme combo, plus one or more color-definition tabs that subclasses can extend.
 * update() copies the current AppConfig into every control while mPauseListeners is true, so the
 * Swing events fired by this refresh do not write back into the config. User actions flow the
 * other way: changeColorScheme, saveColorThemeChanges and saveDefaultColorThemeChange edit the
 * AppConfig, refresh dependent controls and mark the app definition modified. Subclasses must
 * supply updateAfterColorSchemeChanged and may override updateOtherColorDefs and addColorTabs.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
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
    private final JComboBox<ColorThemeItem> cbxDefaultColorTheme;
    /**
     * Guards the three user-change handlers; true while controls are being filled from config,
     * because JComboBox can fire action events on removeAllItems, addItem and setSelectedIndex,
     * not only on a user choice.
     */
    private boolean mPauseListeners = false;

    private final JPanel mPanelColorScheme;
    private final ColorSchemesTablePane mTable;
    private final JPanel mPanelColorThemes;
    /**
     * Assigned only in the base addColorTabs, so an override of that method must call super before
     * update() reaches updateColorTables.
     */
    private ColorTablePane mColorsPane;

    /**
     * Combo entry pairing a theme's config name with its localized label; toString supplies the
     * label JComboBox renders, while the name is what gets saved.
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

        /**
         * Case-insensitive, like getColorTheme, so "dark" matches the item built from theme
         * "Dark".
         */
        boolean matches(String themeName) {
            return mThemeName.equalsIgnoreCase(themeName);
        }

        @Override
        public String toString() {
            return mDisplayName;
        }
    }

    /**
     * Create the panel.
     */
    public BaseColorsPanel(Settings settings) {
        super(settings);
        setLayout(new BorderLayout());

        // mPanelColorScheme tab
        mPanelColorScheme = new JPanel();
        // Row 5 (160dlu) holds the scheme table and row 10 onward the theme panel; constraints
        // such as "2, 2, 4, 1" read column, row, column span, row span in this grid.
        FormLayout layout = new FormLayout("6dlu, 12dlu, 100dlu, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, pref, 8dlu, 160dlu, 18dlu, 12dlu, pref, 3dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, 15dlu, ");
        mPanelColorScheme.setLayout(layout);

        JLabel lblScheme = buildBoldLabel(getString("Color_Scheme"));
        mPanelColorScheme.add(lblScheme, "2, 2, 4, 1");

        JTextComponent lblInfo = buildTextAreaLabel(getString("Color_Scheme_Info"));
        mPanelColorScheme.add(lblInfo, "2, 3, 3, 1");

        mTable = new ColorSchemesTablePane(settings);
        mPanelColorScheme.add(mTable, "3, 5, 2, 1");
        // Fires on scheme selection, including the programmatic one in update(), which
        // changeColorScheme ignores while paused.
        ActionListener actionListener = e -> changeColorScheme();
        mTable.addActionListener(actionListener);

        // panel for color themes
        JLabel lblThemes = buildBoldLabel(getString("Color_Themes"));
        mPanelColorScheme.add(lblThemes, "2, 7, 3, 1");

        JTextComponent lblThemeInfo = buildTextAreaLabel(getString("Color_Themes_Info"));
        mPanelColorScheme.add(lblThemeInfo, "2, 8, 3, 1");

        mPanelColorThemes = new JPanel();
        mPanelColorThemes.setOpaque(false);
        // Three 15dlu rows; columns 1 and 3 take the checkboxes, column 2 is a spacer, column 5
        // takes the default-theme combo panel.
        mPanelColorThemes.setLayout(
                new FormLayout("pref, 20dlu, pref, 30dlu, 110dlu", "15dlu, 15dlu, 15dlu"));
        mPanelColorScheme.add(mPanelColorThemes, "3, 10, 2, 3");

        cbxDefaultColorTheme = new JComboBox<>();
        // Created once and reused; each update() adds it to a freshly built sub-panel.
        cbxDefaultColorTheme.addActionListener(e -> saveDefaultColorThemeChange());

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));
        tabbedPane.addTab(getString("Color_Scheme"), mPanelColorScheme);

        // Runs inside the base constructor, so a subclass override executes before that subclass's
        // own field initializers.
        addColorTabs(tabbedPane);

        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Adds the main color-definitions tab; subclasses can override to add more tabs built with
     * buildColorTab.
     */
    protected void addColorTabs(JTabbedPane tabbedPane) {
        mColorsPane = new ColorTablePane(getSettings());
        JPanel panelColors = buildColorTab(mColorsPane);
        tabbedPane.addTab(getString("Color_Main_Colors"), panelColors);
    }

    /**
     * Wraps a color table with a find field above it; each tab built here gets its own field bound
     * only to its own table.
     */
    protected JPanel buildColorTab(ColorTablePane table) {
        JPanel panelColors = new JPanel();
        panelColors.setLayout(new BorderLayout());

        JTextField txtFinder = new JTextField();
        JPanel panelFinder = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 40dlu, 60dlu, 40dlu:grow, 3dlu", "12dlu, 15dlu, 1dlu");
        panelFinder.setLayout(layout);
        JLabel lblFinder = buildLabel(getString("Styles_Find"));
        panelFinder.add(lblFinder, "2, 2, 1, 1");
        // Fires on every insert or remove, so filtering is live while typing; trimming makes "
        // red " filter the same as "red".
        SimpleDocumentListener listener = e -> onFindChanged(table, txtFinder);
        panelFinder.add(txtFinder, "3, 2, 2, 1");
        txtFinder.getDocument().addDocumentListener(listener);
        panelColors.add(panelFinder, BorderLayout.NORTH);

        panelColors.add(table, BorderLayout.CENTER);
        return panelColors;
    }

    private void onFindChanged(ColorTablePane colorsPane, JTextField txtFinder) {
        colorsPane.filterTable(txtFinder.getText().trim());
    }

    protected void changeColorScheme() {
        if (!mPauseListeners) {
            AppConfig config = getConfig();
            // Only a real change proceeds, so re-selecting the current scheme keeps the user's
            // custom colors.
            if (!mTable.getSelectedColorScheme().equals(config.getColorScheme())) {
                config.setColorScheme(mTable.getSelectedColorScheme());
                // Clear out customized settings for colors when scheme is changed
                config.getColorDefs().clear();
                // The subclass hook runs after the clear and before the tables refresh.
                updateAfterColorSchemeChanged();
                updateColorTables();
                // Flags unsaved changes on the enclosing app definition.
                getAppDefinition().setModified(true);
            }
        }
    }

    abstract protected void updateAfterColorSchemeChanged();

    @Override
    public void update() {
        // Set for the whole refresh and cleared only at the end; every handler triggered in
        // between returns without touching config.
        mPauseListeners = true;
        mTable.setAppDefinition(getAppDefinition());
        mTable.updateTable();
        String schemeSelected = getConfig().getColorScheme();
        mTable.setSelectedColorScheme(schemeSelected);

        List<ColorTheme> colorThemes = getConfig().getColorThemes();

        // Cleared first because update() can run many times; otherwise each call would stack
        // another set of checkboxes and combo panels.
        mPanelColorThemes.removeAll();
        ActionListener actionListener = e -> saveColorThemeChanges();
        addColorThemeCheckboxes(colorThemes, actionListener);
        addDefaultColorThemeCombo();

        updateOtherColorDefs();
        updateColorTables();
        mPauseListeners = false;
    }

    private void addColorThemeCheckboxes(List<ColorTheme> colorThemes,
            ActionListener actionListener) {
        // Fixed grid slots: column 1 holds Normal, Sepia, Dark in rows 1 to 3, column 3 holds
        // Sage, Rose, Charcoal; a name absent from the config leaves its cell empty.
        addColorThemeCheckbox(colorThemes, actionListener, "Normal", 1, 1);
        addColorThemeCheckbox(colorThemes, actionListener, "Sepia", 1, 2);
        addColorThemeCheckbox(colorThemes, actionListener, "Dark", 1, 3);
        addColorThemeCheckbox(colorThemes, actionListener, "Sage", 3, 1);
        addColorThemeCheckbox(colorThemes, actionListener, "Rose", 3, 2);
        addColorThemeCheckbox(colorThemes, actionListener, "Charcoal", 3, 3);
    }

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
     * Saves and restores the flag rather than clearing it, because it runs both inside update(),
     * which must stay paused, and from saveColorThemeChanges, which must end unpaused.
     */
    private void refreshDefaultColorThemeCombo() {
        boolean pause = mPauseListeners;
        mPauseListeners = true;
        cbxDefaultColorTheme.removeAllItems();
        List<ColorTheme> availableThemes = getConfig().getAvailableColorThemes();
        for (ColorTheme theme : availableThemes) {
            cbxDefaultColorTheme.addItem(new ColorThemeItem(theme, getThemeDisplayName(theme)));
        }
        selectDefaultColorThemeComboItem();
        mPauseListeners = pause;
    }

    private void selectDefaultColorThemeComboItem() {
        ColorTheme defaultTheme = getConfig().getDefaultAvailableColorTheme();
        // With no default, the combo keeps whatever selection Swing made while items were added.
        if (defaultTheme == null) {
            return;
        }

        // Case-insensitive linear search; if nothing matches, the selection stays as Swing set it.
        for (int i = 0; i < cbxDefaultColorTheme.getItemCount(); i++) {
            ColorThemeItem item = cbxDefaultColorTheme.getItemAt(i);
            if (item.matches(defaultTheme.getName())) {
                cbxDefaultColorTheme.setSelectedIndex(i);
                return;
            }
        }
    }

    private void addColorThemeCheckbox(List<ColorTheme> colorThemes, ActionListener actionListener,
            String themeName, int x, int y) {
        ColorTheme colorTheme = getColorTheme(colorThemes, themeName);
        if (colorTheme != null) {
            mPanelColorThemes.add(buildColorThemeCheckbox(colorTheme, actionListener),
                    x + ", " + y + ", 1, 1");
        }
    }

    private JPanel buildColorThemeCheckbox(ColorTheme colorTheme, ActionListener actionListener) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        panel.setOpaque(false);
        panel.add(buildThemeSwatch(colorTheme.getName()));

        JCheckBox chkColorTheme = new JCheckBox(getThemeDisplayName(colorTheme));
        // The component name carries the config name so saveColorThemeChanges can map the checkbox
        // back to its ColorTheme; the localized label text cannot serve for that.
        chkColorTheme.setName(colorTheme.getName());
        chkColorTheme.setSelected(colorTheme.isEnabled());
        chkColorTheme.addActionListener(actionListener);
        panel.add(chkColorTheme);

        return panel;
    }

    /**
     * Pixel size, set as the preferred size so FlowLayout gives the empty label a visible area.
     */
    private static final int THEME_SWATCH_WIDTH = 36;
    private static final int THEME_SWATCH_HEIGHT = 12;

    private JLabel buildThemeSwatch(String themeName) {
        JLabel lblSwatch = new JLabel();
        lblSwatch.setOpaque(true);
        lblSwatch.setBackground(getThemeSwatchColor(themeName));
        lblSwatch.setPreferredSize(new Dimension(THEME_SWATCH_WIDTH, THEME_SWATCH_HEIGHT));
        lblSwatch.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        return lblSwatch;
    }

    /**
     * Resolves the theme's "BackgroundColor" definition, expands color variables into hex codes,
     * then parses; an unparseable result falls back to white.
     */
    private Color getThemeSwatchColor(String themeName) {
        String colorString = getConfig().getColorDefs()
                .getColorStringFromName("BackgroundColor", themeName);
        colorString = getConfig().replaceColorVarsByHexCode(colorString, themeName);
        return ColorStringUtils.getColorFromString(colorString, Color.WHITE);
    }

    /**
     * Returns the first case-insensitive match or null, which addColorThemeCheckbox treats as no
     * checkbox.
     */
    private ColorTheme getColorTheme(List<ColorTheme> colorThemes, String themeName) {
        ColorTheme foundTheme = null;
        for (ColorTheme colorTheme : colorThemes) {
            if (themeName.equalsIgnoreCase(colorTheme.getName())) {
                foundTheme = colorTheme;
                break;
            }
        }
        return foundTheme;
    }

    private String getThemeDisplayName(ColorTheme colorTheme) {
        // Resource key is built from the name, e.g. theme "Dark" reads "Color_Theme_Dark".
        return getString("Color_Theme_" + colorTheme.getName());
    }

    /**
     * Subclass hook, called after theme enablement changes and near the end of update(), each time
     * before the color tables refresh.
     */
    protected void updateOtherColorDefs() {
    }

    /**
     * Applies every checkbox's state, not just the clicked one; all checkboxes share this
     * listener.
     */
    private void saveColorThemeChanges() {
        if (!mPauseListeners) {
            List<JCheckBox> checkboxes = getColorThemeCheckboxes();
            for (JCheckBox chk : checkboxes) {
                ColorTheme colorTheme = getConfig().getColorThemes().getFromName(chk.getName());
                if (colorTheme != null) {
                    colorTheme.setEnabled(chk.isSelected());
                }
            }

            // Both calls run after the enablement changes and before the combo refresh, so the
            // combo reads config state that already reflects them.
            getConfig().ensureDefaultColorThemeIsAvailable();
            getConfig().ensureCurrentColorThemeIsAvailable();

            refreshDefaultColorThemeCombo();
            updateOtherColorDefs();
            updateColorTables();
            getAppDefinition().setModified(true);
        }
    }

    private void saveDefaultColorThemeChange() {
        if (!mPauseListeners) {
            // Null when the combo is empty, e.g. during removeAllItems.
            ColorThemeItem selectedItem = (ColorThemeItem)cbxDefaultColorTheme.getSelectedItem();
            if (selectedItem != null) {
                // Choosing a default also makes it the current theme.
                getConfig().setDefaultColorTheme(selectedItem.getThemeName());
                getConfig().setCurrentColorTheme(selectedItem.getThemeName());
                getAppDefinition().setModified(true);
            }
        }
    }

    /**
     * Collected from the panel tree because each checkbox sits inside its own FlowLayout wrapper,
     * not directly in mPanelColorThemes.
     */
    private List<JCheckBox> getColorThemeCheckboxes() {
        List<JCheckBox> checkBoxes = new ArrayList<>();
        collectColorThemeCheckboxes(mPanelColorThemes, checkBoxes);
        return checkBoxes;
    }

    private void collectColorThemeCheckboxes(Component component, List<JCheckBox> checkBoxes) {
        // The JCheckBox test must come first, since every Swing component is also a Container;
        // this order stops the walk at each checkbox.
        if (component instanceof JCheckBox) {
            checkBoxes.add((JCheckBox)component);
        } else if (component instanceof java.awt.Container) {
            for (Component child : ((java.awt.Container)component).getComponents()) {
                collectColorThemeCheckboxes(child, checkBoxes);
            }
        }
    }

    /**
     * Reloads the main color table from the config's color definitions after any scheme or theme
     * change and at the end of update().
     */
    protected void updateColorTables() {
        mColorsPane.setAppDefinition(getAppDefinition());
        mColorsPane.updateTable(getConfig().getColorDefs());
    }

    private AppConfig getConfig() {
        return getAppDefinition().getAppConfig();
    }
}
