/*
 * Declares an empty class with no fields or methods.
 */
package org.renvaren.app.lib.common.config;

public class AudioSettings {

}
