/*
 * Per-recording accumulator for one DAM id and collection pair, starting with zeroed counts and
 * empty chapter lists.
 */
package org.renvaren.app.lib.common.analytics;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsDigestEntry {
  public Integer playSeconds;
  public Integer localPlays;
  public Integer serverPlays;
  public List<String> playChapters;
  public List<String> viewChapters;
  public String bookCollectionId;
  public String damId;

  public AnalyticsDigestEntry() {
    playSeconds = 0;
    localPlays = 0;
    serverPlays = 0;
    playChapters = new ArrayList<>();
    viewChapters = new ArrayList<>();
  }

  public String getKey() {
    return getDigestKey(damId, bookCollectionId);
  }

  /**
   * Builds the DAM id, a space, then the collection id; lookups and stored keys both rely on this
   * form.
   */
  public static String getDigestKey(String damId, String bcId) {
    return damId + " " + bcId;
  }
}
