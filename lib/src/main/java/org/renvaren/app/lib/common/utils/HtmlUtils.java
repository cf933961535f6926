/*
 * String-level HTML helpers built on regular expressions and index scans rather than a parser:
 * reading a preview image URL, deleting img tags by file name, removing width and height from one
 * tag name, and escaping or decoding entities. Both rewriting methods share one loop. It copies
 * text up to each '<' and tests the tag name, then uses findTagEnd to find the tag's end while
 * ignoring '>' inside quotes, and finally keeps, rewrites or drops that tag's text.
 */
package org.renvaren.app.lib.common.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
    /**
     * Matches only meta tags whose property (or name) attribute comes first with content right
     * after it, separated by whitespace. For example <meta property="og:image" content="a.jpg">
     * gives "a.jpg". The captured value stops at the first single or double quote.
     */
    public static String extractOgImageFromHtml(String html) {
        if (StringUtils.isBlank(html)) {
            return null;
        }
        // Look for <meta property="og:image" content="...">
        Pattern pattern = Pattern.compile("<meta\\s+property=[\"']og:image[\"']\\s+content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        // Also try twitter:image as fallback
        pattern = Pattern.compile("<meta\\s+name=[\"']twitter:image[\"']\\s+content=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        return null;
    }

    /**
     * Removes any &lt;img&gt; tags whose {@code src} filename (last path segment) matches {@code filename}.
     * Matching is case-insensitive. Query/fragment are ignored when extracting the basename.
     */
    public static String removeImgByFilename(String html, String filename) {
        // Null or empty html, or a null or blank filename, returns html as given without scanning.
        if (html == null || html.isEmpty() || filename == null || filename.isBlank()) {
            return html;
        }
        // Lowercased with Locale.ROOT so the comparison does not depend on the device locale; the
        // basename is lowercased the same way before comparing.
        String lowerFilename = filename.toLowerCase(Locale.ROOT);

        StringBuilder out = new StringBuilder(html.length());
        int i = 0;
        int n = html.length();
        while (i < n) {
            int lt = html.indexOf('<', i);
            if (lt < 0) {
                out.append(html, i, n);
                break;
            }
            out.append(html, i, lt);

            // Fast check for <img...>
            int j = lt + 1;
            // Only a '<' directly followed by "img" in any case counts. Any other '<' is copied
            // alone and the scan resumes one character later, so the rest of that tag passes
            // through as plain text.
            if (j >= n || !html.regionMatches(true, j, "img", 0, 3)) {
                out.append('<');
                i = lt + 1;
                continue;
            }

            int tagEnd = findTagEnd(html, lt);
            if (tagEnd < 0) {
                // No closing '>', just append the rest and stop.
                out.append(html.substring(lt));
                break;
            }

            String tag = html.substring(lt, tagEnd + 1);
            // A tag with no src attribute, or one whose value extractAttrValue cannot read, is
            // kept.
            String src = extractAttrValue(tag, "src");
            boolean drop = false;
            if (src != null) {
                // For example a src of "/a/b/Photo.JPG?w=2#top" reduces to "photo.jpg" and matches
                // a filename of "Photo.jpg".
                String base = basenameNoQuery(src).toLowerCase(Locale.ROOT);
                if (base.equals(lowerFilename)) {
                    drop = true;
                }
            }
            if (!drop) {
                out.append(tag);
            }

            i = tagEnd + 1;
        }

        return out.toString();
    }

    /**
     * Returns the value of the first occurrence of attrName that is not the tail of a longer name
     * and has '=' after optional whitespace. In <img data-src="a" src="b"> the data-src hit is
     * skipped and "b" is returned. Returns null when no occurrence qualifies or the value is cut
     * off.
     */
    private static String extractAttrValue(String tag, String attrName) {
        // Search case-insensitively but respect attribute boundaries (prev char must not be part of an identifier).
        String lower = tag.toLowerCase(Locale.ROOT);
        String needle = attrName.toLowerCase(Locale.ROOT);

        int i = 0;
        while (true) {
            int p = lower.indexOf(needle, i);
            if (p < 0) {
                return null;
            }
            if (p > 0) {
                char prev = lower.charAt(p - 1);
                if (Character.isLetterOrDigit(prev) || prev == '-' || prev == '_') {
                    // ignore data-src etc
                    i = p + needle.length();
                    continue;
                }
            }

            int k = p + needle.length();
            // skip whitespace
            while (k < tag.length() && Character.isWhitespace(tag.charAt(k))) {
                k++;
            }
            // need '='
            if (k >= tag.length() || tag.charAt(k) != '=') {
                // An occurrence with no '=' after it, such as a word inside another value, is
                // skipped and the search resumes past it.
                i = p + needle.length();
                continue;
            }
            k++;
            while (k < tag.length() && Character.isWhitespace(tag.charAt(k))) {
                k++;
            }
            if (k >= tag.length()) {
                return null;
            }

            char quote = tag.charAt(k);
            // A quoted value runs to the next matching quote, and null is returned if there is
            // none. An unquoted value runs to whitespace or '>', so src=a.png> gives "a.png".
            if (quote == '"' || quote == '\'') {
                int start = k + 1;
                int end = tag.indexOf(quote, start);
                if (end < 0) {
                    return null;
                }
                return tag.substring(start, end);
            } else {
                // Unquoted value until whitespace or '>'
                int start = k;
                int end = start;
                while (end < tag.length()) {
                    char c = tag.charAt(end);
                    if (Character.isWhitespace(c) || c == '>') {
                        break;
                    }
                    end++;
                }
                return tag.substring(start, end);
            }
        }
    }

    /**
     * Cuts at the first '?', then at the first '#', then keeps what follows the last '/'.
     * "dir/x.png?v=1#f" gives "x.png", and a src with no '/' is returned whole.
     */
    private static String basenameNoQuery(String src) {
        String s = src;
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        int h = s.indexOf('#');
        if (h >= 0) {
            s = s.substring(0, h);
        }
        int slash = s.lastIndexOf('/');
        return slash >= 0 ? s.substring(slash + 1) : s;
    }

    /**
     * Removes `width` and/or `height` attributes from all &lt;tagName&gt; tags in html.
     */
    public static String removeWidthHeightAttributes(String html, String tagName) {
        if (html == null || html.isEmpty()) {
            return html;
        }
        StringBuilder out = new StringBuilder(html.length());
        int i = 0;
        int n = html.length();
        while (i < n) {
            int lt = html.indexOf('<', i);
            if (lt < 0) {
                out.append(html, i, n);
                break;
            }
            out.append(html, i, lt);

            // startsWithTagIgnoreCase allows whitespace after '<' and rejects closing tags. It
            // needs whitespace, '>' or '/' right after the name, so "td" matches neither "<tdx>"
            // nor a "<td" at the very end of the text.
            if (!startsWithTagIgnoreCase(html, lt, tagName)) {
                out.append('<');
                i = lt + 1;
                continue;
            }

            int tagEnd = findTagEnd(html, lt);
            if (tagEnd < 0) {
                out.append(html, lt, n);
                break;
            }

            String tag = html.substring(lt, tagEnd + 1);
            if (!isClosingTag(tag)) {
                String rewritten = stripAttr(tag, "width");
                rewritten = stripAttr(rewritten, "height");
                out.append(rewritten);
            } else {
                // Closing tags have no attributes anyway
                out.append(tag);
            }
            i = tagEnd + 1;
        }
        return out.toString();
    }

    private static boolean startsWithTagIgnoreCase(String s, int lt, String tagName) {
        int i = lt + 1;
        int n = s.length();
        // skip whitespace
        while (i < n && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        if (i < n && s.charAt(i) == '/') {
            return false;
        }
        if (i + tagName.length() > n) {
            return false;
        }
        if (!s.regionMatches(true, i, tagName, 0, tagName.length())) {
            return false;
        }
        int j = i + tagName.length();
        if (j >= n) {
            return false;
        }
        char c = s.charAt(j);
        return Character.isWhitespace(c) || c == '>' || c == '/';
    }

    private static boolean isClosingTag(String tag) {
        // tag begins with '<'
        int i = 1;
        while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) {
            i++;
        }
        return i < tag.length() && tag.charAt(i) == '/';
    }

    /**
     * Returns the index of the first '>' after tagStart that lies outside single or double quotes,
     * so <img alt="a>b" src=x> ends at its last character. An unclosed quote gives -1, and both
     * callers then copy the rest of the input unchanged.
     */
    private static int findTagEnd(String s, int tagStart) {
        // Find the next '>' not inside quotes.
        boolean inQuote = false;
        char quote = 0;
        for (int k = tagStart + 1; k < s.length(); k++) {
            char c = s.charAt(k);
            if (inQuote) {
                if (c == quote) {
                    inQuote = false;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                inQuote = true;
                quote = c;
                continue;
            }
            if (c == '>') {
                return k;
            }
        }
        return -1;
    }

    /**
     * Removes each attrName=value assignment, name, '=' and value together, whether the value is
     * double-quoted, single-quoted or unquoted. Occurrences inside quoted values, at the end of a
     * longer name such as data-width or x:width, or with no '=' are copied through.
     */
    private static String stripAttr(String tag, String attrName) {
        // Remove attrName="..."/'...'/unquoted value (heuristic).
        String lower = tag.toLowerCase(Locale.ROOT);
        String needle = attrName.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(tag.length());

        int i = 0;
        while (i < tag.length()) {
            int p = lower.indexOf(needle, i);
            if (p < 0) {
                sb.append(tag, i, tag.length());
                break;
            }
            // text inside a quoted value (such as a src query) is not an attribute name
            if (isInsideQuotes(tag, p)) {
                sb.append(tag, i, p + needle.length());
                i = p + needle.length();
                continue;
            }
            // ensure prev char isn't part of a larger attr name
            if (p > 0) {
                char prev = lower.charAt(p - 1);
                if (Character.isLetterOrDigit(prev) || prev == '-' || prev == '_' || prev == ':') {
                    // data-width="..." shouldn't count; copy up to end of this token and continue
                    sb.append(tag, i, p + needle.length());
                    i = p + needle.length();
                    continue;
                }
            }

            // Match: attr + optional whitespace + '='
            int k = p + needle.length();
            while (k < tag.length() && Character.isWhitespace(tag.charAt(k))) {
                k++;
            }
            if (k >= tag.length() || tag.charAt(k) != '=') {
                // not an assignment; keep copying
                sb.append(tag, i, p + needle.length());
                i = p + needle.length();
                continue;
            }
            // Copy up to the attr name, then skip the name and its value.
            sb.append(tag, i, p);

            k++;
            while (k < tag.length() && Character.isWhitespace(tag.charAt(k))) {
                k++;
            }
            if (k >= tag.length()) {
                i = k;
                break;
            }
            char quote = tag.charAt(k);
            int end;
            if (quote == '"' || quote == '\'') {
                end = k + 1;
                while (end < tag.length() && tag.charAt(end) != quote) {
                    end++;
                }
                if (end < tag.length()) {
                    end++; // include closing quote
                }
            } else {
                end = k;
                while (end < tag.length()) {
                    char c = tag.charAt(end);
                    if (Character.isWhitespace(c) || c == '>') {
                        break;
                    }
                    end++;
                }
            }

            int sbLen = sb.length();
            if (sbLen > 0 && Character.isWhitespace(sb.charAt(sbLen - 1))) {
            } else {
                if (end < tag.length() && !Character.isWhitespace(tag.charAt(end)) && tag.charAt(end) == '>') {
                }
            }

            // Whitespace after a removed value is dropped before '>' or '/' and reduced to one
            // space before another attribute; <td width="5"  > gives <td >.
            i = end;
            // If there was whitespace after value and before next attr, collapse it to a single space.
            if (i < tag.length() && Character.isWhitespace(tag.charAt(i))) {
                int j = i;
                while (j < tag.length() && Character.isWhitespace(tag.charAt(j))) {
                    j++;
                }
                // if next is not '>' or '/', keep a single space
                if (j < tag.length() && tag.charAt(j) != '>' && tag.charAt(j) != '/') {
                    sb.append(' ');
                }
                i = j;
            }
        }

        return sb.toString();
    }

    /**
     * Scans from the start of the tag up to pos, tracking one open quote at a time, so a quote of
     * the other kind inside it is ignored. In <img src="a?width=1" width=2> the first width is
     * inside quotes and stays.
     */
    private static boolean isInsideQuotes(String s, int pos) {
        char quote = 0;
        for (int k = 0; k < pos; k++) {
            char c = s.charAt(k);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            }
        }
        return quote != 0;
    }

    /** Escapes the characters with a meaning in HTML: & < > " and '. */
    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Escapes plain text for HTML, keeping its line breaks as br elements. */
    public static String escapePlainTextForHtml(String text) {
        // Escaping runs before the br elements are inserted, so they stay markup. "\r\n" is folded
        // to "\n" first so it yields one <br/>, and a lone "\r" is left as it is.
        return escapeHtml(text).replace("\r\n", "\n").replace("\n", "<br/>");
    }

    /** Decodes the common named entities and numeric character references. */
    public static String decodeHtmlEntities(String text) {
        if (text == null) {
            return "";
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("&#(x[0-9A-Fa-f]+|[0-9]+);").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String num = m.group(1);
            int cp = num.startsWith("x") ? Integer.parseInt(num.substring(1), 16) : Integer.parseInt(num);
            // quoteReplacement keeps a decoded '$' or '\' from being read as a group reference by
            // appendReplacement.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(new String(Character.toChars(cp))));
        }
        m.appendTail(sb);
        // &amp; goes last so that an escaped entity such as "&amp;lt;" is not decoded twice
        return sb.toString().replace("&nbsp;", "\u00A0").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
