/*
 * An ordered list of Device entries. It can add a named device, replace its contents with copies
 * of another list, find the first entry whose IMEI, serial number or Android id matches a given
 * id, and move an entry to a new position.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Devices extends ArrayList<Device> {
    /**
     * Overload taking a name; it returns the new device so the caller can fill in its ids, since
     * the list holds that same object.
     */
    public Device add(String name) {
        Device device = new Device();
        device.setName(name);
        add(device);
        return device;
    }

    /**
     * Clears first, so a null argument leaves this list empty; each entry is copied through the
     * Device copy constructor, so later edits to one list's devices do not reach the other's.
     */
    public void copyFrom(Devices devices) {
        clear();

        if (devices != null) {
            for (Device device : devices) {
                Device newDevice = new Device(device);
                add(newDevice);
            }
        }
    }

    /**
     * Trims the id, then compares it case-insensitively with the IMEI, serial number and Android
     * id of each device in list order, and the first hit wins; for example " abc " matches serial
     * "ABC". If either isNotBlank check fails or nothing matches, the result is null, and a null
     * field never matches.
     */
    public Device getDeviceMatchingDeviceId(String deviceId) {
        Device result = null;

        if (StringUtils.isNotBlank(deviceId)) {
            String devId = deviceId.trim();

            if (StringUtils.isNotBlank(devId)) {
                for (Device device : this) {
                    if (devId.equalsIgnoreCase(device.getImeiCode()) || devId.equalsIgnoreCase(device.getSerialNumber()) ||
                            devId.equalsIgnoreCase(device.getAndroidId())) {
                        result = device;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Indices outside the list throw IndexOutOfBoundsException from ArrayList; equal indices put
     * the entry back where it was.
     */
    public void reorder(int from, int to) {
        Device change = remove(from);
        // Removing shifts later entries down by one, so a forward move lowers the target. With
        // [A,B,C,D], reorder(0,3) removes A and inserts it at 2, giving [B,C,A,D], while
        // reorder(3,0) gives [D,A,B,C].
        if (from < to) {
            to--;
        }
        add(to, change);
    }
}
