/*
 * Keeps an ordered list of writing systems together with a map from code to writing system, so
 * lookups by code avoid scanning. The overridden add methods keep the map in step with the list.
 * The first vernacular and first gloss entries are cached on demand, and removeWritingSystem,
 * clear and reorder drop those caches.
 */
package org.renvaren.app.lib.common.writingsystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.langcodes.LangCodes;

import static org.renvaren.app.lib.common.utils.StringUtils.isBlank;
import static org.renvaren.app.lib.common.utils.StringUtils.isNotBlank;

public class WritingSystems extends ArrayList<WritingSystem> {	
	public WritingSystems() {
		mLookup = new HashMap<String, WritingSystem>();
	}

	private final Map<String, WritingSystem> mLookup;
	private WritingSystem mFirstVernacularWritingSystem = null;
	private WritingSystem mFirstGlossWritingSystem = null;

	/**
	 * If an entry with the same code is already present, the map now points to the newer one while
	 * the list keeps both.
	 */
	@Override
	public boolean add(WritingSystem ws) {
		boolean result = super.add(ws);
		mLookup.put(ws.getCode(), ws);
		return result;
	}
	
	@Override
	public void add(int index, WritingSystem ws) {
		super.add(index, ws);
		mLookup.put(ws.getCode(), ws);
	}

	/**
	 * Finds the entry through the map, removes it from the list and the map, then drops the caches
	 * in case the removed entry was one of them.
	 */
	public void removeWritingSystem(String code) {
		WritingSystem ws = getWritingSystem(code);
		if (ws != null) {
			this.remove(ws);
			mLookup.remove(code);
			resetFirstWritingSystems();
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		mLookup.clear();
		resetFirstWritingSystems();
	}
	
	/**
	 * Blank codes return null without consulting the map.
	 */
	public WritingSystem getWritingSystem(String code) {
		if (isNotBlank(code)) {
			return mLookup.get(code);
		}
		return null;
	}
	
	public boolean hasWritingSystem(String code) {
		return (getWritingSystem(code) != null);
	}
	
	/**
	 * The result is cached once found and kept until a reset. A null result is not cached, so each
	 * call scans again until a match exists.
	 */
	public WritingSystem getFirstVernacularWritingSystem() {
		if (mFirstVernacularWritingSystem == null) {
			for (WritingSystem ws : this) {
				if (ws.getTypes().contains(WritingSystemType.VERNACULAR)) {
					mFirstVernacularWritingSystem = ws;
					break;					
				}
			}
		}
		return mFirstVernacularWritingSystem;		
	}
	
	public WritingSystem getFirstGlossWritingSystem() {
		if (mFirstGlossWritingSystem == null) {
			for (WritingSystem ws : this) {
				if (ws.getTypes().contains(WritingSystemType.GLOSS)) {
					mFirstGlossWritingSystem = ws;
					break;
				}
			}
		}
		return mFirstGlossWritingSystem;		
	}
	
	/**
	 * Not cached; scans the list on every call.
	 */
	public WritingSystem getFirstNonVernacularWritingSystem() {
		WritingSystem result = null;
		for (WritingSystem ws : this) {
			if (!ws.getTypes().contains(WritingSystemType.VERNACULAR)) {
				result = ws;
				break;
			}
		}
		return result;
	}
	
	public WritingSystem getFirstNonVernacularGlossWritingSystem() {
		WritingSystem result = null;
		for (WritingSystem ws : this) {
			if (!ws.getTypes().contains(WritingSystemType.VERNACULAR) &&
					ws.getTypes().contains(WritingSystemType.GLOSS)) {
				result = ws;
				break;
			}
		}
		return result;
	}
	
	private void resetFirstWritingSystems() {
		mFirstGlossWritingSystem = null;
		mFirstVernacularWritingSystem = null;
	}

	public WritingSystem getFirstEnabledWritingSystem() {
		WritingSystem result = null;
		for (WritingSystem ws : this) {
			if (ws.isEnabled()) {
				result = ws;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Fills only blank names, using the language name looked up for the code. Codes containing
	 * "-fonipa" get " IPA" appended, so a lookup result of "English" becomes "English IPA".
	 */
	public void assignDefaultNamesIfBlank(LangCodes langCodes) {
		for (WritingSystem ws : this) {
			if (isBlank(ws.getNames().getFirstText())) {
				String langName = langCodes.getLangNameFromCode(ws.getCode());
				if (isNotBlank(langName)) {
					// Special case for IPA writing systems
					if (ws.getCode().contains("-fonipa")) {
						langName += " IPA";
					}
					ws.getNames().add(Translations.DEFAULT, langName);
				}
			}
		}
	}

	/**
	 * The target is the slot before which the item lands in the original order. For [A,B,C,D],
	 * reorder(0,2) removes A, lowers the target to 1 and gives [B,A,C,D]. reorder(3,1) gives
	 * [A,D,B,C].
	 */
	public void reorder(int from, int to) {
		WritingSystem ws = this.remove(from);
		// When moving down, the target index shifts after the removal
		if (from < to) {
			to--;
		}
		add(to, ws);
		resetFirstWritingSystems();
	}

	public int getEnabledCount() {
		int result = 0;
		for (WritingSystem ws : this) {
			if (ws.isEnabled()) {
				result++;
			}
		}
		return result;
	}
	
	public void disableAll() {
		for (WritingSystem ws : this) {
			ws.setEnabled(false);
		}
	}
	
	public void enableAll() {
		for (WritingSystem ws : this) {
			ws.setEnabled(true);
		}
	}

	/**
	 * True as soon as any entry has a keyboard id; an empty list gives false.
	 */
	public boolean hasKeyboard() {
		boolean result = false;
		for (WritingSystem ws : this) {
			if (ws.hasKeyboardId()) {
				result = true;
				break;
			}
		}
		return result;
	}
}
