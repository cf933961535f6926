/*
 * Lists the Android permissions requested by the current AppDefinition. Each recognised permission
 * string becomes a bold title with a description underneath, read from resource strings. The panel
 * is rebuilt from scratch on every update() into a fixed grid. Permissions that match no known
 * name are skipped.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.settings.Settings;

public class AppAndroidPermissionsPanel extends BasePanel {
    /**
     * Number of rows in the grid. This is 39: six leading rows plus eleven groups of three.
     */
    private final int mMaxRows;

    public AppAndroidPermissionsPanel(Settings settings) {
        super(settings);

        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, 12dlu, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, 6dlu, 12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "12dlu, pref, 8dlu, " +
                        "");
        setLayout(layout);
        // Taken from the layout so the row limit in update() follows any change to the row
        // specification.
        mMaxRows = layout.getRowCount();
    }

    @Override
    public void update() {
        // Needs a loaded definition, because getAppDefinition() is used without a null check.
        List<String> permissions = getAppDefinition().getPermissions();

        // Clears the previous listing before rebuilding, so repeated updates do not stack entries.
        removeAll();
        revalidate();
        repaint();

        if (permissions != null && !permissions.isEmpty()) {
            JLabel lbl1 = buildLabel(getString("Permissions_List"));
            add(lbl1, "2, 2, 3, 1");

            // Entries start at row 4 and take three rows each. With 39 rows, titles land on rows
            // 4, 7, … 37, so at most twelve permissions are listed and later ones are skipped.
            int row = 4;
            for (String permission : permissions) {
                if (row < mMaxRows) {
                    // The checks run in order and the first match wins, so each permission string
                    // produces at most one entry. Unmatched strings use no rows.
                    if (permission.contains("INTERNET")) {
                        row = writePermission(row, "Permissions_Internet");
                    } else if (permission.contains("ACCESS_NETWORK_STATE")) {
                        row = writePermission(row, "Permissions_Access_Network_State");
                    } else if (permission.contains("WAKE_LOCK")) {
                        row = writePermission(row, "Permissions_Wake_Lock");
                    } else if (permission.contains("WRITE_EXTERNAL_STORAGE")) {
                        row = writePermission(row, "Permissions_Write_External_Storage");
                    } else if (permission.contains("READ_EXTERNAL_STORAGE")) {
                        row = writePermission(row, "Permissions_Read_External_Storage");
                    } else if (permission.contains("READ_MEDIA_AUDIO")) {
                        row = writePermission(row, "Permissions_Read_Media_Audio");
                    } else if (permission.contains("READ_MEDIA_VIDEO")) {
                        row = writePermission(row, "Permissions_Read_Media_Video");
                    } else if (permission.contains("READ_MEDIA_IMAGES")) {
                        row = writePermission(row, "Permissions_Read_Media_Images");
                    } else if (permission.contains("READ_PHONE_STATE")) {
                        row = writePermission(row, "Permissions_Read_Phone_State");
                    } else if (permission.endsWith("BLUETOOTH")) {
                        // endsWith, so that other permissions starting with BLUETOOTH_ are not matched
                        row = writePermission(row, "Permissions_Bluetooth");
                    } else if (permission.endsWith("SCHEDULE_EXACT_ALARM")) {
                        // Matched on the suffix, like BLUETOOTH above.
                        row = writePermission(row, "Permissions_Schedule_Exact_Alarm");
                    } else if (permission.contains("RECORD_AUDIO")) {
                        row = writePermission(row, "Permissions_Record_Audio");
                    } else if (permission.contains("VIBRATE")) {
                        row = writePermission(row, "Permissions_Vibrate");
                    }
                }
            }
        } else {
            JLabel lbl1 = buildLabel(getString("Permissions_None"));
            add(lbl1, "2, 2, 3, 1");
        }
    }

    /**
     * Puts the title at the given row and its description one row below, in a narrower column. The
     * returned row skips one more spacing row, for example from 4 to 7.
     */
    private int writePermission(int row, String stringId) {
        String title = getString(stringId);
        String description = getString(stringId + "_Info");

        JLabel lblPermission = buildBoldLabel(title);
        add(lblPermission, "3, " + row + ", 2, 1");
        row += 1;
        JTextComponent lblDescription = buildTextAreaLabel(description);
        add(lblDescription, "4, " + row + ", 1, 1");
        row += 2;
        return row;
    }
}
