/*
 * Groups the name, package and project panels as three tabs over one app definition. update()
 * passes the current definition to each panel, and only the project panel receives the app change
 * listener. moveToTab() hands the stored tab pane and a panel class name to
 * moveToTabWithClassName().
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;

public class AppNamePackagePanel extends BasePanel {

    private final AppNamePanel mNamePanel;
    private final AppPackagePanel mPackagePanel;
    private final AppProjectPanel mProjectPanel;
    private final JTabbedPane mTabs;

    public AppNamePackagePanel(Settings settings) {
        super(settings);

        setLayout(new java.awt.BorderLayout());

        // Create the tab panels.
        mNamePanel = new AppNamePanel(settings, false, true);
        mPackagePanel = new AppPackagePanel(settings, false);
        mProjectPanel = new AppProjectPanel(settings, false);

        // Create the tabs, adding the panels into them.
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));
        addTabs(tabbedPane);
        add(tabbedPane, BorderLayout.CENTER);

        // Kept so that moveToTab() can reach the tab pane after construction.
        mTabs = tabbedPane;
    }

    private void addTabs(JTabbedPane tabbedPane) {
        // Add the tab panels.
        tabbedPane.addTab(getString("App_Name"), mNamePanel);
        tabbedPane.addTab(getString("App_Package"), mPackagePanel);
        tabbedPane.addTab(getString("Project"), mProjectPanel);
    }

    @Override
    public void update() {
        AppDefinition app = getAppDefinition();
        mNamePanel.update(app);
        mPackagePanel.update(app);
        mProjectPanel.update(app);
    }

    @Override
    public void setAppChangeListener(AppChangeListener listener) {
        mProjectPanel.setAppChangeListener(listener);
    }

    public void moveToTab(String panelClassName) {
        moveToTabWithClassName(mTabs, panelClassName);
    }
}
