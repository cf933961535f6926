/*
 * Reads plan text written with backslash markers, line by line, into a Plan, building days and
 * their items in the order the lines appear. Each line splits into a marker, an optional index
 * (only for \day) and content; lines with inline or starred markers, and lines with no marker,
 * count as content. \day starts a day, and \ref, \notes and \heading add items to it. While an
 * item is open, other non-comment markers become note elements on it, and plain lines append to
 * the last element. Plan-level \id, \title, \descr and \img apply only when no item is open or the
 * marker's type includes COMMENT.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;

public class PlanParser {

    private final AppLibrary mLibrary;

    public PlanParser(AppLibrary library) {
        mLibrary = library;
    }

    public void loadPlanFromStringList(Plan plan, List<String> lines) {
        Element currentElement = null;
        PlanDay currentDay = null;
        PlanItem currentPlanItem = null;

        boolean firstLine = true;

        String indexStr = "";
        Markers markers = getMarkers();

        for (String line : lines) {
            String marker = "";
            String content = "";

            // Only the first line can carry a UTF-8 byte order mark.
            if (firstLine) {
                line = StringUtils.removeUTF8BOM(line);
            }

            if (line.startsWith("\\")) {
                int spPos = line.indexOf(" ");
                // Without a space, the rest of the line is the marker and the content stays empty.
                if (spPos > 0) {
                    marker = line.substring(1, spPos);
                    // Content begins after the backslash, the marker and one space; "\ref JHN
                    // 3:16" gives marker ref and content "JHN 3:16".
                    int start = marker.length() + 2;
                    int lineLength = line.length();

                    // For \day, spaces are skipped, the next word becomes indexStr and the
                    // remainder is content; "\day 5 Intro" gives index 5 and content "Intro".
                    if (isMarkerTakesIndex(marker)) {
                        indexStr = "";
                        while (start < lineLength && line.charAt(start) == ' ') {
                            start++;
                        }
                        while (start < lineLength && line.charAt(start) != ' ') {
                            indexStr += line.charAt(start);
                            start++;
                        }
                        while (start < lineLength && line.charAt(start) == ' ') {
                            start++;
                        }
                        content = line.substring(start);
                    } else {
                        if (start <= lineLength) {
                            content = line.substring(start);
                        }

                        indexStr = "";

                        Marker markerDef = markers.getFromName(marker);
                        // Inline markers and markers containing '*' are put back into the content
                        // as text, and clearing marker sends the line to the appending branch.
                        if (Marker.isInline(markerDef) || marker.contains("*")) {
                            content = "\\" + marker + " " + content;
                            marker = "";
                        }
                    }
                } else {
                    marker = line.substring(1);
                }
            } else {
                content = line;
            }

            if (StringUtils.isNotBlank(marker)) {
                Marker markerDef = markers.getFromName(marker);
                EnumSet<SfmMarkerType> markerTypes = Marker.getMarkerTypes(markerDef);
                if (marker.equalsIgnoreCase("day")) {
                    int dayIndex = StringUtils.getIntFromString(indexStr);
                    // An index that does not give a positive number numbers the day after the
                    // previous one, and starting a day closes the current item.
                    currentDay = (dayIndex > 0) ? plan.addDay(dayIndex) : plan.addDay();
                    currentPlanItem = null;
                } else if (marker.equalsIgnoreCase("ref")) {
                    if (currentDay != null) {
                        currentPlanItem = currentDay.addReferenceItem(content);
                    }
                } else if (marker.equalsIgnoreCase("notes")) {
                    if (currentDay != null) {
                        currentPlanItem = currentDay.addNotesItem();
                        setTranslation(currentPlanItem.getTitle(), content);
                    }
                } else if (marker.equalsIgnoreCase("heading")) {
                    if (currentDay != null) {
                        // Consecutive \heading lines update one heading item, one language per
                        // line, instead of adding new items.
                        if (currentPlanItem == null || !currentPlanItem.isHeadingItem()) {
                            currentPlanItem = currentDay.addHeadingItem();
                        }
                        setTranslation(currentPlanItem.getTitle(), content);
                    }
                } else if (currentPlanItem != null && !markerTypes.contains(SfmMarkerType.COMMENT)) {
                    // This branch comes before the plan-level markers, so inside an open item
                    // \title becomes a note element unless its marker type includes COMMENT.
                    currentElement = currentPlanItem.addNotesElement(marker, content);
                } else if (marker.equalsIgnoreCase("id")) {
                    plan.setId(content);
                } else if (marker.equalsIgnoreCase("title")) {
                    setTranslation(plan.getTitle(), content);
                } else if (marker.equalsIgnoreCase("descr")) {
                    setTranslation(plan.getDescription(), content);
                } else if (marker.equalsIgnoreCase("img") && mLibrary.isAppBuilder()) {
                    setImage(plan, content);
                }
            } else {
                // currentElement is not reset when a new day or item begins, so a plain line joins
                // the most recent element.
                if (currentElement != null && StringUtils.isNotBlank(content)) {
                    currentElement.appendContent(content);
                }
            }

            firstLine = false;
        }

        plan.setLoaded(true);
    }

    /**
     * "[fr] cover.png" sets the fr image filename to cover.png, and content without a leading '['
     * sets the first image. A '[' with no ']' after it changes nothing.
     */
    private static void setImage(Plan plan, String content) {
        if (content != null && content.startsWith("[")) {
            int pos = content.indexOf("]");
            if (pos > 0) {
                String lang = content.substring(1, pos);
                String filename = content.substring(pos + 1).trim();
                plan.getOrAddImage(lang).setFilename(filename);
            }
        } else {
            plan.getOrAddImage("").setFilename(content);
        }
    }

    /**
     * "[es] Texto" stores the trimmed text "Texto" under es, while content without a ']' after a
     * leading '[' is stored untrimmed under DEFAULT.
     */
    private static void setTranslation(Translations translations, String content) {
        int pos = (content != null && content.startsWith("[")) ? content.indexOf("]") : -1;
        if (pos > 0) {
            String lang = content.substring(1, pos);
            String text = content.substring(pos + 1);
            translations.addOrModify(lang, text.trim());
        } else {
            translations.addOrModify(Translations.DEFAULT, content);
        }
    }


    /**
     * Return whether the specified marker takes the index argument after the marker. e.g.
     * \day 5
     */
    private boolean isMarkerTakesIndex(String marker) {
        return (marker.equalsIgnoreCase("day"));
    }

    /**
     * Return collection of parser markers.
     */
    private Markers getMarkers() {
        return mLibrary.getConfig().getMarkers();
    }

}
