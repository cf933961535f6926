package org.renvaren.app.lib.common.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Helpers for XML text: reading, checking and removing tags and attributes.
 */
public class XmlUtils {

    /**
     * A name starts with a letter or underscore; after that letters, digits, '_', '.', ':' and '-'
     * may follow. So "1a" and "-x" are not names.
     */
    private static final String NAME = "[A-Za-z_][A-Za-z0-9_.:-]*";
    /**
     * Each attribute needs whitespace before it. A quoted value may hold neither its own quote nor
     * '<'.
     */
    private static final String ATTRIBUTE = "\\s+" + NAME + "\\s*=\\s*(?:\"[^\"<]*\"|'[^'<]*')";
    /**
     * Matches a start or empty tag with attributes, or an end tag without any. For example "<br/>"
     * and "</p >" match, but "< p>" does not.
     */
    private static final Pattern VALID_XML_TAG_PATTERN =
            Pattern.compile("<(?:" + NAME + "(?:" + ATTRIBUTE + ")*\\s*/?|/" + NAME + "\\s*)>");
    private static final Pattern ATTRIBUTE_PATTERN =
            Pattern.compile("(" + NAME + ")\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    /**
     * Anything from '<' to the next '>' counts as a tag, so "a < b > c" loses "< b >".
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");

    /**
     * The names are lower case. isValidHtmlTag lower-cases in Locale.ROOT so that "DIV" matches
     * under any default locale.
     */
    private static final Set<String> HTML_TAGS = new HashSet<>(Arrays.asList(
            "a", "abbr", "address", "article", "aside", "audio", "b", "bdi", "bdo", "blockquote", "body",
            "br", "button", "caption", "cite", "code", "col", "colgroup", "dd", "del", "details", "dfn",
            "div", "dl", "dt", "em", "figcaption", "figure", "footer", "h1", "h2", "h3", "h4", "h5", "h6",
            "head", "header", "hr", "html", "i", "img", "ins", "kbd", "label", "li", "main", "mark", "nav",
            "ol", "p", "pre", "q", "s", "samp", "section", "small", "source", "span", "strong", "sub",
            "summary", "sup", "table", "tbody", "td", "tfoot", "th", "thead", "time", "title", "tr", "u",
            "ul", "var", "video", "wbr"));

    /** A pattern matching one whole start, end or empty tag, e.g. {@code <span class="x">}. */
    public static Pattern getValidXmlTagPattern() {
        return VALID_XML_TAG_PATTERN;
    }

    public static boolean isValidXmlTag(String tag) {
        // matches() requires the whole string to be one tag. Null gives false.
        return tag != null && VALID_XML_TAG_PATTERN.matcher(tag).matches();
    }

    /** True if the name (without brackets) is that of an HTML element. */
    public static boolean isValidHtmlTag(String tagName) {
        return tagName != null && HTML_TAGS.contains(tagName.toLowerCase(Locale.ROOT));
    }

    /** The tag starting at pos (the position of its '<') up to and including its '>'; "" if none. */
    public static String readXmlTag(String input, int pos) {
        // Returns "" for null input, a position out of range, or a character other than '<' at
        // pos.
        if (input == null || pos < 0 || pos >= input.length() || input.charAt(pos) != '<') {
            return "";
        }
        int end = input.indexOf('>', pos);
        // end is -1 only when no '>' follows, so an unclosed tag gives "".
        return (end > pos) ? input.substring(pos, end + 1) : "";
    }

    /** The attributes in text such as {@code class="a" lang='en'}. */
    public static Attributes getXmlAttributesFromString(String attrsStr) {
        AttributesImpl attrs = new AttributesImpl();
        if (attrsStr != null) {
            Matcher m = ATTRIBUTE_PATTERN.matcher(attrsStr);
            while (m.find()) {
                String name = m.group(1);
                // Exactly one of the two value groups is non-null for each match.
                String value = (m.group(2) != null) ? m.group(2) : m.group(3);
                // Text outside name=value pairs is skipped, and a repeated name is added a second
                // time.
                attrs.addAttribute("", name, name, "CDATA", value);
            }
        }
        return attrs;
    }

    /** Removes every attribute of the given name from the tags in the input. */
    public static String removeXmlAttributes(String input, String attrName) {
        if (input == null) {
            return null;
        }
        // The name is quoted, so regex characters in it match literally. The whitespace before the
        // attribute is removed with it. The name must be preceded by whitespace and followed by
        // '=', so "data-x" and "xy" survive when removing "x".
        return input.replaceAll("\\s+" + Pattern.quote(attrName) + "\\s*=\\s*(?:\"[^\"]*\"|'[^']*')", "");
    }

    public static String removeXmlTags(String input) {
        if (input == null) {
            return null;
        }
        // Text between tags is kept, and entities are left as they are.
        return TAG_PATTERN.matcher(input).replaceAll("");
    }

    /** The XML indented, one element a line; the input unchanged if it is not well formed. */
    public static String prettyFormat(String xml) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // This output property is specific to the Apache serializer. A transformer that
            // rejects it throws IllegalArgumentException, and then the input comes back
            // unformatted.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException | IllegalArgumentException e) {
            return xml;
        }
    }
}
