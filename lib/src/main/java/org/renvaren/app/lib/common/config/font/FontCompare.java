package org.renvaren.app.lib.common.config.font;

import java.util.Comparator;

/**
 * Uses Font.compareTo, so the order is family, then weight, then style.
 */
public class FontCompare implements Comparator<Font> {

  @Override
  public int compare(Font font1, Font font2) {
    // -1 means font1 comes first, 1 if font1 is greater
    return font1.compareTo(font2);
  }
}
