/*
 * Converts one chapter of YouVersion HTML into USX-style paragraphs of a UsxChapter. Each div with
 * a class becomes a para whose text is rebuilt in mParaContents. Spans inside it become verse
 * markers, notes or character styles, or are dropped. A stack records what each span opened, so
 * its end writes the matching closing tag, or nothing for a dropped span. The chapter is created
 * in the constructor and read through getChapter after parsing.
 */
package org.renvaren.app.lib.scripture.parser.youversion;

import java.util.ArrayDeque;
import java.util.Deque;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.parser.usx.UsxChapter;
import org.renvaren.app.lib.scripture.parser.usx.UsxPara;
import org.xml.sax.Attributes;

public class YouVersionHtmlHandler extends XmlHandler {
    
    private final UsxChapter mChapter;
    
    // Parse variables
    private UsxPara mCurrentPara = null;
    private final StringBuilder mParaContents;
    /**
     * One entry per open span, pushed at every span start and popped at its end, so nested spans
     * close in reverse order.
     */
    private final Deque<String> mSpanTagStack;

    private static final String SPAN_TYPE_IGNORE = "ignore";
    private static final String SPAN_TYPE_NOTE   = "note";
    private static final String SPAN_TYPE_CHAR   = "char";

    public YouVersionHtmlHandler(int chapterNumber) {
        mChapter = new UsxChapter(chapterNumber);
        mParaContents = new StringBuilder();
        mSpanTagStack = new ArrayDeque<String>();
    }
    
    @Override
    protected void onStartElement(String element, Attributes attributes) {
        if (element.equals("div")) {
            String style = attributes.getValue("class");
            // Divs without a class attribute open no para and add nothing.
            if (style != null) {
                String paraStyleName = removeYvStyles(style);
                mCurrentPara = mChapter.getParas().add(paraStyleName);
                mParaContents.setLength(0);
            }
        }
        else if (element.equals("span")) {
            String style = attributes.getValue("class");
            // Text before the span is flushed first so it keeps its position; whitespace-only text
            // collapses to a single space.
            String textBefore = getSpanLeadingText(getElementValue());
            mParaContents.append(textBefore);
            if (style != null) {
                if (style.equals("yv-v")) {
                    // Leading verse number
                    String v = attributes.getValue("v");
                    mParaContents.append("<verse number=\"").append(v).append("\" style=\"v\"/>");
                    // The verse span's own text is dropped, because the marker is built from its v
                    // attribute.
                    mSpanTagStack.push(SPAN_TYPE_IGNORE);
                }
                else if (style.equals("yv-vlbl")) {
                    // Verse number label - ignore
                    mSpanTagStack.push(SPAN_TYPE_IGNORE);
                }
                else if (style.equals("yv-n f")) {
                    // Handle footnotes
                    mParaContents.append("<note caller=\"+\" style=\"f\">");
                    mSpanTagStack.push(SPAN_TYPE_NOTE);
                }
                else if (style.equals("yv-n x")) {
                    // Handle cross-references
                    mParaContents.append("<note caller=\"+\" style=\"x\">");
                    mSpanTagStack.push(SPAN_TYPE_NOTE);
                }
                else {
                    // Strip the "yv-" styles from the class list
                    String charStyleName = removeYvStyles(style);
                    mParaContents.append("<char style=\"").append(charStyleName).append("\">");
                    mSpanTagStack.push(SPAN_TYPE_CHAR);
                }
            }
            else {
                // A span without a class is dropped along with its text, but it is still pushed so
                // the stack stays in step with span ends.
                mSpanTagStack.push(SPAN_TYPE_IGNORE);
            }
            clearElementValue();
        }
    }

    @Override
    protected void onEndElement(String element, String elementValue) {
        
        // Ensure correct tags will be closed
        String currentTag = element;
        if (currentTag.equals("div")) {
            if (mCurrentPara != null) {
                // When we come to the end of the DIV tag, set the content of the CurrentPara
                mParaContents.append(elementValue);
                mCurrentPara.setText(mParaContents.toString());
                mCurrentPara = null;
            }
        }
        else if (currentTag.equals("span")) {
            // An empty stack yields "", which is handled like a char span and closed with </char>.
            String spanType = mSpanTagStack.isEmpty() ? "" : mSpanTagStack.pop();
            if (!SPAN_TYPE_IGNORE.equals(spanType)) {
                // Ignored spans lose their inner text; other spans add it before their closing
                // tag.
                mParaContents.append(elementValue);
                if (SPAN_TYPE_NOTE.equals(spanType)) {
                    mParaContents.append("</note>");
                }
                else {
                    mParaContents.append("</char>");
                }
            }
        }
    }

    // Getting Methods
    
    public UsxChapter getChapter() {
        return mChapter;
    }
    
    // Private Utility Methods
    
    private static String removeYvStyles(String classAttr) {
        if (classAttr == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String token : classAttr.trim().split("\\s+")) {
            if (!token.startsWith("yv-")) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(token);
            }
        }
        return out.toString();
    }
    
    /**
     * Non-blank text is returned unchanged, whitespace-only text as one space, and null or empty
     * text as ""; for example, "   " gives " ".
     */
    private static String getSpanLeadingText(String text) {
        String output = "";
        if (StringUtils.isNotBlank(text)) {
            output = text;
        }
        else if (text != null && !text.isEmpty()) {
            output = " "; // Single blank space
        }
        return output;
    }

}
