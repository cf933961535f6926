/*
 * Concrete BasePanel that only forwards its settings to the base constructor.
 */
package org.renvaren.app.builder.common.panel;

import org.renvaren.app.builder.common.settings.Settings;

public class BaseFormattingPanel extends BasePanel {
    public BaseFormattingPanel(Settings settings) {
        super(settings);
    }
}
