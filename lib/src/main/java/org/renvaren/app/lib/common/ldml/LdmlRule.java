/*
 * One collation rule: the tag name that gives its kind, and its text.
 */
package org.renvaren.app.lib.common.ldml;

import org.renvaren.app.lib.common.utils.StringUtils;

public class LdmlRule {
    private String mRuleType; // e.g. "p" or "reset"
    private String mValue;  // e.g. "d"

    public String getRuleType() { return mRuleType; }
    public void setRuleType(String ruleType) { mRuleType = ruleType; }
    public String getValue() { return mValue; }
    public void setValue(String value) { mValue = value; }
    /**
     * True only when the value is non-blank, so a rule with empty or whitespace-only text counts
     * as having no value.
     */
    public boolean hasValue() { return StringUtils.isNotBlank(mValue); }
}
