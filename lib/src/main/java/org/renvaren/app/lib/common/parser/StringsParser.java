/*
 * Reads a line-based strings file into the TranslationMappings given by setMappings. Under
 * [Languages], lines of the form "lang: text" register languages. Under [Translations], a "$id"
 * line selects or creates a mapping, "lang: text" lines start a translation in it, and other
 * non-blank lines are appended to the latest translation. readLanguagesFromLines stops at the
 * [Translations] header, so only languages are recorded.
 */
package org.renvaren.app.lib.common.parser;

import java.util.List;

import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.utils.StringUtils;

public class StringsParser {

    private TranslationMappings mMappings;

    public void readFromLines(List<String> lines) {
        parseLines(lines, true);
    }

    public void readLanguagesFromLines(List<String> lines) {
        parseLines(lines, false);
    }

    private void parseLines(List<String> lines, boolean includeTranslations) {
        // Starts true, so lines before any section header are read as languages.
        boolean isInLanguages = true;
        TranslationMapping currentMapping = null;
        Translation currentTranslation = null;

        for (String line : lines) {
            // Lines starting with # are comments in every section.
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[Languages]")) {
                isInLanguages = true;
                continue;
            }
            if (line.startsWith("[Translations]")) {
                isInLanguages = false;
                if (!includeTranslations) {
                    // we're only reading the list of languages so we're done
                    break;
                }
                continue;
            }
            // Checked before the section test, so a $ line selects a mapping in either section.
            if (line.startsWith("$")) {
                // we have the string id
                String stringId = line.substring(1).trim();
                currentMapping = mMappings.getOrAdd(stringId);
            } else if (isInLanguages && line.contains(":")) {
                // language
                int colonPos = line.indexOf(":");
                String lang = line.substring(0, colonPos);
                String text = line.substring(colonPos + 1).trim();
                text = StringUtils.convertCharCodesToString(text);
                text = text.replaceAll("\\\\u", "\\u");
                mMappings.addLanguage(lang, text);
            } else if (!isInLanguages && StringUtils.isNotBlank(line.trim())) {
                // translation
                int colonPos = line.indexOf(":");
                // colonPos > 1 needs at least two characters before the colon: "en: Hello" starts
                // a translation under "en" with text "Hello", while "a: b" or a line with no colon
                // is treated as continuation text.
                String lang = colonPos > 1 ? line.substring(0, colonPos) : null;
                // A prefix containing a space, such as "Note that: x", is also continuation text,
                // not a language code.
                if (StringUtils.isNotBlank(lang) && lang != null && !lang.contains(" ")) {
                    // start of translation
                    String text = line.substring(colonPos + 1).trim();
                    text = StringUtils.convertCharCodesToString(text);
                    text = text.replaceAll("\\\\u", "\\u");
                    // Translations that appear before any $ line have no mapping to attach to and
                    // are dropped.
                    if (currentMapping != null) {
                        currentTranslation = currentMapping.addTranslation(lang, text);
                    }
                } else {
                    // additional lines to translation
                    if (currentTranslation != null) {
                        boolean isList = false;
                        // Each "* " in the line becomes the opening of a one-row HTML table with a
                        // bullet cell, and the closing tags are appended after the text.
                        if (line.startsWith("* ")) {
                            line = line.replace("* ", "<table style='padding:0; border-spacing:0;'><tr><td valign='top'>&nbsp;&nbsp;&bull;&nbsp;</td><td>");
                            isList = true;
                        }
                        currentTranslation.append(line);
                        if (isList) {
                            currentTranslation.append("</td></tr></table>");
                        }
                    }
                }

            }
        }
    }

    public TranslationMappings getMappings() {
        return mMappings;
    }

    public void setMappings(TranslationMappings mappings) {
        this.mMappings = mappings;
    }
}
