/*
 * Loads interface strings from a classpath resource through StringsParser into a
 * TranslationMappings. Before every test it installs them on the shared StringManager.INSTANCE
 * with French as the current language. Because the singleton is shared, the after step detaches
 * the mappings so other tests do not see them.
 */
package org.renvaren.app.lib.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.parser.StringsParser;

/**
 * The builders' interface strings: a strings file read by StringsParser and served by
 * StringManager with its language fallbacks.
 */
public class StringManagerTest {

    /**
     * Kept so tests can query language names from the same mappings that StringManager serves.
     */
    private TranslationMappings mMappings;

    /**
     * getResourceAsStream resolves the relative name against this class's package, and the lines
     * are decoded as UTF-8.
     */
    private static List<String> readLines() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                StringManagerTest.class.getResourceAsStream("interface-strings.txt"), StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    @Before
    public void loadStrings() throws IOException {
        mMappings = new TranslationMappings();
        StringsParser parser = new StringsParser();
        parser.setMappings(mMappings);
        parser.readFromLines(readLines());
        // getString calls without a language argument use this French setting.
        StringManager.INSTANCE.setMappings(mMappings);
        StringManager.INSTANCE.setLanguage("fr");
    }

    @After
    public void clearStrings() {
        StringManager.INSTANCE.setMappings(null);
    }

    @Test
    public void servesStringsOfTheCurrentLanguageWithFallbacks() {
        StringManager strings = StringManager.INSTANCE;
        assertEquals("Enregistrer", strings.getString("Button_Save"));
        assertEquals("Save", strings.getString("Button_Save", "en"));
        // region falls back to the primary language, an unknown language to the first translation
        assertEquals("Enregistrer", strings.getString("Button_Save", "fr-CA"));
        assertEquals("Save", strings.getString("Button_Save", "de"));
        // an id without translations is shown as it is
        assertEquals("Unknown_Id", strings.getString("Unknown_Id"));
        assertTrue(strings.hasString("Button_Save"));
        // Message_Two_Lines has an English value but no French one, so this language-specific
        // check is false.
        assertFalse(strings.hasStringForLanguage("Message_Two_Lines", "fr"));
    }

    @Test
    public void parsesEscapesContinuationLinesAndLanguages() {
        StringManager strings = StringManager.INSTANCE;
        // The placeholder stays unformatted in the raw string, and getStringFormat fills it.
        assertEquals("%s fichiers enregistr\u00e9s.", strings.getString("Message_Saved"));
        String english = strings.getString("Message_Saved", "en");
        // The English value holds embedded newlines and an HTML table, so it is checked by its
        // start, a middle fragment and its end.
        assertTrue(english.startsWith("Saved %s files.\nNothing else: was changed.\n<table"));
        assertTrue(english.contains("&bull;&nbsp;</td><td>First point") && english.endsWith("</td></tr></table>"));
        assertEquals("One\nTwo", strings.getString("Message_Two_Lines", "en"));
        assertEquals("Fran\u00e7ais", mMappings.getLanguageNameFromCode("fr"));
    }

    @Test
    public void readingLanguagesOnlyStopsAtTheTranslations() throws IOException {
        TranslationMappings languagesOnly = new TranslationMappings();
        StringsParser parser = new StringsParser();
        parser.setMappings(languagesOnly);
        parser.readLanguagesFromLines(readLines());
        // Only the two declared languages are read, and Button_Save gets no translations because
        // reading stops before them.
        assertEquals(2, languagesOnly.getLanguages().size());
        assertFalse(languagesOnly.hasTranslations("Button_Save"));
    }

    @Test
    public void formatsStringsAndKeepsThemWhenArgumentsDoNotFit() {
        StringManager strings = StringManager.INSTANCE;
        // 3 replaces %s, giving the same text whether formatted by StringManager or by StringUtils
        // on the raw string.
        assertEquals("3 fichiers enregistr\u00e9s.", strings.getStringFormat("Message_Saved", 3));
        assertEquals("3 fichiers enregistr\u00e9s.", StringUtils.format(strings.getString("Message_Saved"), 3));
        // A %d placeholder given a string argument cannot be formatted, so the pattern comes back
        // unchanged and no exception escapes.
        assertEquals("Value %d", StringUtils.format("Value %d", "x"));
    }
}
