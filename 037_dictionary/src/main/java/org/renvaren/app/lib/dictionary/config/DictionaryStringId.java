/*
 * Holds the string identifiers for the dictionary's interface texts: search, sharing, semantic
 * domains, flashcards and community contributions. It adds these to the identifiers inherited from
 * CommonStringId. Every constant is a String whose value spells the constant's name in capitalized
 * words joined by underscores, so a key can be matched to its constant by eye. The class has no
 * state or methods of its own.
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.config.CommonStringId;

/**
 * Because the constants are static and the class extends CommonStringId, any constant declared
 * there can also be reached as DictionaryStringId.NAME, so callers can use one class name for both
 * sets.
 */
public class DictionaryStringId extends CommonStringId
{
    // Search
    public static final String SEARCH_TITLE = "Search_Title";
    public static final String SEARCH_RESULTS_TITLE = "Search_Results_Title";
    public static final String SEARCH_BUTTON = "Search_Button";
    public static final String SEARCH_TEXT_HINT = "Search_Text_Hint";
    public static final String SEARCH_MATCH_WHOLE_WORDS = "Search_Match_Whole_Words";
    public static final String SEARCH_MATCH_ACCENTS = "Search_Match_Accents";
    public static final String SEARCH_SEARCHING = "Search_Searching";
    public static final String SEARCH_NUMBER_FOUND = "Search_Number_Found";
    public static final String SEARCH_NO_MATCHES_FOUND = "Search_No_Matches_Found";
    public static final String SEARCH_CANCEL_BUTTON = "Search_Cancel_Button";
    public static final String SEARCH_AGAIN_BUTTON = "Search_Again_Button";
    /**
     * It sits among the search keys, but its value begins with Settings_ rather than Search_, so
     * it belongs to a different key family.
     */
    public static final String SETTINGS_TITLE = "Settings_Title";

    // Sharing
    public static final String SHARE_WORD = "Share_Word";
    /**
     * This differs from SHARE_WORD only in the word form, so the two are separate keys and one
     * cannot stand in for the other.
     */
    public static final String SHARING_WORD = "Sharing_Word";

    // Semantic domains
    public static final String SEMANTIC_DOMAINS_TITLE = "Semantic_Domains_Title";
    public static final String SEMANTIC_DOMAINS_IN_TOPIC = "Semantic_Domains_In_Topic";

    // Flashcards
    public static final String MENU_FLASHCARDS = "Menu_Flashcards";
    public static final String FLASHCARDS_TAP_TO_TURN = "Flashcards_Tap_To_Turn";
    public static final String FLASHCARDS_PREVIOUS = "Flashcards_Previous";
    public static final String FLASHCARDS_NEXT = "Flashcards_Next";
    public static final String FLASHCARDS_SHUFFLE = "Flashcards_Shuffle";
    public static final String FLASHCARDS_NONE = "Flashcards_None";
    public static final String FLASHCARDS_SWAP_SIDES = "Flashcards_Swap_Sides";

