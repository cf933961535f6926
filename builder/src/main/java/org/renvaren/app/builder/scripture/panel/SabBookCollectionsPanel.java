/*
 * Adds a tab to the shared book-collections panel for editing the library's YouVersionConfig app
 * key and its "add-bibles-in-app" feature flag, and supplies a scripture-specific add-collection
 * wizard. The tab's controls are created when addTabs runs. update() copies the library's config
 * into them, with mPauseListeners set so the resulting events don't write back. User edits flow
 * the other way: each keystroke or checkbox click calls saveYouVersionConfig, which stores the
 * values and marks the library modified.
 */
package org.renvaren.app.builder.scripture.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.reader.dialog.bookcollection.AddBookCollectionWizard;
import org.renvaren.app.builder.common.reader.panel.BookCollectionsPanel;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.scripture.dialog.bookcollection.SabAddBookCollectionWizard;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.scripture.config.YouVersionConfig;

public class SabBookCollectionsPanel extends BookCollectionsPanel {
    public SabBookCollectionsPanel(CommonReaderSettings settings) {
        super(settings);
    }

    /**
     * Overrides the base factory so adding a collection opens the scripture wizard, built from the
     * root window, library and settings.
     */
    protected AddBookCollectionWizard createAddBookCollectionWizard() {
        return new SabAddBookCollectionWizard(getRootWindow(), getLibrary(), getSettings());
    }

    protected void addTabs(JTabbedPane tabs) {
        super.addTabs(tabs);
        tabs.addTab(getString("YouVersion_Platform"), buildYouVersionPlatformTab());
    }

    /**
     * The base panel refreshes first; the tab refresh then skips itself until a library exists and
     * the tab's controls have been built.
     */
    public void update() {
        super.update();
        updateYouVersionConfigTab();
    }

    // YouVersion tab
    private JTextField txtYouVersionAppKey;
    private JCheckBox chkAllowAddBibleVersions;
    private JPanel buildYouVersionPlatformTab() {
        JPanel panel = new JPanel(new BorderLayout());
        // Set up controls.
        JPanel formPanel = new JPanel();
        String fieldGap = "10dlu:grow";
        // Seven columns and sixteen rows, numbered in the row comments. Constraints below read
        // column, row, column span, row span.
        FormLayout layout = new FormLayout("6dlu, 12dlu, 20dlu, 60dlu, 220dlu, " + fieldGap + ", 12dlu",
                "12dlu, "                       //  1
                + "pref, 4dlu, "                //  2, 3
                + "15dlu, 16dlu, "              //  4, 5
                + "pref, 4dlu, 12dlu, "         //  6, 7, 8
                + "10dlu, 12dlu, 10dlu, "       //  9, 10, 11
                + "12dlu, 3dlu, 15dlu, "        // 12, 13, 14
                + "16dlu, 12dlu");              // 15, 16
        formPanel.setLayout(layout);

        LinkLabel lblLink = new LinkLabel(getString("YouVersion_Platform_Config_Info"));
        lblLink.setWebsiteLink("https://platform.youversion.com");
        // "2, 2, 5, 1" starts at column 2 and spans five columns, through the growing gap column
        // 6.
        formPanel.add(lblLink, "2, 2, 5, 1");
        chkAllowAddBibleVersions = new JCheckBox(getString("YouVersion_Platform_Config_Allow_Add_Bibles"));
        chkAllowAddBibleVersions.addActionListener(e -> saveYouVersionConfig());
        // Starting at column 3 indents the checkbox one column past the heading text.
        formPanel.add(chkAllowAddBibleVersions, "3, 4, 4, 1");

        JLabel lbl = buildMultiLineLabel(getString("YouVersion_Platform_Config_Account_And_App_Key"));
        formPanel.add(lbl, "2, 6, 5, 1");
        lblLink = new LinkLabel(getString("YouVersion_Platform_App_Key_Page_Instructions_1"));
        lblLink.setWebsiteLink("https://platform.youversion.com");
        formPanel.add(lblLink, "3, 8, 4, 1");
        lblLink = new LinkLabel(getString("YouVersion_Platform_App_Key_Page_Instructions_2"));
        lblLink.setWebsiteLink("https://platform.youversion.com/platform/apps");
        formPanel.add(lblLink, "3, 10, 4, 1");
        lbl = buildLabel(getString("YouVersion_Platform_App_Key_Page_Instructions_3"));
        formPanel.add(lbl, "3, 12, 4, 1");
        // When settings contain this key, a JPasswordField masks the app key. It is a JTextField
        // subclass, so getDocument and getText work unchanged.
        boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
        txtYouVersionAppKey = (presentationMode ? new JPasswordField() : new JTextField());
        SimpleDocumentListener listener = e -> saveYouVersionConfig();
        // Document events fire on every insert and remove, so each keystroke saves the key.
        txtYouVersionAppKey.getDocument().addDocumentListener(listener);
        // Columns 4 and 5 of row 14 give the field 280dlu of width.
        formPanel.add(txtYouVersionAppKey, "4, 14, 2, 1");
        lblLink = new LinkLabel(getString("YouVersion_Platform_Config_Instructions_4"));
        lblLink.setWebsiteLink("https://platform.youversion.com/platform/licenses");
        formPanel.add(lblLink, "3, 16, 4, 1");

        panel.add(formPanel, BorderLayout.NORTH);
        return panel;
    }

    private void saveYouVersionConfig() {
        // Skips saving while update() is filling the controls, or when no library is loaded.
        if (!mPauseListeners && hasLibrary()) {
            // Trimming means typing " abc " stores "abc", while the field itself keeps the spaces.
            getYouVersionConfig().setAppKey(txtYouVersionAppKey.getText().trim());
            Features features = getYouVersionConfig().getFeatures();
            features.setBooleanValue("add-bibles-in-app", chkAllowAddBibleVersions.isSelected());
            getLibrary().setModified();
        }
    }

    private YouVersionConfig getYouVersionConfig() {
        return getLibrary().getYouVersionConfig();
    }

    private void updateYouVersionConfigTab() {
        if (hasLibrary() && txtYouVersionAppKey != null && chkAllowAddBibleVersions != null) {
            // setText fires a remove then an insert. Unpaused, the remove alone would save an
            // empty key before the real one arrives.
            mPauseListeners = true;
            txtYouVersionAppKey.setText(getYouVersionConfig().getAppKey());
            Features features = getYouVersionConfig().getFeatures();
            chkAllowAddBibleVersions.setSelected(features.getBooleanValue("add-bibles-in-app"));
            // Reset only after both controls are set, so later user edits save again.
            mPauseListeners = false;
        }
    }

}
