/*
 * Builds a wizard page that edits the app's license text, stored as the "license-text" item of the
 * first metadata block. Every change to the text area calls save(), which writes the text and then
 * rebuilds the about box. update() loads the stored text into the area. mPauseListeners stops the
 * document events that setText fires from writing back during that load.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class NewAppLicensingPanel extends BaseWizardPage {
    /**
     * Set only inside update(). save() writes nothing while it is true.
     */
    private boolean mPauseListeners = false;
    private final JTextArea txtLicensing;

    public NewAppLicensingPanel(Settings settings, AppDefinition app) {
        super(settings);
        setAppDefinition(app);
        this.setLayout(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 50dlu:grow, 6dlu, 60dlu, 20dlu",
                "12dlu, pref, 6dlu, pref, 6dlu, pref"
        );
        infoPanel.setLayout(layout);

        // Attached to the text area's document, so each insert or removal, even a single
        // keystroke, saves at once.
        SimpleDocumentListener listener = e -> save();
        JLabel lbl = buildMultiLineLabel(getString("Copyright_Licensing_Info_1"));
        infoPanel.add(lbl, "2, 2, 4, 1");
        LinkLabel lblCCInfo = new LinkLabel(getString("Copyright_Licensing_Info_2"));
        lblCCInfo.setListener(new LinkClickListener() {
            @Override
            public void onLinkClicked(String link) {
                // Opens whatever link target the label reports when clicked.
                FileUtils.viewWebsite(link);
            }
        });
        infoPanel.add(lblCCInfo, "2, 4, 4, 1");
        lbl = buildMultiLineLabel(getString("Copyright_Licensing_Info_3"));
        infoPanel.add(lbl, "2, 6, 4, 1");
        this.add(infoPanel, BorderLayout.NORTH);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        // Pixel padding: 12 top, 16 left, 0 bottom, 12 right.
        bottomPanel.setBorder(new EmptyBorder(12, 16, 0, 12));
        this.add(bottomPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new BorderLayout());
        bottomPanel.add(buttonPanel, BorderLayout.WEST);

        txtLicensing = buildTextArea(null);
        JScrollPane scrollPane = new JScrollPane(txtLicensing);
        bottomPanel.add(scrollPane, BorderLayout.CENTER);

        // Added last, after the area is built and placed, so no save() runs during construction.
        txtLicensing.getDocument().addDocumentListener(listener);
    }

    @Override
    public String getPageTitle() {
        return getString("App_New_App_Licensing_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("App_New_App_Licensing_Page_Subtitle");
    }

    @Override
    public void save() {
        // Replace any existing license text with the text from the UI.
        if (!mPauseListeners) {
            Metadata md = getAppDefinition().getFirstMetadata();
            md.addOrModifyItem("license-text", SwingUtils.getTextFromTextArea(txtLicensing));
            // Runs after the metadata is updated, so the rebuilt about box contains the new
            // license text.
            getAppDefinition().buildAboutBox(StringManager.INSTANCE);
        }
    }

    @Override
    public void update() {
        if (getAppDefinition() != null) {
            // setText fires a removal and then an insertion event. Without this flag, each would
            // call save() and rebuild the about box during a plain load.
            mPauseListeners = true;
            Metadata md = getAppDefinition().getFirstMetadata();
            String license = md.getItemContent("license-text");
            // A missing or blank license shows as an empty area.
            txtLicensing.setText(StringUtils.isNotBlank(license) ? license : "");
            mPauseListeners = false;
        }
    }
}
