/*
 * Integer page-mode codes for the dictionary, added to the common set. They are grouped by range:
 * 100s for index and detail, 110s for contributions, 120s for flash cards and word games.
 */
package org.renvaren.app.android.dictionary;

import org.renvaren.app.android.common.CommonPageMode;

public class PageMode extends CommonPageMode {
    // index view
    public final static int PAGE_INDEX_VIEW = 100;
    // detail view
    public final static int PAGE_DETAIL_VIEW = 101;
    // contributions view
    public final static int PAGE_CONTRIBUTIONS = 110;
    public final static int PAGE_CONTRIBUTIONS_PROPOSE_WORD = 111;
    public final static int PAGE_CONTRIBUTIONS_COMMENT_ENTRY = 112;
    public final static int PAGE_CONTRIBUTIONS_USER_DETAILS = 113;
    // flash cards view
    public final static int PAGE_FLASHCARDS = 120;
    // word games
    public final static int PAGE_WORD_GAMES = 121;
    public final static int PAGE_WORD_GAME = 122;
}
