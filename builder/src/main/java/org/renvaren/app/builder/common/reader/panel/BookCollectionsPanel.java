/*
 * Edits the loaded library's book collections and how they are arranged into reader layouts. Its
 * tabs hold a reorderable collections table, the collection choices for each layout, layout-change
 * options and, when isSab is set, a compare-versions switch. Table rows mirror
 * getLibrary().getBookCollections() by index, and every row action (view, copy, delete, export,
 * fine-tune, slideshow, drag reorder) turns selected rows straight into entries of that list.
 * update() re-reads the library into every tab, and control listeners write changes straight back
 * into the library config. mPauseListeners stops those refreshes from writing back. Additions,
 * deletions, reorders, pastes and selections are reported to the BookChangeListener given through
 * setBookChangeListener.
 */
package org.renvaren.app.builder.common.reader.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.reader.books.BookCollectionClipboard;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.components.BookCollectionComboBox;
import org.renvaren.app.builder.common.reader.components.BookCopiedMessage;
import org.renvaren.app.builder.common.reader.components.LayoutComboBox;
import org.renvaren.app.builder.common.reader.dialog.bookcollection.AddBookCollectionWizard;
import org.renvaren.app.builder.common.reader.dialog.finetuning.FineTuningDialog;
import org.renvaren.app.builder.common.reader.dialog.slideshow.SlideshowDialog;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutsConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * Uses inherited helpers such as getLibrary, hasLibrary, getSettings, getString,
 * buildTextAreaLabel and dialogUnitXToPixels. All edits act directly on the AppLibrary returned by
 * getLibrary(). The panel keeps no separate list of collections, only display strings in the table
 * model, so it has to be refreshed through update() to reflect library changes made elsewhere.
 */
public class BookCollectionsPanel extends BaseCommonReaderPanel {
    /**
     * Built by buildTable during construction. Row i shows collection i of
     * getLibrary().getBookCollections(), and view, copy, delete, export and drag reorder all
     * depend on that index match.
     */
    private AppBuilderTable mTable;
    /**
     * Holds five string columns: row number, ID, name, short name and book count. It is created
     * once in buildCollectionsTab and refilled by updateTable. It is a ReorderableTableModel,
     * which the transfer handler casts to Reorderable when rows are dropped.
     */
    private DefaultTableModel mModel;

    /**
     * Filled once by updateTabs. The tab bodies are built before this pane exists in the
     * constructor and are added by reference.
     */
    private final JTabbedPane mTabs;
    /**
     * Receives add, delete, reorder, paste and selection events. pasteBookCollection and the
     * delete and reorder paths test it for null before calling it.
     */
    private BookChangeListener mBookChangeListener;
    /**
     * Created on the first right-click, then emptied and refilled by updatePopupMenu on each later
     * one, so a single instance is reused.
     */
    private JPopupMenu mPopupMenu = null;

    /**
     * Centers the row-number column. It is kept as a field because updateTableColumns applies it
     * again each time the columns are rebuilt.
     */
    private DefaultTableCellRenderer mCenterRenderer;

    /**
     * Set while code, not the user, changes the layout controls. saveConfig and the two combo
     * handlers check it, so programmatic selections neither write the config nor cause further
     * combo adjustment. It is protected, so subclasses can share the same guard.
     */
    protected boolean mPauseListeners = false;

    /**
     * Picks the default layout mode. saveConfig stores its choice as the layouts config's default
     * layout mode.
     */
    private LayoutComboBox cbxLayout;
    private JCheckBox chkLayoutSingle;
    private JCheckBox chkLayoutTwoPane;
    private JCheckBox chkLayoutVerseByVerse;

    /**
     * The four tab bodies are built in the constructor before the tab pane exists, and addTabs
     * inserts them by reference.
     */
    private final JPanel mTabCollections;
    private final JPanel mTabLayouts;
    private final JPanel mTabLayoutConfig;
    private final JPanel mTabCompareVersions;

    /**
     * One combo per collection slot in each layout. The two-pane pair and the first two
     * verse-by-verse combos are pushed apart by the change handlers. Only the third verse-by-verse
     * combo has a blank entry.
     */
    private BookCollectionComboBox cbxLayoutSingleBc;
    private BookCollectionComboBox cbxLayoutTwoPaneBc1;
    private BookCollectionComboBox cbxLayoutTwoPaneBc2;
    private BookCollectionComboBox cbxLayoutVerseByVerseBc1;
    private BookCollectionComboBox cbxLayoutVerseByVerseBc2;
    private BookCollectionComboBox cbxLayoutVerseByVerseBc3;
    private JCheckBox chkLayoutTwoPaneLink;

    /**
     * These two panels are toggled by enableDisableControls: the form shows with more than one
     * collection, the one-collection note otherwise.
     */
    private JPanel mLayoutsFormPanel;
    private JPanel mLayoutsOneCollectionPanel;

    /**
     * Each maps to one boolean feature key in the library config. saveLayoutsConfigTab writes all
     * four and updateLayoutsConfigTab reads them back.
     */
    private JCheckBox chkLayoutConfigNavDrawerMenuItem;
    private JCheckBox chkLayoutConfigToolbarButton;
    private JCheckBox chkLayoutConfigViewerButton;
    private JCheckBox chkShowLayoutConfigOnFirstLaunch;

    /**
     * Appears only when the settings report isSab, because only then is its tab added. It maps to
     * the compare-versions feature.
     */
    private JCheckBox chkCompareVersions;

    // *************************
    // Constructor(s)
    // *************************

    @SuppressWarnings("serial")
    public BookCollectionsPanel(CommonReaderSettings settings) {
        super(settings);
        setLayout(new BorderLayout());

        // The tab bodies are built before mTabs exists. buildCollectionsTab also creates mModel
        // and mTable, which update() needs later. None of these builders calls getLibrary
        // directly; the library is read only from listeners and update().
        mTabCollections = this.buildCollectionsTab();
        mTabLayouts = this.buildLayoutsTab();
        mTabLayoutConfig = this.buildLayoutConfigTab();
        mTabCompareVersions = this.buildCompareVersionsTab();

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        add(mTabs, BorderLayout.CENTER);
        // Adds the tabs now so the panel shows them before the first update(). Later calls to
        // updateTabs find the pane already filled and do nothing.
        this.updateTabs();
    }

    /**
     * Tabs are added only once, while the tab pane is still empty. Changing isSab later does not
     * add or remove the Compare Versions tab.
     */
    private void updateTabs() {
        boolean rebuildTabs = (mTabs.getTabCount() == 0);
        if (rebuildTabs) {
            mTabs.removeAll();
            addTabs(mTabs);
        }
    }

    /**
     * A protected hook, so a subclass can add or reorder tabs. The Compare Versions tab is
     * included only if isSab is true at the moment the tabs are first added.
     */
    protected void addTabs(JTabbedPane tabs) {
        tabs.addTab(this.getString("Book_Collections"), mTabCollections);
        tabs.addTab(this.getString("Book_Collections_Layouts"), mTabLayouts);
        tabs.addTab(this.getString("Book_Collections_Layout_Configuration"), mTabLayoutConfig);
        if (getSettings().isSab()) {
            tabs.addTab(this.getString("Book_Collections_Compare_Versions"), mTabCompareVersions);
        }
    }

