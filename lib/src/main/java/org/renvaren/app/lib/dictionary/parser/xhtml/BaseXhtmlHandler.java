/*
 * Shared state and helpers for XHTML dictionary handlers. Lists hold the class attributes of open
 * divs and spans and the writing systems of open spans, innermost last. The helpers pop those
 * lists, inspect the nearest or any enclosing entry, and classify headword spans. They also grow a
 * writing system's alphabet from letter headings and feed text into character inventories. The
 * start and end hooks here do nothing, so the lists are filled outside this class.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlUtils;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.xml.sax.Attributes;

public class BaseXhtmlHandler extends XmlHandler {
    /**
     * Headword kind that classifyHeadwordClass derives from a span class.
     */
    public enum HeadwordClass {
        MAIN,
        MINOR,
        NONE
    }

    private Lexicon mLexicon;
    protected StringBuilder mCurrentText;
    protected List<String> mCurrentDivClass;
    protected List<String> mCurrentSpanClass;
    /**
     * Entries may be null; getCurrentSpanLang skips over them.
     */
    protected List<WritingSystem> mCurrentSpanLang;
    /**
     * Counts the letter headings taken into an alphabet. While it is zero, each call rechecks
     * whether the writing system lacks an alphabet.
     */
    private int mLetterHeadingCount = 0;
    private boolean mNeedsAlphabetBuild = false;

    public BaseXhtmlHandler() {
        mCurrentText = new StringBuilder();
        mCurrentText.setLength(0);
        mCurrentDivClass = new ArrayList<>();
        mCurrentSpanClass = new ArrayList<>();
        mCurrentSpanLang = new ArrayList<>();
    }

    @Override
    protected void onStartElement(String tag, Attributes attributes) {
    }

    @Override
    protected void onEndElement(String tag, String elementValue) {
    }

    public Lexicon getLexicon() {
        return mLexicon;
    }

    public void setLexicon(Lexicon lexicon) {
        this.mLexicon = lexicon;
    }

    /**
     * Each remove method pops the innermost entry and does nothing on an empty list.
     */
    protected void removeCurrentDivClass() {
        if (!mCurrentDivClass.isEmpty()) {
            mCurrentDivClass.remove(mCurrentDivClass.size() - 1);
        }
    }

    protected void removeCurrentSpanLang() {
        if (!mCurrentSpanLang.isEmpty()) {
            mCurrentSpanLang.remove(mCurrentSpanLang.size() - 1);
        }
    }

    protected void removeCurrentSpanClass() {
        if (!mCurrentSpanClass.isEmpty()) {
            mCurrentSpanClass.remove(mCurrentSpanClass.size() - 1);
        }
    }

    protected String getCurrentSpanClass() {
        return !mCurrentSpanClass.isEmpty() ? mCurrentSpanClass.get(mCurrentSpanClass.size() - 1) : null;
    }

    /**
     * Matches the whole class attribute of any open span, not a single token;
     * hasSpanAncestorWithClassToken does token matching.
     */
    protected boolean isInSpanClass(String className) {
        return mCurrentSpanClass.contains(className);
    }

    protected String getCurrentDivClass() {
        return !mCurrentDivClass.isEmpty() ? mCurrentDivClass.get(mCurrentDivClass.size() - 1) : null;
    }

    /**
     * Matching ignores case. The main test must come first because "headword-classified" also
     * starts with "headword-". "MainHeadword_2" gives MAIN, "headword-1" gives MINOR, and
     * "headwords" or null give NONE.
     */
    protected HeadwordClass classifyHeadwordClass(String className) {
        if (className == null) {
            return HeadwordClass.NONE;
        }
        String lower = className.toLowerCase();
        if (lower.equals("mainheadword") || lower.startsWith("mainheadword-") || lower.startsWith("mainheadword_") ||
                lower.equals("headword-classified") || lower.startsWith("headword-classified-") ||
                lower.startsWith("headword-classified_")) {
            return HeadwordClass.MAIN;
        }
        if (lower.equals("headword") || lower.startsWith("headword-") || lower.startsWith("headword_")) {
            return HeadwordClass.MINOR;
        }
        return HeadwordClass.NONE;
    }

    /**
     * True when any open div or span carries one of these class tokens, not only the innermost
     * one.
     */
    protected boolean isInMinorHeadwordContext() {
        return hasDivAncestorWithClassToken("minorentrycomplex") ||
                hasDivAncestorWithClassToken("minorentryvariant") ||
                hasSpanAncestorWithClassToken("variantformentrybackref") ||
                hasSpanAncestorWithClassToken("visiblevariantentryref") ||
                hasSpanAncestorWithClassToken("mainentrysubentry");
    }

    protected boolean hasDivAncestorWithClassToken(String token) {
        return classListContainsToken(mCurrentDivClass, token);
    }

    protected boolean hasSpanAncestorWithClassToken(String token) {
        return classListContainsToken(mCurrentSpanClass, token);
    }

    /**
     * A class attribute matches when it equals the token or, if it contains a space, when one of
     * its whitespace-separated parts does. So "entry minorentrycomplex" matches
     * "minorentrycomplex" but "minorentrycomplexes" does not. Null and empty attributes are
     * skipped.
     */
    private static boolean classListContainsToken(List<String> classList, String token) {
        for (String classAttr : classList) {
            if ((classAttr == null) || classAttr.isEmpty()) {
                continue;
            }
            if (classAttr.equals(token)) {
                return true;
            }
            if (classAttr.indexOf(' ') >= 0) {
                for (String t : classAttr.split("\\s+")) {
                    if (t.equals(token)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks from the innermost span outwards and returns the first non-null writing system, or
     * null if there is none.
     */
    protected WritingSystem getCurrentSpanLang() {
        WritingSystem ws = null;
        int i = mCurrentSpanLang.size() - 1;
        while ((i >= 0) && (ws == null)) {
            ws = mCurrentSpanLang.get(i);
            i--;
        }
        return ws;
    }

    /**
     * Building starts at the first call that finds the writing system without an alphabet. Once
     * started, the flag stays set for every later non-blank heading and for any writing system
     * passed in.
     */
    protected void addLetterToAlphabet(WritingSystem ws, String letters) {
        if ((mLetterHeadingCount == 0) && !ws.hasAlphabet()) {
            mNeedsAlphabetBuild = true;
        }
        if (mNeedsAlphabetBuild && StringUtils.isNotBlank(letters)) {
            mLetterHeadingCount++;
            List<String> letterList = StringUtils.split(letters, ' '); // should only be 1!
            if (!letters.isEmpty()) {
                // Note: If the letter heading contains more than one letter, then only the
                // last letter will be taken. Currently, if the letter heading uses two
                // characters, such as 'sh', 'Sh', etc... then the writing system's alphabet
                // will be assigned to the first combination listed, and then any subsequent
                // combinations are just ignored.
                String letter = letterList.get(letterList.size() - 1);
                String alphabetAsString = ws.getAlphabetAsString();
                // This is a substring test on the alphabet string, so a letter found anywhere
                // inside it, even within a longer entry, is not added again.
                if (!alphabetAsString.contains(letter)) {
                    ws.getAlphabet().add(letter);
                }
            }
        }
    }

    /**
     * Tabs and newlines are deleted, not turned into spaces, so "a\nb" becomes "ab" before
     * trimming.
     */
    protected String getStringWithoutFormatting(String input) {
        String result = XmlUtils.removeXmlTags(input);

        // Also remove \t and \n:
        result = result.replaceAll("\t", "");
        result = result.replaceAll("\n", "");

        return result.trim();
    }

    /**
     * Only span tags are stripped before characters are counted, and the pattern is non-greedy, so
     * each opening tag ends at its first ">". Nothing happens when there is no writing system or
     * inventory.
     */
    protected void addTextToCharInventory(WritingSystem lang, String text) {
        CharacterInventory charInventory = lang != null ? lang.getCharacterInventory() : null;
        if (charInventory != null) {
            String txt = text.replaceAll("<span.*?>", "");
            txt = txt.replaceAll("</span>", "");
            charInventory.addCharsFromString(txt);
        }
    }
}
