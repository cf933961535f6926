/*
 * Builds a two-tab navigation panel whose checkboxes and combo boxes mirror entries in a Features
 * object. saveProgramSpecificFeatures copies control states into the features, and
 * updateProgramSpecificFeatures copies them back. Both methods, and enableOrDisableControls, read
 * the control fields without null checks. Those fields are assigned only in the two build methods
 * that updateTabs calls, so updateTabs must have built the tabs before any of them runs. Every
 * control reports changes through the inherited mActionListener, and the base class decides what
 * happens after that.
 */
package org.renvaren.app.builder.scripture.panel;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.reader.components.BookSelectorComboBox;
import org.renvaren.app.builder.common.reader.panel.BaseBookNavigationPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.lib.common.config.Features;

/**
 * Navigation features panel for scripture apps, with Navigation and References tabs.
 */
public class SabBookNavigationPanel extends BaseBookNavigationPanel {
    public SabBookNavigationPanel(CommonReaderSettings settings) {
        super(settings);
    }

    /**
     * Tabs are built only once. Later calls leave the existing tabs and controls alone.
     */
    protected void updateTabs() {
        if (isTabRebuildNeeded()) {
            JTabbedPane tabs = getTabs();
            tabs.removeAll();

            // Adding Navigation before References fixes their tab order. Each build call also
            // assigns the control fields that the save, load and enable methods use.
            JPanel tabNavigation = buildNavigationPanel();
            tabs.addTab(getString("Features_Navigation"), tabNavigation);
            JPanel tabReferences = buildReferencesPanel();
            tabs.addTab(getString("Features_References"), tabReferences);
        }
    }

    /**
     * An empty tab pane is treated as the sign that the tabs have never been built.
     */
    private boolean isTabRebuildNeeded() {
        JTabbedPane tabs = getTabs();
        // For example, a pane already holding the two tabs returns false here, so updateTabs keeps
        // the existing controls and their current selections.
        return (tabs.getTabCount() == 0);
    }

    /**
     * These fields stay null until buildNavigationPanel runs. The save and load code addresses
     * each one by a fixed feature key.
     */
    private JCheckBox chkBookSelectionPopup;
    private JCheckBox chkBookGroupTitles;
    private JCheckBox chkBookShowGlossary;
    private JCheckBox chkSwipeBetweenBooks;
    private JCheckBox chkChapterOnAppBar;
    private JCheckBox chkChapterSelector;
    private JCheckBox chkChapterSelectorAfterBook;
    private JCheckBox chkChapterNextPreviousButtons;
    private JCheckBox chkVerseSelector;
    /**
     * Both combos come from createRefLinkDisplayCombo, so index 0 is popup and index 1 is viewer
     * in each.
     */
    private JComboBox<String> cbxRefLinkFromMain;
    private JComboBox<String> cbxRefLinkFromPopup;