    /**
     * Returns 0 when there is no library, so callers can compare counts without a null check.
     */
    private int getBookCollectionCount() {
        return (hasLibrary() ? getLibrary().getBookCollections().size() : 0);
    }

    /**
     * Puts two info labels and the Add and Import buttons at the top and the collections table
     * below them. It also creates mModel and, through buildTable, mTable, so it must run before
     * any refresh.
     */
    private JPanel buildCollectionsTab() {
        final JPanel collectionsTab = new JPanel();
        collectionsTab.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel infoPanel = new JPanel();
        FormLayout layout;
        // These are JGoodies column and row specs. The constraint strings below read column, row,
        // column span, row span, so "2,2,3,1" puts the label at column 2, row 2, spanning columns
        // 2 to 4.
        layout = new FormLayout(
                "6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 6dlu, pref, 0dlu");
        infoPanel.setLayout(layout);
        JTextComponent lbl;
        lbl = this.buildTextAreaLabel(this.getString("Book_Collection_Info_1"));
        infoPanel.add(lbl, "2,2,3,1");
        lbl = this.buildTextAreaLabel(this.getString("Book_Collection_Info_2"));
        infoPanel.add(lbl, "2,4,3,1");

        topPanel.add(infoPanel, BorderLayout.CENTER);

        final JPanel buttonsPanel = this.buildButtonPanel();

        final JButton btnAdd = new JButton(this.getString("Book_Collection_Add_Button"));
        // Both buttons open dialogs. On success those handlers refresh the table and the layout
        // fields themselves.
        btnAdd.addActionListener(e -> addBookCollection());
        buttonsPanel.add(btnAdd);

        JButton btnImport = new JButton();
        btnImport.setText(this.getString("Button_Import"));
        btnImport.addActionListener(e -> importBookCollection());
        buttonsPanel.add(btnImport);

        topPanel.add(buttonsPanel, BorderLayout.SOUTH);
        collectionsTab.add(topPanel, BorderLayout.PAGE_START);

        // The model must exist before buildTable, which wraps it in the table and scroll pane.
        mModel = buildTableModel();

        final JScrollPane tableScrollPane = buildTable(mModel);
        collectionsTab.add(tableScrollPane, BorderLayout.CENTER);
        return collectionsTab;
    }

    /**
     * Builds the Layouts tab from two panels: the full form in the center and a note for the
     * one-collection case at the top. Only one of them is visible at a time, as chosen by
     * enableDisableControls. The listeners are attached here but read the library only when they
     * fire.
     */
    private JPanel buildLayoutsTab() {
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JPanel formPanel = new JPanel();
        mLayoutsFormPanel = formPanel;
        // Column 5 holds the combos and columns 3 and 4 the checkboxes and their labels. The 15dlu
        // rows hold controls, and the short rows between them are spacing.
        FormLayout layout = new FormLayout(
                "6dlu,  12dlu, 24dlu, 80dlu, 160dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 10dlu, 15dlu, 12dlu, 12dlu, 4dlu, 15dlu, 0dlu, 15dlu, 12dlu, 15dlu, 0dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 6dlu, 15dlu, 0dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu");
        formPanel.setLayout(layout);

        // Shared by the default-layout combo, the three layout checkboxes, the link checkbox and
        // the third verse-by-verse combo. It saves the whole layouts config, then updates which
        // combos are enabled.
        final ActionListener actionListener = (e -> {
            saveConfig();
            enableDisableControls();
        });

        // Each two-pane combo pushes the other one off its own choice, so the combo the user just
        // changed keeps its value.
        final ActionListener cbxTwoPane1ChangeListener = (e -> onTwoPaneComboChanged(cbxLayoutTwoPaneBc1, cbxLayoutTwoPaneBc2));

        final ActionListener cbxTwoPane2ChangeListener = (e -> onTwoPaneComboChanged(cbxLayoutTwoPaneBc2, cbxLayoutTwoPaneBc1));

        // Only the first two verse-by-verse combos get an adjusting handler. The third uses the
        // plain save listener, so choosing in it never moves combos 1 or 2.
        final ActionListener cbxVerseByVerse1ChangeListener = (e -> {
            onVerseByVerseComboChanged(cbxLayoutVerseByVerseBc1, cbxLayoutVerseByVerseBc2, cbxLayoutVerseByVerseBc3);
        });

        // The first two arguments are swapped, so when combo 2 changes, combo 1 is forced to
        // differ from it. Combo 3 is then checked against both.
        final ActionListener cbxVerseByVerse2ChangeListener = (e -> {
            onVerseByVerseComboChanged(cbxLayoutVerseByVerseBc2, cbxLayoutVerseByVerseBc1, cbxLayoutVerseByVerseBc3);
        });

        JTextComponent lbl;
        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layouts_Info"));
        formPanel.add(lbl, "2,2, 5,1");

        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layouts_Default_Layout"));
        formPanel.add(lbl, "4,4, 1,1");

        cbxLayout = new LayoutComboBox();
        // Selected before the listener is attached, so this initial choice does not trigger
        // saveConfig.
        cbxLayout.setSelectedIndex(0);
        cbxLayout.addActionListener(actionListener);
        formPanel.add(cbxLayout, "5,4, 1,1");

        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layouts_Choice_Info"));
        formPanel.add(lbl, "2,6, 5,1");

        // The checkboxes start selected. Their real state comes from the config in
        // updateConfigFields.
        chkLayoutSingle = new JCheckBox(this.getString("Book_Collections_Layouts_Single_Pane"), true);
        chkLayoutSingle.addActionListener(actionListener);
        formPanel.add(chkLayoutSingle, "3,8, 3,1");

        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layouts_Single_Pane_Bc1"));
        formPanel.add(lbl, "4,10, 4,1");

        cbxLayoutSingleBc = new BookCollectionComboBox();
        cbxLayoutSingleBc.addActionListener(actionListener);
        formPanel.add(cbxLayoutSingleBc, "5,10, 1,1");

        chkLayoutTwoPane = new JCheckBox(this.getString("Book_Collections_Layouts_Two_Pane"), true);
        chkLayoutTwoPane.addActionListener(actionListener);
        formPanel.add(chkLayoutTwoPane, "3,12, 3,1");

        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layouts_Two_Pane_Bc1"));
        formPanel.add(lbl, "4,14, 4,1");

        cbxLayoutTwoPaneBc1 = new BookCollectionComboBox();
        cbxLayoutTwoPaneBc1.addActionListener(cbxTwoPane1ChangeListener);
        formPanel.add(cbxLayoutTwoPaneBc1, "5,14, 1,1");

        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layouts_Two_Pane_Bc2"));
        formPanel.add(lbl, "4,16, 4,1");

        cbxLayoutTwoPaneBc2 = new BookCollectionComboBox();
        cbxLayoutTwoPaneBc2.addActionListener(cbxTwoPane2ChangeListener);
        formPanel.add(cbxLayoutTwoPaneBc2, "5,16, 1,1");

        // Stored as the two-pane layout's "link" boolean feature.
        chkLayoutTwoPaneLink = new JCheckBox(this.getString("Book_Collections_Layouts_Link"), true);
        chkLayoutTwoPaneLink.addActionListener(actionListener);
        formPanel.add(chkLayoutTwoPaneLink, "5,18, 2,1");

        chkLayoutVerseByVerse = new JCheckBox(this.getString("Book_Collections_Layouts_Verse_By_Verse"), true);
        chkLayoutVerseByVerse.addActionListener(actionListener);
        formPanel.add(chkLayoutVerseByVerse, "3,20, 3,1");

        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layouts_Verse_By_Verse_Bc1"));
        formPanel.add(lbl, "4,22, 4,1");

        cbxLayoutVerseByVerseBc1 = new BookCollectionComboBox();
        cbxLayoutVerseByVerseBc1.addActionListener(cbxVerseByVerse1ChangeListener);
        formPanel.add(cbxLayoutVerseByVerseBc1, "5,22, 1,1");

        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layouts_Verse_By_Verse_Bc2"));
        formPanel.add(lbl, "4,24, 4,1");

        cbxLayoutVerseByVerseBc2 = new BookCollectionComboBox();
        cbxLayoutVerseByVerseBc2.addActionListener(cbxVerseByVerse2ChangeListener);
        formPanel.add(cbxLayoutVerseByVerseBc2, "5,24, 1,1");

        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layouts_Verse_By_Verse_Bc3"));
        formPanel.add(lbl, "4,26, 4,1");

        // INCLUDE_BLANK lets the third verse-by-verse slot be left empty. saveConfig skips a blank
        // selection, so that layout then stores only two items.
        cbxLayoutVerseByVerseBc3 = new BookCollectionComboBox(BookCollectionComboBox.INCLUDE_BLANK);
        cbxLayoutVerseByVerseBc3.addActionListener(actionListener);
        formPanel.add(cbxLayoutVerseByVerseBc3, "5,26, 1,1");

        panel.add(formPanel, BorderLayout.CENTER);

        // Placed NORTH while the form sits in CENTER. enableDisableControls hides one of the two,
        // so they never show together.
        JPanel oneCollectionPanel = new JPanel();
        mLayoutsOneCollectionPanel = oneCollectionPanel;
        FormLayout oneCollectionLayout = new FormLayout(
                "12dlu, 18dlu, 30dlu, 60dlu, 140dlu, 20dlu:grow, 12dlu",
                "12dlu, pref, 10dlu,");
        oneCollectionPanel.setLayout(oneCollectionLayout);
        lbl = this.buildTextAreaLabel(
                this.getString("Book_Collections_Layouts_One_Collection"));
        oneCollectionPanel.add(lbl, "2,2, 5,1");
        panel.add(oneCollectionPanel, BorderLayout.NORTH);

        return panel;
    }

