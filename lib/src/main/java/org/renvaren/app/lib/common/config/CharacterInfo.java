/*
 * Describes one character found in text: its code point, its string form, how many times it was
 * seen, and Unicode properties read from java.lang.Character.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class CharacterInfo {

    private int mCodePoint;
    private String mChar;
    private int mCount;
    private byte mDirectionality;

    /**
     * A new entry counts one occurrence; directionality is read once here and is not updated by
     * setCodePoint.
     */
    public CharacterInfo(int codePoint, String c) {
        mCodePoint = codePoint;
        mChar = c;
        mCount = 1;
        mDirectionality = Character.getDirectionality(codePoint);
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public String getChar() {
        return mChar;
    }

    public void setChar(String c) {
        mChar = c;
    }

    public void incCount() {
        mCount++;
    }

    public int getCodePoint() {
        return mCodePoint;
    }

    public void setCodePoint(int codePoint) {
        mCodePoint = codePoint;
    }

    /**
     * Character.getName gives null for unassigned code points, and such results come back as an
     * empty string.
     */
    public String getName() {
        String name = Character.getName(mCodePoint);
        return StringUtils.isNotBlank(name) ? name : "";
    }

    public int getType() {
        return Character.getType(mCodePoint);
    }

    public boolean isLetter() {
        return Character.isLetter(mCodePoint);
    }

    public boolean isLowerCase() {
        return Character.isLowerCase(mCodePoint);
    }

    /**
     * Integer.toHexString yields lowercase digits without leading zeros; they are padded toward
     * four digits and then upper-cased.
     */
    public String getCodePointAsHex() {
        String cp = StringUtils.padWithInitialZeros(Integer.toHexString(getCodePoint()), 4);
        return cp.toUpperCase();
    }

    public byte getDirectionality() {
        return mDirectionality;
    }

    public void setDirectionality(byte directionality) {
        mDirectionality = directionality;
    }

}
