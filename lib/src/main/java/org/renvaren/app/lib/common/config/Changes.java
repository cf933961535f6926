/*
 * An ordered list of Change rules that runs every enabled rule over the text in list order, each
 * rule seeing the previous one's output. Rules can be loaded from tab-separated lines and moved
 * within the list.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Changes extends ArrayList<Change> {

    private boolean mDefault = false;

    public Changes() {
    }

    public Change add(String name) {
        Change change = new Change(name);
        add(change);
        return change;
    }

    public Change add(String name, String find, String replace) {
        Change change = new Change(name, find, replace);
        add(change);
        return change;
    }

    public String findAndReplace(String input, int flags) {
        String result = input;

        for (Change change : this) {
            if (change.isEnabled()) {
                result = change.findAndReplace(result, flags);
            }
        }

        return result;
    }

    /**
     * One column is taken as find only, two as find and replace, and three or more as name, find
     * and replace, with extra columns ignored; lines with a blank find are skipped.
     */
    public void loadFromStrings(List<String> strs) {
        String description, find, replace;

        if (!strs.isEmpty()) {
            for (String str : strs) {
                List<String> cols = StringUtils.split(str, '\t');
                if (!cols.isEmpty()) {
                    switch (cols.size()) {
                        case 1:
                            description = "";
                            find = cols.get(0);
                            replace = "";
                            break;
                        case 2:
                            description = "";
                            find = cols.get(0);
                            replace = cols.get(1);
                            break;
                        default:
                            description = cols.get(0);
                            find = cols.get(1);
                            replace = cols.get(2);
                            break;
                    }

                    if (StringUtils.isNotBlank(find)) {
                        add(description, find, replace);
                    }
                }
            }
        }
    }

    /**
     * to is an index in the list before removal: moving index 0 to 2 in [A,B,C,D] removes A,
     * lowers to to 1 and gives [B,A,C,D], so A lands before C.
     */
    public void reorder(int from, int to) {
        Change change = remove(from);
        if (from < to) {
            to--;
        }
        add(to, change);
    }

    public boolean isDefault() {
        return mDefault;
    }

    public void setDefault(boolean value) {
        mDefault = value;
    }

}
