package org.renvaren.app.android.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.AndroidPermission;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Reads the ids of this device that an app's security settings can list: the Android id and,
 * where the system still allows it (before Android 10, with the phone-state permission), the
 * IMEI and serial number. Ids are in upper case.
 */
public class InformationManager {

    private final Context mContext;

    public InformationManager(Context context) {
        mContext = context;
    }

    /**
     * True when reading the hardware ids needs the phone-state permission (Android 6 to 9).
     */
    public boolean isPermissionNeeded() {
        // Runtime permissions start with Android 6; from Android 10 the phone-state permission no
        // longer gives the hardware ids, so there is nothing to ask for on either side of this
        // range.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public boolean checkPermission(PermissionManager pm) {
        return pm.checkPermission(AndroidPermission.READ_PHONE_STATE);
    }

    public void requestPermission(PermissionManager pm) {
        pm.requestPermission(AndroidPermission.READ_PHONE_STATE, PermissionManager.REQUEST_PERMISSION_FOR_SECURITY_CHECK);
    }

    public boolean hasDeviceId() {
        // Reads all ids again on every call; it is false only when even the Android id is blank or
        // unknown.
        return !getDeviceId().isEmpty();
    }

    /**
     * The device's ids, the Android id first; empty when none can be read.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public List<String> getDeviceId() {
        List<String> ids = new ArrayList<>();
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        addId(ids, androidId);

        // The grant is checked at every call because the user can withdraw it at any time; a
        // withdrawal during the reads still ends in the SecurityException below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                PermissionManager.checkPermissionGranted(mContext, AndroidPermission.READ_PHONE_STATE)) {
            try {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // getImei and Build.getSerial exist only from Android 8; older systems give
                    // the IMEI through getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        addId(ids, tm.getImei());
                    } else {
                        addId(ids, tm.getDeviceId());
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    addId(ids, Build.getSerial());
                }
            } catch (SecurityException e) {
                // the permission was withdrawn: only the Android id is available
            }
        }
        return ids;
    }

    private static void addId(List<String> ids, String id) {
        // Blank ids and the system's "unknown" placeholder are skipped. Locale.ROOT keeps the
        // upper-casing independent of the user's language. Duplicates are checked after trimming
        // and upper-casing, so " ab1" and "AB1" give one entry.
        if (StringUtils.isNotBlank(id) && !Build.UNKNOWN.equals(id)) {
            String upper = id.trim().toUpperCase(Locale.ROOT);
            if (!ids.contains(upper)) {
                ids.add(upper);
            }
        }
    }
}
