/*
 * A named setting whose value is kept as a string and read back as a boolean, integer or float on
 * demand; the typed setters write the string form that the matching getter reads.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Feature {
    private String mName;
    private String mValue;

    public Feature(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    public String getValue() { return mValue; }

    public boolean getBooleanValue()
    {
        // Only "true" ignores case; "1", "on" and "yes" must match exactly, so "Yes" reads as
        // false. The value must not be null here.
        return (mValue.equalsIgnoreCase("true") || mValue.equals("1") || mValue.equals("on") || mValue.equals("yes"));
    }
    public int getIntegerValue()
    {
        // Passes 0 to StringUtils.parseToInt as the fallback value.
        return StringUtils.parseToInt(mValue, 0);
    }

    public void setValue(String value) { mValue = value; }
    public void setBooleanValue(boolean value) { mValue = (value ? "true" : "false"); }
    public void setIntegerValue(int value) { mValue = Integer.toString(value); }

    public float getFloatValue() {
        // Blank or unparseable text gives 0 instead of throwing.
        float result = 0;
        if (StringUtils.isNotBlank(mValue)) {
            try {
                result = Float.parseFloat(mValue);
            }
            catch (NumberFormatException e) {
                result = 0F;
            }
        }
        return result;
    }

    public void setFloatValue(float value) { mValue = String.valueOf(value); }
 }
