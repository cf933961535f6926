/*
 * Holds the ordered collation rules of an LDML document. Plain rules and reset rules are kept in
 * one list, in the order they are appended.
 */
package org.renvaren.app.lib.common.ldml;

import java.util.ArrayList;

public class LdmlRules extends ArrayList<LdmlRule> {
    public LdmlRules() {
        super();
    }

    /**
     * Builds a plain rule from its type and value and appends it at the end of the list.
     */
    public void add(String ruleType, String value) {
        LdmlRule rule = new LdmlRule();
        rule.setRuleType(ruleType);
        rule.setValue(value);
        this.add(rule);
    }

    /**
     * The rule is appended before it has a value and is returned so the caller can set its
     * position and value later.
     */
    public LdmlResetRule addResetRule() {
        LdmlResetRule rule = new LdmlResetRule();
        this.add(rule);
        return rule;
    }
}
