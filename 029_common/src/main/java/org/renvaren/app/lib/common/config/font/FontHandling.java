/*
 * Holds one flag choosing between GeckoView and the Android WebView, false by default so WebView
 * is reported, alongside fixed GeckoView and Keyman limits; the two query methods always return
 * opposite values.
 */
package org.renvaren.app.lib.common.config.font;

public class FontHandling {
  public static final boolean GECKOVIEW_AVAILABLE = true;

  public static final int GECKOVIEW_TOTAL_LIBRARY_SIZE_MB = 210;
  public static final int GECKOVIEW_EACH_LIBRARY_SIZE_MB = 55;
  public static final int GECKOVIEW_MIN_SDK_VERSION = 16;
  public static final int KEYMAN_MIN_SDK_VERSION = 16;

  private boolean mGeckoViewUsed;

  public FontHandling() {
    mGeckoViewUsed = false;
  }

  public boolean isGeckoViewUsed() {return mGeckoViewUsed;}
  public void setGeckoViewUsed(boolean value) {mGeckoViewUsed = value;}

  public boolean isAndroidWebViewUsed() {return !isGeckoViewUsed();}
}
