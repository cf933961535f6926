/*
 * Maps string keys to Scripture Earth language entries.
 */
package org.renvaren.app.lib.common.config;

import java.util.HashMap;

public class ScriptureEarthLanguages extends HashMap< String, ScriptureEarthLanguage> {
}
