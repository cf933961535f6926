/*
 * Keeps texts of one field in several writing systems as a list of items. Items are keyed either
 * by WritingSystem object, compared by identity, or by a string code, and each lookup returns only
 * the first match. Adding never checks for an existing item, so duplicates are possible;
 * addOrModify is the one method that updates in place by code.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

@SuppressWarnings("serial")
public class MultiText extends ArrayList<MultiTextItem> {

	/**
	 * Always appends, even if an item for this writing system exists.
	 */
	public void add(WritingSystem ws, String text) {
		MultiTextItem newItem = new MultiTextItem(ws, text);
		add(newItem);
	}
	public void add(WritingSystem ws, String text, String fieldWorksParagraphGuid) {
		MultiTextItem newItem = new MultiTextItem(ws, text);
		newItem.setFieldWorksParagraphGuid(fieldWorksParagraphGuid);
		add(newItem);
	}
	public void add(WritingSystem ws, String text, String fieldWorksObjectGuid, String fieldWorksFieldName) {
		MultiTextItem newItem = new MultiTextItem(ws, text);
		newItem.setFieldWorksObjectGuid(fieldWorksObjectGuid);
		newItem.setFieldWorksFieldName(fieldWorksFieldName);
		add(newItem);
	}
	
	/**
	 * Items made from a code have no WritingSystem, so lookups by WritingSystem skip them.
	 */
	public void add(String wsCode, String text) {
		MultiTextItem newItem = new MultiTextItem(wsCode, text);
		add(newItem);
	}
	public void add(String wsCode, String text, String fieldWorksObjectGuid, String fieldWorksFieldName) {
		MultiTextItem newItem = new MultiTextItem(wsCode, text);
		newItem.setFieldWorksObjectGuid(fieldWorksObjectGuid);
		newItem.setFieldWorksFieldName(fieldWorksFieldName);
		add(newItem);
	}

	/**
	 * If an item with code "en" exists its text is replaced, otherwise a new "en" item is
	 * appended; items created with a WritingSystem have no code and never match.
	 */
	public void addOrModify(String wsCode, String text) {
		MultiTextItem item = getItem(wsCode);
		if (item != null)
			item.setText(text);
		else
			add(wsCode, text);
	}
	
	/**
	 * Items with a blank code are skipped; with duplicates the first wins.
	 */
	private MultiTextItem getItem(String wsCode) {
		MultiTextItem result = null;
		for (final MultiTextItem item : this) {
			if (item.hasCode() && item.getCode().equals(wsCode)) {
				result = item;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Changes only the first item whose writing system is this exact object, and does nothing when
	 * none is found.
	 */
	public void modify(WritingSystem ws, String text) {
		for (final MultiTextItem item : this) {
			if (item.getWritingSystem() == ws) {
				item.setText(text);
				break;
			}
		}
	}

	/**
	 * Returns "" when no item matches, but returns null if the matching item's text is null.
	 */
	public String getByWritingSystem(WritingSystem ws) {
		String result = "";
		for (final MultiTextItem item : this) {
			if (item.getWritingSystem() == ws) {
				result = item.getText();
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the first non-blank text in list order, or "" if all are blank.
	 */
	public String getFirstText() {
		String result = "";
		for (final MultiTextItem item : this) {
			if (StringUtils.isNotBlank(item.getText())) {
				result = item.getText();
				break;
			}
		}
		return result;
	}

	public boolean hasWritingSystem(WritingSystem ws) {
		boolean result = false;
		for (final MultiTextItem item : this) {
			if (item.getWritingSystem() == ws) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Items without a WritingSystem are skipped.
	 */
	public boolean hasAudioWritingSystem() {
		boolean result = false;
		for (final MultiTextItem item : this) {
			WritingSystem ws = item.getWritingSystem();
			if (ws != null && ws.isAudio()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public boolean hasText() {
		boolean result = false;
		for (final MultiTextItem item : this) {
			if (StringUtils.isNotBlank(item.getText())) {
				result = true;
				break;
			}
		}
		return result;
	}

}