    private JPanel buildNavigationPanel() {
        JPanel panel = new JPanel();

        // Set up controls.
        String fieldGap = "20dlu:grow";
        // Cell constraints are "column, row, column span, row span". The numbered rows in the
        // comments below are the ones the add calls refer to.
        FormLayout layout = new FormLayout("6dlu, 12dlu, 20dlu, 40dlu, 6dlu, 20dlu, 20dlu, 20dlu, 20dlu, 20dlu, 6dlu, " + fieldGap + ", 6dlu",
            "12dlu, "                       //  1
                + "12dlu,"                  //  2
                + "pref, 4dlu, 15dlu, "     //  3, 4, 5
                + "6dlu, 15dlu,"            //  6, 7
                + "8dlu, 15dlu,"            //  8, 9
                + "15dlu, 15dlu, "          //  10, 11
                + "10dlu, 12dlu, "          //  12, 13
                + "2dlu, 15dlu,"            //  14, 15
                + "15dlu, 15dlu,"           //  16, 17
                + "15dlu, 10dlu, "          //  18, 19
                + "12dlu, 2dlu, "           //  20, 21
                + "15dlu, 10dlu");          //  22, 23
        panel.setLayout(layout);

        JLabel lbl;

        lbl = buildBoldLabel(getString("Features_Book_Navigation"));
        // The section title spans columns 2 to 9, from the outer indent up to the last 20dlu
        // column.
        panel.add(lbl, "2, 2, 8, 1");
        lbl = buildMultiLineLabel(getString("Features_Book_Selection_Info"));
        // The info text spans 11 columns, from column 2 to column 12, so it can widen with the
        // growing gap column.
        panel.add(lbl, "2, 3, 11, 1");
        chkBookSelectionPopup = new JCheckBox(getString("Features_Enable_Book_Selection_Popup"));
        chkBookSelectionPopup.addActionListener(mActionListener);
        // Checkboxes start one column further in than the titles, at column 3, and span 10 columns
        // to reach the growing column.
        panel.add(chkBookSelectionPopup, "3, 5, 10, 1");
        // The leading spaces indent the label under the popup checkbox.
        lbl = buildLabel("  " + getString("Features_Book_Selection"));
        // The label covers columns 3 to 6 (20+40+6+20 = 86dlu), leaving columns 7 to 10 for the
        // selector beside it.
        panel.add(lbl, "3, 7, 4, 1");
        cbxBookSelection = new BookSelectorComboBox();
        // The selector fills the four 20dlu columns 7 to 10, 80dlu in all, on the same row as its
        // label.
        panel.add(cbxBookSelection, "7, 7, 4, 1");
        cbxBookSelection.addActionListener(mActionListener);
        chkBookGroupTitles = new JCheckBox(getString("Features_Show_Book_Group_Titles"));
        chkBookGroupTitles.addActionListener(mActionListener);
        // Rows 9, 10 and 11 are consecutive 15dlu rows, so group titles, glossary and swipe stack
        // without gaps.
        panel.add(chkBookGroupTitles, "3, 9, 10, 1");
        chkBookShowGlossary = new JCheckBox(getString("Features_Show_Glossary_Book"));
        chkBookShowGlossary.addActionListener(mActionListener);
        panel.add(chkBookShowGlossary, "3, 10, 10, 1");
        chkSwipeBetweenBooks = new JCheckBox(getString("Features_Swipe_Between_Books"));
        chkSwipeBetweenBooks.addActionListener(mActionListener);
        panel.add(chkSwipeBetweenBooks, "3, 11, 10, 1");

        lbl = buildBoldLabel(getString("Features_Chapter_Navigation"));
        // Row 12 (10dlu) separates the book section from this chapter section title.
        panel.add(lbl, "2, 13, 8, 1");
        chkChapterSelectorAfterBook = new JCheckBox(getString("Features_Show_Chapter_Selector_After_Book"));
        chkChapterSelectorAfterBook.addActionListener(mActionListener);
        // Within the chapter section the after-book option is placed first, at row 15, ahead of
        // rows 16 to 18.
        panel.add(chkChapterSelectorAfterBook, "3, 15, 10, 1");
        chkChapterOnAppBar = new JCheckBox(getString("Features_Show_Chapter_Number_On_App_Bar"));
        chkChapterOnAppBar.addActionListener(mActionListener);
        panel.add(chkChapterOnAppBar, "3, 16, 10, 1");
        chkChapterSelector = new JCheckBox(getString("Features_Show_Chapter_Selector"));
        chkChapterSelector.addActionListener(mActionListener);
        panel.add(chkChapterSelector, "3, 17, 10, 1");
        chkChapterNextPreviousButtons = new JCheckBox(getString("Features_Show_Chapter_Next_Previous_Buttons"));
        chkChapterNextPreviousButtons.addActionListener(mActionListener);
        panel.add(chkChapterNextPreviousButtons, "3, 18, 10, 1");

        lbl = buildBoldLabel(getString("Features_Verse_Navigation"));
        // Row 19 adds a 10dlu gap before the verse section. Row 23 leaves a 10dlu margin under the
        // last checkbox.
        panel.add(lbl, "2, 20, 8, 1");
        chkVerseSelector = new JCheckBox(getString("Features_Show_Verse_Selector"));
        chkVerseSelector.addActionListener(mActionListener);
        panel.add(chkVerseSelector, "3, 22, 10, 1");

        return panel;
    }

