/*
 * Rebuilds a LangCodes list from tab-separated text lines. Each line that matches the seven-column
 * pattern becomes one entry, and every other line is skipped. setLangCodes must be called before
 * readFromLines, because the target list is cleared and then filled in place.
 */
package org.renvaren.app.lib.common.langcodes;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LangCodesParser {
    private LangCodes mLangCodes;

    public void readFromLines(List<String> lines) {
        mLangCodes.clear();
        Pattern pattern;
        // Column 1 must be three word characters and becomes the three-letter code. Column 4
        // becomes the two-letter code and may be empty. Column 7 becomes the name. find() is
        // unanchored, so the match may start partway into a line.
        pattern = Pattern.compile("(\\w\\w\\w)\\t(\\w*)\\t(\\w*)\\t(\\w*)\\t(\\w)\\t(\\w)\\t([\\w,\\s]+)", 0);
        for (String line : lines) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                String langName = m.group(7).trim();
                mLangCodes.addLangCode(m.group(1), m.group(4), langName);
            }
        }
    }

    public LangCodes getLangCodes() { return mLangCodes; }
    public void setLangCodes(LangCodes langCodes) { mLangCodes = langCodes; }
}
