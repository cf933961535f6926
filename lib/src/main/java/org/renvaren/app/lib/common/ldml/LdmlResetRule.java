/*
 * A collation rule that resets the position. Its value is the reset text, and it may also carry
 * the tag name of a position element found inside the reset.
 */
package org.renvaren.app.lib.common.ldml;

import org.renvaren.app.lib.common.utils.StringUtils;

public class LdmlResetRule extends LdmlRule {
    private String mResetPosition;

    public LdmlResetRule() {
        super();
        // The type is fixed to "reset" so this rule can be told apart from relation rules in the
        // shared list.
        setRuleType("reset");
    }

    public String getResetPosition() { return mResetPosition; }
    public void setResetPosition(String pos) { mResetPosition = pos; }
    public boolean hasResetPosition() { return StringUtils.isNotBlank(mResetPosition); }
}
