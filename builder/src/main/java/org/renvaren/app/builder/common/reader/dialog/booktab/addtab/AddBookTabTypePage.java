package org.renvaren.app.builder.common.reader.dialog.booktab.addtab;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.components.TabTypeComboBox;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.config.TabType;

/**
 * First wizard page, which picks the tab type. The last choice is remembered in the user
 * preferences and offered again next time.
 */
public class AddBookTabTypePage extends BaseWizardPage {

    private final AddBookTabInfo mInfo;
    private final TabTypeComboBox mTabTypeCombo;

    /** Add book tab type preference name */
    private static final String PREF_ADD_BOOK_TAB_TYPE = "add-book-tab-type";

    /**
     * Create a new instance of this wizard panel.
     * @param settings - application settings
     * @param info - wizard information
     */
    public AddBookTabTypePage(Settings settings, AddBookTabInfo info) {
        // Setup the settings
        super(settings);
        mInfo = info;

        // Setup the layout
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 140dlu, 10dlu:grow, 12dlu", // Columns
                "18dlu, pref, 8dlu, 15dlu");    // Rows
        setLayout(layout);

        // Add the heading
        JLabel lbl = buildMultiLineLabel(getString("Add_Book_Tab_Wizard_Type_Info"));
        add(lbl, "2, 2, 3, 1");    // Col, Row, Width, Height

        // Tab type combo
        mTabTypeCombo = new TabTypeComboBox();
        add(mTabTypeCombo, "3, 4, 1, 1"); // Col, Row, Width, Height
        // The constructor needs the library to be set in the info object already. The combo lists
        // the tab types from the library configuration.
        mTabTypeCombo.updateItems(mInfo.getLibrary().getConfig().getTabTypes());
    }

    @Override
    public void save() {
        String selectedType = mTabTypeCombo.getSelectedTabTypeId();
        mInfo.setTabTypeId(selectedType);
    }

    @Override
    public void initialise() {
        // Load the user preferences
        loadPreferences();
        // The preference is applied only when it names a type that still exists. Otherwise the ID
        // already held in the info object, possibly null, is selected.
        mTabTypeCombo.setSelectedTabType(mInfo.getTabTypeId());
    }

    @Override
    public String getPageTitle() {
        return getString("Add_Book_Tab_Wizard_Type_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Add_Book_Tab_Wizard_Type_Page_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        // Save the user's choices to preferences
        save();
        // Must run after save, because it stores the ID that save just copied into the info
        // object.
        savePreferences();
        return true;
    }

    /**
     * Save preferences
     */
    private void savePreferences() {
        getSettings().setPreference(PREF_ADD_BOOK_TAB_TYPE, mInfo.getTabTypeId());
    }

    /**
     * Load preferences
     */
    private void loadPreferences() {
        String tabTypeId = getSettings().getPreference(PREF_ADD_BOOK_TAB_TYPE);
        if (tabTypeId != null) {
            // Get the tab type from the configuration
            TabType type = mInfo.getLibrary().getConfig().getTabTypes().getFromId(tabTypeId);
            if (type != null) {
                // Valid tab type
                mInfo.setTabTypeId(type.getId());
            }
        }
    }

}
