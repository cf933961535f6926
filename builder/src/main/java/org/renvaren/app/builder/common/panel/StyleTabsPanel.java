package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.StylesTablePane;
import org.renvaren.app.builder.common.utils.FinderItems;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;

/**
 * Panel of style tables split into tabs by category: text, UI, imported and an optional custom
 * tab. Tabs are rebuilt only when the set that should be visible differs from what is shown, and
 * subclasses can add their own tabs before and after the standard ones.
 */
public class StyleTabsPanel extends BasePanel {
    private JTabbedPane mTabs;
    private JPanel mTabTextStyles;
    private JPanel mTabUiStyles;
    private JPanel mTabImportedStyles;
    private JPanel mTabCustomStyles;
    private StylesTablePane mTextStylesTable;
    private StylesTablePane mUIStylesTable;
    private StylesTablePane mImportedStylesTable;
    private Styles mImportedStyles;
    private StylesTablePane mCustomStylesTable;
    /**
     * Text styles tab starts visible, the custom tab starts unavailable, and the panel starts in
     * simple view, which hides the custom tab even when it is available.
     */
    private boolean mHasTextStylesTab = true;
    private boolean mHasCustomStylesTab = false;
    private boolean mSimpleView = true;
    //endregion

    //region Constructor(s)
    /***************************************************************************
     * Constructor with settings
     * @param settings Setting instance
     **************************************************************************/
    public StyleTabsPanel(Settings settings) {
        super(settings);
        buildPanelWithTabs();
    }

    /***************************************************************************
     * Constructor with settings and whether there is a custom styles tab
     * @param settings Setting instance
     * @param hasCustomStylesTab Whether the custom styles tab is available
     **************************************************************************/
    public StyleTabsPanel(Settings settings, boolean hasCustomStylesTab) {
        super(settings);
        // Set before buildPanelWithTabs, so the custom tab and its table are created at
        // construction time when this flag is true.
        this.mHasCustomStylesTab = hasCustomStylesTab;
        buildPanelWithTabs();
    }
    //endregion

    //region Class creation method(s)
    /***************************************************************************
     * Build panel
     **************************************************************************/
    private void buildPanelWithTabs() {
        Settings settings = getSettings();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        mTextStylesTable = new StylesTablePane(settings, true);
        mTabTextStyles = buildStylesTab(mTextStylesTable);
        // Subclasses can override isShowDescriptionForImportedStyles, but it is called from the
        // constructor, so an override runs before the subclass's own fields are initialised.
        mImportedStylesTable = new StylesTablePane(settings, isShowDescriptionForImportedStyles());
        mImportedStylesTable.setShowModifiedStylesInDifferentColor(false);
        mTabImportedStyles = buildStylesTab(mImportedStylesTable);
        mUIStylesTable = new StylesTablePane(settings, true);
        mTabUiStyles = buildStylesTab(mUIStylesTable);
        // Only built here when available at construction; turning the flag on later with
        // setCustomStylesTab builds mTabCustomStyles and mCustomStylesTable then.
        if (hasCustomStylesTab()) {
            mTabCustomStyles = buildCustomStylesTab();
        }

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        this.add(mTabs);

        // On this first call the tab count is 0, so the rebuild always runs and adds at least the
        // UI styles tab.
        updateTabs();
    }

    /***************************************************************************
     * Create a styles tab with a find field above the given styles table.
     * @param stylesTable The styles table.
     * @return The styles JPanel.
     **************************************************************************/
    private JPanel buildStylesTab(StylesTablePane stylesTable) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JTextField txtFinder = new JTextField();

        // Controls
        JPanel formPanel = new JPanel();
        FormLayout layout = new FormLayout("6dlu, 40dlu, 60dlu, 40dlu:grow, 3dlu", // columns
                "8dlu, 15dlu, 1dlu"); // rows

        formPanel.setLayout(layout);

        JLabel lbl = buildLabel(getString("Styles_Find"));
        formPanel.add(lbl, "2, 2, 1, 1");

        // Each tab gets its own find field bound to its own table, so filtering one tab leaves the
        // others unfiltered.
        SimpleDocumentListener listener = e -> onFindChanged(stylesTable, txtFinder);
        formPanel.add(txtFinder, "3, 2, 2, 1");
        txtFinder.getDocument().addDocumentListener(listener);

        panel.add(formPanel, BorderLayout.NORTH);

