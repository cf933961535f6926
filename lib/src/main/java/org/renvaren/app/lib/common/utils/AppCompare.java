/*
 * Sorts app definitions by project name, ignoring case, and first by project group when built for
 * grouped viewing; a null group or name counts as empty, so such apps sort first.
 */
package org.renvaren.app.lib.common.utils;

import java.util.Comparator;

import org.renvaren.app.lib.common.AppDefinition;

/**
 * Orders apps by project name, within their project groups when apps are viewed in groups.
 */
public class AppCompare implements Comparator<AppDefinition> {

    private final boolean mInGroups;

    public AppCompare(boolean inGroups) {
        mInGroups = inGroups;
    }

    @Override
    public int compare(AppDefinition app1, AppDefinition app2) {
        int result = 0;
        if (mInGroups) {
            result = StringUtils.nullToEmpty(app1.getProjectGroup()).compareToIgnoreCase(StringUtils.nullToEmpty(app2.getProjectGroup()));
        }
        // Apps in the same group reach this step, and so does every pair when not grouping.
        if (result == 0) {
            result = StringUtils.nullToEmpty(app1.getProjectName()).compareToIgnoreCase(StringUtils.nullToEmpty(app2.getProjectName()));
        }
        return result;
    }
}
