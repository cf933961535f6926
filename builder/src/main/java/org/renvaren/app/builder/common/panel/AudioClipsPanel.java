/*
 * Lets the user edit an app's audio clips. Two info texts and an Add button sit above an
 * AudioClipsTablePane, and the table pane does the listing, file selection and editing. update()
 * hands the table the current app definition and then redraws it, while setAudioClips passes clip
 * data straight to the table.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.AudioClipsTablePane;
import org.renvaren.app.lib.common.config.AudioClips;

/**
 * This panel lets a user edit the audio clips of an app.
 */
public class AudioClipsPanel extends BasePanel {
	private final AudioClipsTablePane mAudioClipsTablePane;
	
	public AudioClipsPanel(Settings settings) {
		super(settings);

		setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel(new BorderLayout());
		
		JPanel infoPanel = new JPanel();
		// The info texts span the three middle columns, with fixed margins on the left and right.
		FormLayout layout = new FormLayout(
				"6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu", // columns
				"12dlu, pref, 3dlu, pref"); // rows
		infoPanel.setLayout(layout);
		
		JTextComponent lblInfo1 = buildTextAreaLabel(getString("Audio_Clips_Info_1"));
		infoPanel.add(lblInfo1, "2, 2, 3, 1");
		
		JTextComponent lblInfo2 = buildTextAreaLabel(getString("Audio_Clips_Info_2"));
		infoPanel.add(lblInfo2, "2, 4, 3, 1");
		
		topPanel.add(infoPanel, BorderLayout.CENTER);
		
		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAdd = new JButton(getString("Audio_Clips_Button_Add"));
		btnAdd.addActionListener(e -> addAudioClips());
		buttonsPanel.add(btnAdd);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		add(topPanel, BorderLayout.PAGE_START);
		
		mAudioClipsTablePane = new AudioClipsTablePane(getSettings());
		add(mAudioClipsTablePane, BorderLayout.CENTER);
	}
	
	private void addAudioClips() {
		// File selection and adding are left entirely to the table pane.
		mAudioClipsTablePane.selectAudioFilesToAdd();
	}
	
	public void setAudioClips(AudioClips audioClips) {
		mAudioClipsTablePane.setAudioClips(audioClips);
	}
	
	/**
	 * Update the user interface to reflect changes in the app definition.
	 */
	@Override
	public void update() {
		// The base update runs first. Then the table receives the current definition before
		// updateTable, so it redraws from that definition.
		super.update();
		mAudioClipsTablePane.setAppDefinition(getAppDefinition());
		mAudioClipsTablePane.updateTable();
	}
}
