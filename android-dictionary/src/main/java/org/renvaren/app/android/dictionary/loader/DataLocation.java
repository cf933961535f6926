package org.renvaren.app.android.dictionary.loader;

/**
 * Where the dictionary bundle file is read from.
 */
public enum DataLocation {
    ASSETS,   // The bundle file is in the included assets
    STORAGE  // The bundle file is in an externally accessed folder
}
