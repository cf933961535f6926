/*
 * Builds the Android settings screen as a tabbed panel around four sub-panels, all created from
 * the same Settings. update() pushes the current AppDefinition into every sub-panel, while a tab
 * change refreshes only the APK, registration and permissions panels. setSimpleView is always
 * forwarded to the APK panel. It also decides whether the permissions tab is present, which starts
 * out in simple view.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;

public class AppAndroidPanel extends BasePanel {
    private final AppAndroidApkPanel mApkPanel;
    private final AppAndroidRegistrationPanel mRegistrationPanel;
    private final AppAndroidSigningPanel mSigningAndroidPanel;
    private final AppAndroidPermissionsPanel mPermissionsPanel;

    private final JTabbedPane mTabs;
    /**
     * Starts true, so the permissions tab is left out when the tabs are first built, until
     * setSimpleView(false) is called.
     */
    private boolean mSimpleView = true;

    public AppAndroidPanel(Settings settings) {
        super(settings);
        setLayout(new BorderLayout());

        mApkPanel = new AppAndroidApkPanel(settings);
        mSigningAndroidPanel = new AppAndroidSigningPanel(settings, false);
        mRegistrationPanel = new AppAndroidRegistrationPanel(settings);
        mPermissionsPanel = new AppAndroidPermissionsPanel(settings);

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        // Tabs are added before the change listener is registered, so the change events fired
        // while filling the pane do not reach updateOnTabChanged during construction.
        addTabs(mTabs);
        mTabs.addChangeListener(e -> updateOnTabChanged());
        add(mTabs, BorderLayout.CENTER);
    }

    private void addTabs(JTabbedPane tabbedPane) {
        tabbedPane.addTab("APK", mApkPanel);
        tabbedPane.addTab(getString("App_Signing"), mSigningAndroidPanel);
        tabbedPane.addTab(getString("App_Registration"), mRegistrationPanel);
        // Uses the mTabs field rather than the parameter, which works only because addTabs is
        // called after mTabs is assigned.
        updatePermissionsTab();
    }

    private void updatePermissionsTab() {
        updateOptionalTab(mTabs, !mSimpleView, "Permissions", mPermissionsPanel);
    }

    /**
     * The signing panel is not refreshed here; it only receives the definition through update().
     */
    private void updateOnTabChanged() {
        AppDefinition app = getAppDefinition();
        mPermissionsPanel.update(app);
        mApkPanel.update(app);
        mRegistrationPanel.update(app);
    }

    @Override
    public void update() {
        AppDefinition app = getAppDefinition();
        mApkPanel.update(app);
        mRegistrationPanel.update(app);
        mSigningAndroidPanel.update(app);
        mPermissionsPanel.update(app);
    }

    public void moveToTab(String panelClassName) {
        moveToTabWithClassName(mTabs, panelClassName);
    }

    @Override
    public void setSimpleView(boolean simpleView) {
        mApkPanel.setSimpleView(simpleView);
        if (mSimpleView != simpleView) {
            mSimpleView = simpleView;
            updatePermissionsTab();
        }
    }
}
