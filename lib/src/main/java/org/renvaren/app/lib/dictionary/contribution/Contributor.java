package org.renvaren.app.lib.dictionary.contribution;

import org.renvaren.app.lib.common.users.UserDetail;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetailFields;
import org.renvaren.app.lib.common.users.UserDetails;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The identifying contributor of a packaged upload.
 */
public class Contributor {

    private String mDeviceId = "";
    private UserDetails mDetails = new UserDetails();


    /** Standard constructor */
    public Contributor() {
    }


    /**
     * @return the device ID
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Sets the ID of the device.
     *
     * @param deviceId the ID of the device
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = StringUtils.nullToEmpty(deviceId);
    }

    /**
     * @return the contributor's user details
     */
    public UserDetails getDetails() {
        return mDetails;
    }

    /**
     * Sets details to a copy of the given user details.
     *
     * @param details details to copy; null yields no details
     */
    public void setDetails(UserDetails details) {
        // A fresh object is built so later changes to the caller's details do not leak into this
        // contributor.
        mDetails = new UserDetails();

        if (details != null) {
            for (UserDetail detail : details) {
                mDetails.add(detail.getFieldCode(), detail.getValue());
            }
        }
    }

    /**
     * Determines if the current user has entered contributor details sufficient to make a
     * submission, i.e. a non-empty value for every details field flagged as required.
     *
     * @param detailsSpecs details field specifications
     *
     * @return true if all required details have been specified
     */
    public boolean hasRequiredDetails(UserDetailFields detailsSpecs) {
        boolean result = true;

        // A null spec list requires nothing, so the check passes.
        if (detailsSpecs != null) {
            for (UserDetailField field : detailsSpecs) {
                // Only fields flagged as required are checked; optional details may be blank.
                if (field.isRequired()
                        && !mDetails.hasNonEmptyDetail(field.getFieldCode())) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }
}
