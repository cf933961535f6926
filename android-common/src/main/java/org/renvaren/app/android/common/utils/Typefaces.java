package org.renvaren.app.android.common.utils;

import android.graphics.Typeface;

/**
 * The regular, bold, italic and bold-italic typefaces of one font family; any of them may be
 * unset.
 */
public class Typefaces {

    private Typeface mTypeface;
    private Typeface mBoldTypeface;
    private Typeface mItalicTypeface;
    private Typeface mBoldItalicTypeface;

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public Typeface getBoldTypeface() {
        return mBoldTypeface;
    }

    public void setBoldTypeface(Typeface typeface) {
        mBoldTypeface = typeface;
    }

    public boolean hasBoldTypeface() {
        return mBoldTypeface != null;
    }

    public Typeface getItalicTypeface() {
        return mItalicTypeface;
    }

    public void setItalicTypeface(Typeface typeface) {
        mItalicTypeface = typeface;
    }

    public boolean hasItalicTypeface() {
        return mItalicTypeface != null;
    }

    public Typeface getBoldItalicTypeface() {
        return mBoldItalicTypeface;
    }

    public void setBoldItalicTypeface(Typeface typeface) {
        mBoldItalicTypeface = typeface;
    }

    public boolean hasBoldItalicTypeface() {
        return mBoldItalicTypeface != null;
    }
}
