/*
 * Empty subclass of CommonPrefs that adds no preferences of its own.
 */
package org.renvaren.app.android.dictionary.misc;

import org.renvaren.app.lib.common.config.CommonPrefs;

public class DictionaryPrefs extends CommonPrefs {
}
