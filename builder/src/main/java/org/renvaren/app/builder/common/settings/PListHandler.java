/*
 * Fills a caller-supplied Dictionary from plist-style XML: each key element's text becomes the
 * current key, and a following string, true or false element stores its text or the matching
 * Boolean under it.
 */
package org.renvaren.app.builder.common.settings;

import java.util.Dictionary;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class PListHandler extends XmlHandler {
	
	private Dictionary<String, Object> dict;
	private String mCurrentKey;
	
	/**
	 * setDict must be called before parsing, because onEndElement writes into dict unchecked.
	 */
	PListHandler() {
	}

	public void setDict(Dictionary<String, Object> dict) {
		this.dict = dict;
	}

	@Override
	protected void onStartElement(String tag, Attributes attr) {
	}

	@Override
	protected void onEndElement(String tag, String val) {
		if (tag.equals("key")) {
			// The key stays current until the next key element, so value elements before any key
			// are skipped and other tags are ignored.
			mCurrentKey = val;
		} else if (tag.equals("string") && mCurrentKey != null) {
				dict.put(mCurrentKey, val);
		} else if (tag.equals("true") && mCurrentKey != null) {
			dict.put(mCurrentKey, true);
		} else if (tag.equals("false") && mCurrentKey != null) {
			dict.put(mCurrentKey, false);
		}
	}
}
