/*
 * Holds one device's name, user id and three hardware or platform identifiers, with has- checks
 * for whether each identifier is set; Devices copies and searches these objects.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Device {
    private String mName;
    private String mUserId;
    private String mImeiCode;
    private String mSerialNumber;
    private String mAndroidId;

    /**
     * Starts every field as an empty string rather than null.
     */
    public Device() {
        mName = "";
        mUserId = "";
        mImeiCode = "";
        mSerialNumber = "";
        mAndroidId = "";
    }

    /**
     * With a null argument nothing is copied, so every field keeps Java's default of null rather
     * than the empty strings set above.
     */
    public Device(Device device) {
        copyFrom(device);
    }

    /**
     * Copies field by field; Strings are immutable, so neither object can change the other
     * afterwards. A null argument leaves this object unchanged.
     */
    public void copyFrom(Device device) {
        if (device != null) {
            mName = device.getName();
            mUserId = device.getUserId();
            mImeiCode = device.getImeiCode();
            mSerialNumber = device.getSerialNumber();
            mAndroidId = device.getAndroidId();
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getImeiCode() {
        return mImeiCode;
    }

    /**
     * Delegates to StringUtils.isNotBlank; the other has- methods do the same for their own field.
     */
    public boolean hasIMEICode() {
        return StringUtils.isNotBlank(mImeiCode);
    }

    public void setImeiCode(String imeiCode) {
        mImeiCode = imeiCode;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public boolean hasSerialNumber() {
        return StringUtils.isNotBlank(mSerialNumber);
    }


    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getAndroidId() {
        return mAndroidId;
    }

    public boolean hasAndroidId() {
        return StringUtils.isNotBlank(mAndroidId);
    }

    public void setAndroidId(String androidId) {
        mAndroidId = androidId;
    }
}
