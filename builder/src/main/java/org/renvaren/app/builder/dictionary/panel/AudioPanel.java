/*
 * Adds an audio files tab ahead of the base audio tabs and keeps it in sync with the app
 * definition's audio clips whenever the panel updates.
 */
package org.renvaren.app.builder.dictionary.panel;

import javax.swing.JTabbedPane;

import org.renvaren.app.builder.common.panel.AudioClipsPanel;
import org.renvaren.app.builder.common.panel.BaseAudioPanel;
import org.renvaren.app.builder.common.settings.Settings;

public class AudioPanel extends BaseAudioPanel
{
	private AudioClipsPanel mAudioClipsPanel;

	public AudioPanel(Settings settings)
	{
		super(settings);
	}

	@Override
	protected void addTabsBefore(JTabbedPane tabbedPane)
	{
		// Created here, not in the constructor, so the field stays null until the base class calls
		// this tab hook.
		mAudioClipsPanel = new AudioClipsPanel(getSettings());
		tabbedPane.addTab(getString("Audio_Files"), mAudioClipsPanel);
	}

	@Override
	public void update()
	{
		super.update();

		// Skips the clips tab if update runs before addTabsBefore has created it; otherwise the
		// clips are set first and then the tab is updated with the whole definition.
		if (mAudioClipsPanel != null)
		{
			mAudioClipsPanel.setAudioClips(getAppDefinition().getAudioClips());
			mAudioClipsPanel.update(getAppDefinition());
		}
	}
}
