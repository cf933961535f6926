/*
 * Builds a UsxChapter from YouVersion-style HTML as the parser reports each element's start and
 * end. Each div with a class attribute opens a new para, and span starts and ends write USX-style
 * inline markup into a buffer shared by all elements of that para. When the div ends, the buffer
 * becomes the para's text. A stack of span kinds pairs each span end with its start, so only note
 * and char spans get closing tags. Call getChapter once parsing is done.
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
  private final StringBuilder mParaContents;
  private UsxPara mCurrentPara = null;
  /**
   * One entry per open span, pushed at its start and popped at its end, saying whether the end
   * writes </note>, </char> or nothing; spans nest, so last-in-first-out pairs each end with its
   * own start.
   */
  private final Deque<String> mSpanTagStack;

  private static final String SPAN_TYPE_IGNORE = "ignore";
  private static final String SPAN_TYPE_NOTE = "note";
  private static final String SPAN_TYPE_CHAR = "char";

  public YouVersionHtmlHandler(int chapterNumber) {
    mChapter = new UsxChapter(chapterNumber);
    mParaContents = new StringBuilder();
    mSpanTagStack = new ArrayDeque<String>();
  }

  @Override
  protected void onStartElement(String tag, Attributes attributes) {
    if (tag.equals("div")) {
      String style = attributes.getValue("class");
      if (style != null) {
        // Class tokens starting with "yv-" are dropped, so "yv-p q1" gives para style "q1".
        String paraStyleName = removeYvStyles(style);

        mCurrentPara = mChapter.getParas().add(paraStyleName);
        mParaContents.setLength(0);
      }
    } else if (tag.equals("span")) {
      String style = attributes.getValue("class");

      // Text seen before this span opens goes into the buffer first, so it stays ahead of the
      // markup this span writes; clearElementValue below keeps it from being copied a second time.
      String textBefore = getSpanLeadingText(getElementValue());
      mParaContents.append(textBefore);

      if (style != null) {
        if (style.equals("yv-v")) {
          String v;
          // Verse start tag
          v = attributes.getValue("v");
          mParaContents.append("<verse number=\"").append(v).append("\" style=\"v\"/>");
          // The verse number already sits in the tag, so the span is marked ignore and any text
          // inside it is dropped at its end.
          mSpanTagStack.push(SPAN_TYPE_IGNORE);
        } else if (style.equals("yv-vlbl")) {
          mSpanTagStack.push(SPAN_TYPE_IGNORE);
        }  else if (style.equals("yv-n f")) {
          mParaContents.append("<note caller=\"+\" style=\"f\">");
          mSpanTagStack.push(SPAN_TYPE_NOTE);
        }  else if (style.equals("yv-n x")) {
          mParaContents.append("<note caller=\"+\" style=\"x\">");
          mSpanTagStack.push(SPAN_TYPE_NOTE);
        } else {
          // Any other class becomes a char tag, e.g. "yv-wj wj" opens <char style="wj">.
          String charStyleName = removeYvStyles(style);
          mParaContents.append("<char style=\"").append(charStyleName).append("\">");
          mSpanTagStack.push(SPAN_TYPE_CHAR);
        }
      } else {
        // A span with no class writes no markup and loses its inner text.
        mSpanTagStack.push(SPAN_TYPE_IGNORE);
      }
      clearElementValue();
    }
  }

  protected void onEndElement(String tag, String elementValue) {
    String currentTag = tag;

    if (currentTag.equals("div")) {
      if (mCurrentPara != null) {
        mParaContents.append(elementValue);
        mCurrentPara.setText(mParaContents.toString());
        mCurrentPara = null;
      }
    } else if (currentTag.equals("span")) {
      // An end with no recorded start yields "", which is neither ignore nor note, so it is closed
      // with </char>.
      String spanType = (mSpanTagStack.isEmpty() ? "" : mSpanTagStack.pop());

      if (!SPAN_TYPE_IGNORE.equals(spanType)) {
        mParaContents.append(elementValue);
        if (SPAN_TYPE_NOTE.equals(spanType)) {
          mParaContents.append("</note>");
        } else {
          mParaContents.append("</char>");
        }
      }
    }
  }

  public UsxChapter getChapter() {
    return mChapter;
  }

  private static String removeYvStyles(String classAttr) {
    if (classAttr == null) {
      return null;
    }

    StringBuilder out = new StringBuilder();
    // Splitting the trimmed value on runs of whitespace yields no empty tokens; if every token
    // starts with "yv-", the result is the empty string.
    for (String s : classAttr.trim().split("\\s+")) {
      if (!s.startsWith("yv-")) {
        if (out.length() > 0) {
          out.append(' ');
        }
        out.append(s);
      }
    }
    return out.toString();
  }

  /**
   * Non-blank text passes through unchanged, while whitespace-only text collapses to a single
   * space so words on either side of a span stay apart.
   */
  private static String getSpanLeadingText(String text) {
    String output = "";

    if (StringUtils.isNotBlank(text)) {
      output = text;
    } else if ((text == null) || text.isEmpty()) {
      // No text returned, so keep it that way.
      output = "";
    } else {
      // text value is all whitespace, so return one space only.
      output = " ";
    }

    return output;
  }

}