    /**
     * mPauseListeners stops the combo that is forced to differ from firing this logic back at the
     * first combo. The config is saved after the flag is cleared, so the adjusted pair is what
     * gets stored.
     */
    private void onTwoPaneComboChanged(BookCollectionComboBox cbx1, BookCollectionComboBox cbx2) {
        // Example: the two-pane combos show A and B, and the user picks B in the top combo.
        // setSelectedBookToBeDifferent moves the bottom combo off B, and that move fires this
        // handler for the bottom combo. The nested call sees the flag and goes straight to
        // saveConfig, which also returns at once while the flag is set.
        if (!mPauseListeners) {
            mPauseListeners = true;
            String bcId1 = cbx1.getSelectedBookCollectionId();
            cbx2.setSelectedBookToBeDifferent(bcId1);
            mPauseListeners = false;
        }
        saveConfig();
        enableDisableControls();
    }

    /**
     * Forces combo 2 to differ from combo 1, then combo 3 to differ from both. Combo 2 is read
     * only after it has been adjusted, so combo 3 is checked against the value that is finally
     * shown.
     */
    private void onVerseByVerseComboChanged(BookCollectionComboBox cbx1,
                                            BookCollectionComboBox cbx2,
                                            BookCollectionComboBox cbx3) {
        // Example: the combos show A, B and C, and the user picks B in combo 1. Combo 2 is moved
        // off B, then combo 3 is moved off both B and combo 2's new value. The handler calls
        // caused by those moves see the flag and make no further adjustments.
        if (!mPauseListeners) {
            mPauseListeners = true;
            String bcId1 = cbx1.getSelectedBookCollectionId();
            cbx2.setSelectedBookToBeDifferent(bcId1);
            String bcId2 = cbx2.getSelectedBookCollectionId();
            cbx3.setSelectedBookToBeDifferent(bcId1, bcId2);
            mPauseListeners = false;
        }
        saveConfig();
        enableDisableControls();
    }

    /**
     * With one collection or none, the layout form is hidden and only the one-collection note is
     * shown.
     */
    private void enableDisableControls() {
        // The count comes from getBookCollectionCount, so with no library the count is 0 and the
        // one-collection note is shown.
        boolean isMultipleBc = (this.getBookCollectionCount() > 1);
        mLayoutsFormPanel.setVisible(isMultipleBc);
        mLayoutsOneCollectionPanel.setVisible(!isMultipleBc);

        // A layout's combos are enabled only while its checkbox is selected. Disabled combos keep
        // their values, and saveConfig still stores them.
        boolean allowSingle = chkLayoutSingle.isSelected();
        cbxLayoutSingleBc.setEnabled(allowSingle);

        boolean allowTwoPane = chkLayoutTwoPane.isSelected();
        cbxLayoutTwoPaneBc1.setEnabled(allowTwoPane);
        cbxLayoutTwoPaneBc2.setEnabled(allowTwoPane);
        chkLayoutTwoPaneLink.setEnabled(allowTwoPane);

        boolean allowVerseByVerse = chkLayoutVerseByVerse.isSelected();
        cbxLayoutVerseByVerseBc1.setEnabled(allowVerseByVerse);
        cbxLayoutVerseByVerseBc2.setEnabled(allowVerseByVerse);
        cbxLayoutVerseByVerseBc3.setEnabled(allowVerseByVerse);
    }

