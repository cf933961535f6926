/*
 * One named find-and-replace rule, made of a regular expression, a replacement string and an
 * enabled flag, with the name stored per language in Translations. findAndReplace compiles the
 * pattern lazily and keeps it until the find or replace text is set or different flags are passed.
 * The replacement text is rewritten before each use so that \1 back references and \n, \r and \t
 * escapes work.
 */
package org.renvaren.app.lib.common.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Change {

    private boolean mEnabled;
    private final Translations mName;
    private String mFind;
    private String mReplace;

    private Pattern mPattern = null;
    private int mPatternFlags = 0;

    /**
     * A blank name leaves the translations empty rather than storing a blank default entry.
     */
    public Change(String name, String find, String replace) {
        mName = new Translations();
        if (StringUtils.isNotBlank(name)) {
            mName.add(Translations.DEFAULT, name);
        }
        mFind = find;
        mReplace = replace;
        mEnabled = true;
    }

    public Change(String name) {
        mName = new Translations();
        if (StringUtils.isNotBlank(name)) {
            mName.add(Translations.DEFAULT, name);
        }
        mFind = "";
        mReplace = "";
        mEnabled = true;
    }

    /**
     * The name translations are copied but the compiled pattern is not, so the copy compiles its
     * own on first use.
     */
    public Change(Change change) {
        mName = new Translations(change.mName);
        mFind = change.getFind();
        mReplace = change.getReplace();
        mEnabled = change.isEnabled();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean value) {
        mEnabled = value;
    }

    public String getName() {
        return mName.getFirstText();
    }

    /**
     * Uses the text for the given language, or the first text when that is blank.
     */
    public String getName(String lang) {
        String result = mName.getString(lang);
        if (StringUtils.isBlank(result)) {
            result = mName.getFirstText();
        }
        return result;
    }

    public Translations getNames() {
        return mName;
    }

    public void setName(String name) {
        setName(Translations.DEFAULT, name);
    }

    public void setName(String lang, String name) {
        mName.addOrModify(lang, name);
    }

    public boolean hasName() {
        return mName != null && mName.hasText();
    }

    public String getFind() {
        return mFind;
    }

    public void setFind(String find) {
        mFind = find;
        clearPattern();
    }

    public String getReplace() {
        return mReplace;
    }

    public void setReplace(String replace) {
        mReplace = replace;
        clearPattern();
    }

    private void clearPattern() {
        mPattern = null;
        mPatternFlags = 0;
    }

    /**
     * Any failure, such as an invalid pattern or a group reference beyond the pattern's groups,
     * returns the input unchanged.
     */
    public String findAndReplace(String input, int flags) {
        String result;
        try {
            if (mPattern == null || flags != mPatternFlags) {
                mPatternFlags = flags;
                mPattern = Pattern.compile(mFind, flags);
            }

            Matcher m = mPattern.matcher(input);

            // Turn \1-style back references into $1-style group references
            String replace = mReplace.replaceAll("\\\\(\\d)", "\\$$1");

            // Turn unescaped \n, \r and \t into the actual characters
            replace = replace.replaceAll("(?<!\\\\)\\\\n", "\n");
            // The look-behind skips an escaped backslash, so \\r stays as written while a lone \r
            // becomes a carriage return.
            replace = replace.replaceAll("(?<!\\\\)\\\\r", "\r");
            replace = replace.replaceAll("(?<!\\\\)\\\\t", "\t");

            replace = StringUtils.convertCharCodesToString(replace);

            // Example: find "(\w+) (\w+)" with replace "\2 \1" becomes "$2 $1", turning "ab cd"
            // into "cd ab".
            result = m.replaceAll(replace);
        } catch (PatternSyntaxException | IndexOutOfBoundsException ex) {
             result = input;
        } catch (IllegalArgumentException ex) {
             result = input;
        }
        return result;
    }

}
