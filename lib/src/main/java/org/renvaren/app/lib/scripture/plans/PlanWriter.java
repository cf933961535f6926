/*
 * Turns a Plan into a list of SFM text lines: an \id line, then title and description lines, then
 * image lines, then one block per day holding its reference, heading and notes items. A
 * translation that is not the default gets its language in square brackets after the marker, so a
 * French title "Lire" becomes "\title [fr] Lire". Blank lines separate the header sections and
 * follow each day block. The caller gets back the lines in order, without line terminators.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;

/*
 * Class for writing out Scripture plans to SFM strings
 */
public class PlanWriter {

    public List<String> getPlanAsStringList(Plan plan) {
        List<String> lines = new ArrayList<>();
        lines.add("\\id " + plan.getId());
        lines.add("");
        for (Translation title : plan.getTitle()) {
            if (title.isDefault()) {
                lines.add("\\title " + title.getText());
            } else {
                // Non-default titles put the language code in brackets between marker and text;
                // descriptions, images and writeTranslations use the same "[lang] " layout.
                lines.add("\\title [" + title.getLanguage() + "] " + title.getText());
            }
        }
        for (Translation descr : plan.getDescription()) {
            if (descr.isDefault()) {
                lines.add("\\descr " + descr.getText());
            } else {
                lines.add("\\descr [" + descr.getLanguage() + "] " + descr.getText());
            }
        }
        lines.add("");
        for (Image img : plan.getImages()) {
            // Images with no filename are skipped; a language is added only when the image has
            // one.
            if (img.hasFilename()) {
                String lang = img.hasLanguage() ? " [" + img.getLanguage() + "]" : "";
                lines.add("\\img" + lang + " " + img.getFilename());
            }
        }
        lines.add("");
        for (PlanDay planDay : plan.getDays()) {
            lines.add("\\day " + planDay.getDay());
            for (PlanItem planItem : planDay.getItems()) {
                // The switch has no default branch, so an item of any other type writes nothing
                // and leaves only the \day line and any other items.
                switch (planItem.getItemType()) {
                    case REFERENCE:
                        lines.add("\\ref " + planItem.getReference().getUsfmReferenceString());
                        break;
                    case HEADING:
                        writeTranslations(lines, "heading", planItem.getTitle());
                        break;
                    case NOTES:
                        writeTranslations(lines, "notes", planItem.getTitle());
                        // When the title has no text, writeTranslations writes nothing, so a bare
                        // \notes marker is added to make sure the following note lines still come
                        // after a marker.
                        if (!planItem.getTitle().hasText()) {
                            lines.add("\\notes");
                        }
                        lines.addAll(planItem.getNotes().getLines());
                        break;
                }
            }
            lines.add("");
        }
        return lines;
    }

    /**
     * Writes one "\marker [lang] text" line per translation, or just "\marker text" for the
     * default one, but only when the set has text at all; e.g. marker "heading" with a default
     * "Intro" gives "\heading Intro".
     */
    private void writeTranslations(List<String> lines, String marker, Translations translations) {
        if (translations.hasText()) {
            for (Translation trans : translations) {
                String lang = trans.isDefault() ? "" : " [" + trans.getLanguage() + "]";
                lines.add("\\" + marker + lang + " " + trans.getText());
            }
        }
    }
}