    /**
     * Does nothing while the fields are being filled from the config, so partly filled combos
     * never overwrite it. Each layout's item list is rebuilt from scratch, and blank combo
     * selections such as the blank third verse-by-verse entry are left out.
     */
    private void saveConfig() {
        // Writes straight into the LayoutsConfig held by the library's config, so each change
        // takes effect on that object at once.
        if (!mPauseListeners) {
            LayoutsConfig lcs = getLibrary().getConfig().getLayoutsConfig();
            lcs.setDefaultLayoutMode(cbxLayout.getSelectedLayoutMode());

            LayoutConfig lc = lcs.getLayoutConfig(LayoutMode.SINGLE_PANE);
            lc.setEnabled(chkLayoutSingle.isSelected());
            // Clearing before re-adding keeps item order matching the combos: index 0 is always
            // the single, top or first collection.
            lc.getItems().clear();
            String bcId = cbxLayoutSingleBc.getSelectedBookCollectionId();
            if (StringUtils.isNotBlank(bcId)) {
                lc.getItems().add(bcId);
            }

            lc = lcs.getLayoutConfig(LayoutMode.TWO_PANE);
            lc.setEnabled(chkLayoutTwoPane.isSelected());
            lc.getItems().clear();
            String bcIdTop = cbxLayoutTwoPaneBc1.getSelectedBookCollectionId();
            if (StringUtils.isNotBlank(bcIdTop)) {
                lc.getItems().add(bcIdTop);
            }
            String bcIdBottom = cbxLayoutTwoPaneBc2.getSelectedBookCollectionId();
            if (StringUtils.isNotBlank(bcIdBottom)) {
                lc.getItems().add(bcIdBottom);
            }
            boolean isLinked = chkLayoutTwoPaneLink.isSelected();
            lc.getFeatures().setBooleanValue("link", isLinked);

            lc = lcs.getLayoutConfig(LayoutMode.VERSE_BY_VERSE);
            lc.setEnabled(chkLayoutVerseByVerse.isSelected());
            lc.getItems().clear();
            // Example: combos showing A, B and a blank third entry store the items [A, B]. Blank
            // IDs are never added.
            String bcId1 = cbxLayoutVerseByVerseBc1.getSelectedBookCollectionId();
            if (StringUtils.isNotBlank(bcId1)) {
                lc.getItems().add(bcId1);
            }
            String bcId2 = cbxLayoutVerseByVerseBc2.getSelectedBookCollectionId();
            if (StringUtils.isNotBlank(bcId2)) {
                lc.getItems().add(bcId2);
            }
            String bcId3 = cbxLayoutVerseByVerseBc3.getSelectedBookCollectionId();
            if (StringUtils.isNotBlank(bcId3)) {
                lc.getItems().add(bcId3);
            }
        }
    }

    /**
     * Listeners stay paused for the whole refresh. Missing layout items are added to the config
     * here, not just shown: the first collection, and for two-pane and verse-by-verse also the
     * second. This only runs with more than one collection, so bcs.get(0) and bcs.get(1) exist.
     */
    private void updateConfigFields() {
        // Example: with collections A, B, C and empty layout item lists, single pane gets [A],
        // two-pane gets [A, B] and verse-by-verse gets [A, B]. These additions change the config
        // itself even though listeners are paused.
        mPauseListeners = true;
        List<BookCollection> bcs = getLibrary().getBookCollections();

        boolean isMultipleBc = (this.getBookCollectionCount() > 1);
        if (isMultipleBc) {
            LayoutsConfig lcs = getLibrary().getConfig().getLayoutsConfig();
            cbxLayout.setSelectedLayoutMode(lcs.getDefaultLayoutMode());

            LayoutConfig lc = lcs.getLayoutConfig(LayoutMode.SINGLE_PANE);
            chkLayoutSingle.setSelected(lc.isEnabled());
            if (!lc.hasItem()) {
                lc.getItems().add(bcs.get(0).getId());
            }
            // Each combo receives the library before its selection is set from the config.
            cbxLayoutSingleBc.setLibrary(getLibrary());
            String bcId = (!lc.getItems().isEmpty() ? lc.getItems().get(0).getBookCollectionId() : "");
            cbxLayoutSingleBc.setSelectedBookCollection(bcId);

            lc = lcs.getLayoutConfig(LayoutMode.TWO_PANE);
            chkLayoutTwoPane.setSelected(lc.isEnabled());
            cbxLayoutTwoPaneBc1.setLibrary(getLibrary());
            cbxLayoutTwoPaneBc2.setLibrary(getLibrary());
            if (!lc.hasItem()) {
                lc.getItems().add(bcs.get(0).getId());
            }
            // Inside this branch the library has at least two collections, so bcs.get(1) exists. A
            // layout list holding only one item gets the library's second collection appended.
            if (lc.getItems().size() < 2 && bcs.size() > 1) {
                lc.getItems().add(bcs.get(1).getId());
            }
            boolean isLinked = lc.getFeatures().getBooleanValue("link");
            chkLayoutTwoPaneLink.setSelected(isLinked);
            String bcIdTop = (!lc.getItems().isEmpty() ? lc.getItems().get(0).getBookCollectionId() : "");
            cbxLayoutTwoPaneBc1.setSelectedBookCollection(bcIdTop);
            String bcIdBottom = (lc.getItems().size() > 1 ?
                    lc.getItems().get(1).getBookCollectionId() : "");
            cbxLayoutTwoPaneBc2.setSelectedBookCollection(bcIdBottom);

            lc = lcs.getLayoutConfig(LayoutMode.VERSE_BY_VERSE);
            chkLayoutVerseByVerse.setSelected(lc.isEnabled());
            cbxLayoutVerseByVerseBc1.setLibrary(getLibrary());
            cbxLayoutVerseByVerseBc2.setLibrary(getLibrary());
            cbxLayoutVerseByVerseBc3.setLibrary(getLibrary());
            if (!lc.hasItem()) {
                lc.getItems().add(bcs.get(0).getId());
            }
            if (lc.getItems().size() < 2 && bcs.size() > 1) {
                lc.getItems().add(bcs.get(1).getId());
            }
            String bcId1 = (!lc.getItems().isEmpty() ? lc.getItems().get(0).getBookCollectionId() : "");
            cbxLayoutVerseByVerseBc1.setSelectedBookCollection(bcId1);
            String bcId2 = (lc.getItems().size() > 1 ?
                    lc.getItems().get(1).getBookCollectionId() : "");
            cbxLayoutVerseByVerseBc2.setSelectedBookCollection(bcId2);
            String bcId3 = (lc.getItems().size() > 2 ?
                    lc.getItems().get(2).getBookCollectionId() : "");
            cbxLayoutVerseByVerseBc3.setSelectedBookCollection(bcId3);
        }

        // Runs for any collection count, so the form and note visibility is updated even when the
        // fill-in above was skipped.
        this.enableDisableControls();
        // Cleared only after every control is set, so none of the listeners fired during the
        // refresh saved a half-filled config.
        mPauseListeners = false;
    }

