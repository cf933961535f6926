/*
 * Describes one font file variant of a family, reading weight, style, direction, language and
 * features through getPropertyValue inherited from BaseStyle. From these and its own fields it
 * derives bold and italic tests, a cached display name, a CSS feature string and a format name
 * from the file extension. compareTo supplies the order that FontCompare and Fonts.sort rely on.
 */
package org.renvaren.app.lib.common.config.font;

import java.util.List;

import org.renvaren.app.lib.common.config.style.BaseStyle;
import org.renvaren.app.lib.common.utils.FileUtilsCommon;
import org.renvaren.app.lib.common.utils.StringUtils;

public class Font extends BaseStyle {
  private String mFamily;
  private String mFilename;
  private String mFormat;
  private String mName;
  private String mDisplayName;
  private String mObfFilename;

  public static final String NORMAL_WEIGHT  = "normal";
  public static final String BOLD_WEIGHT    = "bold";
  public static final String NORMAL_STYLE   = "normal";
  public static final String ITALIC_STYLE   = "italic";

  public Font(String family) {
    setFamily(family);
  }

  /**
   * mDisplayName is not copied, so the copy derives it again from the name on first use.
   */
  public Font(Font font) {
    super(font);

    mFamily       = font.getFamily();
    mFilename     = font.getFilename();
    mFormat       = font.getFormat();
    mName         = font.getName();
    mObfFilename  = font.getFilename(true);
  }

  public String getFamily() {return mFamily;}
  public void setFamily(String family) {mFamily = family;}

  public String getName() {return mName;}
  public void setName(String name) {mName = name;}
  public boolean hasName() {return StringUtils.isNotBlank(mName);}

  /**
   * Computed on the first call and cached while non-blank; a name that reduces to blank is
   * recomputed each time. Example: "Sample Bold Italic (Old)" loses Bold and Italic, is cut before
   * '(' and trimmed to "Sample". The removals are plain substring replacements, so they also hit
   * those words inside longer ones.
   */
  public String getDisplayName() {
    if (StringUtils.isBlank(mDisplayName)) {
      mDisplayName = (mName != null ? mName : "");
      mDisplayName = mDisplayName.replace("Bold", "");
      mDisplayName = mDisplayName.replace("Italic", "");
      mDisplayName = mDisplayName.replace("Regular", "");

      // Cut off anything starting with the first "(" found
      int parPos = mDisplayName.indexOf('(');
      // The test is parPos > 0, so a name that begins with '(' is kept whole.
      if (parPos > 0) {
        mDisplayName = StringUtils.left(mDisplayName, parPos);
      }

      mDisplayName = mDisplayName.trim();
    }
    return mDisplayName;
  }
  public void setDisplayName(String name) {mDisplayName = name;}
  public boolean hasDisplayName() {return StringUtils.isNotBlank(mDisplayName);}

  public String getFilename() {return mFilename;}
  public boolean hasFilename() {return StringUtils.isNotBlank(mFilename);}
  public String getFilename(boolean obfuscated) {return (obfuscated ? mObfFilename : mFilename);}
  /**
   * Only this setter normalises the path; the two-argument setter stores its value as given.
   */
  public void setFilename(String filename) {mFilename = FileUtilsCommon.normalizePath(filename);}
  public void setFilename(String filename, boolean obfuscated) {
    if (obfuscated) {
      mObfFilename = filename;
    } else {
      mFilename = filename;
    }
  }

  /**
   * Only the exact, case-sensitive text "bold" counts; numeric weights such as 700 do not.
   */
  public boolean isBold() {
    boolean result = false;
    String fontWeight = getPropertyValue("font-weight");
    if (StringUtils.isNotBlank(fontWeight)) {
      result = fontWeight.equals(BOLD_WEIGHT);
    }
    return result;
  }

  /**
   * Likewise, only the exact text "italic" counts.
   */
  public boolean isItalic() {
    boolean result = false;
    String fontStyle = getPropertyValue("font-style");
    if (StringUtils.isNotBlank(fontStyle)) {
      result = fontStyle.equals(ITALIC_STYLE);
    }
    return result;
  }

  public boolean isBoldItalic() {
    return (isBold() && isItalic());
  }

  public boolean isRtl() {
    boolean result = false;
    String direction = getPropertyValue("direction");
    if (StringUtils.isNotBlank(direction)) {
      result = direction.equals("rtl");
    }
    return result;
  }

  /**
   * A blank or missing value becomes "", so callers never get null.
   */
  public String getLanguage() {
    String result = getPropertyValue("font-language");
    if (!StringUtils.isNotBlank(result)) {
      result = "";
    }
    return result;
  }
  public boolean hasLanguage() {return StringUtils.isNotBlank(getLanguage());}

  public String getFeatures() {
    String result = getPropertyValue("font-features");
    if (!StringUtils.isNotBlank(result)) {
      result = "";
    }
    return result;
  }
  public boolean hasGraphiteFeatures() {return StringUtils.isNotBlank(getFeatures());}
  /**
   * Turns space-separated id=value pairs into the quoted-tag form of CSS font-feature-settings,
   * padding each id to four characters. Example: "smcp=1 c2=0" gives "smcp" 1, "c2  " 0. Items
   * that do not split into exactly two parts add no pair.
   */
  public String getFeaturesInCssFormat() {
    String result = "";
    String features = getFeatures();
    if (StringUtils.isNotBlank(features)) {
      StringBuilder sb = new StringBuilder();
      List<String> featureList = StringUtils.split(features, ' ');
      for (String featureItem : featureList) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        List<String> featurePair = StringUtils.split(featureItem.trim(), '=');
        if (featurePair.size() == 2) {
          String featureId = StringUtils.padWithTrailingSpaces(featurePair.get(0), 4);
          String featureValue = featurePair.get(1);
          sb.append("\"").append(featureId).append("\" ").append(featureValue);
        }
      }
      result = sb.toString();
    }
    return result;
  }

  /**
   * Orders by family ignoring case, then non-bold before bold, then non-italic before italic. A
   * regular, italic, bold and bold italic set therefore sorts in that order, and variants equal on
   * all three give 0.
   */
  public int compareTo(Font font2) {
    // -1 means "this" comes first, 1 if "this" is greater
    int result;
    result = mFamily.compareToIgnoreCase(font2.getFamily());
    if (result == 0) {
      if (isBold() && !font2.isBold()) {result = 1;}
      else if (!isBold() && font2.isBold()) {result = -1;}
    }
    if (result == 0) {
      if (isItalic() && !font2.isItalic()) {result = 1;}
      else if (!isItalic() && font2.isItalic()) {result = -1;}
    }
    return result;
  }

  public String getFormat() {return mFormat;}
  public boolean hasFormat() {return StringUtils.isNotBlank(mFormat);}
  public void setFormat(String format) {mFormat = format;}

  /**
   * Maps ttf, woff and woff2 extensions, in any case, to format names; a missing file name, a
   * missing extension or any other extension gives "".
   */
  public static String getFormatFromFilename(String filename) {
    String result = "";
    if (StringUtils.isNotBlank(filename)) {
      String ext = StringUtils.getFilenameExt(filename);
      if (StringUtils.isNotBlank(ext)) {
        if (ext.equalsIgnoreCase("ttf")) {
          result = "truetype";
        } else if (ext.equalsIgnoreCase("woff")) {
          result = "font-woff";
        } else if (ext.equalsIgnoreCase("woff2")) {
          result = "woff2";
        }
      }
    }
    return result;
  }
}
