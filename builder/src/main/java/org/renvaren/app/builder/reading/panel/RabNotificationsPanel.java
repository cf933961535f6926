/*
 * Notifications panel whose tabs are the daily reminder tab followed by the shared notification
 * icon tab; it replaces the base tab list rather than calling super.
 */
package org.renvaren.app.builder.reading.panel;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.reader.panel.CommonReaderNotificationsPanel;
import org.renvaren.app.builder.common.settings.Settings;

@SuppressWarnings("serial")
public class RabNotificationsPanel extends CommonReaderNotificationsPanel {

	public RabNotificationsPanel(Settings settings) {
		super(settings);
	}

	@Override
	protected void addTabs(JTabbedPane tabs) {
		JPanel reminderTab = buildDailyReminderTab();
		tabs.addTab(getString("Notifications_Daily_Reminder"), reminderTab);
		addNotificationIconTab(tabs);
	}
}