    /**
     * Builds the Layout Configuration tab: three checkboxes for where the layout can be changed
     * and one for showing the layout choice on first launch. A change to any of them rewrites all
     * four features at once.
     */
    private JPanel buildLayoutConfigTab() {
        final JPanel panel = new JPanel();

        FormLayout layout;
        layout = new FormLayout(
                "6dlu, 12dlu, 30dlu, 60dlu, 160dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 6dlu, 15dlu, 2dlu, 15dlu, 2dlu, 15dlu, 16dlu, pref, 6dlu, 15dlu");
        panel.setLayout(layout);

        final ActionListener actionListener = (e -> {
            saveLayoutsConfigTab();
        });

        JTextComponent lbl;
        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layout_Config_Change_Info"));
        panel.add(lbl, "2,2, 5,1");

        chkLayoutConfigNavDrawerMenuItem = new JCheckBox(
                this.getString("Book_Collections_Layout_Config_Change_Using_Navigation_Drawer_Menu"),
                true);
        chkLayoutConfigNavDrawerMenuItem.addActionListener(actionListener);
        panel.add(chkLayoutConfigNavDrawerMenuItem, "3,4, 4,1");

        chkLayoutConfigToolbarButton = new JCheckBox(
                this.getString("Book_Collections_Layout_Config_Change_Using_Toolbar_Button"),
                true);
        chkLayoutConfigToolbarButton.addActionListener(actionListener);
        panel.add(chkLayoutConfigToolbarButton, "3,6, 4,1");

        chkLayoutConfigViewerButton = new JCheckBox(
                this.getString("Book_Collections_Layout_Config_Change_Using_Viewer_Button"),
                true);
        chkLayoutConfigViewerButton.addActionListener(actionListener);
        panel.add(chkLayoutConfigViewerButton, "3,8, 4,1");

        lbl = this.buildTextAreaLabel(this.getString("Book_Collections_Layout_Config_First_Launch_Info"));
        panel.add(lbl, "2,10, 5,1");

        chkShowLayoutConfigOnFirstLaunch = new JCheckBox(
                this.getString("Book_Collections_Layout_Config_First_Launch"),
                false);
        chkShowLayoutConfigOnFirstLaunch.addActionListener(actionListener);
        panel.add(chkShowLayoutConfigOnFirstLaunch, "3,12, 4,1");

        return panel;
    }

    /**
     * Each checkbox is written to its own feature key as a boolean. This is not guarded by
     * mPauseListeners. It does not need to be, because setSelected in updateLayoutsConfigTab fires
     * no action events and so never calls back here.
     */
    private void saveLayoutsConfigTab() {
        Features features = getLibrary().getConfig().getFeatures();
        features.setBooleanValue("layout-config-change-nav-drawer-menu",
                chkLayoutConfigNavDrawerMenuItem.isSelected());
        features.setBooleanValue("layout-config-change-toolbar-button",
                chkLayoutConfigToolbarButton.isSelected());
        features.setBooleanValue("layout-config-change-viewer-button",
                chkLayoutConfigViewerButton.isSelected());
        features.setBooleanValue("layout-config-first-launch",
                chkShowLayoutConfigOnFirstLaunch.isSelected());
    }

    /**
     * Reads the same four keys back. A checkbox is selected when hasFeature reports its key.
     */
    private void updateLayoutsConfigTab() {
        Features features = getLibrary().getConfig().getFeatures();
        chkLayoutConfigNavDrawerMenuItem.setSelected(
                features.hasFeature("layout-config-change-nav-drawer-menu"));
        chkLayoutConfigToolbarButton.setSelected(
                features.hasFeature("layout-config-change-toolbar-button"));
        chkLayoutConfigViewerButton.setSelected(
                features.hasFeature("layout-config-change-viewer-button"));
        chkShowLayoutConfigOnFirstLaunch.setSelected(
                features.hasFeature("layout-config-first-launch"));
    }

    /**
     * Built for every panel, but added to the tab pane only when isSab is true.
     */
    private JPanel buildCompareVersionsTab() {
        final JPanel panel = new JPanel();

        FormLayout layout;
        layout = new FormLayout(
                "6dlu, 12dlu, 30dlu, 60dlu, 160dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 6dlu, 15dlu");
        panel.setLayout(layout);

        JTextComponent lbl;
        lbl = this.buildTextAreaLabel(
                this.getString("Book_Collections_Compare_Versions_Info"));
        panel.add(lbl, "2,2, 5,1");

        chkCompareVersions = new JCheckBox(
                this.getString("Book_Collections_Compare_Versions_Enable"), false);
        chkCompareVersions.addActionListener(e -> saveCompareVersionsTab());
        panel.add(chkCompareVersions, "3,4, 4,1");

        return panel;
    }

    /**
     * Fired by the checkbox's action listener. It writes the choice into the library's features at
     * once.
     */
    private void saveCompareVersionsTab() {
        Features features = getLibrary().getConfig().getFeatures();
        features.setBooleanValue("compare-versions", chkCompareVersions.isSelected());
    }

    /**
     * Called from update() only when isSab is true, which is also the only case in which the tab
     * is shown.
     */
    private void updateCompareVersionsTab() {
        Features features = getLibrary().getConfig().getFeatures();
        chkCompareVersions.setSelected(features.hasFeature("compare-versions"));
    }

    /**
     * Creates mTable around the model and wires up drag-and-drop reordering, double-click and
     * right-click handling and the keyboard actions.
     */
    @SuppressWarnings("serial")
    private JScrollPane buildTable(DefaultTableModel model) {
        mTable = new AppBuilderTable(model, getSettings());
        JScrollPane scrollPane = new JScrollPane(mTable);

        scrollPane.setBorder(
                SwingUtils.createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));

        mCenterRenderer = new DefaultTableCellRenderer();
        mCenterRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // INSERT_ROWS makes drops land between rows. The transfer handler turns a drop into calls
        // to ReorderableTableModel.reorder.
        mTable.setDragEnabled(true);
        mTable.setDropMode(DropMode.INSERT_ROWS);
        mTable.setTransferHandler(new BookCollectionTableRowTransferHandler(mTable));

        // Double-click maps the row to the collection at the same index. This relies on table rows
        // staying in step with the library order.
        mTable.addMouseListener(new MouseAdapter() {
            // The double-click is handled on press and the right-click on click. rowAtPoint
            // returns -1 for a point below the last row, and the check ignores it.
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable)me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                if (row >= 0) {
                    if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                        // The user double-clicked.
                        BookCollection bc = getLibrary().getBookCollections().get(row);
                        mBookChangeListener.onBookCollectionSelected(bc);
                    }
                }
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                // The menu is built from the current selection, which a right-click does not
                // change in a JTable. Its items therefore act on rows selected earlier, and Paste
                // can be offered even over an empty area.
                if (SwingUtilities.isRightMouseButton(e)) {
                    updatePopupMenu();

                    // Shows the popup only if it has at least one visible item. With no row
                    // selected and nothing on the clipboard, the menu is empty.
                    boolean hasVisibleMenuItems = false;
                    for (int i = 0; i < mPopupMenu.getComponentCount(); i++) {
                        if (mPopupMenu.getComponent(i).isVisible()) {
                            hasVisibleMenuItems = true;
                            break;
                        }
                    }

                    if (hasVisibleMenuItems) {
                        mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        });

        // These bindings fire while focus is in the table or in a component inside it.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();

