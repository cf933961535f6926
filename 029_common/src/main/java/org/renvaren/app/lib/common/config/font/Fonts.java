/*
 * Keeps an ordered list of Font variants and answers lookups over it: by family, by family plus
 * weight and style, and by file name ignoring path. Family tests differ in case handling: getFont,
 * hasFontWithProperties and sort ignore case, while the variant-count, first-variant and
 * family-name methods compare exactly. The copy constructor copies each Font through Font's copy
 * constructor rather than sharing them. It gives the copy a new FontHandling, so the GeckoView
 * flag is not carried over. Sorting defers to FontCompare, which orders by Font.compareTo.
 */
package org.renvaren.app.lib.common.config.font;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Fonts extends ArrayList<Font> {
  /**
   * Created fresh by both constructors and never replaced; reached through getFontHandling.
   */
  private final FontHandling mFontHandling;

  public Fonts() {
    mFontHandling = new FontHandling();
  }

  public Fonts(Fonts fonts) {
    for (Font font : fonts) {
      Font copyFont = new Font(font);
      add(copyFont);
    }

    mFontHandling = new FontHandling();
  }

  /**
   * Appends a new variant and returns it for further setup; an existing variant of the same family
   * is kept, not replaced.
   */
  public Font add(String family) {
    Font font = new Font(family);
    add(font);
    return font;
  }

  /**
   * The index must lie between 0 and size(), otherwise ArrayList throws IndexOutOfBoundsException.
   */
  public Font add(String family, int index) {
    Font font = new Font(family);
    add(index, font);
    return font;
  }

  /**
   * Removes every variant of the family, compared with exact case, by rescanning from the start
   * after each removal; a blank family finds nothing and removes nothing.
   */
  public void remove(String family) {
    Font font = getFirstFontVariantForFamily(family);
    while (font != null) {
      remove(font);
      font = getFirstFontVariantForFamily(family);
    }
  }

  /**
   * Returns null rather than throwing when the list is empty.
   */
  public Font getFirst() {
    return (hasFonts() ? get(0): null);
  }

  public boolean hasFonts() {
    return !isEmpty();
  }

  /**
   * Falls through four tiers, each keeping the first hit in list order: family, weight and style
   * together; then family alone; then weight alone; then the first font. Null arguments become "".
   * Example: for ("sample", "bold", null), a variant Sample with weight bold and style normal
   * wins. Failing that, the first Sample variant is used, then the first bold font of any family,
   * then get(0). An empty list gives null.
   */
  public Font getFont(String fontFamily, String fontWeight, String fontStyle) {
    Font result = null;

    String sFamily = (fontFamily == null ? "" : fontFamily);
    String sWeight = (fontWeight == null ? "" : fontWeight);
    String sStyle = (fontStyle == null ? "" : fontStyle);

    // Look for exact match
    for (Font font : this) {
      // A font lacking font-weight yields a null weight, which never equals the requested one, so
      // such a font can win only the family tier or the last tier.
      String weight = font.getPropertyValue("font-weight");
      String style = font.getPropertyValue("font-style");
      // A missing style matches "normal". If a font has no font-style property, style may be null
      // and matches no style.
      if (sFamily.equalsIgnoreCase(font.getFamily()) &&
          sWeight.equalsIgnoreCase(weight) &&
          (sStyle.equalsIgnoreCase(style) ||
              (sStyle.equals("") && "normal".equals(style)) )
          ) {
        result = font;
        break;
      }
    }

    // Look for family match
    if (result == null) {
      for (Font font : this) {
        if (sFamily.equalsIgnoreCase(font.getFamily())) {
          result = font;
          break;
        }
      }
    }

    // Look for weight match (maybe other properties don't match, but properties that do match are
    //    most important.
    if (result == null) {
      for (Font font : this) {
        String weight = font.getPropertyValue("font-weight");
        if (sWeight.equalsIgnoreCase(weight)) {
          result = font;
          break;
        }
      }
    }

    // Last resort, regardless of any property.
    if (result == null) {
      result = getFirst();
    }

    return result;
  }

  /**
   * Applies only the exact tier of getFont, with no fallback, so it can answer false where getFont
   * still returns a font. fontFamily is not defaulted like the other two and must be non-null; a
   * null weight or style acts as "".
   */
  public boolean hasFontWithProperties(String fontFamily, String fontWeight, String fontStyle) {
    boolean result = false;

    String sWeight = (fontWeight == null ? "" : fontWeight);
    String sStyle = (fontStyle == null ? "" : fontStyle);

    for (Font font : this) {
      String weight = font.getPropertyValue("font-weight");
      String style = font.getPropertyValue("font-style");

      // Searching for the fontFamily and then cycling through all possibilities for missing
      //    attributes can result in a match that would be inappropriate.
      if (fontFamily.equalsIgnoreCase(font.getFamily()) &&
          sWeight.equalsIgnoreCase(weight) &&
          (sStyle.equalsIgnoreCase(style) ||
              (sStyle.equals("") && "normal".equals(style)) )
          ) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * True when each font in compareFonts has a font here with the same file name, path stripped and
   * case ignored. An empty compareFonts yields true, and the scan stops at the first miss.
   */
  public boolean contains(Fonts compareFonts) {
    boolean result = true;

    for (Font font : compareFonts) {
      Font findFont = getMatchingFont(font);
      if (findFont == null) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Scans the whole list without stopping, so with several matches the last one is returned;
   * contains only checks the result for null.
   */
  private Font getMatchingFont(Font compareFont) {
    Font result = null;

    for (Font font : this) {
      String filename1 = StringUtils.filenameWithoutPath(font.getFilename());
      String filename2 = StringUtils.filenameWithoutPath(compareFont.getFilename());
      if (filename1.equalsIgnoreCase(filename2)) {
        result = font;
      }
    }

    return result;
  }

  /**
   * Counts with case-sensitive equals, unlike getFont, so "Sample" and "sample" are separate
   * families here.
   */
  public int getNumFontVariantsForFamily(String fontFamily) {
    int count = 0;
    for (Font font : this) {
      if (font.getFamily().equals(fontFamily)) {
        count++;
      }
    }
    return count;
  }

  /**
   * A blank family short-circuits to null without scanning.
   */
  public Font getFirstFontVariantForFamily(String fontFamily) {
    Font result = null;
    if (StringUtils.isNotBlank(fontFamily)) {
      for (Font font : this) {
        if (font.getFamily().equals(fontFamily)) {
          result = font;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Empty string when the family has no variant; otherwise the first variant's derived display
   * name.
   */
  public String getDisplayNameForFamily(String fontFamily) {
    String result = "";
    Font font = getFirstFontVariantForFamily(fontFamily);
    if (font != null) {
      result = font.getDisplayName();
    }
    return result;
  }

  public boolean hasFont(String fontFamily) {
    return (getNumFontVariantsForFamily(fontFamily) > 0);
  }

  /**
   * True if some family has two or more variants; each font triggers a full count, so the cost
   * grows with the square of the list size.
   */
  public boolean hasFontVariants() {
    boolean result = false;
    for (Font font : this) {
      if (getNumFontVariantsForFamily(font.getFamily()) > 1) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Unlike hasFont, a blank family always gives false, even if some font has a blank family.
   */
  public boolean hasFontFamily(String fontFamily) {
    boolean result = false;

    if (StringUtils.isNotBlank(fontFamily)) {
      Font font = getFirstFontVariantForFamily(fontFamily);
      result = (font != null);
    }

    return result;
  }

  /**
   * Distinct family names in first-appearance order; duplicates are detected with case-sensitive
   * equals.
   */
  public List<String> getFamilyNames() {
    List<String> result = new ArrayList<>();

    for (Font font : this) {
      String family = font.getFamily();
      if (!result.contains(family)) {
        result.add(family);
      }
    }

    return result;
  }

  public int getFamilyCount() {
    List<String> familyNames = getFamilyNames();
    return familyNames.size();
  }

  /**
   * An empty list is left untouched; otherwise sorts in place by family ignoring case, then
   * non-bold before bold, then non-italic before italic.
   */
  public void sort() {
    if (!isEmpty()) {
      FontCompare comparator = new FontCompare();
      Collections.sort(this, comparator);
    }
  }

  /**
   * Only the stored file names lose their path, so the argument should already be a bare file
   * name; the comparison ignores case.
   */
  public boolean hasFilename(String filename) {
    boolean result = false;

    for (Font font :this) {
      String fontFilenameWithoutPath = StringUtils.filenameWithoutPath(font.getFilename());
      if (fontFilenameWithoutPath.equalsIgnoreCase(filename)) {
        result = true;
        break;
      }
    }
    return result;
  }

  public FontHandling getFontHandling() {return mFontHandling;}

  /**
   * Removes from the tail so the remaining indices stay valid; an empty or single-element list is
   * unchanged.
   */
  public void removeAllExeceptFirst() {
    while (this.size() > 1) {
      this.remove(this.size() - 1);
    }
  }
}
