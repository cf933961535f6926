/*
 * Lists the kinds of deep-link URI, each keyed by a short text. fromString looks that text up
 * exactly, case included, in a map filled once at class load. It returns null for null or unknown
 * text.
 */
package org.renvaren.app.lib.common.config.deeplinking;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UriFormatType {
  NONE("none"),
  CUSTOM_URI("custom"),
  URL("url"),
  BRANCH_LINK_DOMAIN("branch-link");

  private static final Map<String, UriFormatType> mlookup = new HashMap<>();

  static {
    for (UriFormatType t : EnumSet.allOf(UriFormatType.class)) {
      mlookup.put(t.getText(), t);
    }
  }

  private String mText;
  UriFormatType(String text) {
    this.mText = text;
  }

  public String getText() {return this.mText;}

  public static UriFormatType fromString(String text) {
    return text != null ? mlookup.get(text) : null;
  }
}
