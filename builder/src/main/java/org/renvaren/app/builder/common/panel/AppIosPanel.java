/*
 * Hosts the iOS settings as tabs that depend on the platform: on macOS an optional app-type tab,
 * the IPA tab and the signing tab; elsewhere only the asset-package tab. createTabs builds the
 * panels before addTabs adds whichever ones are non-null, and update passes the current
 * AppDefinition to each panel that exists. Switching tabs refreshes every panel except the signing
 * one, so each reloads values that another tab may have changed.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;

public class AppIosPanel extends BasePanel {
	// iOS ipa
	private AppIosIpaPanel mIpaPanel;
	private AppIosAssetPackagePanel mIosPanel;
	private AppIosTypePanel mAppIosTypePanel;
	private AppIosSigningPanel mSigningiOSPanel;
	private final JTabbedPane mTabs;

	public AppIosPanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());
		
		// Tabs
		createTabs(settings);
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));
		addTabs(tabbedPane);
		
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateOnTabChanged();
			}
		});

		add(tabbedPane, BorderLayout.CENTER);
		mTabs = tabbedPane;
	}

	private void createTabs(Settings settings) {
		// The IPA and signing panels are built only on macOS; other systems get just the
		// asset-package panel.
		if (isSigningForiOSShown()) {
			if (isAppTypeTabAvailable()) {
				mAppIosTypePanel = new AppIosTypePanel(settings);
			}
			
			mIpaPanel = new AppIosIpaPanel(settings);
			mSigningiOSPanel = new AppIosSigningPanel(settings);
		} else {
			
			mIosPanel = new AppIosAssetPackagePanel(settings);
		}
	}
	
	private boolean isSigningForiOSShown() {
		return OsUtils.isMac();
	}

	/**
	 * The app-type tab exists only when the settings report isSab or isRab; addTabs repeats this
	 * check.
	 */
	private boolean isAppTypeTabAvailable() {
		return getSettings().isSab() || getSettings().isRab();
	}
	
	private void addTabs(JTabbedPane tabbedPane) {
		// A non-null signing panel marks the macOS branch of createTabs.
		if (mSigningiOSPanel != null) {
			if (isAppTypeTabAvailable()) {
				tabbedPane.addTab(getString("App_Type_iOS"), mAppIosTypePanel);
			}
			
			tabbedPane.addTab("IPA", mIpaPanel);
			tabbedPane.addTab(getString("IPA_Signing"), mSigningiOSPanel);
		} else if (mIosPanel != null) {
			tabbedPane.addTab("iOS Asset Package", mIosPanel);
		}
	}

	private void updateOnTabChanged() {
		AppDefinition app = getAppDefinition();
		
		if (mIpaPanel != null) {
			mIpaPanel.update(app);
		}
		if (mAppIosTypePanel != null) {
			mAppIosTypePanel.update(app);
		}
		if (mIosPanel != null) {
			mIosPanel.update(app);
		}
	}

	@Override
	public void update() {
		AppDefinition app = getAppDefinition();
		
		// Unlike a tab change, a full update also refreshes the signing panel.
		if (mSigningiOSPanel != null) {
			mSigningiOSPanel.update(app);
		}

		if (mIpaPanel != null) {
			mIpaPanel.update(app);
		}
		
		if (mAppIosTypePanel != null) {
			mAppIosTypePanel.update(app);
		}
		
		if (mIosPanel != null) {
			mIosPanel.update(app);
		}
	}

	/**
	 * The search for a tab by panel class name is handed to moveToTabWithClassName on the stored
	 * pane.
	 */
	public void moveToTab(String panelClassName) {
		moveToTabWithClassName(mTabs, panelClassName);
	}
}
