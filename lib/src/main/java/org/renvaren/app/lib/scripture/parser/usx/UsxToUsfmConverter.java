/*
 * Turns USX book and chapter models into USFM text, one list entry per output line. Each para's
 * text goes through convertInlineTags, which rewrites inline tags by regex in a fixed order.
 * addLines then puts the para marker in front and splits the result on the newlines inserted
 * before verses. Tables take their own path, where verses stay inline. The regex patterns are
 * fields shared by all calls and hold no per-call state.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.parser.sfm.SfmAttribute;
import org.renvaren.app.lib.scripture.parser.sfm.SfmAttributes;

public class UsxToUsfmConverter {

  /**
   * Matches either an opening tag, with its attributes in group 1, or a bare closing tag, so
   * convertCharTags can pair them in document order.
   */
  private final Pattern mCharPattern = Pattern.compile("<char (.*?)>|</char>");
  private final Pattern mNotePattern = Pattern.compile("<note (.*?)>(.*?)</note>");
  private final Pattern mRefPattern = Pattern.compile("<ref loc=\"(.*?)\".*?>(.*?)</ref>");
  /**
   * Group 1 takes numbers such as "3", "3a", "3-5" or "3,5", optionally with a right-to-left mark
   * or non-breaking hyphen; group 3 is the style.
   */
  private final Pattern mVerseStartPattern = Pattern.compile("<verse number=\"([0-9]+\\w?(\\u200F?[\\-,\\u2011][0-9]+\\w?)*)\" style=\"([a-z]+)\".*?/>");
  private final Pattern mVerseEndPattern = Pattern.compile("<verse eid=\".*?\".*?/>");
  private final Pattern mFigurePattern = Pattern.compile("<figure (.*?)>(.*?)</figure>");
  private final Pattern mUnmatchedPattern = Pattern.compile("<unmatched (.*?)/>");

  public UsxToUsfmConverter() {
  }

  public List<String> getUsfmFromUsxBook(UsxBook book) {
    List<String> lines = new ArrayList<String>();

    // Lines come out in the order id, header, title and intro paras, then chapters, and every
    // chapter writes a \c line even when its number is zero.
    lines.add("\\id " + book.getBookCode());
    for (UsxPara para : book.getHeaderParas()) {
      addPara(para, lines);
    }
    for (UsxPara para : book.getTitleParas()) {
      addPara(para, lines);
    }
    for (UsxPara para : book.getIntroParas()) {
      addPara(para, lines);
    }
    for (UsxChapter chapter : book.getChapters()) {
      lines.add("\\c " + chapter.getChapterNumber());
      for (UsxPara para : chapter.getParas()) {
        addPara(para, lines);
      }
    }

    return lines;
  }

  public List<String> getUsfmFromUsxChapter(UsxChapter chapter) {
    List<String> lines = new ArrayList<String>();

    // A chapter numbered zero or less writes only its paras, with no \c line.
    if (chapter.hasChapterNumber()) {
      lines.add("\\c " + chapter.getChapterNumber());
    }

    for (UsxPara para : chapter.getParas()) {
      addPara(para, lines);
    }

    return lines;
  }

  private void addPara(UsxPara para, List<String> lines) {
    String paraStyle;

    paraStyle = para.getStyle();
    if (para instanceof UsxTable) {
      addTable((UsxTable)para, lines);
    } else if (!paraStyle.equals("e")) {
      String usfmParaStyle = getUsfmParaStyle(paraStyle);
      String paraText = para.getText();
      if (StringUtils.isNotBlank(paraText)) {
        paraText = convertInlineTags(paraText, true);
        addLines(paraText, usfmParaStyle, lines);
      } else {
        lines.add("\\" + usfmParaStyle);
      }
    }
  }

  private void addLines(String paraText, String paraStyle, List<String> lines) {
    List<String> linesToAdd;
    boolean isFirstLine;

    linesToAdd = StringUtils.split(paraText, '\n');
    isFirstLine = true;
    for (String line : linesToAdd) {
      if (isFirstLine) {
        // add paragraph style marker to beginning
        if (paraText.startsWith("\\v ")) {
          // If text starts with a verse number,
          // then specifically add the line break before the verse.
          lines.add("\\" + paraStyle);
          lines.add(line);
        } else if (StringUtils.isNotBlank(line)) {
          lines.add("\\" + paraStyle + " " + line);
        } else {
          lines.add("\\" + paraStyle);
        }
      } else {
        lines.add(line);
      }
      isFirstLine = false;
    }
  }

  /**
   * Verse tags are converted last because, with the flag set, they add the newlines that addLines
   * splits on.
   */
  private String convertInlineTags(String text, boolean newlineBeforeVerseTags) {
    String paraText;

    paraText = convertCharTags(text);
    paraText = convertRefTags(paraText);
    paraText = convertNoteTags(paraText);
    paraText = convertFigureTags(paraText);
    paraText = convertOptbreakTags(paraText);
    paraText = removeUnmatchedTags(paraText);
    paraText = convertVerseTags(paraText, newlineBeforeVerseTags);

    return paraText;
  }

  private void addTable(UsxTable table, List<String> lines) {
    for (UsxTableRow row : table.getRows()) {
      lines.add("\\" + row.getStyle());
      for (UsxTableCell cell : row.getCells()) {
        // false keeps every verse on the cell's line, since each cell is written as a single line.
        String paraText = convertInlineTags(cell.getText(), false);
        lines.add("\\" + cell.getStyle() + " " + paraText);
      }
    }
  }

  private String getUsfmParaStyle(String paraStyle) {
    return paraStyle;
  }

  private String convertCharTags(String input) {
    Matcher m;
    StringBuffer sb;

    m = mCharPattern.matcher(input);
    sb = new StringBuffer(input.length());
    List<SfmAttributes> charAttributes = new ArrayList<SfmAttributes>();
    while (m.find()) {
      String replace;
      String tag;

      tag = m.group(0);
      // For nested tags the stack pops the latest open attributes, e.g. <char style="w"
      // lemma="x">word</char> opens "\w " and closes with "|lemma=\"x\"\w*", giving \w
      // word|lemma="x"\w*.
      if (tag.equals("</char>")) {
        String charStyle;
        SfmAttributes attrs = null;

        if (!charAttributes.isEmpty()) {
          int lastIndex = charAttributes.size() - 1;
          attrs = charAttributes.get(lastIndex);
          charAttributes.remove(lastIndex);
        }

        replace = "";
        if (attrs != null) {
          charStyle = attrs.getAttributeValue("style");
          // Only w, rb and jmp carry their non-style attributes after a "|"; each attribute after
          // the first is preceded by a space.
          if (charStyle.equals("w") || charStyle.equals("rb") || charStyle.equals("jmp")) {
            replace += "|";
            for (SfmAttribute attr : attrs) {
              if (!attr.getName().equals("style")) {
                if (!replace.endsWith("|")) {
                  replace += " ";
                }
                replace += attr.getName() + "=\"" + attr.getValue() + "\"";
              }
            }
          }
          replace += "\\" + charStyle + "*";
        }
      } else {
        String charStyle;
        SfmAttributes attrs = new SfmAttributes(m.group(1));

        charStyle = attrs.getAttributeValue("style");
        // The end marker is written at the matching "</char>", which pops these attributes.
        replace = "\\" + charStyle + " ";
        charAttributes.add(attrs);
      }
      // quoteReplacement is needed because USFM replacements hold backslashes, which
      // appendReplacement would otherwise treat as escapes.
      m.appendReplacement(sb, Matcher.quoteReplacement(replace));
    }

    m.appendTail(sb);
    return sb.toString();
  }

  private String convertNoteTags(String input) {
    Matcher m;
    StringBuffer sb;

    m = mNotePattern.matcher(input);
    sb = new StringBuffer(input.length());

    while (m.find()) {
      String caller;
      String category;
      String style;
      String text;
      String categorySfm;
      String replace;
      SfmAttributes attrs = new SfmAttributes(m.group(1));

      caller = attrs.getAttributeValue("caller", "");
      category = attrs.getAttributeValue("category", "");
      style = attrs.getAttributeValue("style", "");
      text = m.group(2);
      // Note text is run through char conversion again, so any char tags inside the note end up as
      // USFM markers.
      text = convertCharTags(text);

      categorySfm = "";
      if (StringUtils.isNotBlank(category)) {
        // A category is wrapped in \cat ... \cat*, so caller "+", category "X" and style "f" give
        // \f + \cat X\cat* text\f*.
        categorySfm = "\\cat " + category + "\\cat* ";
      }
      replace = "\\" + style + " " + caller + " " + categorySfm + text + "\\" + style + "*";
      m.appendReplacement(sb,  Matcher.quoteReplacement(replace));
    }

    m.appendTail(sb);
    return sb.toString();
  }

  private String convertRefTags(String input) {
    Matcher m;
    StringBuffer sb;

    m = mRefPattern.matcher(input);
    sb = new StringBuffer(input.length());
    while (m.find()) {
      String loc;
      String text;
      String replace;

      loc = m.group(1);
      text = m.group(2);

      // <ref loc="GEN 1:1">Gen 1.1</ref> becomes [Gen 1.1](GEN 1:1).
      replace = "[" + text + "](" + loc + ")";
      m.appendReplacement(sb,  Matcher.quoteReplacement(replace));
    }

    m.appendTail(sb);
    return sb.toString();
  }

  private String removeUnmatchedTags(String input) {
    Matcher m;
    StringBuffer sb;

    m = mUnmatchedPattern.matcher(input);
    sb = new StringBuffer(input.length());

    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(""));
    }

    m.appendTail(sb);
    return sb.toString();
  }

  private String convertVerseTags(String input, boolean newline) {
    Matcher m;
    StringBuffer sb;

    m = mVerseStartPattern.matcher(input);
    sb = new StringBuffer(input.length());
    while (m.find()) {
      String replace;
      String verseNumber;

      verseNumber = m.group(1);
      replace = "\\v " + verseNumber + " ";
      if (newline) {
        // The newline goes before the marker, so each verse starts a new line once addLines splits
        // the text.
        replace = "\n" + replace;
      }
      m.appendReplacement(sb,  Matcher.quoteReplacement(replace));
    }

    m.appendTail(sb);

    input = sb.toString();

    m = mVerseEndPattern.matcher(input);
    // The buffer is reused for the second pass; its text was already copied into input above.
    sb.setLength(0);
    while (m.find()) {
      String replace;

      replace = "";
      m.appendReplacement(sb,  Matcher.quoteReplacement(replace));
    }

    m.appendTail(sb);
    return sb.toString();
  }

  private String convertFigureTags(String input) {
    Matcher m;
    StringBuffer sb;

    m = mFigurePattern.matcher(input);
    sb = new StringBuffer(input.length());
    while (m.find()) {
      String caption;
      String filename;
      String desc;
      String size;
      String loc;
      String copyright;
      String ref;
      String replace;
      SfmAttributes attrs;

      caption = m.group(2);
      attrs = new SfmAttributes(m.group(1));
      filename = attrs.getAttributeValue("file", "");
      desc = attrs.getAttributeValue("desc", "");
      size = attrs.getAttributeValue("size", "");
      loc = attrs.getAttributeValue("loc", "");
      ref = attrs.getAttributeValue("ref", "");
      copyright = attrs.getAttributeValue("copy", "");

      // The seven fields are always written in this order, with missing ones left empty, so only
      // file "a.jpg" and caption "Cap" give \fig |a.jpg||||Cap|\fig*.
      replace = "\\fig " + desc + "|" + filename + "|" + size + "|" + loc + "|" + copyright + "|" + caption+ "|" + ref + "\\fig*";
      m.appendReplacement(sb,  Matcher.quoteReplacement(replace));
    }

    m.appendTail(sb);
    return sb.toString();
  }

  private String convertOptbreakTags(String input) {
    // Each <optbreak/>, with or without space before the slash, becomes "//"; null input gives the
    // empty string.
    return (input != null ? input.replaceAll("<optbreak\\s*/>", "//") : "");
  }

}