    private JPanel buildReferencesPanel() {
        JPanel panel = new JPanel();

        // Set up controls.
        String fieldGap = "20dlu:grow";
        // Row 3 has zero height, so the info label sits directly under the title gap.
        FormLayout layout = new FormLayout("6dlu, 12dlu, 100dlu, 20dlu, 100dlu, " + fieldGap + ", 6dlu",
            "12dlu, "                       //  1
                + "12dlu, 0dlu,"            //  2, 3
                + "pref, 8dlu, "            //  4, 5
                + "15dlu, 3dlu,"            //  6, 7
                + "15dlu");                 //  8
        panel.setLayout(layout);

        JLabel lbl;

        lbl = buildBoldLabel(getString("Features_Scripture_References"));
        // In this layout the title spans columns 2 to 6, the last being the growing gap column.
        panel.add(lbl, "2, 2, 5, 1");
        lbl = buildMultiLineLabel(getString("Features_Scripture_References_Link_Display_Info"));
        panel.add(lbl, "2, 4, 5, 1");
        lbl = new JLabel(getString("Features_Scripture_References_Link_From_Main"));
        // The label starts at column 3 (100dlu wide) while its combo sits in columns 4 and 5,
        // 120dlu in total.
        panel.add(lbl, "3, 6, 4, 1");
        cbxRefLinkFromMain = createRefLinkDisplayCombo();
        panel.add(cbxRefLinkFromMain, "4, 6, 2, 1");
        cbxRefLinkFromMain.addActionListener(mActionListener);
        lbl = new JLabel(getString("Features_Scripture_References_Link_From_Popup"));
        panel.add(lbl, "3, 8, 4, 1");
        cbxRefLinkFromPopup = createRefLinkDisplayCombo();
        panel.add(cbxRefLinkFromPopup, "4, 8, 2, 1");
        cbxRefLinkFromPopup.addActionListener(mActionListener);

        return panel;
    }

    /**
     * Item order matters: index 0 means "popup" and index 1 means "viewer" in both the save and
     * the load code.
     */
    private JComboBox<String> createRefLinkDisplayCombo() {
        JComboBox<String> combo = new JComboBox<>();
        combo.addItem(getString("Features_Scripture_References_Link_Display_Popup"));
        combo.addItem(getString("Features_Scripture_References_Link_Display_Viewer"));
        // A newly built combo shows popup until updateRefLinkCombo sets a loaded value.
        combo.setSelectedIndex(0);
        return combo;
    }

    /**
     * The selector's getSelectedType value is stored under "book-select", and setSelectedType
     * restores it on load.
     */
    private BookSelectorComboBox cbxBookSelection;

    private void updateFeaturesFromRefLinkCombo(Features features, JComboBox<String> combo,
        String featureName) {
        // Any index other than 0 is saved as "viewer".
        if (combo.getSelectedIndex() == 0) {
            // For example, selecting the second item (index 1) stores "viewer" under the given
            // feature name.
            features.setValue(featureName, "popup");
        } else {
            features.setValue(featureName, "viewer");
        }
    }

