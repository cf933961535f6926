/*
 * A list of Param objects, with helpers to add an option by name and to find options ignoring
 * case. Lookups return the first match in insertion order, and the query is compared with the
 * already-stripped option name.
 */
package org.renvaren.app.lib.common.utils;

import java.util.ArrayList;

public class Params extends ArrayList<Param> {

    public Param add(String option) {
        Param p = new Param(option);
        add(p);
        return p;
    }

    public Param add(String option, String value) {
        Param p = new Param(option, value);
        add(p);
        return p;
    }

    /**
     * The query itself is not stripped, so after add("-v") getFromOption("v") finds the entry but
     * getFromOption("-v") returns null.
     */
    public Param getFromOption(String option) {
        Param result = null;
        for (Param p : this) {
            if (option.equalsIgnoreCase(p.getOption())) {
                result = p;
                break;
            }
        }
        return result;
    }

    /**
     * Builds new Param objects, so changing them leaves this list as it was. An empty Params means
     * there was no match.
     */
    public Params getAllFromOption(String option) {
        Params result = new Params();
        for (Param p : this) {
            if (option.equalsIgnoreCase(p.getOption())) {
                result.add(p.getOption(), p.getValue());
            }
        }
        return result;
    }

    public String getOptionValue(String option) {
        String result = null;
        Param p = getFromOption(option);
        if (p != null) {
            result = p.getValue();
        }
        return result;
    }

    public boolean hasOption(String option) {
        return getFromOption(option) != null;
    }

    public boolean hasOneOfOptions(String[] options) {
        for (String option : options) {
            if (getFromOption(option) != null) {
                return true;
            }
        }
        return false;
    }
}