        // The helper's return value is used as the action-map key, so whatever keystrokes it maps
        // in inputMap run deleteSelectedBookCollections.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                deleteSelectedBookCollections();
            }
        });

        if (getSettings().isSab()) {
            // The menu shortcut mask is Ctrl on most platforms and Command on macOS. Binding C and
            // V in this map takes the place of the table's own copy and paste keys.
            int menuShortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcut), "copyBookCollection");
            actionMap.put("copyBookCollection", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    copySelectedBookCollection();
                }
            });
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcut), "pasteBookCollection");
            actionMap.put("pasteBookCollection", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    pasteBookCollection();
                }
            });
        }

        // A JTable normally moves to the next row on Enter. Binding Enter in the same map makes it
        // open the selected collection instead.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewSelectedBookCollection();
            }
        });

        return scrollPane;
    }

    /**
     * Rebuilds the menu on every right-click so it matches the current selection and clipboard.
     * Copy, fine-tuning and slideshow need exactly one selected row. Delete appears only when more
     * than one collection exists.
     */
    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }

        // getSelectedRow gives the lowest selected row, or -1 with no selection. With no
        // selection, only Paste can be added.
        int row = mTable.getSelectedRow();
        int numSelectedRows = mTable.getSelectedRows().length;
        if (row >= 0) {
            JMenuItem mniViewItem = new JMenuItem(this.getString("View"));
            mPopupMenu.add(mniViewItem);
            mniViewItem.addActionListener(e -> viewSelectedBookCollection());
            Font font = mniViewItem.getFont();
            // Bold marks View as the same action that double-click and Enter perform.
            mniViewItem.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

            if (getSettings().isSab() && numSelectedRows == 1) {
                JMenuItem mniCopy = new JMenuItem(this.getString("Book_Collection_Copy_Collection"));
                mniCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
                mPopupMenu.add(mniCopy);
                mniCopy.addActionListener(e -> copySelectedBookCollection());
            }

            if (getLibrary().getBookCollections().size() > 1) {
                JMenuItem mniDelete = new JMenuItem(this.getString("Book_Collection_Delete"));
                mPopupMenu.add(mniDelete);
                mniDelete.addActionListener(e -> deleteSelectedBookCollections());
                mPopupMenu.addSeparator();
            }

            JMenuItem mniExport = new JMenuItem(this.getString("Book_Collection_Export"));
            mPopupMenu.add(mniExport);
            mniExport.addActionListener(e -> exportSelectedBookCollections());

            // These items need a single selection: fine-tuning always, slideshow only when isSab
            // is true, each after a separator.
            if (numSelectedRows == 1) {
                mPopupMenu.addSeparator();

                JMenuItem mniFineTuningFileManager = new JMenuItem(
                        this.getString("Book_Collection_Fine_Tune_Timings_File_Manager"));
                mPopupMenu.add(mniFineTuningFileManager);
                mniFineTuningFileManager.addActionListener(e -> fineTuneTimingsForBookCollection());

                if (getSettings().isSab()) {
                    mPopupMenu.addSeparator();

                    JMenuItem mniSlideshow = new JMenuItem(
                            this.getString("Book_Collection_Create_Slideshow_Videos"));
                    mPopupMenu.add(mniSlideshow);
                    mniSlideshow.addActionListener(e -> launchSlideshowWizardForSelectedBookCollection());
                }
            }
        }

        // Paste depends on the clipboard, not the selection, so it can be the only item. Its
        // separator is skipped when it would be the first entry.
        if (getSettings().isSab() && BookCollectionClipboard.hasBookCollection()) {
            if (mPopupMenu.getComponentCount() > 0) {
                mPopupMenu.addSeparator();
            }
            JMenuItem mniPaste = new JMenuItem(this.getString("Book_Collection_Paste_Collection"));
            mniPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            mPopupMenu.add(mniPaste);
            mniPaste.addActionListener(e -> pasteBookCollection());
        }
    }

    /**
     * Reached by Enter and the View item, while double-click uses the clicked row instead. With
     * several rows selected, only the lowest one is opened.
     */
    private void viewSelectedBookCollection() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            BookCollection bc = getLibrary().getBookCollections().get(row);
            mBookChangeListener.onBookCollectionSelected(bc);
        }
    }

    /**
     * Copies the lowest selected collection, together with the library and settings, into
     * BookCollectionClipboard, which paste later reads. A short notice is shown afterwards.
     */
    private void copySelectedBookCollection() {
        int row = mTable.getSelectedRow();
        if (getSettings().isSab() && row >= 0) {
            BookCollection collection = this.getLibrary().getBookCollections().get(row);
            BookCollectionClipboard.copy(this.getLibrary(), collection, getSettings());
            BookCopiedMessage.show(this, this.getString("Book_Collection_Copied_Collection"));
        }
    }

    /**
     * Needs a listener set, because the listener is what performs the paste.
     */
    private void pasteBookCollection() {
        if (getSettings().isSab() && BookCollectionClipboard.hasBookCollection() && (mBookChangeListener != null)) {
            mBookChangeListener.onPasteBookCollection(getLibrary());
            updateTable();
            updateConfigFields();
        }
    }

    /**
     * Returns collections in ascending row order, because getSelectedRows is sorted. Each row
     * number is used directly as an index into the library list.
     */
    private List<BookCollection> getSelectedBookCollections() {
        List<BookCollection> bcList = new ArrayList<>();

        int[] selectedRows = mTable.getSelectedRows();
        for (int row : selectedRows) {
            BookCollection bc = getLibrary().getBookCollections().get(row);
            bcList.add(bc);
        }

        return bcList;
    }

    /**
     * Each collection the wizard reports is passed to the listener in turn, then the table and
     * layout fields are refreshed. At that point updateConfigFields may add a collection to empty
     * layout lists.
     */
    private void addBookCollection() {
        AddBookCollectionWizard dlg = createAddBookCollectionWizard();
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            for (BookCollection bc : dlg.getAddedBookCollections()) {
                mBookChangeListener.onBookCollectionAdded(getLibrary(), bc);
            }
            updateTable();
            updateConfigFields();
        }
    }

    /**
     * A protected factory, so a subclass can supply its own wizard. A new wizard is created for
     * each Add click.
     */
    protected AddBookCollectionWizard createAddBookCollectionWizard() {
        return new AddBookCollectionWizard(getRootWindow(), getLibrary(), getSettings());
    }

    /**
     * Refuses when every collection is selected, so at least one always remains. Layout references
     * are removed by collection ID before each collection is dropped.
     */
    private void deleteSelectedBookCollections() {
        // Example: with collections A, B and C, selecting all three shows the warning. Selecting A
        // and C asks about "'A', 'C'" and, on Yes, removes both.
        AppLibrary library = getLibrary();

        List<BookCollection> bcList = getSelectedBookCollections();

        if (bcList.size() == library.getBookCollections().size()) {
            String msg = this.getString("Book_Collection_Cannot_Delete_All_Book_Collections");
            JOptionPane.showMessageDialog(this, msg, getSettings().getProgramName(), JOptionPane.WARNING_MESSAGE);
        } else if (!bcList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (BookCollection bc : bcList) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("'").append(bc.getName().getFirstText()).append("'");
            }
            String bcNames = sb.toString();

            String msg = StringUtils.format(
                    this.getString("Book_Collection_Delete_Book_Collection"),
                    bcNames);
            int result = this.showYesNoDialog(msg);
            if (result == JOptionPane.YES_OPTION) {
                for (BookCollection bc : bcList) {
                    // Each layout config drops its references to this ID, so no layout keeps
                    // pointing at a deleted collection.
                    for (LayoutConfig lc : library.getConfig().getLayoutsConfig()) {
                        lc.removeBookCollection(bc.getId());
                    }

                    // Removed by object rather than by row, so earlier removals in this loop
                    // cannot shift which collection is dropped.
                    library.getBookCollections().remove(bc);
                    library.getAssistant().getTasks().removeBookCollection(bc);

                    if (mBookChangeListener != null) {
                        mBookChangeListener.onBookCollectionDeleted(
                                getLibrary(), bc);
                    }
                }
                // Marked modified once after the loop. The refresh that follows refills any layout
                // list the removal left empty, as in the updateConfigFields example.
                getLibrary().setModified();
                updateTable();
                updateConfigFields();
            }
        }
    }

    /**
     * Opens fine-tuning for the lowest selected collection with all of its books.
     */
    private void fineTuneTimingsForBookCollection() {
        BookCollection bc = getSelectedBookCollection();
        if (bc != null) {
            List<Book> books = bc.getBooks();
            FineTuningDialog dlg = new FineTuningDialog(
                    getRootWindow(), getSettings(), getLibrary(), bc, books, null);
            dlg.setVisible(true);
        }
    }

    private BookCollection getSelectedBookCollection() {
        BookCollection bc = null;

        List<BookCollection> bcList = getSelectedBookCollections();
        if (!bcList.isEmpty()) {
            bc = bcList.get(0);
        }

        return bc;
    }

    /**
     * Follows the same selection rule as fine-tuning: only the first collection in row order is
     * used.
     */
    private void launchSlideshowWizardForSelectedBookCollection() {
        List<BookCollection> bcList = getSelectedBookCollections();
        if (!bcList.isEmpty()) {
            BookCollection bc = bcList.get(0);
            SlideshowDialog dlg = new SlideshowDialog(
                    getRootWindow(), getSettings(), getLibrary(), bc, null);
            dlg.setVisible(true);
        }
    }

    /**
     * The folder the user browsed to is remembered as the default for the next import or export.
     */
    private void importBookCollection() {
        // Starts in the remembered folder, or in the fallback folder that getBookCollectionsFolder
        // creates.
        String startDir = this.getBookCollectionsFolder();

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(new File(startDir));
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        fileChooser.setDialogTitle(this.getString("Book_Collection_Import_Select_File"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Book Collection Packages (*.appBooks)",
                "appBooks");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // The .appBooks filter is preselected, but All Files stays available, so files with other
        // extensions can still be chosen and are passed to the importer as they are.
        fileChooser.setAcceptAllFileFilterUsed(true);

        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            getSettings().setDefaultFolder("book-collections", fileChooser.getCurrentDirectory().getPath());

            File[] files = fileChooser.getSelectedFiles();
            BookManager mgr = new BookManager(getLibrary(), getSettings());
            for (File file : files) {
                // One BookManager serves all selected files. Each imported collection is reported
                // to the listener, and a single refresh runs after the loop.
                BookCollection bc = mgr.importBookCollection(file.getPath());
                mBookChangeListener.onBookCollectionAdded(getLibrary(), bc);
            }
            updateTable();
            updateConfigFields();
        }
    }

    /**
     * Each selected collection is written as <abbrev or name>.appBooks in the collections folder,
     * and then the folder is opened.
     */
    private void exportSelectedBookCollections() {
        List<BookCollection> bcList = getSelectedBookCollections();
        if (!bcList.isEmpty()) {
            String destDir = getBookCollectionsFolder();

            BookManager mgr = new BookManager(getLibrary(), getSettings());
            for (BookCollection bc : bcList) {
                // Example: a collection whose abbreviation is ABC is written to the collections
                // folder as ABC.appBooks.
                String filename = FileUtils.fileSep(destDir, bc.getFirstAbbrevOrName() + ".appBooks");
                mgr.exportBookCollection(bc, filename);
            }

            // The folder is opened once, after all exports have been written.
            FileUtils.viewFolder(destDir);
        }
    }

    /**
     * Falls back to a "Book Collections" folder under the apps documents folder, creating it when
     * the saved default no longer exists.
     */
    private String getBookCollectionsFolder() {
        String startDir = getSettings().getDefaultFolder("book-collections");
        if (!FileUtils.directoryExists(startDir)) {
            startDir = FileUtils.fileSep(getSettings().getAppsFolderInMyDocuments(), "Book Collections");
            FileUtils.makeDirectories(startDir);
        }
        return startDir;
    }

    /**
     * Starts with the five column names and no rows; updateTable fills it.
     */
    private DefaultTableModel buildTableModel() {
        return new ReorderableTableModel(getColumnNames(), 0);
    }

    @Override
    public void update() {
        // updateTabs does nothing after construction. The remaining calls re-read the library into
        // the columns, the rows, the layout fields and the option checkboxes.
        this.updateTabs();
        this.updateTableColumns();
        this.updateTable();
        this.updateConfigFields();
        this.updateLayoutsConfigTab();

        if (getSettings().isSab()) {
            this.updateCompareVersionsTab();
        }
    }

    /**
     * Columns 0 (row number) and 1 (ID) are fixed width. Column 0 is centered.
     */
    private void updateTableColumns() {
        String[] columnNames = getColumnNames();
        // setColumnIdentifiers fires a structure change. A JTable that creates its columns from
        // the model then rebuilds them, so widths and the renderer are applied again right after.
        mModel.setColumnIdentifiers(columnNames);

        // Setting min and max equal to the preferred width pins columns 0 and 1 at 20 and 40
        // units. Columns 2 to 4 only get a starting width and can still be resized.
        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(20));
        mTable.getColumnModel().getColumn(0).setMinWidth(dialogUnitXToPixels(20));
        mTable.getColumnModel().getColumn(0).setMaxWidth(dialogUnitXToPixels(20));
        mTable.getColumnModel().getColumn(0).setCellRenderer(mCenterRenderer);
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(40));
        mTable.getColumnModel().getColumn(1).setMinWidth(dialogUnitXToPixels(40));
        mTable.getColumnModel().getColumn(1).setMaxWidth(dialogUnitXToPixels(40));
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(200));
        mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(100));
        mTable.getColumnModel().getColumn(4).setPreferredWidth(dialogUnitXToPixels(100));
    }

    private String[] getColumnNames() {
        String[] columnNames = new String[5];
        // Column 0 has an empty header because it only shows row numbers.
        columnNames[0] = "";
        columnNames[1] = this.getString("ID");
        columnNames[2] = this.getString("Book_Collection_Name");
        columnNames[3] = this.getString("Book_Collection_Short_Name");
        columnNames[4] = this.getString("Book_Collection_Number_Of_Books");
        return columnNames;
    }

    /**
     * Row numbers are 1-based strings. The reorder code rewrites them after a drag.
     */
    public void updateTable() {
        // Cleared first so the rows are rebuilt in library order, the first collection getting
        // "1".
        mModel.setNumRows(0);
        int index = 1;
        for (BookCollection bc : getLibrary().getBookCollections()) {
            Object[] obj = new Object[5];
            obj[0] = Integer.toString(index);
            obj[1] = bc.getId();
            obj[2] = bc.getName().getFirstText();
            obj[3] = bc.getAbbrev().getFirstText();
            obj[4] = Integer.toString(bc.getBooks().size());
            mModel.addRow(obj);
            index++;
        }

        // Row heights are recalculated each time the rows are replaced.
        TableUtils.updateRowHeights(mTable);
    }

    public void setBookChangeListener(BookChangeListener listener) {
        mBookChangeListener = listener;

    }

    /**
     * An inner class rather than a static one, so reorder can reach the enclosing panel's library
     * and listener.
     */
    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {

        ReorderableTableModel(String[] columNames, int rows) {
            super(columNames, rows);
        }

        /**
         * to is an insert position measured before the removal. When moving down, removing the row
         * first shifts every later index up by one, hence the decrement. Example: from 1, to 4
         * inserts at 3. The library list and the model's data vector must be changed the same way,
         * or the table rows stop matching getBookCollections() indexes, which the
         * row-to-collection lookups in this panel rely on.
         */
        @Override
        public void reorder(int from, int to) {
            List<BookCollection> collections = BookCollectionsPanel.this.getLibrary().getBookCollections();
            BookCollection bc =collections.get(from);
            collections.remove(from);
            if (from < to) {
                to--;
            }
            collections.add(to, bc);

            // Update the data vector to match.
            @SuppressWarnings("rawtypes")
            Vector dataVector = this.getDataVector();
            @SuppressWarnings("unchecked")
            Object removedRow = dataVector.remove(from);
            dataVector.add(to, removedRow);
            // The data vector was edited directly, so listeners must be told here.
            this.fireTableDataChanged();

            // Reported after both lists have moved, so the listener sees the new order.
            if (BookCollectionsPanel.this.mBookChangeListener != null) {
                BookCollectionsPanel.this.mBookChangeListener.onBookCollectionReordered(
                        BookCollectionsPanel.this.getLibrary(), bc);
            }
            BookCollectionsPanel.this.getLibrary().setModified(true);
        }

        /**
         * Cells are never edited in place. Editing happens through the view action instead.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

    /**
     * A static nested handler bound to one table. It moves rows through the table's model, cast to
     * Reorderable.
     */
    @SuppressWarnings("serial")
    protected static class BookCollectionTableRowTransferHandler extends TransferHandler {
        private final DataFlavor localObjectFlavor;
        private final JTable mTable;

        BookCollectionTableRowTransferHandler(JTable table) {
            // Pairs the Integer class with a JVM-local MIME type, so DataHandler can return the
            // Integer row index itself when this flavor is requested.
            localObjectFlavor = new ActivationDataFlavor(
                    Integer.class, "application/x-java-jvm-local-objectref", "Integer Row Index");
            mTable = table;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            assert (c == mTable);
            // Carries only the selected row index as a JVM-local object, so the drag only works
            // within this process.
            return new DataHandler(mTable.getSelectedRow(), localObjectFlavor.getMimeType());
        }

        protected DataFlavor getLocalObjectFlavor() {
            return localObjectFlavor;
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport info) {
            // A row drop is accepted only onto this same table.
            boolean canDrop = ((info.getComponent() == mTable) &&
                    info.isDrop() &&
                    info.isDataFlavorSupported(localObjectFlavor));
            // Check for files.
            Transferable transferable = info.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            // Any offered file list also sets canDrop to true, whatever the target component.
            for(DataFlavor flavor : flavors) {
                if (flavor.isFlavorJavaFileListType()) {
                    canDrop = true;
                }
            }

            // The cursor is set by hand here and put back to the default in reorderRows and
            // exportDone.
            mTable.setCursor(canDrop ?
                    DragSource.DefaultMoveDrop :
                    DragSource.DefaultMoveNoDrop);
            return canDrop;
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Both copy and move are allowed as source actions, and exportDone does the same
            // cleanup for either.
            return TransferHandler.COPY_OR_MOVE;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport info) {
            boolean result = false;

            Transferable transferable = info.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            // The result of the last flavor offered wins. A non-file flavor falls through to
            // reorderRows, which reads localObjectFlavor.
            for(DataFlavor flavor : flavors) {
                if (flavor.isFlavorJavaFileListType()) {
                    result = importFiles(transferable, flavor);
                } else {
                    result = reorderRows(info);
                }
            }
            return result;
        }

        private boolean importFiles(Transferable transferable, DataFlavor flavor) {
            // Dropped files are not imported.
            return false;
        }

        /**
         * Moves every selected row as a block so it lands at the drop row, keeping the rows in
         * their order, then renumbers column 0 and reselects the moved rows.
         */
        private boolean reorderRows(TransferHandler.TransferSupport info) {
            boolean result = false;

            JTable target = (JTable) info.getComponent();
            JTable.DropLocation dropLocation = (JTable.DropLocation) info.getDropLocation();
            int index = dropLocation.getRow();
            int max = mTable.getModel().getRowCount();
            // A drop row outside 0..rowCount counts as appending after the last row.
            if (index < 0 || index > max) {
                index = max;
            }
            // The cursor is reset before the move, so the default cursor is restored even if
            // reading the data below fails.
            target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            try {
                // Probe data to see if we know about it.
                int rowFrom = (int)info.getTransferable().getTransferData(localObjectFlavor);
                // A drop at the same index as the dragged row changes nothing, so it is skipped.
                // rowFrom is only the lead selected row, and the loop moves all of
                // getSelectedRows().
                if (rowFrom != -1 && rowFrom != index) {
                    int[] selectedRows = mTable.getSelectedRows();
                    // dropTo moves down after each row placed above the drop point, so the next
                    // row goes below it. offset counts rows taken from above the drop point, since
                    // each removal shifts the later selected rows up by one. Example: rows 1 and 2
                    // dropped at 5 give reorder(1,5) then reorder(1,5), and both rows end up at 3
                    // and 4.
                    int dropTo = index;
                    int offset = 0;
                    // Moving up, for example: rows 3 and 4 dropped at 1 give reorder(3,1), then
                    // dropTo becomes 2 and reorder(4,2). offset stays 0, so rows 1 and 2 are
                    // reselected.
                    for(int selectedRow : selectedRows) {
                        int from = selectedRow < index ? selectedRow - offset : selectedRow;
                        ((Reorderable) mTable.getModel()).reorder(from, dropTo);
                        if (dropTo > from) {
                            offset++;
                        } else {
                            dropTo++;
                        }
                    }
                    // Update the row numbers.
                    for (int row = 0; row < mTable.getModel().getRowCount(); row++) {
                        // JTable.setValueAt writes through to the model, so isCellEditable
                        // returning false does not block this rewrite.
                        mTable.setValueAt(Integer.toString(row + 1), row, 0);
                    }
                    // Reselect the rows.
                    target.getSelectionModel().addSelectionInterval(index - offset, index - offset + selectedRows.length -1);
                    // The fireTableDataChanged in reorder clears the table selection, which is why
                    // the moved block is reselected starting at index - offset.
                    result = true;
                }
            } catch (Exception e) {
                // A failure to read the row index or to move rows is printed, and the drop reports
                // false.
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void exportDone(JComponent c, Transferable t, int act) {
            // Runs on the source table after the drag ends, whatever its result, to recompute row
            // heights and clear the drag cursor set in canImport.
            TableUtils.updateRowHeights(mTable);
            mTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
}
