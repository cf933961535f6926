/*
 * Maps string keys to Scripture Earth records, the type Publishing keeps a reference to.
 */
package org.renvaren.app.lib.common.config;

import java.util.HashMap;

public class ScriptureEarthRecords extends HashMap< String, ScriptureEarthRecord> {
}
