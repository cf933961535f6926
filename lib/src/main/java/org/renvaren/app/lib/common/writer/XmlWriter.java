package org.renvaren.app.lib.common.writer;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Line buffer for writing XML text. When formatted, each line is indented by its level;
 * when multi-line, each line ends with a new line (otherwise the lines are run together).
 */
public class XmlWriter {

    private static final String INDENT = "    ";
    private static final String NEWLINE = "\n";

    private final StringBuilder mXml = new StringBuilder();
    private boolean mFormatted = true;
    private boolean mMultiLine = true;
    private boolean mLastLineBlank = false;

    public XmlWriter() {
    }

    public void clear() {
        // The formatted and multi-line settings are kept.
        mXml.setLength(0);
        mLastLineBlank = false;
    }

    public boolean isFormatted() {
        return mFormatted;
    }

    public void setFormatted(boolean formatted) {
        mFormatted = formatted;
    }

    public boolean isMultiLine() {
        return mMultiLine;
    }

    public void setMultiLine(boolean multiLine) {
        mMultiLine = multiLine;
    }

    public void addXmlDeclaration() {
        addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    }

    public void addLine(String line) {
        addLine(0, line);
    }

    public void addLine(int level, String line) {
        if (mFormatted) {
            // A level of zero or less gives no indent; level 2 gives eight spaces.
            for (int i = 0; i < level; i++) {
                mXml.append(INDENT);
            }
        }
        mXml.append(line);
        if (mMultiLine) {
            mXml.append(NEWLINE);
        }
        // A blank line passed here also counts as blank, so addBlankLineIfNotAlready will not add
        // a second one after it.
        mLastLineBlank = StringUtils.isBlank(line);
    }

    /** A blank line, written only when the output is formatted over several lines. */
    public void addBlankLine() {
        // Otherwise nothing is written and the blank-line state stays as it was.
        if (mFormatted && mMultiLine) {
            mXml.append(NEWLINE);
            mLastLineBlank = true;
        }
    }

    public void addBlankLineIfNotAlready() {
        // Never adds a blank line at the start of an empty buffer or directly after another blank
        // line.
        if (!mLastLineBlank && mXml.length() > 0) {
            addBlankLine();
        }
    }

    public String getXmlAsString() {
        return mXml.toString();
    }

    public static String encodeForXml(String text) {
        return StringUtils.encodeForXml(text);
    }

    public static String booleanToString(boolean value) {
        return StringUtils.booleanToString(value);
    }

    public static String booleanToString(Boolean value) {
        // A null Boolean writes as the empty string.
        return (value != null) ? StringUtils.booleanToString(value) : "";
    }

    /** The text in a CDATA section; a "]]>" inside it is split across two sections. */
    public static String cdata(String text) {
        // For example, "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
        return "<![CDATA[" + StringUtils.nullToEmpty(text).replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }
}
