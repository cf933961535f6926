/*
 * Keeps packages in insertion order and finds them by path, ignoring case.
 */
package org.renvaren.app.lib.common.parser.androidsdk;

import java.util.ArrayList;
import java.util.List;

public class AndroidRepository {

    public AndroidRepository() {
        mPackages = new ArrayList<AndroidPackage>();
    }

    private final List<AndroidPackage> mPackages;

    public List<AndroidPackage> getPackages() {
        return mPackages;
    }

    /**
     * Never checks for an existing path, so several packages can share one path.
     */
    public AndroidPackage addPackage(String path) {
        AndroidPackage newPackage = new AndroidPackage();
        newPackage.setPath(path);
        mPackages.add(newPackage);
        return newPackage;
    }

    /**
     * Returns the first package whose path matches, or null. getPackages below returns every
     * match, so two entries added for the same path are both returned there but only the earlier
     * one here.
     */
    public AndroidPackage getPackage(String path) {
        AndroidPackage result = null;
        for (AndroidPackage androidPackage : mPackages) {
            if (androidPackage.getPath().equalsIgnoreCase(path)) {
                result = androidPackage;
                break;
            }
        }
        return result;
    }
    
    public AndroidPackages getPackages(String path) {
        AndroidPackages result = new AndroidPackages();
        for (AndroidPackage androidPackage : mPackages) {
            if (androidPackage.getPath().equalsIgnoreCase(path)) {
                result.add(androidPackage);
            }
        }
        return result;
    }

}
