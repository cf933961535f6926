/*
 * Shows audio Bibles as display strings, keeping the source list alongside so that a selected
 * index maps back to its object. In the fetching state the box holds one message item with the
 * list set to null, so no audio Bible is returned for it. Any list or clearing call replaces all
 * items.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringUtils;

class FcbhAudioBibleComboBox extends JComboBox<String>
{
	private List<FcbhAudioBible> mAudioBibles;

	/**
	 * A null or empty list leaves the box empty and disabled.
	 */
	public void updateAudioBibles(List<FcbhAudioBible> audioBibles)
	{
		mAudioBibles = audioBibles;
		removeAllItems();

		if (mAudioBibles == null || mAudioBibles.isEmpty())
			setEnabled(false);
		else
		{
			for (FcbhAudioBible audioBible : mAudioBibles)
			{
				addItem(getDisplayName(audioBible));
			}
			setEnabled(true);
		}
	}

	public void clearAudioBibles()
	{
		mAudioBibles = null;
		removeAllItems();
		setEnabled(false);
	}

	public void setFetchingAudioBibles(String message)
	{
		mAudioBibles = null;
		removeAllItems();
		addItem(message);
		setEnabled(false);
	}

	public FcbhAudioBible getSelectedAudioBible()
	{
		FcbhAudioBible audioBible = null;
		int index = getSelectedIndex();

		// The bounds check covers index -1 (no selection) and the message item shown while
		// fetching.
		if (mAudioBibles != null && index >= 0 && index < mAudioBibles.size())
			audioBible = mAudioBibles.get(index);

		return audioBible;
	}

	/**
	 * Selects the first entry whose fileset id matches. It returns false, leaving the selection
	 * unchanged, when the id is blank or no entry matches.
	 */
	public boolean setSelectedAudioBible(FcbhAudioBible audioBible)
	{
		boolean result = false;
		String filesetId = (audioBible != null) ? audioBible.getFilesetId() : "";

		if (StringUtils.isNotBlank(filesetId) && mAudioBibles != null)
		{
			for (int i = 0; i < mAudioBibles.size(); i++)
			{
				if (filesetId.equals(mAudioBibles.get(i).getFilesetId()))
				{
					setSelectedIndex(i);
					result = true;
					break;
				}
			}
		}

		return result;
	}

	private String getDisplayName(FcbhAudioBible audioBible)
	{
		String displayName = "";
		if (audioBible != null)
		{
			// For example, a blank VName, the name "Spanish NT" and the fileset id "X1" give
			// "Spanish NT [X1]".
			displayName = StringUtils.isNotBlank(audioBible.getVName()) ? audioBible.getVName() : audioBible.getName();
			if (StringUtils.isNotBlank(audioBible.getFilesetId()))
				displayName += " [" + audioBible.getFilesetId() + "]";
		}
		return displayName;
	}
}
