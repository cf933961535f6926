/*
 * Tabbed container for the Android settings: APK, App Bundle, signing, registration and an
 * optional Permissions tab. The App Bundle tab is added only when isSab() or isRab() holds at
 * construction, and the Permissions tab is shown only outside simple view. update() passes the
 * current app definition to all five sub-panels, while a tab change refreshes every sub-panel
 * except the signing one.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;

public class AppAndroidPanel extends BasePanel {
    private final AppAndroidApkPanel mApkPanel;
    private final AppAndroidAppBundlePanel mAppBundlePanel;
    private final AppAndroidRegistrationPanel mRegistrationPanel;
    private final AppAndroidSigningPanel mSigningAndroidPanel;
    private final AppAndroidPermissionsPanel mPermissionsPanel;
    private final JTabbedPane mTabs;
    /**
     * Starts true, so the Permissions tab is absent until setSimpleView(false) is called.
     */
    private boolean mSimpleView = true;

    public AppAndroidPanel(Settings settings) {
        super(settings);

        setLayout(new BorderLayout());

        mApkPanel = new AppAndroidApkPanel(settings);
        mAppBundlePanel = new AppAndroidAppBundlePanel(settings);
        // false selects the standalone layout spacing rather than the wizard-page spacing.
        mSigningAndroidPanel = new AppAndroidSigningPanel(settings, false);
        mRegistrationPanel = new AppAndroidRegistrationPanel(settings);
        mPermissionsPanel = new AppAndroidPermissionsPanel(settings);

        mTabs = new JTabbedPane();
        mTabs.setBorder(new EmptyBorder(3, 0, 0, 0));
        // mTabs must be assigned before addTabs runs, because updatePermissionsTab reads the field
        // instead of the parameter.
        addTabs(mTabs);
        mTabs.addChangeListener(e -> updateOnTabChanged());
        add(mTabs, BorderLayout.CENTER);
    }

    private void addTabs(JTabbedPane tabbedPane) {
        tabbedPane.addTab("APK", mApkPanel);
        // Decided once, while the tabs are built; the App Bundle tab is never added or removed
        // later.
        if (isAppBundleTabNeeded()) {
            tabbedPane.addTab(getString("App_Bundle_Tab"), mAppBundlePanel);
        }
        tabbedPane.addTab(getString("App_Signing"), mSigningAndroidPanel);
        tabbedPane.addTab(getString("App_Registration"), mRegistrationPanel);

        updatePermissionsTab();
    }

    private void updatePermissionsTab() {
        updateOptionalTab(mTabs, !mSimpleView, "Permissions", mPermissionsPanel);
    }

    private boolean isAppBundleTabNeeded() {
        return isSab() || isRab();
    }

    /**
     * Refreshes the sub-panels whenever the selected tab changes; the signing panel is left
     * untouched here.
     */
    private void updateOnTabChanged() {
        AppDefinition app = getAppDefinition();
        mPermissionsPanel.update(app);

        mApkPanel.update(app);
        mAppBundlePanel.update(app);
        mRegistrationPanel.update(app);
    }

    @Override
    public void update() {
        AppDefinition app = getAppDefinition();
        mApkPanel.update(app);
        mAppBundlePanel.update(app);
        mRegistrationPanel.update(app);
        mSigningAndroidPanel.update(app);
        mPermissionsPanel.update(app);
    }

    public void setBuildAppBundleAction(Action action) {
        mAppBundlePanel.setBuildAppBundleAction(action);
    }

    public void moveToTab(String panelClassName) {
        moveToTabWithClassName(mTabs, panelClassName);
    }

    @Override
    public void setSimpleView(boolean simpleView) {
        // The APK panel receives every call, but the Permissions tab is rebuilt only when the mode
        // really changes.
        mApkPanel.setSimpleView(simpleView);
        if (mSimpleView != simpleView) {
            mSimpleView = simpleView;

            updatePermissionsTab();
        }
    }
}
