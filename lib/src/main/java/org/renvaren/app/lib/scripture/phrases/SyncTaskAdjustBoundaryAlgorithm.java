/*
 * Lists the boundary-adjustment algorithms, each with a lowercase text key for storing the choice.
 * When the class loads, a static map is built from every key back to its constant. fromString uses
 * that map and returns null for null or unknown text.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SyncTaskAdjustBoundaryAlgorithm {
  NONE("none"),
  PERCENT("percent"),
  PERCENT_50("percent50"),
  AFTER_CURRENT("aftercurrent"),
  BEFORE_NEXT("beforenext"),
  RATE("rate");
  
  private static final Map<String, SyncTaskAdjustBoundaryAlgorithm> mLookup = new HashMap<String, SyncTaskAdjustBoundaryAlgorithm>();
  private String mText;

  static
  {
      for (SyncTaskAdjustBoundaryAlgorithm t : EnumSet.allOf(SyncTaskAdjustBoundaryAlgorithm.class)) {
          // Keys are distinct, so no put overwrites another constant's entry.
          mLookup.put(t.getText(), t);
      }
  }

  private SyncTaskAdjustBoundaryAlgorithm(final String text) {
    mText = text;
  }

  public String getText() {
    return mText;
  }

  public static SyncTaskAdjustBoundaryAlgorithm fromString(String text) {
    return (text != null) ? mLookup.get(text) : null;
  }

}