    @Override
    protected void saveProgramSpecificFeatures(Features features) {
        // The base class writes its features into the same object first, and the keys below are
        // set afterwards.
        super.saveProgramSpecificFeatures(features);

        // Save the features from the dialog.
        if (chkBookSelectionPopup.isSelected()) {
            // "book-select" therefore holds either the chosen selector type or "none". The load
            // code reads "none" as the popup being off.
            features.setValue("book-select", cbxBookSelection.getSelectedType());
        } else {
            features.setValue("book-select", "none");
        }
        // Each checkbox is written as a boolean under its own key, whether or not
        // enableOrDisableControls has disabled it.
        features.setBooleanValue("book-group-titles", chkBookGroupTitles.isSelected());
        features.setBooleanValue("book-show-glossary", chkBookShowGlossary.isSelected());
        features.setBooleanValue("book-swipe-between-books", chkSwipeBetweenBooks.isSelected());
        features.setBooleanValue("show-verse-selector", chkVerseSelector.isSelected());
        features.setBooleanValue("show-chapter-number-on-app-bar", chkChapterOnAppBar.isSelected());
        features.setBooleanValue("show-chapter-selector", chkChapterSelector.isSelected());
        features.setBooleanValue("show-chapter-selector-after-book", chkChapterSelectorAfterBook.isSelected());
        features.setBooleanValue("show-chapter-next-previous-buttons", chkChapterNextPreviousButtons.isSelected());
        // The two combos go through the same helper, so each key ends up as "popup" or "viewer".
        updateFeaturesFromRefLinkCombo(features, cbxRefLinkFromMain, "scripture-refs-display");
        updateFeaturesFromRefLinkCombo(features, cbxRefLinkFromPopup, "scripture-refs-display-from-popup");
    }

    @Override
    protected void updateProgramSpecificFeatures(Features features) {
        // Base features load first, then the controls below are set from the same features object.
        super.updateProgramSpecificFeatures(features);

        // The return value is not used.
        getLibrary().getConfig();

        // For example, "none" clears the popup checkbox but leaves the selector type as it was.
        // Any other string checks the box and hands that string to setSelectedType.
        String bookSelect = features.getValue("book-select");
        // A missing value leaves both controls as they are. A value other than "none" turns the
        // popup on and picks that selector type.
        if (bookSelect != null) {
            if (bookSelect.equals("none")) {
                chkBookSelectionPopup.setSelected(false);
            } else {
                chkBookSelectionPopup.setSelected(true);
                cbxBookSelection.setSelectedType(bookSelect);
            }
        }
        // Checkbox states are read with hasFeature, not getBooleanValue. What hasFeature tests is
        // decided by Features.
        chkBookGroupTitles.setSelected(features.hasFeature("book-group-titles"));
        chkBookShowGlossary.setSelected(features.hasFeature("book-show-glossary"));
        chkSwipeBetweenBooks.setSelected(features.hasFeature("book-swipe-between-books"));
        chkChapterOnAppBar.setSelected(features.hasFeature("show-chapter-number-on-app-bar"));
        chkChapterSelector.setSelected(features.hasFeature("show-chapter-selector"));
        chkChapterSelectorAfterBook.setSelected(features.hasFeature("show-chapter-selector-after-book"));
        chkChapterNextPreviousButtons.setSelected(features.hasFeature("show-chapter-next-previous-buttons"));
        chkVerseSelector.setSelected(features.hasFeature("show-verse-selector"));
        // updateRefLinkCombo treats a missing feature here as "popup".
        String display = features.getValue("scripture-refs-display");
        // Traced through updateRefLinkCombo: "viewer" selects index 1, null or "" selects index 0.
        updateRefLinkCombo(cbxRefLinkFromMain, display);
        display = features.getValue("scripture-refs-display-from-popup");
        updateRefLinkCombo(cbxRefLinkFromPopup, display);
    }

    /**
     * The book selector, group titles and glossary options only apply when the book selection
     * popup is enabled, so they are disabled otherwise.
     */
    protected void enableOrDisableControls() {
        // Only enabled states change here, so a disabled checkbox keeps its selection and is still
        // saved.
        super.enableOrDisableControls();
        cbxBookSelection.setEnabled(chkBookSelectionPopup.isSelected());
        chkBookGroupTitles.setEnabled(chkBookSelectionPopup.isSelected());
        chkBookShowGlossary.setEnabled(chkBookSelectionPopup.isSelected());
    }

    private void updateRefLinkCombo(JComboBox<String> combo, String display) {
        // A missing or empty value is treated as "popup". Any other value that is not "popup"
        // selects "viewer".
        if (display == null || display.equals("popup") || display.isEmpty()) {
            combo.setSelectedIndex(0);
        } else {
            // For example, "viewer" lands here, and so does any unrecognised value, which is then
            // saved back as "viewer".
            combo.setSelectedIndex(1);
        }
    }
}
