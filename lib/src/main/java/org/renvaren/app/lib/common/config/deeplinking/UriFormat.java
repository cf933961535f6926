/*
 * Parses a deep-link URI once, in the constructor, into scheme, host and path prefix, and
 * classifies it by scheme. A later setScheme or setType does not re-parse or reclassify.
 */
package org.renvaren.app.lib.common.config.deeplinking;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

public class UriFormat {
  private String mUri;
  private UriFormatType mType;

  private String mScheme;
  private String mHost;
  private String mPathPrefix;

  public UriFormat(String uri) {
    mUri = uri;
    mType = UriFormatType.NONE;

    Pattern pattern = Pattern.compile("([a-z][a-z0-9-.+]*)://([\\w-.]*)(/.*)?");
    Matcher m = pattern.matcher(uri);
    if (m.find()) {
      mScheme = m.group(1);
      mHost = m.group(2);
      mPathPrefix = m.group(3);
    }

    // No match leaves the scheme null, so the type stays NONE. http or https in any case gives
    // URL; any other scheme gives CUSTOM_URI.
    if (hasScheme()) {
      if (!mScheme.equalsIgnoreCase("http") && !mScheme.equalsIgnoreCase("https")) {
        mType = UriFormatType.CUSTOM_URI;
      } else {
        mType = UriFormatType.URL;
      }
    }
  }

  public String getUri() {return mUri;}

  public String getScheme() {return mScheme;}
  public boolean hasScheme() {return StringUtils.isNotBlank(mScheme);}
  public void setScheme(String scheme) {mScheme = scheme;}

  public String getHost() {return mHost;}
  public boolean hasHost() {return StringUtils.isNotBlank(mHost);}

  /**
   * The added slash is stored back in the field, so later calls return the same value.
   */
  public String getPathPrefix() {
    if (hasPathPrefix() && !mPathPrefix.startsWith("/")) {
      // Path prefixes must start with a '/'.
      mPathPrefix = "/" + mPathPrefix;
    }
    return mPathPrefix;
  }
  public boolean hasPathPrefix() {return StringUtils.isNotBlank(mPathPrefix);}

  public UriFormatType getType() {return mType;}
  public void setType(UriFormatType type) {mType = type;}
}
