/*
 * Builds a settings tab that edits the app's deep-linking configuration and keeps it in step with
 * the controls in both directions. update() copies the DeepLinking model into the checkboxes and
 * text fields while mPauseListeners is set, so the listeners attached in buildTab do not write
 * half-loaded values back. After that, any user edit triggers saveChanges, which rebuilds the
 * model's URI format list from all the fields at once. Checkbox clicks also re-run
 * enableOrDisableControls, so each group of text fields is editable only while its checkbox is
 * ticked.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.deeplinking.UriFormat;
import org.renvaren.app.lib.common.config.deeplinking.UriFormatType;
import org.renvaren.app.lib.common.utils.StringUtils;

public class DeepLinkingPanel extends BasePanel {

    /**
     * Set while update() pushes model values into the controls. setText fires document events, and
     * without this flag each one would call saveChanges and overwrite the model from fields that
     * are only partly filled.
     */
    private boolean mPauseListeners = false;

    private JCheckBox chkDeepLinking;
    private JTextField txtCustomUriScheme;
    private JTextField txtUrlScheme;
    private JCheckBox chkBranch;
    private JTextField txtBranchKey;
    private JTextField txtBranchLinkDomain;

    private static final String URL_BRANCH_WEBSITE = "https://branch.io/what-is-deep-linking/";

    public DeepLinkingPanel(Settings settings) {
        super(settings);
        setLayout(new BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));

        JPanel tab;
        tab = buildTab();
        tabbedPane.addTab(getString("Deep_Linking"), tab);

        add(tabbedPane, BorderLayout.CENTER);
    }

    private JPanel buildTab() {
        JPanel panel = new JPanel();
        // The constraint strings below are "column, row, column span, row span", using 1-based
        // indexes into these specs. For example, "5, 10, 1, 1" places the custom URI field in the
        // 170dlu column on the first 15dlu row.
        FormLayout layout = new FormLayout("6dlu, 12dlu, 20dlu, 100dlu, 170dlu, 6dlu, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, 2dlu, pref, 4dlu, pref, 6dlu, 12dlu, 4dlu, 15dlu, 4dlu, 15dlu, 18dlu, 12dlu, 2dlu, pref, 4dlu, pref, 6dlu, 12dlu, 4dlu, 15dlu, 4dlu, 15dlu");
        panel.setLayout(layout);

        // Checkbox clicks both save and refresh the enabled state, because the checkboxes decide
        // which text fields are editable.
        ActionListener actionListener = (ActionEvent e) -> {
            saveChanges();
            enableOrDisableControls();
        };

        // Text edits only save and never change enablement; a save runs on every document change,
        // so on every keystroke.
        SimpleDocumentListener docListener = (DocumentEvent e) -> {
            saveChanges();
        };

        JLabel lbl;
        lbl = buildBoldLabel(getString("Deep_Linking"));
        panel.add(lbl, "2, 2, 5, 1");

        JTextComponent lblArea;
        lblArea = buildTextAreaLabel(getString("Deep_Linking_Info_1"));
        panel.add(lblArea, "2, 4, 6, 1");

        // The resource key is built by appending the program abbreviation, so each program needs
        // its own "Deep_Linking_Info_2_" entry alongside the shared one.
        lblArea = buildTextAreaLabel(getString("Deep_Linking_Info_2") + " " + getString("Deep_Linking_Info_2_" + getSettings().getProgramAbbrev()));
        panel.add(lblArea, "2, 6, 6, 1");

        // The initial ticked state is replaced by the model value on the next update().
        chkDeepLinking = new JCheckBox(getString("Deep_Linking_Enable"), true);
        panel.add(chkDeepLinking, "3, 8, 4, 1");
        chkDeepLinking.addActionListener(actionListener);

        lbl = buildLabel(getString("Deep_Linking_Custom_URI_Scheme"));
        panel.add(lbl, "4, 10, 1, 1");
        txtCustomUriScheme = new JTextField();
        panel.add(txtCustomUriScheme, "5, 10, 1, 1");
        txtCustomUriScheme.getDocument().addDocumentListener(docListener);

        lbl = buildLabel(getString("Deep_Linking_URL_Scheme"));
        panel.add(lbl, "4, 12, 1, 1");
        txtUrlScheme = new JTextField();
        panel.add(txtUrlScheme, "5, 12, 1, 1");
        txtUrlScheme.getDocument().addDocumentListener(docListener);

        lbl = buildBoldLabel(getString("Deep_Linking_Branch"));
        panel.add(lbl, "2, 14, 5, 1");

        lblArea = buildTextAreaLabel(getString("Deep_Linking_Branch_Info_1"));
        panel.add(lblArea, "2, 16, 6, 1");

        LinkLabel lblLink = new LinkLabel(getString("Deep_Linking_Branch_Info_2"));
        panel.add(lblLink, "2, 18, 6, 1");
        lblLink.setWebsiteLink(URL_BRANCH_WEBSITE);

        chkBranch = new JCheckBox(getString("Deep_Linking_Branch_Enable"), false);
        panel.add(chkBranch, "3, 20, 4, 1");
        chkBranch.addActionListener(actionListener);

        lbl = buildLabel(getString("Deep_Linking_Branch_Key"));
        panel.add(lbl, "4, 22, 1, 1");
        txtBranchKey = new JTextField();
        panel.add(txtBranchKey, "5, 22, 1, 1");
        txtBranchKey.getDocument().addDocumentListener(docListener);
        lbl = buildLabel(getString("Deep_Linking_Branch_Key_Info"));
        panel.add(lbl, "7, 22, 1, 1");

        lbl = buildLabel(getString("Deep_Linking_Branch_Default_Link_Domain"));
        panel.add(lbl, "4, 24, 1, 1");
        txtBranchLinkDomain = new JTextField();
        panel.add(txtBranchLinkDomain, "5, 24, 1, 1");
        txtBranchLinkDomain.getDocument().addDocumentListener(docListener);
        lbl = buildLabel(getString("Deep_Linking_Branch_Default_Link_Domain_Info"));
        panel.add(lbl, "7, 24, 1, 1");

        return panel;
    }

    /**
     * Enabled state is set only here, which is reached from a checkbox click or from update().
     */
    private void enableOrDisableControls() {
        txtCustomUriScheme.setEnabled(chkDeepLinking.isSelected());
        txtUrlScheme.setEnabled(chkDeepLinking.isSelected());
        txtBranchKey.setEnabled(chkBranch.isSelected());
        txtBranchLinkDomain.setEnabled(chkBranch.isSelected());
    }

    private DeepLinking getDeepLinking() {
        return getAppConfig().getDeepLinking();
    }

    /**
     * Does nothing without an app definition, or while update() is loading. Clears the format list
     * and re-adds one entry per non-blank field, so a blanked field removes its format and the
     * list holds only what the fields currently show.
     */
    private void saveChanges() {
        AppDefinition app = getAppDefinition();
        if (app != null && !mPauseListeners) {
            DeepLinking dl = getDeepLinking();
            dl.setEnabled(chkDeepLinking.isSelected());
            dl.getUriFormats().clear();
            String uri;
            uri = txtCustomUriScheme.getText().trim();
            if (StringUtils.isNotBlank(uri)) {
                dl.getUriFormats().add(uri, UriFormatType.CUSTOM_URI);
            }
            uri = txtUrlScheme.getText().trim();
            if (StringUtils.isNotBlank(uri)) {
                dl.getUriFormats().add(uri, UriFormatType.URL);
            }
            dl.setUsingBranch(chkBranch.isSelected());
            // The key is stored trimmed even when blank, unlike the URI fields, which are skipped
            // when blank.
            dl.setBranchKey(txtBranchKey.getText().trim());
            uri = txtBranchLinkDomain.getText().trim();
            if (StringUtils.isNotBlank(uri)) {
                if (!uri.startsWith("http")) {
                    uri = "https://" + uri;
                }
                dl.getUriFormats().add(uri, UriFormatType.BRANCH_LINK_DOMAIN);
            }
        }
    }

    @Override
    public void update() {
        // Only the first format of each type is shown. Any further formats of the same type are
        // not displayed, and the next saveChanges drops them because it rebuilds the list from the
        // fields.
        if (getAppDefinition() != null) {
            mPauseListeners = true;
            DeepLinking dl = getDeepLinking();
            chkDeepLinking.setSelected(dl.isEnabled());
            if (dl.hasUriFormats()) {
                UriFormat customUriFormat = dl.getUriFormats().getFirstOfType(UriFormatType.CUSTOM_URI);
                txtCustomUriScheme.setText(customUriFormat == null ? "" : customUriFormat.getUri());
                UriFormat urlFormat = dl.getUriFormats().getFirstOfType(UriFormatType.URL);
                txtUrlScheme.setText(urlFormat == null ? "" : urlFormat.getUri());
                UriFormat linkDomain = dl.getUriFormats().getFirstOfType(UriFormatType.BRANCH_LINK_DOMAIN);
                txtBranchLinkDomain.setText(linkDomain == null ? "" : linkDomain.getUri());
            } else {
                txtCustomUriScheme.setText("");
                txtUrlScheme.setText("");
                txtBranchLinkDomain.setText("");
            }
            chkBranch.setSelected(dl.isUsingBranch());
            txtBranchKey.setText(dl.getBranchKey());
            enableOrDisableControls();
            // Listeners resume only after every field and the enabled state are set.
            mPauseListeners = false;
        }
    }
}
