/*
 * Lists the app definition's analytics providers in a read-only table with a running number, name,
 * type and parameter summary, and lets the user add, edit and delete them through dialogs. As with
 * the audio source table, a row index is used directly as the index into the providers list. After
 * a successful add or edit, the definition's Android minimum SDK is raised if the analytics
 * settings need a higher level, and the user is told. After a delete, if no Firebase provider
 * remains, the firebase-analytics feature flag is turned off. When the settings hold the key
 * checked in updateTable, every character of the parameter column is shown as '*'.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.AnalyticsProviderDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.AnalyticsProviders;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.AndroidMinSDK;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AnalyticsProvidersTablePane extends BaseScrollPane
{
    private final AppBuilderTable mTable;
    /**
     * Set by a field initializer, so the model already exists when the constructor builds the
     * table on it.
     */
    private final DefaultTableModel mModel = buildTableModel();
    private JPopupMenu mPopupMenu;

    public AnalyticsProvidersTablePane(Settings settings) {
        super(settings);

        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(6, 6, 3, 6, Color.LIGHT_GRAY));

        initTable();
    }

    public DefaultTableModel buildTableModel() {
        String[] columnNames = new String[] {
            getString(""), getString("Name"), getString("Type"),
            getString("Parameters")
        };

        DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        return model;
    }

    private void initTable() {
        // Equal minimum and maximum widths fix the number column at 10 dialog units; the other
        // widths are only preferred.
        mTable.getColumnModel().getColumn(0).setMinWidth(dialogUnitXToPixels(10));
        mTable.getColumnModel().getColumn(0).setMaxWidth(dialogUnitXToPixels(10));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(45));
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(60));
        mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(200));

        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // A left-button double press on a real row opens the editor. The providers list is
                // checked for null because there may be no app definition.
                JTable table =(JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                if (row >= 0 && me.getClickCount() == 2 && me.getButton() == 1) {
                    // Double-click happened
                    AnalyticsProviders providers = getAnalyticsProviders();
                    if (providers != null) {
                        AnalyticsProvider ap = providers.get(row);
                        editProvider(ap);
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                JTable table =(JTable) me.getSource();
                if (SwingUtilities.isRightMouseButton(me)) {
                    updatePopupMenu(table);
                    showPopupMenu(mPopupMenu, me);
                }
            }
        });

        // Enter and the delete keys are bound the same way as in the audio source table, and work
        // while focus is inside the table.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedProvider();
            }
        });

        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedProviders();
            }
        });
    }

    public void updateTable() {
        DefaultTableModel model = mModel;
        model.setNumRows(0);

        AnalyticsProviders providers = getAnalyticsProviders();

        // Read once per refresh, so changing the key takes effect on the next updateTable call.
        final boolean presentationMode = (getSettings().hasKey("2427-4C4B-4CBA-AEC6"));

        if (providers != null) {
            // The first column shows a 1-based position, so the third provider shows "3".
            int index = 1;
            for (AnalyticsProvider ap : providers) {
                final String indexStr = Integer.toString(index);
                final String name = ap.getName();
                final String type = getTypeDisplayName(ap);
                String params = getParamsDescription(ap);

                if (presentationMode) {
                    // The regex "." matches every character except line terminators, so the labels
                    // are masked too: "Key: abc" becomes eight asterisks.
                    params = params.replaceAll(".", "*");
                }

                model.addRow(new Object[] { indexStr, name, type, params });
                index++;
            }

            // Update the row heights to accomodate the content of the cells.
            TableUtils.updateRowHeights(mTable);
        }
    }

    /**
     * Reads type-specific keys from the provider's parameter map. For Amplitude and S3 the label
     * is always written, even with a blank value. Firebase and Facebook add nothing when the value
     * is blank. Matomo always writes "; " between its parts, so with no URL the text starts with
     * "; ". Any other type gives an empty string.
     */
    private String getParamsDescription(AnalyticsProvider ap) {
        final StringBuilder sb = new StringBuilder();
        switch (ap.getType()) {
            case AMPLITUDE:
                sb.append(getString("Analytics_Amplitude_Api_Key")).append(": ");

                final String apiKey = ap.getParameters().get("api-key");
                if (StringUtils.isNotBlank(apiKey)) {
                    sb.append(apiKey);
                }
                break;
            case S3_DIGEST:
                sb.append(getString("Analytics_S3_Bucket_Id")).append(": ");
                final String bucketId = ap.getParameters().get("bucket-id");
                if (StringUtils.isNotBlank(bucketId)) {
                    sb.append(bucketId);
                }
                sb.append("; ");

                sb.append(getString("Analytics_S3_Identity_Pool_Id")).append(": ");
                final String s3poolId = ap.getParameters().get("identity-pool-id");
                if (StringUtils.isNotBlank(s3poolId)) {
                    sb.append(s3poolId);
                }
                break;
            case FIREBASE:
                // The Firebase project id comes from the config file rather than from the
                // provider's parameters.
                final String projectId = getFirebaseProjectId();
                if (StringUtils.isNotBlank(projectId)) {
                    sb.append(getString("Analytics_Firebase_Project_Id")).append(": ");
                    sb.append(projectId);
                }
                break;
            case FACEBOOK:
                final String facebookAppId = ap.getParameters().get("facebook-id");
                if (StringUtils.isNotBlank(facebookAppId)) {
                    sb.append(getString("Analytics_Facebook_App_Id")).append(": ");
                    sb.append(facebookAppId);
                }
                break;
            case MATOMO:
                final String matomoUrl = ap.getParameters().get("api-url");
                if (StringUtils.isNotBlank(matomoUrl)) {
                    sb.append(getString("Analytics_Matomo_Url")).append(": ").append(matomoUrl);
                }
                sb.append("; ");

                final String siteId = ap.getParameters().get("site-id");
                if (StringUtils.isNotBlank(siteId)) {
                    sb.append(getString("Analytics_Matomo_Site_Id")).append(": ").append(siteId);
                }
                break;
        }

        return sb.toString();
    }

    /**
     * Reads project_info.project_id from the Firebase Android config file in the data directory.
     * It returns "" when the file is missing, does not parse to an object, or lacks project_info.
     * It runs for each Firebase row on every refresh.
     */
    private String getFirebaseProjectId() {
        String result = "";
        final String configFilename = FileManager.getFirebaseAndroidConfigFilename(getAppDefinition().getDataDir());
        if (FileUtils.fileExists(configFilename)) {
            final String configJson = FileUtils.readFileToString(configFilename);
            JsonParser parser = new JsonParser();
            final JsonObject obj = parser.parse(configJson);
            if (obj != null) {
                final JsonObject info = obj.getValueAsObject("project_info");
                if (info != null) {
                    result = info.getValueAsString("project_id");
                }
            }
        }
        return result;
    }

    /**
     * Unlike the audio source menu, there is no set-default item here; with no selection the menu
     * is left empty.
     */
    private void updatePopupMenu(JTable table) {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        }
        else {
            mPopupMenu.removeAll();
        }

        int row = table.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedProvider());

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener(e -> deleteSelectedProviders());
        }
    }

    /**
     * Only ever raises the minimum, never lowers it. If analytics requires API 21 and the
     * definition's minimum is 19, the minimum becomes 21, the definition is marked modified, and a
     * message names the new level. A null requirement changes nothing.
     */
    private void checkMinSdkVersion() {
        final Analytics analytics = getAppDefinition().getAppConfig().getAnalytics();
        final AndroidMinSDK requiredMinSDK = analytics.getAndroidMinSdk();
        if (requiredMinSDK != null && requiredMinSDK.getApi() > getAppDefinition().getMinSdkVersion()) {
            getAppDefinition().setMinSdkVersion(requiredMinSDK.getApi());
            getAppDefinition().setModified(true);
            final String requiredMinName = getSettings().getBuildEnv().getApiVersionDisplayName(
                requiredMinSDK.getApi());
            final String message = StringUtils.format(getString("Analytics_Updating_Min_SDK_Version"),
                requiredMinName);
            JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(),
                JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The table is refreshed before the SDK check, and the definition is marked modified only when
     * the dialog reports success.
     */
    public void addProvider() {
        AnalyticsProviderDialog dlg = new AnalyticsProviderDialog(getRootWindow(), getAppDefinition(), null, getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            checkMinSdkVersion();
            getAppDefinition().setModified(true);
        }
    }

    /**
     * Does not set the modified flag itself; checkMinSdkVersion sets it only when it raises the
     * minimum.
     */
    private void editProvider(AnalyticsProvider provider) {
        int selectedRow = mTable.getSelectedRow();
        AnalyticsProviderDialog dlg = new AnalyticsProviderDialog(getRootWindow(), getAppDefinition(), provider, getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            checkMinSdkVersion();
            selectRow(selectedRow);
        }
    }

    private void editSelectedProvider() {
        AnalyticsProvider ap = getSelectedProvider();
        if (ap != null) {
            editProvider(ap);
        }
    }

    private void deleteSelectedProviders() {
        AnalyticsProviders providers = getAnalyticsProviders();;
        AnalyticsProvider ap = getSelectedProvider();
        if (ap != null && providers != null) {
            String message = StringUtils.format(getString("Analytics_Confirm_Delete"), ap.getName());
            int result = showYesNoDialog(message);
            // Any answer other than Yes keeps the provider.
            switch (result) {
                case JOptionPane.YES_OPTION:
                    providers.remove(ap);
                    getAppDefinition().setModified(true);
                    updateTable();
                    break;
            }

            // See if any Firebase providers remain
            if (!providers.isTypeUsed(AnalyticsProviderType.FIREBASE)) {
                // If not, make sure Firebase analytics usage is disabled.
                FirebaseConfig fbConfig = getAppDefinition().getAppConfig().getFirebaseConfig();
                fbConfig.getFeatures().setBooleanValue("firebase-analytics", false);
            }
        }
    }

    /**
     * Null when no app definition is set; callers check for this.
     */
    private AnalyticsProviders getAnalyticsProviders() {
        return (getAppDefinition() != null) ? getAppDefinition().getAppConfig().getAnalytics().getProviders() : null;
    }

    /**
     * Uses the dialog's static name mapping, so the table and the dialog show the same type names.
     */
    private String getTypeDisplayName(AnalyticsProvider ap) {
        return AnalyticsProviderDialog.getAnalyticsProviderTypeDisplayName(ap.getType());
    }

    /**
     * Null when no row is selected or there is no providers list; otherwise the list entry at the
     * selected row's index.
     */
    private AnalyticsProvider getSelectedProvider() {
        AnalyticsProvider result = null;
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            AnalyticsProviders providers = getAnalyticsProviders();
            if (providers != null) {
                result = providers.get(row);
            }
        }
        return result;
    }

    /**
     * Rows outside the current range are ignored, so a saved index that no longer exists does
     * nothing.
     */
    private void selectRow(int row) {
        if (row >= 0 && row < mModel.getRowCount()) {
            mTable.setRowSelectionInterval(row, row);
        }
    }
}
