package org.renvaren.app.builder.keyboard.panel;

import org.renvaren.app.builder.common.panel.BaseAppPanel;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * This panel is a container for the various app settings tabs.
 */
public class AppPanel extends BaseAppPanel {
    /**
     * Fixed serialization id for this Swing component subclass.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Adds nothing; tab layout is decided by BaseAppPanel.
     */
    public AppPanel(Settings settings) {
        super(settings);
    }
}
