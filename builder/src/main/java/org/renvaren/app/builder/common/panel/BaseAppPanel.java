/*
 * Builds a tabbed container of app-settings panels and keeps them in step with the current
 * AppDefinition. The constructor first creates the panels from the Settings and then adds them as
 * tabs, so the fields set in createTabs decide which tabs addTabs shows. Which iOS panels exist
 * depends on OsUtils.isMac() and on whether the settings report isKab or isDab. update refreshes
 * every created panel, while a tab switch refreshes only the permissions, APK, IPA, app type and
 * iOS panels. Only the project panel receives the app change listener.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;

/**
 * This panel is a container for the various app settings tabs.
 */
public class BaseAppPanel extends BasePanel {
    private AppNamePanel mNamePanel;
    private AppPackagePanel mPackagePanel;
    private AppProjectPanel mProjectPanel;
    private AppApkPanel mApkPanel;
    private AppIosIpaPanel mIpaPanel;
    private AppIosPanel mIosPanel;
    private AppIosTypePanel mAppTypePanel;
    private AppExpiryPanel mExpiryPanel;
    private AppSecurityPanel mSecurityPanel;
    private AppSigningAndroidPanel mSigningAndroidPanel;
    /**
     * Stays null unless createTabs takes the iOS signing branch; addTabs tests it to choose
     * between the two tab layouts.
     */
    private AppIosSigningPanel mSigningiOSPanel = null;
    private AppAndroidPermissionsPanel mPermissionsPanel;

    /**
     * Kept so moveToTab can select a tab by the class name of its panel.
     */
    private final JTabbedPane mTabs;

    public BaseAppPanel(Settings settings) {
        super(settings);

        setLayout(new BorderLayout());

        JTabbedPane tabs = new JTabbedPane();
        tabs.setBorder(new EmptyBorder(3, 0, 0, 0));

        // Must run before addTabs, which reads the panel fields this call fills.
        createTabs(settings);

        addTabs(tabs);

        add(tabs, BorderLayout.CENTER);

        mTabs = tabs;
    }

    private void createTabs(Settings settings) {
        mNamePanel = new AppNamePanel(settings, false, true);
        mPackagePanel = new AppPackagePanel(settings, false);
        mProjectPanel = new AppProjectPanel(settings, false);
        mApkPanel = new AppApkPanel(settings);
        // When OsUtils.isMac() is true, the IPA panel, the iOS signing panel and (unless hidden)
        // the app type panel are built; otherwise only the single iOS panel is built, so mIpaPanel
        // and mIosPanel are never both set.
        if (isSigningForiOSShown()) {
            if (!hideAppTypeSelection())
                mAppTypePanel = new AppIosTypePanel(settings);
            mIpaPanel = new AppIosIpaPanel(settings);
            mSigningiOSPanel = new AppIosSigningPanel(settings);
        } else {
            mIosPanel = new AppIosPanel(settings);
        }
        mSigningAndroidPanel = new AppSigningAndroidPanel(settings, false);
        mPermissionsPanel = new AppAndroidPermissionsPanel(settings);
        mExpiryPanel = new AppExpiryPanel(settings);
        mSecurityPanel = new AppSecurityPanel(settings);

    }

    private boolean isSigningForiOSShown() {
        return OsUtils.isMac();
    }

    public void moveToTab(String panelClassName) {
        moveToTabWithClassName(mTabs, panelClassName);
    }

    private void addTabs(JTabbedPane tabs) {
        tabs.addTab(getString("App_Name"), mNamePanel);
        tabs.addTab(getString("App_Package"), mPackagePanel);
        tabs.addTab(getString("Project"), mProjectPanel);
        tabs.addTab("APK", mApkPanel);
        // Mirrors the branch in createTabs: with iOS signing, the Android signing tab gets its own
        // label beside the iOS one; otherwise it takes the plain signing label after the iOS tab.
        if (mSigningiOSPanel != null) {
            if (!hideAppTypeSelection()) {
                tabs.addTab(getString("App_Type_iOS"), mAppTypePanel);
            }
            tabs.addTab("IPA", mIpaPanel);
            tabs.addTab(getString("App_Signing_Android"), mSigningAndroidPanel);
            tabs.addTab(getString("App_Signing_iOS"), mSigningiOSPanel);
        } else {
            if (mIosPanel != null)
                tabs.addTab("iOS", mIosPanel);
            tabs.addTab(getString("App_Signing"), mSigningAndroidPanel);
        }
        tabs.addTab(getString("Expiry"), mExpiryPanel);
        tabs.addTab(getString("App_Security"), mSecurityPanel);
        tabs.addTab(getString("Permissions"), mPermissionsPanel);
        // Each change of selected tab re-reads the AppDefinition and refreshes a subset of the
        // panels.
        tabs.addChangeListener(e -> updateOnTabChanged());
    }

    /**
     * The null checks skip panels that the platform branch in createTabs left uncreated.
     */
    private void updateOnTabChanged(){
        AppDefinition app = getAppDefinition();
        mPermissionsPanel.update(app);
        mApkPanel.update(app);
        if (mIpaPanel != null)
            mIpaPanel.update(app);
        if (mAppTypePanel != null)
            mAppTypePanel.update(app);
        if (mIosPanel != null)
            mIosPanel.update(app);
    }

    @Override
    public void update() {
        AppDefinition app = getAppDefinition();

        mNamePanel.update(app);
        mPackagePanel.update(app);
        mProjectPanel.update(app);
        mApkPanel.update(app);
        mSigningAndroidPanel.update(app);
        // Optional panels are updated only if createTabs built them, which avoids null calls on
        // the other platform branch.
        if (mSigningiOSPanel != null)
            mSigningiOSPanel.update(app);
        if (mIpaPanel != null)
            mIpaPanel.update(app);
        if (mAppTypePanel != null)
            mAppTypePanel.update(app);
        if (mIosPanel != null)
            mIosPanel.update(app);
        mExpiryPanel.update(app);
        mSecurityPanel.update(app);
        mPermissionsPanel.update(app);
    }

    @Override
    public void setAppChangeListener(AppChangeListener listener) {
        mProjectPanel.setAppChangeListener(listener);
    }

    private boolean hideAppTypeSelection() {
        // If the settings report either kind, the iOS app type panel is neither created nor added
        // as a tab.
        return (getSettings().isKab() || getSettings().isDab());
    }
}
