/*
 * List of parsed URI formats. The one-argument add keeps the type inferred by parsing, while the
 * two-argument add overrides it. getFirstOfType returns the earliest entry of a type, or null.
 */
package org.renvaren.app.lib.common.config.deeplinking;

import java.util.ArrayList;

public class UriFormats extends ArrayList<UriFormat> {

  public void add(String uri) {
    UriFormat uriFormat = new UriFormat(uri);
    this.add(uriFormat);
  }

  public void add(String uri, UriFormatType type) {
    UriFormat uriFormat = new UriFormat(uri);
    uriFormat.setType(type);
    this.add(uriFormat);
  }

  public UriFormat getFirstOfType(UriFormatType type) {
    UriFormat result  = null;
    for (UriFormat format : this) {
      if (format.getType() == type) {
        result = format;
        break;
      }
    }
    return result;
  }
}
