/*
 * Immutable value for one adb device entry, holding its serial, state and model, with a display
 * string and equality over all three fields.
 */
package org.renvaren.app.builder.common.android;

import java.util.Objects;

public class AndroidDevice {
    /**
     * Only this exact state string counts as connected, and any other state is shown in toString.
     */
    public static final String STATE_CONNECTED = "device";

    private final String mSerial;
    private final String mState;
    private final String mModel;

    public AndroidDevice(String serial, String state, String model) {
        mSerial = serial;
        mState = state;
        mModel = model;
    }

    public String getSerial() {
        return mSerial;
    }

    public String getState() {
        return mState;
    }

    public String getModel() {
        return mModel;
    }

    public boolean isConnected() {
        return STATE_CONNECTED.equals(mState);
    }

    @Override
    public String toString() {
        // Underscores in the model become spaces, and with no model the serial is used as the
        // name. For example, "emulator-5554 (emulator-5554)" gains " - offline" when the state is
        // offline.
        String name = mModel != null && !mModel.isEmpty() ? mModel.replace('_', ' ') : mSerial;
        String description = name + " (" + mSerial + ")";
        if (!isConnected()) {
            description += " - " + mState;
        }
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = this == obj;
        if (!equal && obj instanceof AndroidDevice) {
            AndroidDevice other = (AndroidDevice)obj;
            // The same serial in two different states gives unequal objects, so a state change
            // reads as a different device.
            equal = Objects.equals(mSerial, other.mSerial) && Objects.equals(mState, other.mState) &&
                Objects.equals(mModel, other.mModel);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSerial, mState, mModel);
    }
}
