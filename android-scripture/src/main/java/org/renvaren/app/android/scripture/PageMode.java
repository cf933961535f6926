/*
 * Integer page identifiers for the reader's screens, extending those of CommonPageMode. Values are
 * grouped by area: 50s for book and contents views, 60s for bookmarks, highlights and notes, 70s
 * for history, downloads and text-on-image editing, 80s for reading plans and 90s for radio and
 * resources.
 */
package org.renvaren.app.android.scripture;

import org.renvaren.app.android.common.CommonPageMode;

public class PageMode extends CommonPageMode
{
    public static final int PAGE_BOOK = 50;
    public static final int PAGE_CONTENTS = 51;
    public static final int PAGE_LAYOUT = 52;
    public static final int PAGE_SONG_LIST = 53;
    public static final int PAGE_ANNOTATION_BOOKMARKS = 60;
    public static final int PAGE_ANNOTATION_HIGHLIGHTS = 61;
    public static final int PAGE_ANNOTATION_NOTES = 62;
    public static final int PAGE_ANNOTATION_NOTE_ADD = 63;
    public static final int PAGE_ANNOTATION_NOTE_EDIT = 64;
    public static final int PAGE_HISTORY = 70;
    public static final int PAGE_DOWNLOADS = 71;
    public static final int PAGE_TEXT_ON_IMAGE = 75;
    public static final int PAGE_CROP_IMAGE = 76;
    public static final int PAGE_EDIT_TEXT_ON_IMAGE = 77;
    public static final int PAGE_PLANS = 80;
    public static final int PAGE_PLAN = 81;
    public static final int PAGE_PLAN_SETUP = 82;
    public static final int PAGE_RADIO = 90;
    public static final int PAGE_RESOURCES = 91;
}
