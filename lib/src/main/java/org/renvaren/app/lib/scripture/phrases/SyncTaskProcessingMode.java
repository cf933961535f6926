/*
 * Lists the two ways synchronisation work is processed, each with a text key. A static map built
 * at class load lets fromString turn that key back into a constant.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SyncTaskProcessingMode {
  MULTIPLE_TASKS("tasks"),
  SINGLE_JOB("job");
  
  private static final Map<String, SyncTaskProcessingMode> mLookup = new HashMap<String, SyncTaskProcessingMode>();
  private final String mText;

  static
  {
      for (SyncTaskProcessingMode t : EnumSet.allOf(SyncTaskProcessingMode.class)) {
          mLookup.put(t.getText(), t);
      }
  }

  private SyncTaskProcessingMode(final String text) {
    mText = text;
  }

  public String getText() {
    return mText;
  }
  
  /**
   * For example, "job" gives SINGLE_JOB and "tasks" gives MULTIPLE_TASKS. Any other text, or null,
   * gives null.
   */
  public static SyncTaskProcessingMode fromString(String text) {
    return (text != null) ? mLookup.get(text) : null;
  }
  
}
