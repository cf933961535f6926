/*
 * Works out which Unicode scripts a text uses and which scripts a font can display. Text is turned
 * into a CharacterInventory of code points and counts, and getScripts totals those counts per
 * script. The getMain methods then pick the script with the largest total, optionally ignoring
 * Latin and Common. The font methods load a TrueType file and test each character of the basic
 * plane.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.config.CharacterInfo;
import org.renvaren.app.lib.common.config.CharacterInventory;

public class ScriptUtils {

	public ScriptUtils() {
		
	}

	public static Map<Character.UnicodeScript, Integer> getScripts(CharacterInventory inventory) {
		Map<Character.UnicodeScript, Integer> scriptsMap = new HashMap<Character.UnicodeScript, Integer>();
		if (inventory != null) {
			// Counts add up per script, so 3 of 'a' and 2 of 'b' give LATIN = 5; a null inventory
			// yields an empty map.
			for (CharacterInfo info : inventory.values()) {
				Character.UnicodeScript script = Character.UnicodeScript.of(info.getCodePoint());
				Integer i = scriptsMap.get(script);
				int count = (i == null) ? info.getCount() : i.intValue() + info.getCount();
				scriptsMap.put(script, count);
			}
		}
		return scriptsMap;
	}

	public static Character.UnicodeScript getMainScript(String text) {
		CharacterInventory inventory = new CharacterInventory();
		inventory.addCharsFromString(text);
		return getMainScript(inventory);
	}

	public static Character.UnicodeScript getMainScript(CharacterInventory inventory) {
		Character.UnicodeScript result = Character.UnicodeScript.UNKNOWN;
		Map<Character.UnicodeScript, Integer> scriptsMap = getScripts(inventory);
		int highestCount = 0;
		// Only a strictly larger total replaces the leader, so among tied scripts the one met
		// first in HashMap order wins, and an empty map leaves UNKNOWN. With LATIN 5 and CYRILLIC
		// 3, the result is LATIN.
		for (Map.Entry<Character.UnicodeScript, Integer> entry : scriptsMap.entrySet()) {
			Character.UnicodeScript script = entry.getKey();
			Integer value = entry.getValue();
			if (value.intValue() > highestCount) {
				result = script;
				highestCount = value.intValue();
			}
		}
		return result;
	}

	public static Character.UnicodeScript getMainNonRomanScript(String text) {
		CharacterInventory inventory = new CharacterInventory();
		inventory.addCharsFromString(text);
		return getMainNonRomanScript(inventory);
	}

	public static Character.UnicodeScript getMainNonRomanScript(CharacterInventory inventory) {
		Character.UnicodeScript result = Character.UnicodeScript.UNKNOWN;
		Map<Character.UnicodeScript, Integer> scriptsMap = getScripts(inventory);
		int highestCount = 0;
		for (Map.Entry<Character.UnicodeScript, Integer> entry : scriptsMap.entrySet()) {
			Character.UnicodeScript script = entry.getKey();
			// LATIN and COMMON are skipped, so LATIN 10, COMMON 4 and ARABIC 2 give ARABIC, and
			// text with only those two scripts gives UNKNOWN.
			if ((script != Character.UnicodeScript.LATIN) && (script != Character.UnicodeScript.COMMON)) {
				Integer value = entry.getValue();
				if (value.intValue() > highestCount) {
					result = script;
					highestCount = value.intValue();
				}
			}
		}
		return result;
	}
	
	public static Set<String> getSupportedScripts(String fontFilename) {
		// Stays null if the file cannot be read or is not a valid TrueType font; the exception is
		// printed.
		Set<String> result = null;
		try {
			File file = new File(fontFilename);
			Font font = Font.createFont(Font.TRUETYPE_FONT, file);
			result = getSupportedScripts(font);
		} catch (FontFormatException | IOException  e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static Set<String> getSupportedScripts(Font font) {
		Set<String> supportedScripts = new HashSet<String>();
		// The loop covers 0 to 0xFFFE one char at a time, so only basic-plane characters are
		// tested; the results are enum names such as "LATIN".
		for (char c=0; c<0xffff; c++) {
			if (font.canDisplay(c)) {
				Character.UnicodeScript script = Character.UnicodeScript.of(c);
		        if ((script != null) && (script != Character.UnicodeScript.UNKNOWN)) {
		            String name = script.name();
		            supportedScripts.add(name);
		        }				
			}
		}
		return supportedScripts;
	}
}