    // Community contributions
    public static final String MENU_PROPOSE_WORD = "Menu_Propose_Word";
    public static final String MENU_COMMENT_ENTRY = "Menu_Comment_Entry";
    public static final String MENU_MY_CONTRIBUTIONS = "Menu_My_Contributions";
    /**
     * The Propose_Word_ keys, from the title through the saved message, form one group; the
     * Comment_Entry_ keys below follow the same title, intro, text, hint, need and saved pattern.
     */
    public static final String PROPOSE_WORD_TITLE = "Propose_Word_Title";
    public static final String PROPOSE_WORD_INTRO = "Propose_Word_Intro";
    public static final String PROPOSE_WORD_WORD = "Propose_Word_Word";
    public static final String PROPOSE_WORD_MEANING = "Propose_Word_Meaning";
    public static final String PROPOSE_WORD_MEANING_HINT = "Propose_Word_Meaning_Hint";
    public static final String PROPOSE_WORD_ALREADY_EXISTS = "Propose_Word_Already_Exists";
    public static final String PROPOSE_WORD_SIMILAR_EXISTS = "Propose_Word_Similar_Exists";
    public static final String PROPOSE_WORD_STILL_POSSIBLE = "Propose_Word_Still_Possible";
    public static final String PROPOSE_WORD_NEED_WORD = "Propose_Word_Need_Word";
    public static final String PROPOSE_WORD_NEED_EXPLANATION = "Propose_Word_Need_Explanation";
    public static final String PROPOSE_WORD_SAVED = "Propose_Word_Saved";
    public static final String COMMENT_ENTRY_TITLE = "Comment_Entry_Title";
    public static final String COMMENT_ENTRY_INTRO = "Comment_Entry_Intro";
    public static final String COMMENT_ENTRY_TEXT = "Comment_Entry_Text";
    public static final String COMMENT_ENTRY_TEXT_HINT = "Comment_Entry_Text_Hint";
    public static final String COMMENT_ENTRY_NEED_COMMENT = "Comment_Entry_Need_Comment";
    public static final String COMMENT_ENTRY_SAVED = "Comment_Entry_Saved";
    /**
     * The Contribute_ keys use the verb stem and the Contributions_ keys further down use the
     * plural noun, so the prefixes differ by only a few letters and must be copied exactly.
     */
    public static final String CONTRIBUTE_RECORDING = "Contribute_Recording";
    public static final String CONTRIBUTE_RECORD = "Contribute_Record";
    public static final String CONTRIBUTE_STOP = "Contribute_Stop";
    public static final String CONTRIBUTE_PLAY = "Contribute_Play";
    public static final String CONTRIBUTE_REPLACE = "Contribute_Replace";
    public static final String CONTRIBUTE_REMOVE = "Contribute_Remove";
    public static final String CONTRIBUTE_PHOTO = "Contribute_Photo";
    public static final String CONTRIBUTE_TAKE_PHOTO = "Contribute_Take_Photo";
    public static final String CONTRIBUTE_CHOOSE_PHOTO = "Contribute_Choose_Photo";
    public static final String CONTRIBUTE_SAVE = "Contribute_Save";
    public static final String CONTRIBUTE_MIC_PERMISSION = "Contribute_Mic_Permission";
    public static final String CONTRIBUTE_ERROR = "Contribute_Error";
    /**
     * Each value here starts with Contributions_, not Contribute_, even where a nearby key names a
     * similar action, such as CONTRIBUTIONS_PHOTO beside CONTRIBUTE_PHOTO.
     */
    public static final String CONTRIBUTIONS_TITLE = "Contributions_Title";
    public static final String CONTRIBUTIONS_PENDING = "Contributions_Pending";
    public static final String CONTRIBUTIONS_SENT = "Contributions_Sent";
    public static final String CONTRIBUTIONS_NONE = "Contributions_None";
    public static final String CONTRIBUTIONS_SEND = "Contributions_Send";
    public static final String CONTRIBUTIONS_SEND_VIA = "Contributions_Send_Via";
    public static final String CONTRIBUTIONS_CONFIRM_SENT = "Contributions_Confirm_Sent";
    public static final String CONTRIBUTIONS_CONFIRM_DELETE = "Contributions_Confirm_Delete";
    public static final String CONTRIBUTIONS_NEW_WORD = "Contributions_New_Word";
    public static final String CONTRIBUTIONS_AUDIO = "Contributions_Audio";
    public static final String CONTRIBUTIONS_PHOTO = "Contributions_Photo";
    public static final String CONTRIBUTIONS_DELETE = "Contributions_Delete";
    /**
     * The Contributor_ keys have a third prefix, singular and personal, distinct from both the
     * Contribute_ and Contributions_ groups above.
     */
    public static final String CONTRIBUTOR_TITLE = "Contributor_Title";
    public static final String CONTRIBUTOR_INTRO = "Contributor_Intro";
}
