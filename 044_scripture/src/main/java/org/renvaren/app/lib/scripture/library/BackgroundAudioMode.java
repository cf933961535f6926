/*
 * Enumerates the background audio modes, each tied to a short text key, and finds a mode from its
 * key through a map filled once when the enum loads.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BackgroundAudioMode {
  NONE("none"),
  CONTINUE_FROM_PREVIOUS("continue"),
  PLAY_FILE("play");

  private final String mText;

  BackgroundAudioMode(final String text) {
    this.mText = text;
  }

  public String getText() { return mText; }


  private static final Map<String, BackgroundAudioMode> mlookup = new HashMap<String, BackgroundAudioMode>();

  static {
    for (BackgroundAudioMode t : EnumSet.allOf(BackgroundAudioMode.class))
      mlookup.put(t.getText(), t);
  }

  /**
   * Null or unknown text gives null, not NONE.
   */
  public static BackgroundAudioMode fromString(String text) {
    return text != null ? mlookup.get(text) : null;
  }
}
