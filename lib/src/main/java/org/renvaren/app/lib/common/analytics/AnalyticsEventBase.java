/*
 * Base event holding string attributes and integer metrics in two maps. They are filled through
 * with-methods that return this instance so calls can be chained, and subclasses mostly add key
 * names and an event name.
 */
package org.renvaren.app.lib.common.analytics;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsEventBase implements Serializable {
  public static final String KEY_BOOK_COLLECTION = "bookCol";
  public static final String KEY_BOOK_ABBREV = "bookAbbrev";
  public static final String KEY_BOOK_ID = "bookId";
  public static final String KEY_CHAPTER = "chapter";
  public static final String KEY_VERSE = "verse";
  public static final String KEY_PROJECT = "project";
  public static final String KEY_DAMID = "damId";

  private final HashMap<String, String> mAttributes = new HashMap<>();
  private final HashMap<String, Integer> mMetrics = new HashMap<>();

  public String getEventName() {
    return "ab_base";
  }

  public AnalyticsEventBase withAttribute(String key, String value) {
    mAttributes.put(key, value);
    return this;
  }

  public AnalyticsEventBase withAttributes(Map<String,String> attributes) {
    mAttributes.putAll(attributes);
    return this;
  }

  /**
   * A later put with the same key replaces the earlier value, and the same holds for attributes.
   */
  public AnalyticsEventBase withMetric(String key, int value) {
    mMetrics.put(key, value);
    return this;
  }

  public AnalyticsEventBase withMetrics(Map<String,Integer> attributes) {
    mMetrics.putAll(attributes);
    return this;
  }

  /**
   * Returns a read-only view rather than a copy, so later with-calls show through, but callers
   * cannot modify the map.
   */
  public Map<String, String> getAttributes() {
    return Collections.unmodifiableMap(mAttributes);
  }

  public Map<String, Integer> getMetrics() {
    return Collections.unmodifiableMap(mMetrics);
  }
}
