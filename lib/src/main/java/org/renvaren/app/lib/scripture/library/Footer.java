/*
 * Adds nothing to Translations; it is a distinct type so footer text can be told apart.
 */
package org.renvaren.app.lib.scripture.library;

import org.renvaren.app.lib.common.config.Translations;

public class Footer extends Translations {
}
