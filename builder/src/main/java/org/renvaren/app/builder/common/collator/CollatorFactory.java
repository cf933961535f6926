/*
 * Builds an ICU collator from a writing system's sort method. The choices are simple rules alone,
 * the locale's rules with custom rules appended, another language's locale, no collator, or by
 * default the writing system's own locale. A null result means no collation, and
 * CollatorStringCompare then falls back to the inherited comparison.
 */
package org.renvaren.app.builder.common.collator;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;

import java.util.Locale;

import org.renvaren.app.lib.common.writingsystem.SortMethodType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class CollatorFactory {
    public static Collator getCollator(WritingSystem ws) {
        Collator collator = null;
        // A null writing system takes the default branch, which then uses an empty code and so the
        // root locale.
        SortMethodType sortType = (ws != null) ? ws.getSortMethod().getSortType() :
                SortMethodType.DEFAULT;
        switch (sortType) {
            case SIMPLE:
                try {
                    collator = new RuleBasedCollator(ws.getSortMethod().getSimpleRules());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ICU_RULES:
                Locale locale = new Locale(ws.getCodeForLocale());
                RuleBasedCollator baseCollator = (RuleBasedCollator)Collator.getInstance(locale);
                String baseRules = baseCollator.getRules();
                try {
                    // Appending to the locale's base rules makes the custom rules tailor that
                    // locale's order rather than replace it.
                    collator = new RuleBasedCollator(baseRules + ws.getSortMethod().getRules());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case SAME_AS:
                locale = new Locale(ws.getSortMethod().getSameAsLangCode());
                collator = Collator.getInstance(locale);
                break;
            case NONE:
                // Returns null, the same result as a failed rule build.
                collator = null;
                break;
            default:
                String code = (ws != null) ? ws.getCodeForLocale() : "";
                locale = new Locale(code);
                collator = Collator.getInstance(locale);
                break;
        }
        return collator;
    }
}
