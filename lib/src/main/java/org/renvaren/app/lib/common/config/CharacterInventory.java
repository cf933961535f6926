/*
 * Counts the characters of text by Unicode code point, mapping each code point to a CharacterInfo
 * that holds its string form and count. Strings are walked one code point at a time, so a
 * surrogate pair counts as one character, and inventories can be merged by summing counts. Readers
 * get the characters as sorted strings or as CharacterInfo objects sorted by code point.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class CharacterInventory extends HashMap<Integer, CharacterInfo> {

    /**
     * Advancing by Character.charCount keeps surrogate pairs together: the text a, U+1F600, a
     * gives 'a' a count of 2 and one entry for U+1F600 whose string is two chars long.
     */
    public void addCharsFromString(String s) {
        if (StringUtils.isNotBlank(s)) {
            int length = s.length();
            for (int offset = 0; offset < length; ) {
                int codePoint = s.codePointAt(offset);
                int charCount = Character.charCount(codePoint);
                addChar(codePoint, s.substring(offset, offset + charCount));
                offset += charCount;
            }
        }
    }

    public void addChar(int codePoint, String ch) {
        CharacterInfo info = get(codePoint);
        if (info != null) {
            info.incCount();
        } else {
            put(codePoint, new CharacterInfo(codePoint, ch));
        }
    }

    /**
     * A code point new to this inventory gets a fresh CharacterInfo carrying the other's count, so
     * this merge shares no info object with the source inventory; an existing entry just adds the
     * counts.
     */
    public void addFromCharacterInventory(CharacterInventory chars) {
        for (CharacterInfo info : chars.values()) {
            int codePoint = info.getCodePoint();
            CharacterInfo alreadyInfo = this.get(codePoint);
            if (alreadyInfo != null) {
                alreadyInfo.setCount(alreadyInfo.getCount() + info.getCount());
            } else {
                CharacterInfo newInfo = new CharacterInfo(codePoint, info.getChar());
                newInfo.setCount(info.getCount());
                this.put(codePoint, newInfo);
            }
        }
    }

    public List<String> getAllCharacters() {
        List<String> result = new ArrayList<>();
        for (CharacterInfo info : this.values()) {
            result.add(info.getChar());
        }
        // Strings sort by UTF-16 units, so a supplementary character can sort before a high BMP
        // one, unlike the code-point order of getCharacterInfoList.
        Collections.sort(result);
        return result;
    }

    public List<String> getLowerCaseCharacters() {
        List<String> result = new ArrayList<>();
        for (CharacterInfo info : this.values()) {
            if (info.isLowerCase()) {
                result.add(info.getChar());
            }
        }
        Collections.sort(result);
        return result;
    }

    public List<CharacterInfo> getCharacterInfoList() {
        List<CharacterInfo> result = new ArrayList<>();
        for (CharacterInfo info : this.values()) {
            result.add(info);
        }
        Collections.sort(result, new CharacterInfoComparator());
        return result;
    }

    public boolean hasCharacter(int codePoint) {
        boolean result = false;

        CharacterInfo info = get(codePoint);
        if (info != null) {
            result = true;
        }
        return result;
    }

    public static class CharacterInfoComparator implements Comparator<CharacterInfo> {
        @Override
        public int compare(CharacterInfo o1, CharacterInfo o2) {
            int result = 0;
            if (o1.getCodePoint() > o2.getCodePoint()) {
                result = 1;
            } else if (o1.getCodePoint() < o2.getCodePoint()) {
                result = -1;
            }
            return result;
        }
    }

}