        panel.add(stylesTable, BorderLayout.CENTER);
        return panel;
    }

    /***************************************************************************
     * This is an event handler when the find string changes.  It updates the
     * style table to filter the list of displayed items to those that contain
     * the find string.
     * @param stylesTable The styles table.
     * @param txtFinder The find text field.
     **************************************************************************/
    private void onFindChanged(StylesTablePane stylesTable, JTextField txtFinder) {
        // Surrounding spaces are trimmed, so a field holding only spaces filters with an empty
        // string.
        stylesTable.filterTable(txtFinder.getText().trim());
    }

    /***************************************************************************
     * Build the tab panel for adding custom styles.
     * @return JPanel for custom styles
     **************************************************************************/
    private JPanel buildCustomStylesTab() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JPanel btnPanel = buildButtonPanel();

        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Styles_Add_Style_Button"));
        btnPanel.add(btnAdd);
        // The lambda reads the field at click time; it is assigned a few lines below, before the
        // panel can be shown.
        btnAdd.addActionListener(e -> mCustomStylesTable.addCustomStyle());

        panel.add(btnPanel, BorderLayout.NORTH);

        mCustomStylesTable = new StylesTablePane(getSettings(), true);
        // Custom styles are the only table that allows deleting a style; like the imported table,
        // modified styles are not shown in a different colour.
        mCustomStylesTable.setShowModifiedStylesInDifferentColor(false);
        mCustomStylesTable.setAllowDeleteStyle(true);
        panel.add(mCustomStylesTable, BorderLayout.CENTER);

        return panel;
    }

    /***************************************************************************
     * Returns true if the imported styles table should display the description
     * column.
     * @return Show description for imported styles.
     **************************************************************************/
    protected boolean isShowDescriptionForImportedStyles() {
        return true;
    }

    /***************************************************************************
     * Get the text styles table.
     * @return Text styles table.
     **************************************************************************/
    protected StylesTablePane getTextStylesTable() {
        return mTextStylesTable;
    }

    /***************************************************************************
     * Get the imported styles table.
     * @return Imported styles table.
     **************************************************************************/
    protected StylesTablePane getImportedStylesTable() {
        return mImportedStylesTable;
    }

    /***************************************************************************
     * Get the UI styles table.
     * @return UI styles table.
     **************************************************************************/
    protected StylesTablePane getUIStylesTable() {
        return mUIStylesTable;
    }
    //endregion

    //region Updating method(s)
    /***************************************************************************
     * Update the tabs to showing only the needed tabs.
     **************************************************************************/
    private void updateTabs() {
        // Rebuild is skipped when the visible tab set already matches, which keeps the selected
        // tab and avoids flicker on every table update.
        if (isTabRebuildNeeded()) {
            mTabs.removeAll();
            // Subclass tabs are added first and last, so the standard tabs always sit between
            // them. Subclass tabs are not checked by isTabRebuildNeeded.
            addTabsBefore(mTabs);

            if (hasTextStylesTab()) {
                mTabs.addTab(getString("Styles_Text_Styles"), mTabTextStyles);
            }
            // The UI styles tab is always present; the other standard tabs depend on flags or
            // content.
            mTabs.addTab(getString("Styles_UI_Styles"), mTabUiStyles);
            if (hasImportedStyles()) {
                mTabs.addTab(getString("Styles_Imported_Styles"), mTabImportedStyles);
            }
            if (isCustomStylesTabVisible()) {
                mTabs.addTab(getString("Styles_Custom_Styles"), mTabCustomStyles);
            }

            addTabsAfter(mTabs);
        }
    }

    /***************************************************************************
     * Returns true if the tabs need to be rebuilt.
     * @return True if the tabs need rebuilt.
     **************************************************************************/
    protected boolean isTabRebuildNeeded() {
        // A rebuild is needed when nothing is shown yet, or when the visibility of the imported,
        // text or custom tab disagrees with whether a tab with that title is present. The UI tab
        // is not checked because it is always added.
        return mTabs.getTabCount() == 0 ||
                isTabRebuildNeeded(hasImportedStyles(), mTabs, "Styles_Imported_Styles") ||
                isTabRebuildNeeded(hasTextStylesTab(), mTabs, "Styles_Text_Styles") ||
                isTabRebuildNeeded(isCustomStylesTabVisible(), mTabs, "Styles_Custom_Styles");
    }

    /***************************************************************************
     * Returns true if the imported styles tab should be shown.
     * @return Whether the imported styles tab should be shown.
     **************************************************************************/
    protected boolean hasImportedStyles() {
        // Imported styles are shown only after updateTables has run with a non-empty "imported"
        // category; before that the field is null.
        return mImportedStyles != null && !mImportedStyles.isEmpty();
    }

    /***************************************************************************
     * Returns true if the custom styles tab is available.
     * @return True if the custom styles tab is available.
     **************************************************************************/
    private boolean hasCustomStylesTab() {
        return mHasCustomStylesTab;
    }

    /***************************************************************************
     * Returns true if the custom styles tab is visible.
     * @return True if the custom styles tab is visible.
     **************************************************************************/
    private boolean isCustomStylesTabVisible() {
        // Available and not in simple view; both must hold for the tab to appear.
        return mHasCustomStylesTab && !mSimpleView;
    }

    /***************************************************************************
     * Sets whether the custom styles tab is available.
     * @param value Whether to have the custom styles tab.
     **************************************************************************/
    public void setCustomStylesTab(boolean value) {
        // Changes the flag and creates the tab and table if still missing, but does no tab
        // rebuild, so visibility changes take effect with a later updateTabs.
        mHasCustomStylesTab = value;
        if (value && mTabCustomStyles == null) {
            mTabCustomStyles = buildCustomStylesTab();
        }
    }

    @Override
    public void setSimpleView(boolean simpleView) {
        // Rebuilds only on an actual change, so repeated calls with the same value do nothing.
        if (mSimpleView != simpleView) {
            mSimpleView = simpleView;
            updateTabs();
        }
    }

    /***************************************************************************
     * Returns true if the text styles tab is visible.
     * @return True if the text styles tab is visible.
     **************************************************************************/
    private boolean hasTextStylesTab() {
        return mHasTextStylesTab;
    }

    /***************************************************************************
     * Sets whether the text styles tab is visible.
     * @param value Whether the text styles tab is visible.
     **************************************************************************/
    public void setTextStylesTab(boolean value) {
        // Does not rebuild the tabs; the change takes effect at the next updateTables or
        // setSimpleView change.
        mHasTextStylesTab = value;
    }

    /***************************************************************************
     * This is an event handler that classes can use to add additional tabs.
     * @param tabs The tabs
     **************************************************************************/
    protected void addTabsBefore(JTabbedPane tabs) { }

    /***************************************************************************
     * This is an event handler that classes can use to add additional tabs.
     * @param tabs The tabs
     **************************************************************************/
    protected void addTabsAfter(JTabbedPane tabs) { }
    //endregion

    //region Updating method(s)
    /***************************************************************************
     * Update the tables
     **************************************************************************/
    public void updateTables(AppDefinition app, Styles styles) {
        // Called with the full style set, which is split by category. The imported set is kept so
        // that hasImportedStyles and updateTabs can see it afterwards.
        setAppDefinition(app);
        Styles uiStyles = styles.getStylesForCategory("ui");
        mImportedStyles = styles.getStylesForCategory("imported");
        if (hasTextStylesTab()) {
            Styles textStyles = styles.getStylesForCategory("text");
            mTextStylesTable.updateTable(app, textStyles);
        }
        // An empty or missing imported set leaves the previous contents in the imported table; the
        // tab is simply not shown.
        if (hasImportedStyles()) {
            mImportedStylesTable.updateTable(app, mImportedStyles);
        }
        mUIStylesTable.updateTable(app, uiStyles);

        if (hasCustomStylesTab()) {
            Styles customStyles = styles.getStylesForCategory("custom");
            mCustomStylesTable.updateTable(app, customStyles);
        }

        // Runs last so tab visibility reflects the imported styles just stored.
        updateTabs();
    }

    /***************************************************************************
     * Set the style change listener event handler.
     * @param listener Style Change Listener
     **************************************************************************/
    public void setStyleChangeListener(StylesTablePane.StyleChangeListener listener) {
        mTextStylesTable.setStyleChangeListener(listener);
        mImportedStylesTable.setStyleChangeListener(listener);
        mUIStylesTable.setStyleChangeListener(listener);
        // Null when the panel was built without the custom styles tab.
        if (mCustomStylesTable != null) {
            mCustomStylesTable.setStyleChangeListener(listener);
        }
    }
    //endregion

    //region Finder items
    /***************************************************************************
     * Add finder items to the FinderItems list.
     * @param app App Definition
     * @param finderItems The finder items to add the styles to
     * @param pageId The page ID or name.
     * @param tabTitle The tab title.
     **************************************************************************/
    @Override
    public void addFinderItems(AppDefinition app, FinderItems finderItems, String pageId, String tabTitle) {

        // Uses the styles from the app config rather than the app argument. Only text and UI
        // styles become finder items; imported and custom styles cannot be searched.
        Styles styles = getAppConfig().getStyles();

        if (hasTextStylesTab()) {
            // Text style entries get a "Style | " prefix, for example "Style | " followed by the
            // description; UI entries have no prefix.
            String s = getString("Style") + " | ";
            Styles textStyles = styles.getStylesForCategory("text");
            for (Style style : textStyles) {
                finderItems.add(pageId, getString("Styles_Text_Styles"), null, s + style.getDescription());
            }
        }

        Styles uiStyles = styles.getStylesForCategory("ui");
        for (Style style : uiStyles) {
            finderItems.add(pageId, getString("Styles_UI_Styles"), null, style.getDescription());
        }
    }
    //endregion

}
