/*
 * Extends the generic audio source dialog with an FCBH source type, configured through a Bible
 * Brain API key, a fileset id and a download folder. The FCBH entry is inserted into the type
 * combo. The type-specific hooks (display name, form building, loading, saving and mapping the
 * combo back to a type) handle FCBH themselves and pass every other type to the base class. The
 * FCBH text fields are created anew each time the form is built, and the getters guard against
 * their being null before that. Confirming first validates the fileset id and runs a remote access
 * check, a Test button reports MP3 and WebM permissions, and the last report goes into the support
 * email that Contact Support composes.
 */
package org.renvaren.app.builder.scripture.dialog;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.Window;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.AudioSourceDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.scripture.BibleBrainUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ScriptureAudioSourceDialog extends AudioSourceDialog
{
    /**
     * Constructor
     * @param parent Parent window
     * @param app Application definition
     * @param audioSource audio source data
     * @param settings Settings
     */
    public ScriptureAudioSourceDialog(Window parent, AppDefinition app, AudioSource audioSource, Settings settings)
    {
        super(parent, app, audioSource, settings);
    }

    @Override
    protected String getTypeDisplayNameForComboBox(AudioSourceType type)
    {
        String display;
        // FCBH gets its own localized name; every other type uses the base class name.
        if (type == AudioSourceType.FCBH)
            display = getString("File_Source_ComboBox_FCBH");
        else
            display = super.getTypeDisplayNameForComboBox(type);
        return display;
    }

    @Override
    protected void updateDetailsForm(AudioSourceType type)
    {
        if (type == AudioSourceType.FCBH)
        {
            buildFormForFcbhSource();

            AudioSource audioSource = getAudioSource();
            // The audio source may be null, for example for a new source, in which case the fields
            // stay empty.
            if (audioSource != null)
            {
                txtBibleBrainApiKey.setText(audioSource.getDbtKey());
                txtBibleBrainFilesetId.setText(audioSource.getDamId());
                txtFcbhFolder.setText(audioSource.getFolderName());
                initAccessMethodCombo(audioSource);
            }

            // Runs after the fields are filled, so the Test and Contact Support buttons reflect
            // the loaded values.
            enableOrDisableControls();
        }
        else
            super.updateDetailsForm(type);
    }

    @Override
    protected void initTypeComboBox()
    {
        super.initTypeComboBox();
        JComboBox<String> cbxType = getAccessType();
        // Inserts FCBH just before the last entry, e.g. base items A, B, C become A, B, FCBH, C.
        cbxType.insertItemAt(getTypeDisplayNameForComboBox(AudioSourceType.FCBH), cbxType.getItemCount() - 1);
    }

    @Override
    protected AudioSourceType getAudioSourceTypeFromCombo()
    {
        AudioSourceType result = AudioSourceType.NONE;
        String typeDisplayName = (String)getAccessType().getSelectedItem();
        // A null or blank selection yields NONE without asking the base class.
        if (typeDisplayName != null && StringUtils.isNotBlank(typeDisplayName))
        {
            String display = getTypeDisplayNameForComboBox(AudioSourceType.FCBH);
            // FCBH is recognized by comparing display strings, so this must use the same text that
            // initTypeComboBox inserted.
            if (typeDisplayName.equals(display))
                result = AudioSourceType.FCBH;
            else
                result = super.getAudioSourceTypeFromCombo();
        }
        return result;
    }

    @Override
    protected void loadFromAudioSource(AudioSource audioSource)
    {
        if (audioSource.getType() == AudioSourceType.FCBH)
        {
            txtBibleBrainApiKey.setText(audioSource.getDbtKey());
            txtBibleBrainFilesetId.setText(audioSource.getDamId());
            txtFcbhFolder.setText(audioSource.getFolderName());
            initAccessMethodCombo(audioSource);
        }
        else
            super.loadFromAudioSource(audioSource);
    }

    @Override
    protected void updateAudioSource(AudioSource audioSource, AudioSourceType type)
    {
        if (type == AudioSourceType.FCBH)
        {
            // The API key is stored through setDbtKey and the fileset id through setDamId, and
            // loading reads them back from the matching getters.
            audioSource.setDbtKey(getUpdateKey());
            audioSource.setDamId(getFilesetId());
            audioSource.setFolderName(getFolder());
            saveAccessMethod();
        }
        else
            super.updateAudioSource(audioSource, type);
    }

    protected boolean validateFilesetId()
    {
        String filesetId = getFilesetId();
        // An invalid id shows an error and returns false, and both callers stop there.
        if (!BibleBrainUtils.validateAudioFilesetId(filesetId))
        {
            JOptionPane.showMessageDialog(this,
                    getString("File_Source_Dialog_FCBH_Invalid_Audio_Fileset_Id"),
                    getString("File_Source_ComboBox_FCBH"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    private boolean checkAccessMethod()
    {
        boolean successful = true;
        AudioSourceType type = getAudioSourceTypeFromCombo();
        if (type == AudioSourceType.FCBH)
        {
            if (!validateFilesetId())
                return false;
            // A wait cursor is shown while the access check runs on the calling thread, and it is
            // restored before any message box appears.
            Cursor savedCursor = getCursor();
            Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
            setCursor(hourglassCursor);
            BibleBrainUtils.BibleBrainAccessResult result = BibleBrainUtils.checkBibleBrainAccess(getUpdateKey(),
                    getFilesetId(), hasDownloadAccessMethod(), hasStreamAccessMethod());
            // Error picks an error box, otherwise a failed check a warning box, otherwise an
            // information box; only Success lets confirm proceed, so a warning still blocks
            // confirming.
            int messageType = result.Error ? JOptionPane.ERROR_MESSAGE :
                (!result.Success) ? JOptionPane.WARNING_MESSAGE :
                    JOptionPane.INFORMATION_MESSAGE;
            successful = result.Success;
            setCursor(savedCursor);
            // With no message the check completes silently.
            if (result.Message != null)
                JOptionPane.showMessageDialog(this, result.Message, getString("File_Source_ComboBox_FCBH"), messageType);
        }
        return successful;
    }

    @Override
    protected void confirm()
    {
        // The dialog only confirms when the check passes; for non-FCBH types checkAccessMethod
        // always returns true.
        if (checkAccessMethod())
            super.confirm();
    }

    @Override
    protected void cancel()
    {
        super.cancel();
    }

    private String getUpdateKey()
    {
        String updateKey = "";
        if (txtBibleBrainApiKey != null)
            updateKey = txtBibleBrainApiKey.getText().trim();
        return updateKey;
    }

    private String getFilesetId()
    {
        String filesetId = "";
        if (txtBibleBrainFilesetId != null)
            filesetId = txtBibleBrainFilesetId.getText().trim();
        return filesetId;
    }

    private String getBaseFilesetId()
    {
        String filesetId = getFilesetId();
        // Drops everything from the first hyphen, e.g. "ABC123-opus16" gives "ABC123"; with no
        // hyphen, or a hyphen at index 0, the id is returned unchanged.
        int pos = filesetId.indexOf('-');
        if (pos > 0)
            filesetId = filesetId.substring(0, pos);
        return filesetId;
    }

    private String getFolder()
    {
        String folder = "";
        if (txtFcbhFolder != null)
            folder = txtFcbhFolder.getText().trim();
        return folder;
    }

    protected void testConnection()
    {
        if (!validateFilesetId())
            return;

        String updateKey = getUpdateKey();
        String filesetId = getBaseFilesetId();
        Cursor savedCursor = getCursor();
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        setCursor(hourglassCursor);
        // The base id and the base id plus "-opus16" are queried, and they are reported below as
        // MP3 and WebM respectively.
        BibleBrainUtils.FilesetPermissions filesetPermissions = new BibleBrainUtils.FilesetPermissions(updateKey,
                filesetId);
        BibleBrainUtils.FilesetPermissions filesetPermissionsOpus16 = new BibleBrainUtils.FilesetPermissions(updateKey,
                filesetId + "-opus16");
        setCursor(savedCursor);
        // If either query failed, only a warning is shown and testConnectionResult keeps its
        // earlier value.
        if (filesetPermissions.hasError() || filesetPermissionsOpus16.hasError())
        {
            JOptionPane.showMessageDialog(this, getString("File_Source_Dialog_FCBH_Cannot_Check_Permissions"),
                    getString("File_Source_ComboBox_FCBH"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        String spacing = "                ";
        StringBuilder sb = new StringBuilder();
        sb.append(getString("FCBH_Test_Connection_Label")).append("\n");
        sb.append(" \u2022 ").append("MP3: ").append(BibleBrainUtils.getAccessMessage(filesetPermissions))
            .append(spacing).append("\n");
        sb.append(" \u2022 ").append("WebM: ").append(BibleBrainUtils.getAccessMessage(filesetPermissionsOpus16))
            .append(spacing).append("\n");

        // Kept so contactSupport can append this report to the email body; fcbhFieldsUpdated
        // clears it when the key or id is edited.
        testConnectionResult = sb.toString();

        JOptionPane.showMessageDialog(this, testConnectionResult, getString("File_Source_ComboBox_FCBH"),
            JOptionPane.INFORMATION_MESSAGE);
    }

    protected void contactSupport()
    {
        // Create an email using the mailto URI scheme.
        String email = "support@digitalbibleplatform.com";
        String mailto = "mailto:" + email;
        String apiKey = txtBibleBrainApiKey.getText().trim();
        // Starts as the full key, and it is only masked below when the key is longer than six
        // characters.
        String obfuscatedApiKey = apiKey;

        // Build and assign the URI
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append("?subject=")
                .append(URLEncoder.encode("Bible Brain Support for SAB Project: " + getApp().getProjectName(), "UTF-8"));

            // Body
            StringBuilder sbBody = new StringBuilder();
            if (StringUtils.isNotBlank(apiKey) && apiKey.length() > 6)
            {
                // The first six characters are kept and later hex digits become '*', e.g.
                // "abcdef0123xyz" gives "abcdef****xyz".
                obfuscatedApiKey = apiKey.substring(0, 6) + apiKey.substring(6).replaceAll("[0-9a-fA-F]", "*");
            }
            sbBody.append("Fileset ID: ").append(txtBibleBrainFilesetId.getText().trim()).append("\n");
            sbBody.append("API Key: ").append(obfuscatedApiKey).append("\n");

            if (StringUtils.isNotBlank(testConnectionResult))
                sbBody.append("\n").append(testConnectionResult);

            sb.append("&body=").append(URLEncoder.encode(sbBody.toString(), "UTF-8"));

            // URLEncoder encodes spaces as '+'; use %20 instead.
            String mailtoParams = sb.toString().replace("+", "%20");
            mailto = mailto + mailtoParams;
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support; if this were reached, the bare
            // mailto without subject or body would still be opened.
            e.printStackTrace();
        }
        FileUtils.viewWebsite(mailto);
    }

    private void fcbhFieldsUpdated()
    {
        // Runs on every edit of the key or fileset id, and only when both are non-empty does it
        // drop the stale test report and refresh the buttons.
        boolean enabled = !txtBibleBrainFilesetId.getText().trim().isEmpty() &&
            !txtBibleBrainApiKey.getText().isEmpty();
        if (enabled)
        {
            testConnectionResult = "";
            enableOrDisableControls();
        }
    }

    private void buildFormForFcbhSource()
    {
        JPanel detailsPanel = getDetailsPanel();
        // The panel is cleared because the form is rebuilt each time FCBH is chosen; the new
        // fields start empty and are refilled by the caller.
        detailsPanel.removeAll();

        // One listener is shared by the API key and fileset id fields.
        SimpleDocumentListener documentListener = (e) -> {
            fcbhFieldsUpdated();
        };

        FormLayout layout = new FormLayout("12dlu, 12dlu, 90dlu, 150dlu, 10dlu, 80dlu, 20dlu:grow, 20dlu",
                "6dlu, pref, 6dlu, 15dlu, 12dlu, pref, 6dlu, 15dlu, 6dlu, 15dlu, 6dlu, 15dlu");

        detailsPanel.setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("File_Source_Dialog_Access_Method_Info"));
        detailsPanel.add(lbl, "2, 2, 5, 1");

        // Add the access method combo box.
        lbl = buildLabel(getString("File_Source_Dialog_Access_Method"));
        detailsPanel.add(lbl, "3, 4, 2, 1");
        JComboBox<String> accessMethod = new JComboBox<>();
        setAccessMethod(accessMethod);
        detailsPanel.add(accessMethod, "4, 4, 4, 1");
        initAccessMethodComboBox();

        LinkLabel lblBibleBrainInfo = new LinkLabel(getString("File_Source_Dialog_FCBH_Info"));
        lblBibleBrainInfo.setListener((link) -> {
            FileUtils.viewWebsite("https://4.dbt.io/api_key/request");
        });
        detailsPanel.add(lblBibleBrainInfo, "2, 6, 6, 1");

        // Add the Bible Brain API Key
        JLabel lblDbtKey = buildLabel(getString("File_Source_Dialog_FCBH_API_Key"));
        detailsPanel.add(lblDbtKey, "3, 8, 2, 1");
        // When the settings contain this key, the API key field is a password field, so its
        // characters are hidden on screen.
        boolean presentationMode = getSettings().hasKey("2427-4C4B-4CBA-AEC6");
        txtBibleBrainApiKey = presentationMode ? new JPasswordField() : new JTextField();
        txtBibleBrainApiKey.getDocument().addDocumentListener(documentListener);
        detailsPanel.add(txtBibleBrainApiKey, "4, 8, 1, 1");

        // Add the online test button
        btnTestConnection = new JButton();
        btnTestConnection.setText(getString("Button_Test"));
        btnTestConnection.addActionListener((e) -> {
            testConnection();
        });
        detailsPanel.add(btnTestConnection, "6, 8, 1, 1");

        // Add the Bible Brain Fileset ID
        JLabel lblDamId = buildLabel(getString("File_Source_Dialog_FCBH_Fileset_ID"));
        detailsPanel.add(lblDamId, "3, 10, 2, 1");
        txtBibleBrainFilesetId = new JTextField();
        txtBibleBrainFilesetId.getDocument().addDocumentListener(documentListener);
        detailsPanel.add(txtBibleBrainFilesetId, "4, 10, 1, 1");

        // Contact Bible Brain Support button
        btnContactSupport = new JButton();
        btnContactSupport.setText("Contact Support");
        btnContactSupport.addActionListener((e) -> {
            contactSupport();
        });
        detailsPanel.add(btnContactSupport, "6, 10, 1, 1");

        // Add the Folder
        JLabel lblFcbhFolder = buildLabel(getString("File_Source_Dialog_Download_Folder"));
        detailsPanel.add(lblFcbhFolder, "3, 12, 2, 1");
        txtFcbhFolder = new JTextField();
        detailsPanel.add(txtFcbhFolder, "4, 12, 1, 1");

        // Called after every component is added, so the rebuilt panel is shown.
        refreshDetailsForm();
    }

    @Override
    protected void enableOrDisableControls()
    {
        // Enable the Test and Contact Support buttons if both fields have a value
        String filesetId = getFilesetId();
        String updateKey = getUpdateKey();
        boolean enabled = StringUtils.isNotBlank(filesetId) && StringUtils.isNotBlank(updateKey);
        // The buttons are null until the FCBH form has been built, so these checks let the method
        // run for other source types.
        if (btnTestConnection != null)
            btnTestConnection.setEnabled(enabled);
        if (btnContactSupport != null)
            btnContactSupport.setEnabled(enabled);

        super.enableOrDisableControls();
    }

    /**
     * Created in buildFormForFcbhSource and null until the FCBH form has been built at least once.
     */
    private JTextField txtBibleBrainApiKey;
    private JTextField txtBibleBrainFilesetId;
    private JButton btnTestConnection;
    private JButton btnContactSupport;
    /**
     * Text of the last successful Test report; it is null before any test, and fcbhFieldsUpdated
     * resets it to "" on edits.
     */
    private String testConnectionResult;

    private JTextField txtFcbhFolder;
}
