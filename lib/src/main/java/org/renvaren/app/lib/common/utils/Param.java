/*
 * Holds one command-line style option with an optional value, stripping a leading switch character
 * from the option name.
 */
package org.renvaren.app.lib.common.utils;

public class Param {
    private String mOption;
    private String mValue;

    public Param(String option) {
        setOption(option);
    }

    public Param(String option, String value) {
        setOption(option);
        this.mValue = value;
    }

    public String getOption() {
        return mOption;
    }

    /**
     * Removes only one leading '-' or '/': "-out" and "/out" both become "out", but "--out"
     * becomes "-out". A null option throws NullPointerException.
     */
    public void setOption(String option) {
        this.mOption = option;
        if (mOption.startsWith("-") || mOption.startsWith("/")) {
            mOption = mOption.substring(1);
        }
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public boolean hasValue() {
        return StringUtils.isNotBlank(mValue);
    }
}
