/*
 * Turns one chapter's annotations into an XML document and builds a matching file name from the
 * same collection, book and chapter identifiers. getAnnotationsXml resets the inherited line
 * buffer, writes the header and a root element whose attributes identify the chapter, adds one
 * annotation element per entry with type-specific attributes and children, and returns the
 * buffer's contents. getAnnotationsFilename is static and does not touch the buffer.
 */
package org.renvaren.app.lib.scripture.annotations;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.renvaren.app.lib.common.writer.XmlWriter;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

public class AnnotationsWriter extends XmlWriter {

    public String getAnnotationsXml(BookCollection bc, Book book, Chapter chapter) {
        // Empties the inherited buffer first, so output from an earlier call on this writer does
        // not get mixed into this document.
        clear();

        addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

        String refAttrs = "bc=\"" + bc.getId() + "\"";
        refAttrs += " book=\"" + book.getBookId() + "\"";
        refAttrs += " chapter=\"" + chapter.getChapterNumberAsString() + "\"";

        addLine("<annotations " + refAttrs + ">");

        Annotations annotations = chapter.getAnnotations();
        // Locale.US keeps the formatted date independent of the machine's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        for (Annotation annotation : annotations) {
            String typeAttr = " type=\"" + annotation.getType().getText() + "\"";
            String sectionAttr = " section=\"" + annotation.getSectionId() + "\"";
            String dateAttrs = "";
            // The date attribute is left out entirely when the annotation has no modified date.
            if (annotation.hasDateModified()) {
                dateAttrs = " date=\"" + sdf.format(annotation.getDateModified()) + "\"";
            }
            // A type with no case here writes no element at all for that annotation.
            switch (annotation.getType()) {
                case NOTE:
                    addLine(1, "<annotation" + typeAttr + sectionAttr + dateAttrs + ">");
                    if (annotation.hasText()) {
                        addLine(2, "<text>" + encodeText(annotation.getText()) + "</text>");
                    }
                    addLine(1, "</annotation>");
                    break;
                // Only bookmarks carry a title, written before the optional text.
                case BOOKMARK:
                    addLine(1, "<annotation" + typeAttr + sectionAttr + dateAttrs + ">");
                    if (annotation.hasTitle()) {
                        addLine(2, "<title>" + encodeText(annotation.getTitle()) + "</title>");
                    }
                    if (annotation.hasText()) {
                        addLine(2, "<text>" + encodeText(annotation.getText()) + "</text>");
                    }
                    addLine(1, "</annotation>");
                    break;
                case HIGHLIGHT:
                    // Only highlights carry the color attribute, placed before the date.
                    String penAttr = " color=\"" + annotation.getColor() + "\"";
                    addLine(1, "<annotation" + typeAttr + sectionAttr + penAttr + dateAttrs + ">");
                    if (annotation.hasText()) {
                        addLine(2, "<text>" + encodeText(annotation.getText()) + "</text>");
                    }
                    addLine(1, "</annotation>");
                    break;
            }
        }
        addLine("</annotations>");

        return getXmlAsString();
    }

    /**
     * Escapes XML characters first, then replaces each CRLF or LF with backslash plus n, so
     * "a\r\nb" becomes one line reading a\nb.
     */
    private String encodeText(String text) {
        String result = encodeForXml(text);
        // Convert newlines to literal \n
        result = result.replaceAll("\\r?\\n", "\\\\n");
        return result;
    }

    /**
     * For ids C01 and GEN this yields a-C01-GEN- followed by the chapter string and .xml.
     */
    public static String getAnnotationsFilename(BookCollection bc, Book book, Chapter chapter) {
        StringBuilder sb = new StringBuilder();
        sb.append("a-");
        sb.append(bc.getId());
        sb.append("-");
        sb.append(book.getBookId());
        sb.append("-");
        sb.append(chapter.getChapterNumberAsString(3));
        sb.append(".xml");
        return sb.toString();
    }
}
