package org.renvaren.app.builder.common.reader.writer.phone;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.Reference;

public class PhoneCompareVersionsHtml {
    public static final String LINK_OPEN_PREFIX = "COMPARE-OPEN-";
    public static final String LINK_VERSE_PREFIX = "COMPARE-VERSE-";
    public static final String LINK_CLOSE = "COMPARE-CLOSE";
    /**
     * Matches any open or verse link with a non-empty remainder, or exactly the close link.
     */
    public static final String LINK_PATTERN = LINK_OPEN_PREFIX + ".+|" + LINK_VERSE_PREFIX + ".+|" + LINK_CLOSE;
    public static final String ACTION = "compare-versions";

    // Verse card links are compare-verse:///bcId/bookId/chapter/verse.
    private static final Pattern CARD_LINK = Pattern.compile("href=\"" +
            Pattern.quote("compare-verse:///") + "([^\"]*)\"");

    private PhoneCompareVersionsHtml() {
    }

    /**
     * JavaScript that sends a compare-versions open link for the given chapter,
     * followed by the ids in the page's selected array.
     */
    public static String getOpenScript(String bcId, String bookId, int chapterNumber) {
        // Quotes are stripped from bcId because it sits inside a single-quoted JavaScript string.
        // The script expects a 'selected' array in the page. The trailing '|' leaves the ids as
        // the fourth field.
        return "window.appBuilderViewer.onAppLink('" + LINK_OPEN_PREFIX + bcId.replace("'", "") + "|" +
                bookId + "|" + chapterNumber + "|' + selected.join(','));";
    }

    /**
     * Split a compare-versions link (prefix plus four '|' separated fields).
     *
     * @return The link parts after the prefix, or null if there are not four
     */
    public static String[] getLinkParts(String link, String prefix) {
        // The limit of 4 keeps any further '|' inside the last field, so a verse or id list
        // containing '|' stays whole.
        String[] parts = link.substring(prefix.length()).split("\\|", 4);
        return (parts.length == 4) ? parts : null;
    }

    /**
     * Get the trimmed, non-blank ids from a comma-separated list.
     */
    public static List<String> getSelectedItemIds(String ids) {
        List<String> result = new ArrayList<String>();
        // An empty string or a string of only commas gives an empty list.
        for (String id : Arrays.asList(ids.split(","))) {
            if (StringUtils.isNotBlank(id)) {
                result.add(id.trim());
            }
        }
        return result;
    }

    /**
     * Get the verse reference of a compare verse card link, or null if the link is
     * not a valid card link.
     */
    public static Reference getCardReference(String link) {
        Reference result = null;
        String[] parts = link.startsWith(LINK_VERSE_PREFIX) ? getLinkParts(link, LINK_VERSE_PREFIX) : null;
        if (parts != null) {
            // A chapter that is not a number parses to -1 and is rejected, as is zero.
            int chapterNumber = StringUtils.parseToInt(parts[2], -1);
            if (chapterNumber > 0) {
                result = new Reference(parts[0], parts[1], chapterNumber, parts[3]);
            }
        }
        return result;
    }

    /**
     * Phone-frame wrapping of the compare verse cards. Each card's compare-verse:///
     * link is rewritten to send a compare-versions verse link to the viewer.
     */
    public static String getHtml(Config config, String writerHtml, int contentMaxWidth, int screenHeight) {
        // Point font URLs into the fonts folder.
        String html = writerHtml.replace("src: url('", "src: url('fonts/");
        Matcher m = CARD_LINK.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A link needs exactly four '/' separated parts. Otherwise the href is left as it was.
            String[] parts = m.group(1).split("/");
            String replace = m.group(0);
            if (parts.length == 4) {
                // The chapter is not decoded, so it must already be plain digits for
                // getCardReference to accept it.
                String link = LINK_VERSE_PREFIX + decode(parts[0]) + "|" + decode(parts[1]) + "|" + parts[2] +
                        "|" + decode(parts[3]);
                // Send the card's reference to the viewer instead of following the link.
                replace = "href=\"#\" onclick=\"if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('" +
                        link.replace("'", "").replace("\"", "") + "'); } return false;\"";
            }
            // quoteReplacement keeps '$' and '\' in the replacement from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        String title = config.getTranslationMappings().getTranslatedString("Menu_Compare_Versions");
        String background = config.getViewerBackgroundColor();
        PhonePreviewHtml phone = PhonePreviewHtml.forApp(config);
        return phone.insertIntoHtml(sb.toString(), StringUtils.isNotBlank(title) ? title : "Compare Versions",
                LINK_CLOSE, contentMaxWidth, screenHeight, StringUtils.isNotBlank(background) ? background : "#FFFFFF",
                // Stop verse cards from being selected as text.
                "a.verse-card, a.verse-card * { -webkit-user-select: none; user-select: none; }");
    }

    private static String decode(String text) {
        String result;
        try {
            result = URLDecoder.decode(text, "UTF-8");
        }
        catch (Exception e) {
            // If decoding fails, for example on a malformed '%' sequence, the raw text is kept
            // rather than dropping the card.
            result = text;
        }
        return result;
    }
}
