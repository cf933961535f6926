/*
 * Shows one tab with a checkbox that switches the "share-entry" feature of the loaded app's
 * configuration. update() copies the feature's state into the checkbox with the pause flag set.
 * Clicking the checkbox calls save(), which writes the value and marks the app modified only when
 * the features really changed.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.config.Features;

public class SharingPanel extends BaseDabPanel {

	private JCheckBox chkShareEntry;
	/**
	 * While true, save() writes nothing, so update() can set the checkbox without it counting as a
	 * user edit.
	 */
	private boolean mPauseListeners = false;
	private final ActionListener mActionListener;

	public SharingPanel(DabSettings settings) {
		super(settings);
		setLayout(new BorderLayout());
		// Assigned before building the tab because buildShareEntryPanel attaches this listener to
		// the checkbox.
		mActionListener = e -> save();
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(new EmptyBorder(3, 0, 0, 0));
		JPanel panelShareEntry = buildShareEntryPanel();
		tabs.addTab(getString("Features_Share_Entry"), panelShareEntry);
		add(tabs, BorderLayout.CENTER);
	}

	private JPanel buildShareEntryPanel() {
		JPanel panel = new JPanel();
		FormLayout layout = new FormLayout("6dlu, 12dlu, 30dlu, 40dlu, 6dlu, 20dlu, 20dlu, 20dlu, 20dlu, 20dlu, 60dlu, 20dlu:grow, 6dlu",
				   "12dlu, pref, 8dlu, 15dlu");
		panel.setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Features_Share_Entry_Info"));
		panel.add(lbl, "2, 2, 11, 1");

		chkShareEntry = new JCheckBox(getString("Features_Share_Entry_Enable"));
		chkShareEntry.addActionListener(mActionListener);
		panel.add(chkShareEntry, "3, 4, 10, 1");
		
		return panel;
	}
		
	private void save() {
		if (getAppDefinition() != null && !mPauseListeners) {
			Features features = getAppDefinition().getAppConfig().getFeatures();
			// The copy is taken before the write so that re-saving an unchanged value leaves the
			// app unmodified.
			Features savedFeatures = new Features(features);
			features.setBooleanValue("share-entry", chkShareEntry.isSelected());
			if (!features.equals(savedFeatures))
				getAppDefinition().setModified();
		}
	}

	@Override
	public void update() {
		mPauseListeners = true;
		Features features = getAppDefinition().getAppConfig().getFeatures();
		chkShareEntry.setSelected(features.hasFeature("share-entry"));
		mPauseListeners = false;
	}
}
