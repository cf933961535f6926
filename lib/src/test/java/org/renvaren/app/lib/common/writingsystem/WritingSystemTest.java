/*
 * Checks WritingSystem settings through StringCompare sorting and its alphabet helpers. Ignored
 * characters are skipped when comparing, and a code is inspected for an audio tag, its first
 * subtag and BCP 47 validity.
 */
package org.renvaren.app.lib.common.writingsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Sorting of index words by a writing system, and the writing system's alphabet rules.
 */
public class WritingSystemTest {

    @Test
    public void sortsWithoutTheIgnoredCharacters() {
        WritingSystem ws = new WritingSystem("en");
        ws.setIgnoreChars("- '");
        List<String> words = Arrays.asList("cat", "-bat", "'ant", "Dog");
        words.sort(new StringCompare(ws));
        // With hyphen, space and apostrophe ignored, the keys are ant, bat, cat and Dog, and Dog
        // coming after cat shows that case does not decide the order.
        assertEquals(Arrays.asList("'ant", "-bat", "cat", "Dog"), words);
    }

    @Test
    public void readsAlphabetAndTags() {
        WritingSystem ws = new WritingSystem("fr-Zxxx-x-audio");
        assertTrue(ws.isAudio());
        assertEquals("fr", ws.getFirstPartOfCode());
        ws.setAlphabet(" a  b \u00e9 ");
        // Repeated and edge spaces are collapsed so letters are separated by single spaces.
        assertEquals("a b \u00e9", ws.getAlphabetAsString());
        assertTrue(ws.checkAlphabetForDiacritics());
        assertEquals("e", ws.removeDiacritics("\u00e9"));
        assertTrue(new WritingSystem("sr-Latn-RS").hasBCP47LanguageTag());
        assertFalse(new WritingSystem("not a tag").hasBCP47LanguageTag());
    }
}
