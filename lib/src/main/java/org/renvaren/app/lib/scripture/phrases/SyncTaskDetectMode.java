/*
 * Lists how a head or tail is detected, each mode with a text key. A static map, filled at class
 * load, turns keys back into constants.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SyncTaskDetectMode {
  NONE("none"),
  FIXED_LENGTH("fixed"),
  AUTO_DETECT("auto");
  
  private static final Map<String, SyncTaskDetectMode> mLookup = new HashMap<String, SyncTaskDetectMode>();
  private String mText;

  static
  {
      for (SyncTaskDetectMode t : EnumSet.allOf(SyncTaskDetectMode.class)) {
          mLookup.put(t.getText(), t);
      }
  }

  private SyncTaskDetectMode(final String text) {
    mText = text;
  }

  public String getText() {
    return mText;
  }
  
  /**
   * The match is exact: "fixed" gives FIXED_LENGTH, while "Fixed", unknown text or null give null.
   */
  public static SyncTaskDetectMode fromString(String text) {
    return (text != null) ? mLookup.get(text) : null;
  }
}
