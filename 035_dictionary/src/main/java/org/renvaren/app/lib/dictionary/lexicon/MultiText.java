/*
 * Holds a list of text values, each tagged with either a WritingSystem object or a string code,
 * and finds them by a linear scan. Lookups by WritingSystem compare by reference (==), while
 * lookups by code use string equality and skip blank codes. Each lookup stops at the first match,
 * so any later duplicates are never seen. String getters return "" rather than null when nothing
 * matches.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class MultiText extends ArrayList<MultiTextItem>
{
	public void add(WritingSystem ws, String text)
	{
		MultiTextItem newItem = new MultiTextItem(ws, text);
		add(newItem);
	}

	public void add(String wsCode, String text)
	{
		MultiTextItem newItem = new MultiTextItem(wsCode, text);
		add(newItem);
	}

	/**
	 * Updates the first item whose code equals wsCode, or appends a new code-tagged item. Items
	 * added through the WritingSystem overload have no code, so this method never updates them.
	 */
	public void addOrModify(String wsCode, String text)
	{
		MultiTextItem item = getItem(wsCode);
		if (item != null)
		{
			item.setText(text);
		}
		else
		{
			add(wsCode, text);
		}
	}

	private MultiTextItem getItem(String wsCode)
	{
		MultiTextItem result = null;
		for (MultiTextItem item : this)
		{
			if (item.hasCode() && item.getCode().equals(wsCode))
			{
				result = item;
				break;
			}
		}
		return result;
	}

	/**
	 * Does nothing when no item holds this exact WritingSystem instance; it never adds an item.
	 */
	public void modify(WritingSystem ws, String text)
	{
		for (MultiTextItem item : this)
		{
			if (item.getWritingSystem() == ws)
			{
				item.setText(text);
				break;
			}
		}
	}

	public String getByWritingSystem(WritingSystem ws)
	{
		String result = "";
		for (MultiTextItem item : this)
		{
			if (item.getWritingSystem() == ws)
			{
				result = item.getText();
				break;
			}
		}
		return result;
	}

	/**
	 * Skips blank texts, so items ["", "cat"] give "cat"; returns "" when the list is empty or
	 * every text is blank.
	 */
	public String getFirstText()
	{
		String result = "";
		for (MultiTextItem item : this)
		{
			if (StringUtils.isNotBlank(item.getText()))
			{
				result = item.getText();
				break;
			}
		}
		return result;
	}

	public boolean hasWritingSystem(WritingSystem ws)
	{
		boolean result = false;
		for (MultiTextItem item : this)
		{
			if (item.getWritingSystem() == ws)
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean hasAudioWritingSystem()
	{
		boolean result = false;
		for (MultiTextItem item : this)
		{
			WritingSystem ws = item.getWritingSystem();
			// Items built from a code have a null writing system, so it is checked before isAudio.
			if (ws != null && ws.isAudio())
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	public boolean hasText()
	{
		boolean result = false;
		for (MultiTextItem item : this)
		{
			if (StringUtils.isNotBlank(item.getText()))
			{
				result = true;
				break;
			}
		}
		return result;
	}
}
