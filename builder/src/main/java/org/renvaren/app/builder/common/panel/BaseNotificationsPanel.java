/*
 * Base tabbed panel for notification settings: the constructor calls the addTabs hook, empty here,
 * so subclasses choose their tabs, for example through addNotificationIconTab. update() refreshes
 * the icon tab only when it was added.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.settings.Settings;

public class BaseNotificationsPanel extends BasePanel {
	private NotificationIconPanel mIconTab;
	protected boolean mPauseListeners = false;

	public BaseNotificationsPanel(Settings settings) {
		super(settings);
		setLayout(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		addTabs(tabs);
		add(tabs, "Center");
	}

	protected void addTabs(JTabbedPane tabs) {
	}

	protected void addNotificationIconTab(JTabbedPane tabs) {
		mIconTab = new NotificationIconPanel(getSettings());
		tabs.addTab(getString("Images_Android_Notification_Icon"), mIconTab);
	}

	@Override
	public void update() {
		super.update();

		updateNotificationIconTab();
	}

	protected void updateNotificationIconTab() {
		// Null unless a subclass called addNotificationIconTab.
		if (mIconTab != null) {
			mIconTab.update(getAppDefinition());
		}
	}

}
