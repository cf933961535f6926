package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.CommonStyleName;

/**
 * Names of the scripture app's style sets; the user interface ones are those of CommonStyleName.
 */
public class StyleName extends CommonStyleName
{
}
