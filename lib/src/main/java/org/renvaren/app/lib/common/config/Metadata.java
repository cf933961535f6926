package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

public class Metadata extends ArrayList<MetadataItem> {
	
	public static final String COPYRIGHT_TEXT = "copyright-text";
	public static final String COPYRIGHT_AUDIO = "copyright-audio";
	public static final String COPYRIGHT_IMAGES = "copyright-images";
	public static final String COPY_SHARE_MESSAGE = "copy-share-message";
	public static final String LICENCE_TEXT = "license-text";
	public static final String LICENCE_AUDIO = "license-audio";
	public static final String LICENCE_IMAGES = "license-images";

	public Metadata() {
	}
	
	// Methods

	public void addOrModifyItem(String name, String content) {
		addOrModifyItem(name, null, content);
	}
	
	/**
	 * Updates the content in place when a match exists, so adding twice with the same name and
	 * lang leaves one item holding the last content.
	 */
	public void addOrModifyItem(String name, String lang, String content) {
		MetadataItem item = getItem(name, lang);
		if (item == null) {
			item = new MetadataItem(name, lang, content);
			add(item);
		}
		else {
			item.setContent(content);
		}
	}
	
	public MetadataItem getItem(String name) {
		return getItem(name, null);
	}
	
	public MetadataItem getItem(String name, String lang) {
		MetadataItem result = null;
		for (MetadataItem item : this) {
			if (name.equals(item.getName())) {
				if (lang == null && item.getLanguage() == null) {
					result = item;
					break;
				}
				else if (lang != null && item.getLanguage() != null) {
					if (lang.equals(item.getLanguage())) {
						result = item;
						break;
					}
				}
			}
		}
		return result;
	}
	
	public String getItemContent(String name) {
		MetadataItem item = getItem(name);
		return (item != null) ? item.getContent() : null;
	}
	
	/**
	 * Only the language-neutral item is removed; items with the same name and a language stay.
	 */
	public void removeItem(String name) {
		MetadataItem item = getItem(name);
		if (item != null) {
			this.remove(item);
		}
	}
	
}
