/*
 * Enumerates CSS length units for font sizes, each holding its suffix text. fromString maps a
 * suffix such as "px" or "%" back to its constant by exact, case-sensitive match, and gives null
 * for null or unknown text.
 */
package org.renvaren.app.lib.common.config.font;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FontSizeUnits {
  PIXELS("px"),
  POINTS("pt"),
  PERCENT("%"),
  RELATIVE_EM("em"),
  RELATIVE_REM("rem"),
  RELATIVE_VW("vw"),
  RELATIVE_VH("vh");

  private static final Map<String, FontSizeUnits> mlookup = new HashMap<>();

  static {
    for (FontSizeUnits t : EnumSet.allOf(FontSizeUnits.class)) {
      mlookup.put(t.getText(), t);
    }
  }

  private String mText;
  FontSizeUnits(String text) {
    this.mText = text;
  }

  public String getText() {return this.mText;}

  public static FontSizeUnits fromString(String text) {
    return text != null ? mlookup.get(text) : null;
  }
}
