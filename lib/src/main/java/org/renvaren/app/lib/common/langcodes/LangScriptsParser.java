/*
 * Rebuilds a LangScripts list from semicolon-separated text lines. Lines that start with "#" and
 * lines that do not match the pattern are skipped. setLangScripts must be called first, because
 * the target list is cleared and refilled in place.
 */
package org.renvaren.app.lib.common.langcodes;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

public class LangScriptsParser {
    private LangScripts mLangScripts;

    public void readFromLines(List<String> lines) {
        mLangScripts.clear();
        Pattern pattern;
        // The pattern needs a four-character code, a three-digit number, and two more fields, each
        // ended by a semicolon. The lazy ".*?" stops each field at its first semicolon, so
        // anything after the fourth field is ignored.
        pattern = Pattern.compile("^(\\w\\w\\w\\w);(\\d\\d\\d);(.*?);(.*?);", 0);
        for (String line : lines) {
            if (!line.startsWith("#")) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    LangScript script = mLangScripts.add(m.group(1), StringUtils.getIntFromString(m.group(2)));
                    // The third field is stored as the "en" translation and the fourth as "fr",
                    // both trimmed of surrounding spaces.
                    script.getTranslations().add("en", m.group(3).trim());
                    script.getTranslations().add("fr", m.group(4).trim());
                }
            }
        }
    }

    public LangScripts getLangScripts() { return mLangScripts; }
    public void setLangScripts(LangScripts langCodes) { mLangScripts = langCodes; }
}
